/*
 * Each client tick, decides whether to place new tumbleweeds near the player and where. It reads
 * the current weather to pick a multiplier from the weather config, then derives a population cap
 * and a per-roll spawn chance from TumbleweedTuning. For each roll that passes, it samples up to
 * four random columns around the player. It keeps the first column that is far enough away, sits
 * on sand or red sand in a desert or badlands biome, is open to the sky and has an empty surface
 * block. That spot becomes a TumbleweedInstance handed to the TumbleweedManager, whose aliveCount
 * is checked again before every roll.
 */
package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.util.VoxyCompat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TumbleweedSpawner {
    /**
     * Number of random columns tried for each roll that passes; if all of them are rejected, that
     * roll spawns nothing.
     */
    private static final int ATTEMPTS_PER_TICK = 4;
    /**
     * Horizontal radius in blocks around the player inside which no tumbleweed is placed.
     */
    private static final int MIN_SPAWN_DISTANCE = 18;

    private TumbleweedSpawner() {
    }

    public static void tick(Minecraft client, TumbleweedManager manager, Random random) {
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) {
            return;
        }

        // Tumbleweed spawn intensity follows weather-category config.
        float rain = world.getRainLevel(1.0F);
        boolean thundering = world.isThundering();
        float spawnMult = AtmosphericsClient.getConfig().sandstormWeather
                .profileForWeather(thundering, rain > 0.001F)
                .tumbleweedSpawnMult;
        // The cap scales with the weather multiplier, but that factor is never taken below 0.25.
        // With maxAlive 18 and spawnMult 0.1 the factor is raised to 0.25, giving round(4.5) = 5;
        // spawnMult 2 gives 36.
        int effectiveMaxAlive = Math.max(0, Math.round(TumbleweedTuning.maxAlive * Math.max(0.25F, spawnMult)));
        if (manager.aliveCount() >= effectiveMaxAlive) {
            return;
        }

        float perTick;
        if (thundering) {
            perTick = TumbleweedTuning.spawnPerTickThunder * 1.3F;
        } else if (rain > 0.001F) {
            // Rain chance grows with rain strength. At the default 0.05 and full rain it is 0.05 ×
            // 1.3 × 1.0 = 0.065; at rain 0.2 it is 0.065 × 0.6 = 0.039.
            perTick = TumbleweedTuning.spawnPerTickRain * 1.3F * (0.5F + 0.5F * rain);
        } else {
            perTick = TumbleweedTuning.spawnPerTickClear;
        }
        perTick *= spawnMult;

        // A multiplier above 1 adds rolls as well as raising the chance, so spawnMult 2.3 gives
        // three rolls. A chance at or above 1 makes every roll pass.
        int spawnRolls = Math.max(1, (int) Math.ceil(spawnMult));
        int rad = TumbleweedTuning.scanHorizontalRadius;
        int px = (int) Math.floor(player.getX());
        int pz = (int) Math.floor(player.getZ());
        for (int roll = 0; roll < spawnRolls; roll++) {
            if (manager.aliveCount() >= effectiveMaxAlive || random.nextFloat() >= perTick) {
                continue;
            }
            for (int attempt = 0; attempt < ATTEMPTS_PER_TICK; attempt++) {
                // Each axis gets a uniform offset in [-rad, rad], so samples fill a square and the
                // corners beyond rad can still be chosen.
                int bx = px + random.nextInt(rad * 2 + 1) - rad;
                int bz = pz + random.nextInt(rad * 2 + 1) - rad;
                int dx = bx - px;
                int dz = bz - pz;
                if (dx * dx + dz * dz < MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE) {
                    continue;
                }

                BlockPos col = new BlockPos(bx, 0, bz);
                BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
                // Skips columns whose surface is not above the world's minimum height.
                if (top.getY() < world.getMinY() + 1) {
                    continue;
                }
                // The block under the surface position must be sand or red sand.
                if (!world.getBlockState(top.below()).is(Blocks.SAND) && !world.getBlockState(top.below()).is(Blocks.RED_SAND)) {
                    continue;
                }
                Holder<Biome> biome = world.getBiome(top);
                if (!biome.is(Biomes.DESERT) && !biome.is(Biomes.BADLANDS) && !biome.is(Biomes.ERODED_BADLANDS) && !biome.is(Biomes.WOODED_BADLANDS)) {
                    continue;
                }
                if (!VoxyCompat.isSkyVisible(world, top)) {
                    continue;
                }
                if (!world.isEmptyBlock(top)) {
                    continue;
                }
                // Jitters the spawn point up to half a block around the column centre and raises
                // it 0.75 above the surface block position.
                double sx = bx + 0.5 + (random.nextDouble() - 0.5);
                double sz = bz + 0.5 + (random.nextDouble() - 0.5);
                double sy = top.getY() + 0.75;
                manager.add(new TumbleweedInstance(sx, sy, sz, random));
                // Stops at the first accepted column, so each roll adds at most one tumbleweed.
                break;
            }
        }
    }
}
