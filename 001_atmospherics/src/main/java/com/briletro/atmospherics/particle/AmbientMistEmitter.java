/*
 * Spawns ambient fog particles around the player each tick when the player isn't submerged, air
 * haze is enabled, no shader pack is active and the player is within 10 blocks of the surface
 * below. A tick makes at most one attempt, chosen at random, at a point in a ring around the
 * player, placed a little above that column's heightmap height that ignores leaves, and only into
 * an empty block.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

final class AmbientMistEmitter implements ParticleEmitter {
    private static final double MAX_PLAYER_HEIGHT_ABOVE_SURFACE = 10.0;
    private static final double MAX_SPAWN_HEIGHT_ABOVE_PLAYER = 6.0;

    @Override
    public void tick(EmitterContext context) {
        if (!NotSubmergedCondition.INSTANCE.test(context)) {
            return;
        }

        if (!AirHazeBiomeSettings.current().enabled) {
            return;
        }

        if (AtmosphericsClient.isShaderPackActive()) {
            return;
        }

        if (isPlayerTooHighAboveSurface(context)) {
            return;
        }

        // The chance scales with the blended spawn rate; e.g. spawnRate 1 gives a 25% chance per
        // tick. The second current() call in the same tick returns the same already-smoothed
        // object.
        trySpawn(context, AtmosphericsParticles.FOG, AmbientMistProfile.GENERIC,
                0.25f * AirHazeBiomeSettings.current().spawnRate, false);
    }

    private static void trySpawn(EmitterContext context, SimpleParticleType particle,
                                 AmbientMistProfile profile, float chance, boolean surface) {
        RandomSource random = context.random();
        // nextFloat is in [0, 1), so a chance of 0 never spawns and a chance of 1 or more always
        // tries.
        if (random.nextFloat() >= chance) return;

        LocalPlayer player = context.player();
        ClientLevel world = context.world();

        double angle = random.nextDouble() * Math.PI * 2.0;
        // The radius runs from 4 to 4 + max(6, maxDistance - 6); e.g. maxDistance 20 gives 4 to 18
        // blocks, and any maxDistance up to 12 gives 4 to 10.
        double radius = 4.0 + random.nextDouble() * Math.max(6.0, profile.maxDistance - 6.0);
        double x = player.getX() + Math.cos(angle) * radius;
        double z = player.getZ() + Math.sin(angle) * radius;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);

        // Skips columns whose surface lies more than 10 below or 6 above the player.
        if (player.getY() - top.getY() > MAX_PLAYER_HEIGHT_ABOVE_SURFACE || top.getY() - player.getY() > MAX_SPAWN_HEIGHT_ABOVE_PLAYER) {
            return;
        }

        // Height is 0.35 to 3.35 above the heightmap position.
        double y = top.getY() + 0.35 + random.nextDouble() * 3.0;

        BlockPos spawnPos = BlockPos.containing(x, y, z);
        if (!world.isEmptyBlock(spawnPos)) {
            return;
        }

        // Horizontal drift stays within ±1/150 on each axis.
        double dx = (random.nextDouble() - 0.5) / 75.0;
        double dz = (random.nextDouble() - 0.5) / 75.0;
        world.addParticle(particle, x, y, z, dx, profile.verticalSpeed, dz);
    }

    private static boolean isPlayerTooHighAboveSurface(EmitterContext context) {
        LocalPlayer player = context.player();
        ClientLevel world = context.world();
        BlockPos playerColumn = BlockPos.containing(player.getX(), player.getY(), player.getZ());
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, playerColumn);
        return player.getY() - top.getY() > MAX_PLAYER_HEIGHT_ABOVE_SURFACE;
    }
}
