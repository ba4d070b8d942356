/*
 * Spawns strong wind streaks during heavier rain. It stops if wind streaks are disabled, the
 * camera is inside a fluid, or rain is below 0.35. Otherwise it rolls a rain-scaled chance and, on
 * success, tries one or two bursts sampled by a DirectionalBandSkySampler. A sample is used only
 * if it lies above the player and passes the sky and light checks. Each accepted sample adds one
 * particle with a purely X-axis speed.
 */
package com.briletro.atmospherics.particle;

import java.util.List;

final class WeatherWindStreakEmitter implements ParticleEmitter {
    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
        NotSubmergedCondition.INSTANCE,
        new MinRainCondition(0.35F)
    );

    private static final List<SpawnPositionCondition> POSITION_CONDITIONS = List.of(
        SkyVisibleCondition.INSTANCE,
        new MinLightCondition(5)
    );

    @Override
    public void tick(EmitterContext context) {
        if (!WindStreakTuning.enabled) {
            return;
        }
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }

        double spawnChance = 0.03 + (context.rain() * 0.05);
        // Spawn chance scales with rain: at rain 0.35, spawnChance is 0.0475 and the cutoff is
        // 0.07125; at rain 1.0 they are 0.08 and 0.12.
        if (context.random().nextDouble() >= spawnChance * 1.5) {
            return;
        }

        // Either one or two bursts, each with a single attempt, so a rejected sample is not
        // retried.
        int bursts = 1 + context.random().nextInt(2);
        for (int i = 0; i < bursts; i++) {
            // The first argument grows with rain, for example 14 + 0.5 * 8 = 18; all other
            // arguments are fixed.
            SpawnSampler sampler = new DirectionalBandSkySampler(
                14.0 + (context.rain() * 8.0),
                2.5,
                4.0,
                4.5,
                1.5,
                0.0F,
                0.0F,
                0.0F
            );
            SpawnSample sample = sampler.sample(context);
            // Rejects samples at or below half a block above the player's feet.
            if (sample.y() <= context.player().getY() + 0.5) {
                continue;
            }

            boolean valid = true;
            for (SpawnPositionCondition condition : POSITION_CONDITIONS) {
                if (!condition.test(context, sample.pos())) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                // Only X speed is set, 8.6 while thundering and 6.8 otherwise; Y and Z speeds stay
                // zero.
                double riskSpeed = context.world().isThundering() ? 8.6 : 6.8;
                context.world().addParticle(
                    AtmosphericsParticles.STRONG_WIND_STREAK,
                    sample.x(), sample.y(), sample.z(),
                    riskSpeed,
                    0.0,
                    0.0
                );
            }
        }
    }
}
