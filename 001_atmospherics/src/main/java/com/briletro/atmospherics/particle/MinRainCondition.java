/*
 * Passes a spawn context only when its clamped rain strength is at or above the threshold: with
 * 0.35, rain 0.4 passes and 0.3 fails.
 */
package com.briletro.atmospherics.particle;

public final class MinRainCondition implements SpawnContextCondition {
    private final float minRain;

    public MinRainCondition(float minRain) {
        this.minRain = minRain;
    }

    @Override
    public boolean test(EmitterContext context) {
        return context.rain() >= minRain;
    }
}
