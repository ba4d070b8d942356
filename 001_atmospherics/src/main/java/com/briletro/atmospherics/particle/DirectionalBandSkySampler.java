/*
 * Picks spawn points in a band offset toward negative X from the player. x is centred
 * forwardDistance blocks toward -X with Gaussian jitter, z spreads by lateralSigma, and the height
 * starts from whichever is higher, the player or the terrain top.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DirectionalBandSkySampler implements SpawnSampler
{
    private final double forwardDistance;
    private final double forwardJitter;
    private final double lateralSigma;
    private final double heightOffset;
    private final double heightSigma;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    public DirectionalBandSkySampler(
        double forwardDistance,
        double forwardJitter,
        double lateralSigma,
        double heightOffset,
        double heightSigma,
        float offsetX,
        float offsetY,
        float offsetZ
    )
    {
        this.forwardDistance = forwardDistance;
        this.forwardJitter = forwardJitter;
        this.lateralSigma = lateralSigma;
        this.heightOffset = heightOffset;
        this.heightSigma = heightSigma;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    @Override
    public SpawnSample sample(EmitterContext context)
    {
        LocalPlayer player = context.player();
        // Example: player x 100, forwardDistance 20 and offsetX 0 centre the samples at x 80.5,
        // because the +0.5 adds half a block.
        double x = player.getX() + 0.5D - this.forwardDistance
            + context.random().nextGaussian() * this.forwardJitter + this.offsetX;
        double z = player.getZ() + 0.5D
            + context.random().nextGaussian() * this.lateralSigma + this.offsetZ;
        BlockPos samplePos = BlockPos.containing(x, player.getY(), z);
        // The heightmap ignores leaves. With player y 64 and the top block at y 70, baseY is 71
        // plus heightOffset, so dust stays above the surface.
        BlockPos topPos = context.world().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, samplePos);
        double baseY = Math.max(player.getY() + this.heightOffset, topPos.getY() + 1.0D + this.heightOffset);
        double y = PlayerAreaGaussianSampler.sampleY(baseY, context, this.heightSigma, this.offsetY);
        // The block position is taken from the final sampled point, not from the column top.
        return new SpawnSample(x, y, z, BlockPos.containing(x, y, z));
    }
}
