/*
 * One sampled spawn point: exact double coordinates, plus the block position that the position
 * conditions test.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.core.BlockPos;

public record SpawnSample(double x, double y, double z, BlockPos pos) {
}
