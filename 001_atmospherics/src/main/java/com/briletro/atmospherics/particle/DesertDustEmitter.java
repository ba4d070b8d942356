/*
 * Spawns drifting dust particles around the local player in dry biomes during clear weather. Each
 * tick it checks the enable flag and the context conditions, calls DesertDustTuning.sanitize,
 * checks the player's biome, then may fire a background burst and a gust burst. Both bursts share
 * one wind direction that changes every 200 game ticks. spawnOne places each particle at a random
 * point in a disc around the player and above the surface, and drops it unless that block is empty
 * and sees the sky.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;

final class DesertDustEmitter implements ParticleEmitter {

    private static final List<SpawnContextCondition> CONTEXT_CONDITIONS = List.of(
            NotSubmergedCondition.INSTANCE,
            ClearWeatherCondition.INSTANCE
    );

    private static final BiomeIsCondition DESERT_BIOME = new BiomeIsCondition(
            Biomes.DESERT,
            Biomes.SAVANNA,
            Biomes.SAVANNA_PLATEAU,
            Biomes.WINDSWEPT_SAVANNA,
            Biomes.BADLANDS,
            Biomes.ERODED_BADLANDS,
            Biomes.WOODED_BADLANDS
    );

    @Override
    public void tick(EmitterContext context) {
        if (!DesertDustTuning.enabled) {
            return;
        }

        // Every condition must pass; the first failing one ends the tick before sanitize or any
        // spawning.
        for (SpawnContextCondition condition : CONTEXT_CONDITIONS) {
            if (!condition.test(context)) {
                return;
            }
        }
        DesertDustTuning.sanitize();

        LocalPlayer player = context.player();
        // Biome is checked only at the player's position, not at each particle's position.
        if (!DESERT_BIOME.test(context, player.blockPosition())) {
            return;
        }
        // Per-biome multipliers for burst size, radius, heights and speed.
        DryBiomeProfile profile = DryBiomeProfile.resolve(context.world(), player.blockPosition());
        float weatherCountMult = SandstormWeatherTuning.countMult(context.world());

        RandomSource random = context.random();
        // Direction is fixed within each 200-tick bucket, and the 0.6 scale keeps it within ±0.6
        // radians of +X; bucket 5 gives sin(1.85)*0.6 ≈ 0.58 rad.
        long timeBucket = context.world().getGameTime() / 200L;
        double dirAngle = Math.sin(timeBucket * 0.37D) * 0.6D;
        double dirCos = Math.cos(dirAngle);
        double dirSin = Math.sin(dirAngle);

        if (random.nextFloat() < DesertDustTuning.backgroundChance) {
            // Base size is uniform in [min, max], or just min when max is not above min; with base
            // 5, burst multiplier 1.5 and weather multiplier 1, n = round(7.5) = 8, never below 1.
            int span = Math.max(0, DesertDustTuning.backgroundBurstMax - DesertDustTuning.backgroundBurstMin);
            int base = DesertDustTuning.backgroundBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, false, profile);
            }
        }

        // Rolled independently, so both bursts can fire on the same tick.
        if (random.nextFloat() < DesertDustTuning.gustChance) {
            int span = Math.max(0, DesertDustTuning.gustBurstMax - DesertDustTuning.gustBurstMin);
            int base = DesertDustTuning.gustBurstMin + (span > 0 ? random.nextInt(span + 1) : 0);
            int n = Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
            for (int i = 0; i < n; i++) {
                spawnOne(context, dirCos, dirSin, true, profile);
            }
        }
    }

    private void spawnOne(EmitterContext context, double dirCos, double dirSin, boolean gust, DryBiomeProfile profile) {
        RandomSource random = context.random();
        LocalPlayer player = context.player();
        ClientLevel world = context.world();

        double radius = DesertDustTuning.radius * profile.radiusMultiplier();
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Square root of the uniform value spreads points evenly over the disc's area instead of
        // clustering them near the centre.
        double dist = Math.sqrt(random.nextDouble()) * radius;
        double x = player.getX() + 0.5D + Math.cos(angle) * dist;
        double z = player.getZ() + 0.5D + Math.sin(angle) * dist;

        BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
        BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
        // Columns whose heightmap sits at the world's bottom are skipped.
        if (top.getY() < world.getMinY() + 1) {
            return;
        }

        float hMin = Math.max(0.0F, DesertDustTuning.heightMin + profile.minHeightOffset());
        // hMax stays at least 0.001 above hMin, so the height range is never zero or negative.
        float hMax = Math.max(hMin + 0.001F, DesertDustTuning.heightMax * profile.maxHeightMultiplier());
        double surfaceBaseY = top.getY() + 1.0D;
        double playerBaseY = player.getY() - 2.0D;
        // Base is the higher of one block above the heightmap and two blocks below the player, so
        // dust is not placed far below a player standing above the surface.
        double baseY = Math.max(surfaceBaseY, playerBaseY);
        double y = baseY + hMin + random.nextFloat() * Math.max(0.001F, hMax - hMin);

        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // Blocked or sky-hidden spots are dropped, not moved, so fewer than n particles may
        // appear.
        if (!world.isEmptyBlock(spawnPos)) {
            return;
        }
        if (!VoxyCompat.isSkyVisible(world, spawnPos)) {
            return;
        }

        // Gusts multiply speed by gustSpeedMult; velocity follows the shared direction with zero
        // vertical part.
        double speed = DesertDustTuning.speed
                * profile.speedMultiplier()
                * (gust ? DesertDustTuning.gustSpeedMult : 1.0D)
                * SandstormWeatherTuning.speedMult(world);
        double vx = dirCos * speed;
        double vz = dirSin * speed;

        world.addParticle(AtmosphericsParticles.DESERT_DUST, x, y, z, vx, 0.0D, vz);
    }
}
