/*
 * Drives every emitter once per client tick. It first returns early if the game is paused or the
 * level, player or main camera is missing. It then builds one EmitterContext holding the level's
 * random source and a clamped rain value, and passes that same context to each emitter. The
 * always-on list runs first, and the weather list runs only when sandstorm particles are enabled.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class ParticleEmitterRuntime {
    /**
     * Fixed emitter instances created once at class load and reused on every tick, so any state
     * they hold persists across ticks.
     */
    private static final List<ParticleEmitter> ALWAYS_EMITTERS = List.of(
        new AmbientMistEmitter(),
        new WindStreakEmitter(),
        new WeatherWindStreakEmitter());

    private static final List<ParticleEmitter> WEATHER_EMITTERS = List.of(
        new DryWeatherParticleSpawner()
    );

    private ParticleEmitterRuntime() {
    }

    public static void tick(Minecraft client) {
        if (client == null || client.isPaused()) {
            return;
        }

        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) {
            return;
        }

        if (client.gameRenderer == null || client.gameRenderer.getMainCamera() == null) {
            return;
        }

        RandomSource random = world.getRandom();
        // Rain level at partial tick 1.0, clamped to 0..1 so formulas such as 0.03 + rain * 0.05
        // stay bounded, at most 0.08.
        float rain = Mth.clamp(world.getRainLevel(1.0F), 0.0F, 1.0F);
        EmitterContext context = new EmitterContext(client, world, player, random, rain);

        for (ParticleEmitter emitter : ALWAYS_EMITTERS) {
            emitter.tick(context);
        }

        // This return skips only the weather list; the always-on emitters have already run by this
        // point.
        if (!SandstormWeatherTuning.particlesEnabled()) {
            return;
        }

        for (ParticleEmitter emitter : WEATHER_EMITTERS) {
            emitter.tick(context);
        }
    }
}
