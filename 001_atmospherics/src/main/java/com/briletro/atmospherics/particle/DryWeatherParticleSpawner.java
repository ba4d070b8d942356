/*
 * Client-side emitter that adds dust and sandstorm particles around the local player each tick
 * while the player is in one of seven dry biomes and passes the base conditions. tick checks those
 * gates, then runs the clear-weather pass (sky dust and ground dust) and, separately, the storm
 * pass when it is raining or thundering. Both passes scale through a DryBiomeProfile and cap
 * counts with a fresh per-tick SpawnBudget. Storm gusts are added to a queue field that later
 * ticks drain in shrinking batches. That queue is emptied whenever a gate fails or the weather
 * stops.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.util.VoxyCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Dry-biome-specific ambient particle emitter (desert, savanna, badlands).
 * Spawns background dust, gust bursts, ground surface particles, and rain-triggered sandstorms.
 */
final class DryWeatherParticleSpawner implements ParticleEmitter {
    /**
     * The same seven biomes that DryBiomeProfile.resolve distinguishes; plain DESERT is the only
     * one that falls through to its default profile.
     */
    static final BiomeIsCondition DRY_BIOME = new BiomeIsCondition(
            Biomes.DESERT,
            Biomes.SAVANNA, Biomes.SAVANNA_PLATEAU, Biomes.WINDSWEPT_SAVANNA,
            Biomes.BADLANDS, Biomes.ERODED_BADLANDS, Biomes.WOODED_BADLANDS
    );

    /**
     * Checked first in tick. Any failure clears the gust queue, so an old storm burst does not
     * resume once conditions return.
     */
    private static final List<SpawnContextCondition> BASE_CONDITIONS = List.of(
            NotSubmergedCondition.INSTANCE
    );

    /**
     * Storm gust particles still owed to future ticks. Only tickStorm adds to it and only
     * tickQueuedStorm drains it, while tick zeroes it whenever spawning stops.
     */
    private int stormGustQueueRemaining;
    /**
     * Thunder multiplier captured when the latest gust was queued. It applies to the whole
     * remaining queue, including particles left over from earlier gusts.
     */
    private float stormGustQueueThunderMult = 1.0F;

    /**
     * Divisor for draining the gust queue: each tick spawns about a fifth of what remains, and at
     * least one.
     */
    private static final int GUST_DURATION_TICKS = 5;
    /**
     * Per-tick particle caps before weather scaling. Sky dust and ground dust have separate pools,
     * and the storm has its own.
     */
    private static final int CLEAR_TOP_BUDGET = 14;
    private static final int CLEAR_GROUND_BUDGET = 28;
    private static final int STORM_BUDGET = 100;

    @Override
    public void tick(EmitterContext context) {
        for (SpawnContextCondition condition : BASE_CONDITIONS) {
            if (!condition.test(context)) {
                stormGustQueueRemaining = 0;
                return;
            }
        }

        LocalPlayer player = context.player();
        if (!DRY_BIOME.test(context, player.blockPosition())) {
            stormGustQueueRemaining = 0;
            return;
        }

        ClientLevel world = context.world();
        DryBiomeProfile profile = DryBiomeProfile.resolve(world, player.blockPosition());

        // The clear and storm passes are tested independently, so one tick may run both, one or
        // neither.
        if (ClearWeatherCondition.INSTANCE.test(context)) {
            tickClear(context, profile);
        }

        boolean weatherActive = world.isRaining() || world.isThundering();
        if (weatherActive) {
            tickStorm(context, profile);
        } else {
            // Dropping the queue here keeps a leftover gust from finishing after the rain ends.
            stormGustQueueRemaining = 0;
        }
    }

