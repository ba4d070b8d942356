/*
 * Gate on one sampled block position, checked after sampling and before a particle is added.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;

public interface SpawnPositionCondition {
    boolean test(EmitterContext context, BlockPos pos);
}
