/*
 * Static helpers that pick random particle spawn points around the local player and check them
 * against the world heightmap, with leaves ignored. Each returns a SpawnSample holding the chosen
 * coordinates plus the top position of its column. It returns null when that top sits at the
 * lowest buildable level. sampleSky also returns null when the point is not above the top, and
 * sampleBlockSurface when the top lacks sky visibility. Callers skip nulls rather than resampling.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class DrySpawnField {
    private DrySpawnField() {
    }

    static SpawnSample sampleSky(ClientLevel world, LocalPlayer player, RandomSource random, double radius) {
        double theta = random.nextDouble() * Math.PI * 2.0D;
        // The absolute difference of two products of uniforms favours small values. Remapping it
        // to [0.4, 1.0) and taking acos(2h-1) keeps cos(phi) in [-0.2, 1). For example, h=0
        // becomes 0.4, giving cos(phi)=-0.2, so the point lies 0.2×radius below the player; h near
        // 1 puts it almost straight overhead.
        double heightSample = Math.abs(random.nextDouble() * random.nextDouble() - random.nextDouble() * random.nextDouble());
        heightSample = 0.4D + heightSample * 0.6D;
        double phi = Math.acos(2.0D * heightSample - 1.0D);
        double sinPhi = Math.sin(phi);
        double x = player.getX() + Math.sin(theta) * sinPhi * radius;
        double y = player.getY() + Math.cos(phi) * radius;
        double z = player.getZ() + Math.cos(theta) * sinPhi * radius;
        BlockPos columnPos = BlockPos.containing(x, y, z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Rejects points at or below their column's top, so a returned sky sample is always
        // strictly above it.
        if (top.getY() < world.getMinY() + 1 || top.getY() >= y) {
            return null;
        }
        return new SpawnSample(x, y, z, top);
    }

    /**
     * Samples a horizontal point on or slightly above the top solid block around the player.
     */
    static SpawnSample sampleSurface(ClientLevel world, LocalPlayer player, RandomSource random, double radius) {
        // Subtracting two uniforms gives a triangular offset in (-radius, radius) that is most
        // likely near the player's column.
        double x = player.getX() + 0.5D + (random.nextDouble() - random.nextDouble()) * radius;
        double z = player.getZ() + 0.5D + (random.nextDouble() - random.nextDouble()) * radius;
        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        if (top.getY() < world.getMinY() + 1) {
            return null;
        }
        return new SpawnSample(x, top.getY() + 1.0D, z, top);
    }

    /**
     * Samples a point just above an outdoor top block and centers surface particles on that block.
     */
    static SpawnSample sampleBlockSurface(ClientLevel world, LocalPlayer player, RandomSource random, double radius) {
        double x = player.getX() + 0.5D + (random.nextDouble() - random.nextDouble()) * radius;
        double z = player.getZ() + 0.5D + (random.nextDouble() - random.nextDouble()) * radius;
        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        if (top.getY() < world.getMinY() + 1 || !VoxyCompat.isSkyVisible(world, top)) {
            return null;
        }
        // A jitter of up to ±0.35 keeps the point inside the top block's footprint, and the height
        // sits 0.02 above the returned top position.
        double jitterX = (random.nextDouble() - 0.5D) * 0.7D;
        double jitterZ = (random.nextDouble() - 0.5D) * 0.7D;
        return new SpawnSample(top.getX() + 0.5D + jitterX, top.getY() + 0.02D, top.getZ() + 0.5D + jitterZ, top);
    }

    record SpawnSample(double x, double y, double z, BlockPos top) {
        Vec3 pos() {
            return new Vec3(x, y, z);
        }
    }
}