    /**
     * Sanitize runs before any tuning field is read. Height bands scale with the weather profile,
     * and the spread multiplier stretches only the part above the minimum. For example, heightMin
     * 2, heightMax 10, heightMult 1 and spread 0.5 give a band from 2 to 6.
     */
    private void tickClear(EmitterContext context, DryBiomeProfile profile) {
        DesertDustTuning.sanitize();
        DesertDustGroundTuning.sanitize();
        RandomSource random = context.random();
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        float weatherCountMult = weatherProfile.countMult;
        SpawnBudget budget = SpawnBudget.clearBudget(weatherCountMult);
        double clearTopMin = DesertDustTuning.heightMin * weatherProfile.heightMult;
        double clearTopMax = clearTopMin + (DesertDustTuning.heightMax * weatherProfile.heightMult - clearTopMin)
                * weatherProfile.heightSpreadMult;
        double clearGroundMin = DesertDustGroundTuning.heightMin * weatherProfile.heightMult;
        double clearGroundMax = clearGroundMin + (DesertDustGroundTuning.heightMax * weatherProfile.heightMult - clearGroundMin)
                * weatherProfile.heightSpreadMult;

        // Four independent rolls per tick. The two sky rolls share the clearTop pool and the two
        // ground rolls share clearGround, so a background burst can leave a later gust in the same
        // tick with fewer or no particles.
        if (DesertDustTuning.enabled && random.nextFloat() < DesertDustTuning.backgroundChance) {
            int n = scaledBurst(random, DesertDustTuning.backgroundBurstMin, DesertDustTuning.backgroundBurstMax, profile, weatherCountMult);
            n = budget.takeClearTop(n);
            spawnTopBatch(context, profile, n, false, DesertDustTuning.radius,
                    clearTopMin, clearTopMax, DesertDustTuning.speed, DesertDustTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST);
        }
        if (DesertDustTuning.enabled && random.nextFloat() < DesertDustTuning.gustChance) {
            int n = scaledBurst(random, DesertDustTuning.gustBurstMin, DesertDustTuning.gustBurstMax, profile, weatherCountMult);
            n = budget.takeClearTop(n);
            spawnTopBatch(context, profile, n, true, DesertDustTuning.radius,
                    clearTopMin, clearTopMax, DesertDustTuning.speed, DesertDustTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST);
        }

        if (DesertDustGroundTuning.enabled && random.nextFloat() < DesertDustGroundTuning.backgroundChance) {
            int n = scaledBurst(random, DesertDustGroundTuning.backgroundBurstMin, DesertDustGroundTuning.backgroundBurstMax, profile, weatherCountMult);
            n = budget.takeClearGround(n);
            spawnSurfaceBatch(context, profile, n, false, DesertDustGroundTuning.radius,
                    clearGroundMin, clearGroundMax, DesertDustGroundTuning.speed, DesertDustGroundTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST_GROUND, 0.50D, 0.0D);
        }
        if (DesertDustGroundTuning.enabled && random.nextFloat() < DesertDustGroundTuning.gustChance) {
            int n = scaledBurst(random, DesertDustGroundTuning.gustBurstMin, DesertDustGroundTuning.gustBurstMax, profile, weatherCountMult);
            n = budget.takeClearGround(n);
            spawnSurfaceBatch(context, profile, n, true, DesertDustGroundTuning.radius,
                    clearGroundMin, clearGroundMax, DesertDustGroundTuning.speed, DesertDustGroundTuning.gustSpeedMult, AtmosphericsParticles.DESERT_DUST_GROUND, 0.50D, 0.0D);
        }
    }

