/*
 * Static helpers that scatter one coordinate around a base point with normal noise from the
 * context's random source, computing base + gaussian * sigma + offset.
 */
package com.briletro.atmospherics.particle;

import net.minecraft.client.player.LocalPlayer;

public final class PlayerAreaGaussianSampler {
    private PlayerAreaGaussianSampler() {
    }

    /**
     * X and Z add a fixed 0.5 to the player coordinate before the noise; with sigma 2, about 68%
     * of samples land within 2 blocks of player X + 0.5 + offset.
     */
    public static double sampleX(LocalPlayer player, EmitterContext context, double sigma, float offsetX) {
        return player.getX() + 0.5 + (context.random().nextGaussian() * sigma) + offsetX;
    }

    public static double sampleZ(LocalPlayer player, EmitterContext context, double sigma, float offsetZ) {
        return player.getZ() + 0.5 + (context.random().nextGaussian() * sigma) + offsetZ;
    }

    /**
     * Unlike X and Z, Y takes an explicit base and adds no 0.5 shift.
     */
    public static double sampleY(double baseY, EmitterContext context, double sigma, float offsetY) {
        return baseY + (context.random().nextGaussian() * sigma) + offsetY;
    }
}
