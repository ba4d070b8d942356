/*
 * Random gate whose pass chance rises with rain: 0.15 when dry, 0.195 at rain 1.
 */
package com.briletro.atmospherics.particle;

public final class ChanceWithRainCondition implements SpawnContextCondition {

    @Override
    public boolean test(EmitterContext context) {
        double chance = 0.15F + context.rain() * 0.045F;
        return context.random().nextDouble() < chance;
    }
}