    /**
     * rainScale is fixed at 1.0, so chances scale only by thunderMult. The budget caps background
     * bursts only, because queued gust particles are spawned without taking from it.
     */
    private void tickStorm(EmitterContext context, DryBiomeProfile profile) {
        DesertSandstormTuning.sanitize();

        RandomSource random = context.random();
        ClientLevel world = context.world();
        float weatherCountMult = SandstormWeatherTuning.countMult(world);
        float rainScale = 1.0F;
        float thunderMult = world.isThundering() ? DesertSandstormTuning.thunderMult : 1.0F;
        SpawnBudget budget = SpawnBudget.stormBudget(weatherCountMult, world.isThundering());

        if (DesertSandstormTuning.enabled) {
            // The queue is drained before new gusts are rolled, so a gust queued in this tick
            // first spawns on the next one.
            stormGustQueueRemaining = tickQueuedStorm(context, profile, stormGustQueueRemaining, stormGustQueueThunderMult);

            // Clamped so that a large thunder multiplier cannot push the chance past certainty.
            float bgChance = Math.min(1.0F, DesertSandstormTuning.backgroundChance * rainScale * thunderMult);
            if (random.nextFloat() < bgChance) {
                int n = scaledBurst(random, DesertSandstormTuning.backgroundBurstMin, DesertSandstormTuning.backgroundBurstMax, profile, weatherCountMult * thunderMult);
                n = budget.takeStorm(n);
                spawnStormBatch(context, profile, n, false, thunderMult);
            }
            float gustChance = Math.min(1.0F, DesertSandstormTuning.gustChance * rainScale * thunderMult);
            if (random.nextFloat() < gustChance) {
                // Gusts add to the queue rather than replacing it. scaledBurst never returns less
                // than one, so every successful roll queues at least one particle.
                stormGustQueueRemaining += scaledBurst(random, DesertSandstormTuning.gustBurstMin, DesertSandstormTuning.gustBurstMax, profile, weatherCountMult * thunderMult);
                stormGustQueueThunderMult = thunderMult;
            }
        }
    }

    /**
     * Returns the new queue length. For example, a queue of 23 spawns 4 (23/5), leaving 19, then
     * 3, leaving 16. A queue of 3 spawns 1 per tick, because integer division gives 0 and is
     * raised to 1.
     */
    private int tickQueuedStorm(EmitterContext context, DryBiomeProfile profile, int queue, float thunderMult) {
        if (queue <= 0) {
            return 0;
        }

        int perTick = Math.max(1, queue / GUST_DURATION_TICKS);
        perTick = Math.min(perTick, queue);

        spawnStormBatch(context, profile, perTick, true, thunderMult);
        return queue - perTick;
    }

