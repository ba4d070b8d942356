/*
 * Produces one particle spawn point per call. PlayerAreaGaussianSampler supplies the horizontal
 * coordinates around the player, using horizontalSigma and the offsets. The column's heightmap
 * top, with leaves ignored, sets a base height, and the vertical coordinate is drawn around that
 * base using heightSigma. The returned SpawnSample carries the point and the block containing it.
 * No emptiness or sky check is made here.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Samples a spawn position near the top of the world column around the player and
 * distributes it using a gaussian offset.
 */
public final class GaussianSkySampler implements SpawnSampler {
    private final double horizontalSigma;
    private final double heightOffset;
    private final double heightSigma;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    public GaussianSkySampler(
            double horizontalSigma,
            double heightOffset,
            double heightSigma,
            float offsetX,
            float offsetY,
            float offsetZ
    ) {
        this.horizontalSigma = horizontalSigma;
        this.heightOffset = heightOffset;
        this.heightSigma = heightSigma;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    @Override
    public SpawnSample sample(EmitterContext context) {
        LocalPlayer player = context.player();
        double x = PlayerAreaGaussianSampler.sampleX(player, context, horizontalSigma, offsetX);
        double z = PlayerAreaGaussianSampler.sampleZ(player, context, horizontalSigma, offsetZ);
        BlockPos samplePos = BlockPos.containing(x, player.getY(), z);
        BlockPos topPos = context.world().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, samplePos);
        // The base is heightOffset above whichever is higher: the player's feet or one above the
        // column top. Spawns follow the player when they stand above the surrounding terrain and
        // clear the ground when it is higher.
        double baseY = Math.max(player.getY() + heightOffset, topPos.getY() + 1.0D + heightOffset);
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, heightSigma, offsetY);
        return new SpawnSample(x, y, z, BlockPos.containing(x, y, z));
    }
}
