/*
 * Singleton gate that passes only while rain is at most 0.001.
 */
package com.briletro.atmospherics.particle;

public enum ClearWeatherCondition implements SpawnContextCondition {

    INSTANCE;

    @Override
    public boolean test(EmitterContext context) {
        return context.rain() <= 0.001F;
    }
}
