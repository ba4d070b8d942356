/*
 * Produces the air-haze settings for the player's surroundings on each current() call: target()
 * blends per-biome air-haze values from samples gathered around the player, then smooth() eases a
 * persistent SMOOTHED copy toward that blend. Every result is one of three shared static
 * instances, so callers get the same mutable object back on later calls, not a fresh one.
 * Smoothing is exponential in elapsed wall-clock time but advances at most once per game tick, and
 * biomes flagged for instant apply snap straight to the target.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.AirHazeSettings;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.util.BiomeBlendUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AirHazeBiomeSettings {
    /**
     * Reused instances whose fields are overwritten on later calls, so a caller that keeps a
     * returned object sees it change.
     */
    private static final AirHazeSettings FALLBACK = new AirHazeSettings();
    private static final AirHazeSettings TARGET = new AirHazeSettings();
    private static final AirHazeSettings SMOOTHED = new AirHazeSettings();
    /**
     * False until the first smooth() call seeds SMOOTHED directly from the target.
     */
    private static boolean hasSmoothed;
    private static long lastNanos;
    private static int lastSmoothTick = -1;

    private AirHazeBiomeSettings() {
    }

    public static AirHazeSettings current() {
        AirHazeSettings target = target();
        return smooth(target);
    }

    private static AirHazeSettings target() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        FogConfig cfg = AtmosphericsClient.getConfig();
        if (cfg == null || cfg.biomes == null) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        Vec3 pos = client.player.position();
        List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, client.level, pos);
        if (samples.isEmpty()) {
            FALLBACK.sanitize();
            return FALLBACK;
        }

        // Disabled biomes still take part in the blend, contributing zero intensity and spawn rate
        // instead of being left out.
        TARGET.intensity = BiomeBlendUtil.blendFloat(samples, settings -> {
            AirHazeSettings airHaze = resolveAirHaze(settings);
            return airHaze.enabled ? airHaze.intensity : 0.0f;
        }, 1.0f);
        TARGET.spawnRate = BiomeBlendUtil.blendFloat(samples, settings -> {
            AirHazeSettings airHaze = resolveAirHaze(settings);
            return airHaze.enabled ? airHaze.spawnRate : 0.0f;
        }, 1.0f);
        TARGET.size = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).size, 1.0f);
        TARGET.startDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).startDistance, 1.0f);
        TARGET.endDistance = BiomeBlendUtil.blendFloat(samples, settings -> resolveAirHaze(settings).endDistance, 1.0f);
        TARGET.color = BiomeBlendUtil.blendRgb(samples, settings -> resolveAirHaze(settings).color, 0xFFFFFF);
        // Enabled is derived from the blended intensity, so a mix at 0.01 or below counts as off.
        TARGET.enabled = TARGET.intensity > 0.01f;
        TARGET.sanitize();
        return TARGET;
    }

    /**
     * Creates and stores a default airHaze on the biome's config when it is missing, and sanitizes
     * it in place, so this mutates the shared config object.
     */
    private static AirHazeSettings resolveAirHaze(BiomeFogSettings settings) {
        if (settings.airHaze == null) {
            settings.airHaze = new AirHazeSettings();
        }
        settings.airHaze.sanitize();
        return settings.airHaze;
    }

    private static AirHazeSettings smooth(AirHazeSettings target) {
        target.sanitize();
        long now = System.nanoTime();
        Minecraft client = Minecraft.getInstance();
        // Game time truncated to int drives the once-per-tick gate; with no level the tick is 0.
        int tick = client != null && client.level != null ? (int) client.level.getGameTime() : 0;
        if (!hasSmoothed) {
            copyInto(target, SMOOTHED);
            lastNanos = now;
            lastSmoothTick = tick;
            hasSmoothed = true;
            return SMOOTHED;
        }

        // Smoothing advances at most once per game tick.
        if (tick == lastSmoothTick) {
            return SMOOTHED;
        }

        lastSmoothTick = tick;

        // Falls back to minecraft:plains when the client, level or player is missing.
        String biomeId = client != null && client.level != null && client.player != null
                ? BiomeBlendUtil.getBiomeId(client.level, client.player.blockPosition())
                : "minecraft:plains";
        // Instant-apply biomes copy the target with no easing; lastNanos is still updated so the
        // next eased step doesn't include the skipped time.
        if (AtmosphericsClient.shouldInstantApplyFor(biomeId)) {
            copyInto(target, SMOOTHED);
            lastNanos = now;
            return SMOOTHED;
        }

        // Elapsed seconds are clamped to [0, 0.5], so a long pause or clock jump moves at most a
        // half-second step; e.g. 50 ms gives dt 0.05.
        float dt = Math.max(0.0f, Math.min(0.5f, (now - lastNanos) / 1_000_000_000.0f));
        lastNanos = now;

        FogConfig cfg = AtmosphericsClient.getConfig();
        // Time constants come from config clamped to [0.05, 2] seconds, defaulting to 2 when there
        // is no config.
        float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
        float valueTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f);
        float colorAlpha = expAlpha(dt, colorTau);
        float valueAlpha = expAlpha(dt, valueTau);
        float targetIntensity = target.enabled ? target.intensity : 0.0f;

        SMOOTHED.intensity = Mth.lerp(valueAlpha, SMOOTHED.intensity, targetIntensity);
        SMOOTHED.spawnRate = Mth.lerp(valueAlpha, SMOOTHED.spawnRate, target.enabled ? target.spawnRate : 0.0f);
        SMOOTHED.size = Mth.lerp(valueAlpha, SMOOTHED.size, target.size);
        SMOOTHED.startDistance = Mth.lerp(valueAlpha, SMOOTHED.startDistance, target.startDistance);
        SMOOTHED.endDistance = Mth.lerp(valueAlpha, SMOOTHED.endDistance, target.endDistance);
        SMOOTHED.color = blendColor(SMOOTHED.color, target.color, colorAlpha);
        // Stays enabled while the smoothed intensity is still above 0.01, so haze fades out
        // instead of cutting off when the target turns off.
        SMOOTHED.enabled = target.enabled || SMOOTHED.intensity > 0.01f;
        SMOOTHED.sanitize();
        return SMOOTHED;
    }

    private static void copyInto(AirHazeSettings source, AirHazeSettings target) {
        target.enabled = source.enabled;
        target.intensity = source.intensity;
        target.spawnRate = source.spawnRate;
        target.size = source.size;
        target.startDistance = source.startDistance;
        target.endDistance = source.endDistance;
        target.color = source.color;
        target.sanitize();
    }

    /**
     * Lerps each 8-bit channel separately and drops any alpha byte; e.g. 0x000000 to 0xFFFFFF at
     * 0.5 gives 127.5, rounded to 128 per channel, which is 0x808080.
     */
    private static int blendColor(int from, int to, float alpha) {
        int r = Math.round(Mth.lerp(alpha, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(alpha, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Math.round(Mth.lerp(alpha, from & 0xFF, to & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    // Exponential smoothing factor for a time step dt and time constant tau.
    private static float expAlpha(float dt, float tau) {
        // E.g. dt 0.05 and tau 2 give 1 - e^-0.025 ≈ 0.025, so each step closes about 2.5% of the
        // gap; tau is floored at 0.001 to avoid dividing by zero.
        return 1.0f - (float) Math.exp(-dt / Math.max(0.001f, tau));
    }
}