    /**
     * The radius widens slightly in thunder: thunderMult 1 gives a factor of 1.0 and 2 gives 1.15.
     * hMax is kept at least 0.001 above hMin, so the random height range is never empty or
     * negative.
     */
    private void spawnStormBatch(EmitterContext context, DryBiomeProfile profile, int count, boolean gust, float thunderMult) {
        SandstormWeatherProfile weatherProfile = SandstormWeatherTuning.profile(context.world());
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        double radius = DesertSandstormTuning.radius * profile.radiusMultiplier() * weatherProfile.distanceMult * (0.85F + 0.15F * thunderMult);
        double speed = DesertSandstormTuning.speed * profile.speedMultiplier() * (gust ? DesertSandstormTuning.gustSpeedMult : 1.0D) * thunderMult * SandstormWeatherTuning.speedMult(world);
        double hMin = Math.max(0.0D, (DesertSandstormTuning.heightMin + profile.minHeightOffset()) * weatherProfile.heightMult);
        double hMax = Math.max(hMin + 0.001D, hMin + (DesertSandstormTuning.heightMax * profile.maxHeightMultiplier() * weatherProfile.heightMult * (0.90F + 0.10F * thunderMult) - hMin) * weatherProfile.heightSpreadMult);

        Vec3 windVec = DryWindField.wind(world, player.getX(), player.getY(), player.getZ());
        // Only the horizontal wind is used. The length floor avoids dividing by zero in still air,
        // which leaves a short direction vector and dot values near zero.
        double windLen = Math.sqrt(windVec.x * windVec.x + windVec.z * windVec.z);
        if (windLen < 0.001D) windLen = 0.001D;
        double windNormX = windVec.x / windLen;
        double windNormZ = windVec.z / windLen;
        double windAngle = Math.atan2(windVec.z, windVec.x);

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Points toward which the wind blows get dot near 1 and spawn close; upwind points
            // spawn farther out. With radius 40, dot 1 and a zero random term give 1.6 blocks,
            // while dot -1 with the random term near 0.3 gives about 13 blocks.
            double dot = Math.cos(angle) * windNormX + Math.sin(angle) * windNormZ;
            double dist = radius * (0.04D + 0.22D * (0.5D - dot * 0.5D + random.nextDouble() * 0.3D));
            double x = player.getX() + 0.5D + Math.cos(angle) * dist;
            double z = player.getZ() + 0.5D + Math.sin(angle) * dist;
            BlockPos columnPos = BlockPos.containing(x, player.getY(), z);
            BlockPos top = world.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, columnPos);
            // Columns whose top is at the bottom of the world are skipped without retrying, so
            // fewer than count particles may appear.
            if (top.getY() < world.getMinY() + 1) {
                continue;
            }
            double surfaceBaseY = top.getY() + 1.0D;
            double playerBaseY = player.getY() - 2.5D;
            // The base is the higher of one above the surface and 2.5 below the player's feet.
            // This keeps particles from forming far below the player when the sampled column is a
            // pit.
            double baseY = Math.max(surfaceBaseY, playerBaseY);
            double y = baseY + hMin + random.nextDouble() * Math.max(0.001D, hMax - hMin);
            BlockPos spawnPos = BlockPos.containing(x, y, z);
            // Rejects points inside blocks or without sky visibility. Velocity is horizontal only,
            // spread ±0.35 rad around the wind heading.
            if (world.isEmptyBlock(spawnPos) && VoxyCompat.isSkyVisible(world, spawnPos)) {
                double velAngle = windAngle + (random.nextDouble() - 0.5D) * 0.7D;
                world.addParticle(AtmosphericsParticles.DESERT_SANDSTORM, x, y, z, Math.cos(velAngle) * speed, 0.0D, Math.sin(velAngle) * speed);
            }
        }
    }

    /**
     * Spawns up to count particles from DrySpawnField.sampleSky, lifting each sample by a random
     * height inside the band. Rejected samples are not replaced.
     */
    private void spawnTopBatch(
            EmitterContext context,
            DryBiomeProfile profile,
            int count,
            boolean gust,
            double radius,
            double heightMin,
            double heightMax,
            double speed,
            double gustSpeedMult,
            net.minecraft.core.particles.SimpleParticleType particleType
    ) {
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        double actualRadius = radius * profile.radiusMultiplier();
        double actualHeightMin = Math.max(0.0D, heightMin);
        // Clamping gives a non-negative, non-empty height band even when the tuning puts the
        // minimum above the maximum.
        double actualHeightMax = Math.max(actualHeightMin + 0.001D, heightMax);
        double actualSpeed = speed * profile.speedMultiplier() * (gust ? gustSpeedMult : 1.0D);

        for (int i = 0; i < count; i++) {
            DrySpawnField.SpawnSample sample = DrySpawnField.sampleSky(world, player, random, actualRadius);
            if (sample == null) {
                continue;
            }

            double x = sample.x();
            double y = sample.y() + actualHeightMin + random.nextFloat() * Math.max(0.001D, actualHeightMax - actualHeightMin);
            double z = sample.z();
            BlockPos spawnPos = BlockPos.containing(x, y, z);
            if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) {
                continue;
            }

            // normalize includes the vertical component, so any vertical wind lowers the
            // horizontal drift speed. The particle's own vertical velocity is always zero.
            Vec3 wind = DryWindField.wind(world, x, y, z).normalize();
            world.addParticle(
                    particleType,
                    x,
                    y,
                    z,
                    wind.x * actualSpeed,
                    0.0D,
                    wind.z * actualSpeed
            );
        }
    }

    /**
     * Same flow as spawnTopBatch, but it samples through sampleSurface, so heights are measured
     * from one above the column top rather than from a point in the sky.
     */
    private void spawnSurfaceBatch(
            EmitterContext context,
            DryBiomeProfile profile,
            int count,
            boolean gust,
            double radius,
            double heightMin,
            double heightMax,
            double speed,
            double gustSpeedMult,
            net.minecraft.core.particles.SimpleParticleType particleType,
            double profileOffsetScale,
            double playerYOffset
    ) {
        RandomSource random = context.random();
        ClientLevel world = context.world();
        LocalPlayer player = context.player();
        double actualRadius = radius * profile.radiusMultiplier();
        double actualHeightMin = Math.max(0.0D, heightMin);
        double actualHeightMax = Math.max(actualHeightMin + 0.001D, heightMax);
        double actualSpeed = speed * profile.speedMultiplier() * (gust ? gustSpeedMult : 1.0D);

        for (int i = 0; i < count; i++) {
            DrySpawnField.SpawnSample sample = DrySpawnField.sampleSurface(world, player, random, actualRadius);
            if (sample == null) {
                continue;
            }

            double x = sample.x();
            double z = sample.z();
            // With the playerYOffset of 0 that tickClear passes, ground dust never starts below
            // the player's feet, even over lower terrain.
            double baseY = Math.max(sample.y(), player.getY() + playerYOffset);
            double y = baseY + actualHeightMin + random.nextFloat() * Math.max(0.001D, actualHeightMax - actualHeightMin);
            BlockPos spawnPos = BlockPos.containing(x, y, z);
            if (!world.isEmptyBlock(spawnPos) || !VoxyCompat.isSkyVisible(world, spawnPos)) {
                continue;
            }

            Vec3 wind = DryWindField.wind(world, x, y, z).normalize();
            world.addParticle(
                    particleType,
                    x,
                    y,
                    z,
                    wind.x * actualSpeed,
                    0.0D,
                    wind.z * actualSpeed
            );
        }
    }

    /**
     * Picks an integer in [min, max] inclusive, scales it and rounds it, never returning less than
     * one. For example, min 3, max 6, roll 4, burst 1.15 and weather 1 give round(4.6) = 5. If max
     * is below min, span clamps to 0 and min alone is used.
     */
    private static int scaledBurst(RandomSource random, int min, int max, DryBiomeProfile profile, float weatherCountMult) {
        int span = Math.max(0, max - min);
        int base = min + (span > 0 ? random.nextInt(span + 1) : 0);
        return Math.max(1, Math.round(base * profile.burstMultiplier() * weatherCountMult));
    }

    /**
     * Created fresh for each pass, so the caps apply per tick and never carry over.
     */
    private static final class SpawnBudget {
        private int clearTop;
        private int clearGround;
        private int storm;

        static SpawnBudget clearBudget(float weatherCountMult) {
            SpawnBudget budget = new SpawnBudget();
            budget.clearTop = scaled(CLEAR_TOP_BUDGET, weatherCountMult);
            budget.clearGround = scaled(CLEAR_GROUND_BUDGET, weatherCountMult);
            return budget;
        }

        /**
         * Thunder adds 15% capacity: a count multiplier of 1 gives round(115) = 115.
         */
        static SpawnBudget stormBudget(float weatherCountMult, boolean thundering) {
            float thunderScale = thundering ? 1.15F : 1.0F;
            SpawnBudget budget = new SpawnBudget();
            budget.storm = scaled(STORM_BUDGET, weatherCountMult * thunderScale);
            return budget;
        }

        int takeClearTop(int requested) {
            return take(requested, true, 0);
        }

        int takeClearGround(int requested) {
            return take(requested, true, 1);
        }

        int takeStorm(int requested) {
            return take(requested, false, 0);
        }

        /**
         * Grants the smaller of the request and what remains, then deducts it. With clearTop at
         * 14, requests of 10 then 8 receive 10 and 4.
         */
        private int take(int requested, boolean clear, int slot) {
            if (requested <= 0) {
                return 0;
            }
            int current = clear ? (slot == 0 ? clearTop : clearGround) : storm;
            if (current <= 0) {
                return 0;
            }
            int accepted = Math.min(requested, current);
            if (clear) {
                if (slot == 0) {
                    clearTop -= accepted;
                } else {
                    clearGround -= accepted;
                }
            } else {
                storm -= accepted;
            }
            return accepted;
        }

        private static int scaled(int base, float multiplier) {
            // Negative multipliers clamp to zero, which makes every take from that pool return 0.
            return Math.max(0, Math.round(base * multiplier));
        }
    }

    /**
     * Reads the player from the client instance and returns false before one exists. Otherwise it
     * requires isRaining, enabled sandstorm particles and a dry biome at the player's position.
     */
    static boolean isSandstormActive(ClientLevel world) {
        LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        return world.isRaining() && SandstormWeatherTuning.particlesEnabled() && DRY_BIOME.test(player.blockPosition(), world);
    }
}
