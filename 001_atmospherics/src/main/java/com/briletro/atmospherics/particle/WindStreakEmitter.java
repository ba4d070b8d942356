/*
 * Spawns ordinary wind streaks around the player. It requires streaks to be enabled, the camera to
 * be outside any fluid, and the rain-based chance condition to pass. It then makes up to six
 * Gaussian sky-sample attempts and keeps the first sample that lies above the player and passes
 * the sky and light checks. As a result, each tick adds at most one WIND_STREAK particle, drifting
 * along X at 0.25.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

final class WindStreakEmitter implements ParticleEmitter {
    /**
     * Fixed arguments handed to GaussianSkySampler on every attempt.
     */
    private static final float REFERENCE_HORIZONTAL_SIGMA = 2.0F;
    private static final float REFERENCE_HEIGHT_OFFSET = 3.5F;
    private static final float REFERENCE_HEIGHT_SIGMA = 2.0F;

    /**
     * Checked in order; the first failure ends the tick before any sampling happens.
     */
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
        NotSubmergedCondition.INSTANCE,
        new ChanceWithRainCondition()
    );

    private static final List<SpawnPositionCondition> POSITION_CONDITIONS = List.of(
        SkyVisibleCondition.INSTANCE,
        new MinLightCondition(5)
    );

    @Override
    public void tick(EmitterContext context) {
        ClientLevel world = context.world();
        LocalPlayer player = context.player();

        if (!WindStreakTuning.enabled) {
            return;
        }

        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }

        // With burstCount fixed at 1, the outer loop runs exactly once.
        int burstCount = 1;
        for (int i = 0; i < burstCount; i++) {
            // Up to six attempts; the break after a successful spawn ends them early, so a tick
            // yields zero or one streak.
            for (int attempt = 0; attempt < 6; attempt++) {
                // A new sampler is built on each attempt with identical arguments.
                SpawnSampler sampler = new GaussianSkySampler(
                    REFERENCE_HORIZONTAL_SIGMA,
                    REFERENCE_HEIGHT_OFFSET,
                    REFERENCE_HEIGHT_SIGMA,
                    0.0F,
                    0.0F,
                    0.0F
                );
                SpawnSample sample = sampler.sample(context);
                // Samples at or below half a block above the player's feet are skipped, and the
                // next attempt runs.
                if (sample.y() <= player.getY() + 0.5) {
                    continue;
                }

                boolean valid = true;
                // Any failing position check rejects this sample and moves on to the next attempt.
                for (SpawnPositionCondition condition : POSITION_CONDITIONS) {
                    if (!condition.test(context, sample.pos())) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    // Fixed X velocity of 0.25 with no Y or Z motion; the break stops further
                    // attempts after one spawn.
                    world.addParticle(AtmosphericsParticles.WIND_STREAK, sample.x(), sample.y(), sample.z(), 0.25, 0.0, 0.0);
                    break;
                }
            }
        }
    }
}
