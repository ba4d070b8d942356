/*
 * Position check that passes when VoxyCompat reports the sky as visible at the sampled block in
 * the context's world.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.core.BlockPos;

public enum SkyVisibleCondition implements SpawnPositionCondition {
    INSTANCE;

    @Override
    public boolean test(EmitterContext context, BlockPos pos) {
        return VoxyCompat.isSkyVisible(context.world(), pos);
    }
}
