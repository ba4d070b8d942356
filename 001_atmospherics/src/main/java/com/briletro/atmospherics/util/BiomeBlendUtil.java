/*
 * Supplies biome-aware fog settings by sampling the biomes around a point and blending their
 * configured values. collect() reads the biome at a 3 by 3 grid spaced four blocks apart around
 * the centre and resolves each biome id to BiomeFogSettings, falling back to plains. It weights
 * each sample by its distance from the centre. blendRgb() and blendFloat() then average any chosen
 * setting over those weights. collect() and getBiomeId() each keep a single-entry static cache
 * keyed by world and by a 16×8×16 block cell, so repeated calls inside one cell reuse the earlier
 * result.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BiomeBlendUtil {
    /**
     * The grid reaches one step each way, giving nine sample points.
     */
    private static final int GRID_RADIUS = 1;
    private static final int GRID_STEP_BLOCKS = 4;
    /**
     * Cache cell size. Results are recomputed only when the point moves into another cell, so
     * blending changes in 16-block steps horizontally and 8-block steps vertically.
     */
    private static final int CACHE_CELL_BLOCKS_XZ = 16;
    private static final int CACHE_CELL_BLOCKS_Y = 8;

    private static FogConfig lastConfig;
    private static ClientLevel lastWorld;
    private static int lastCellX = Integer.MIN_VALUE;
    private static int lastCellY = Integer.MIN_VALUE;
    private static int lastCellZ = Integer.MIN_VALUE;
    /**
     * Either an empty immutable list or the exact list built by the last collect(); callers
     * receive this same list rather than a fresh one.
     */
    private static List<WeightedBiomeSample> lastSamples = List.of();
    private static ClientLevel lastBiomeIdWorld;
    private static int lastBiomeIdCellX = Integer.MIN_VALUE;
    private static int lastBiomeIdCellY = Integer.MIN_VALUE;
    private static int lastBiomeIdCellZ = Integer.MIN_VALUE;
    private static String lastBiomeId = "minecraft:plains";

    private BiomeBlendUtil() {
    }

    public static List<WeightedBiomeSample> collect(
            FogConfig cfg,
            ClientLevel world,
            Vec3 center
    ) {
        // Any missing input clears both caches, including the getBiomeId cache, and returns an
        // empty list.
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty() || world == null || center == null) {
            resetCache();
            return List.of();
        }

        BlockPos basePos = BlockPos.containing(center);
        // floorDiv keeps negative coordinates in the correct cell: x = -1 maps to cell -1, not 0.
        int cellX = Math.floorDiv(basePos.getX(), CACHE_CELL_BLOCKS_XZ);
        int cellY = Math.floorDiv(basePos.getY(), CACHE_CELL_BLOCKS_Y);
        int cellZ = Math.floorDiv(basePos.getZ(), CACHE_CELL_BLOCKS_XZ);
        // The config is compared by identity, so a new FogConfig object invalidates the cache but
        // edits made to the same object do not.
        if (cfg == lastConfig
                && world == lastWorld
                && cellX == lastCellX
                && cellY == lastCellY
                && cellZ == lastCellZ) {
            return lastSamples;
        }

        List<WeightedBiomeSample> samples = new ArrayList<>((GRID_RADIUS * 2 + 1) * (GRID_RADIUS * 2 + 1));
        for (int x = -GRID_RADIUS; x <= GRID_RADIUS; x++) {
            for (int z = -GRID_RADIUS; z <= GRID_RADIUS; z++) {
                double px = center.x + x * GRID_STEP_BLOCKS;
                double pz = center.z + z * GRID_STEP_BLOCKS;
                // Samples stay at the centre's height and shift x and z by -4, 0 or +4 blocks.
                BlockPos pos = BlockPos.containing(px, center.y, pz);
                String biomeId = world.getBiome(pos)
                        .unwrapKey()
                        .map(key -> key.identifier().toString())
                        .orElse("minecraft:plains");

                BiomeFogSettings settings = resolveSettings(cfg, biomeId);
                // A biome is dropped when neither its own settings nor the plains settings are
                // enabled, so the list can hold fewer than nine samples, or none.
                if (settings == null) {
                    continue;
                }
                double dist2 = (x * x) + (z * z);
                // Weight is 1 / (1 + squared grid distance): 1.0 at the centre, 0.5 for edge
                // neighbours and 1/3 for corners.
                float weight = (float) (1.0D / (1.0D + dist2));
                samples.add(new WeightedBiomeSample(biomeId, settings, weight));
            }
        }

        lastConfig = cfg;
        lastWorld = world;
        lastCellX = cellX;
        lastCellY = cellY;
        lastCellZ = cellZ;
        // An empty result is cached as well, so this cell is not sampled again until the cell,
        // world or config changes.
        lastSamples = samples.isEmpty() ? List.of() : samples;
        return lastSamples;
    }

    /**
     * Returns the biome's own settings when present and enabled, otherwise the enabled plains
     * entry, otherwise null. sanitize() runs on the returned object on every call and changes it
     * in place.
     */
    public static BiomeFogSettings resolveSettings(FogConfig cfg, String biomeId) {
        if (cfg == null || cfg.biomes == null) {
            return null;
        }
        BiomeFogSettings settings = cfg.biomes.get(biomeId);
        if (isEnabled(settings)) {
            settings.sanitize();
            return settings;
        }

        BiomeFogSettings plains = cfg.biomes.get("minecraft:plains");
        if (isEnabled(plains)) {
            plains.sanitize();
            return plains;
        }
        return null;
    }

    public static String getBiomeId(ClientLevel world, Vec3 center) {
        if (world == null || center == null) {
            return "minecraft:plains";
        }
        return getBiomeId(world, BlockPos.containing(center));
    }

    /**
     * Uses its own single-cell cache, separate from collect(). It has the same cell size but no
     * config key, because the id does not depend on config.
     */
    public static String getBiomeId(ClientLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return "minecraft:plains";
        }
        int cellX = Math.floorDiv(pos.getX(), CACHE_CELL_BLOCKS_XZ);
        int cellY = Math.floorDiv(pos.getY(), CACHE_CELL_BLOCKS_Y);
        int cellZ = Math.floorDiv(pos.getZ(), CACHE_CELL_BLOCKS_XZ);
        if (world == lastBiomeIdWorld
                && cellX == lastBiomeIdCellX
                && cellY == lastBiomeIdCellY
                && cellZ == lastBiomeIdCellZ) {
            return lastBiomeId;
        }
        String biomeId = world.getBiome(pos)
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
        lastBiomeIdWorld = world;
        lastBiomeIdCellX = cellX;
        lastBiomeIdCellY = cellY;
        lastBiomeIdCellZ = cellZ;
        lastBiomeId = biomeId;
        return biomeId;
    }

    private static boolean isEnabled(BiomeFogSettings settings) {
        return settings != null && settings.enabled;
    }

    /**
     * Takes the weighted mean of each 8-bit channel separately and ignores the top byte of every
     * input. For example, 0xFF0000 at weight 1 and 0x0000FF at weight 0.5 give R = round(255/1.5)
     * = 170 and B = 85, returning 0xAA0055.
     */
    public static int blendRgb(
            List<WeightedBiomeSample> samples,
            ToIntFunction<BiomeFogSettings> getter,
            int fallback
    ) {
        if (samples == null || samples.isEmpty()) {
            return fallback & 0xFFFFFF;
        }

        double total = 0.0D;
        double r = 0.0D;
        double g = 0.0D;
        double b = 0.0D;
        for (WeightedBiomeSample sample : samples) {
            int color = getter.applyAsInt(sample.settings()) & 0xFFFFFF;
            float w = sample.weight();
            total += w;
            r += ((color >> 16) & 0xFF) * w;
            g += ((color >> 8) & 0xFF) * w;
            b += (color & 0xFF) * w;
        }
        // Returns the fallback instead of dividing when the weights sum to zero or less.
        if (total <= 0.0D) {
            return fallback & 0xFFFFFF;
        }

        int rr = Mth.clamp((int) Math.round(r / total), 0, 255);
        int gg = Mth.clamp((int) Math.round(g / total), 0, 255);
        int bb = Mth.clamp((int) Math.round(b / total), 0, 255);
        return (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Same weighted mean as blendRgb, applied to one float setting, with the fallback used for an
     * empty list or a zero weight total.
     */
    public static float blendFloat(
            List<WeightedBiomeSample> samples,
            ToDoubleFunction<BiomeFogSettings> getter,
            float fallback
    ) {
        if (samples == null || samples.isEmpty()) {
            return fallback;
        }

        double total = 0.0D;
        double value = 0.0D;
        for (WeightedBiomeSample sample : samples) {
            float w = sample.weight();
            total += w;
            value += getter.applyAsDouble(sample.settings()) * w;
        }

        if (total <= 0.0D) {
            return fallback;
        }
        return (float) (value / total);
    }

    public record WeightedBiomeSample(String biomeId, BiomeFogSettings settings, float weight) {
    }

    /**
     * Puts both caches back to their starting sentinel values.
     */
    private static void resetCache() {
        lastConfig = null;
        lastWorld = null;
        lastCellX = Integer.MIN_VALUE;
        lastCellY = Integer.MIN_VALUE;
        lastCellZ = Integer.MIN_VALUE;
        lastSamples = List.of();
        lastBiomeIdWorld = null;
        lastBiomeIdCellX = Integer.MIN_VALUE;
        lastBiomeIdCellY = Integer.MIN_VALUE;
        lastBiomeIdCellZ = Integer.MIN_VALUE;
        lastBiomeId = "minecraft:plains";
    }
}
