/*
 * Spawn-position test that passes only when the sky light level at the position reaches minLight;
 * with minLight 10, sky light 9 fails and 10 passes.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public final class MinLightCondition implements SpawnPositionCondition {
    private final int minLight;

    public MinLightCondition(int minLight) {
        this.minLight = minLight;
    }

    @Override
    public boolean test(EmitterContext context, BlockPos pos) {
        return context.world().getBrightness(LightLayer.SKY, pos) >= minLight;
    }
}
