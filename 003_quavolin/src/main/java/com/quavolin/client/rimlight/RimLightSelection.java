/*
 * Decides per block whether rim lighting applies, caching answers per Block in two concurrent
 * maps. isBlockIncluded checks RimLightConfigManager's fast mode, then a per-block override, then
 * falls back to defaultIncluded, which excludes plant-like blocks unless the mode is ALL. Both
 * caches are keyed by Block rather than state, so the first state seen for a block decides for all
 * its states. The inclusion cache is cleared whenever the config manager's version changes, while
 * the plant-like cache is never cleared.
 */
package com.quavolin.client.rimlight;

import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.config.RimLightMode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class RimLightSelection {
    private static final ConcurrentMap<Block, Boolean> BLOCK_INCLUSION_CACHE = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Block, Boolean> PLANT_LIKE_CACHE = new ConcurrentHashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first call sees a different version and clears the inclusion
     * cache.
     */
    private static volatile long cachedConfigVersion = Long.MIN_VALUE;

    private RimLightSelection() {
    }

    public static boolean isBlockIncluded(BlockState state) {
        if (state == null) {
            // A null state counts as included.
            return true;
        }
        refreshCachesIfNeeded();

        // The mode is checked before the cache, so a mode of zero or below takes effect even while
        // cached entries remain.
        if (RimLightConfigManager.fastMode() <= 0) {
            return false;
        }

        // ConcurrentHashMap.computeIfAbsent stores the computed answer atomically, so concurrent
        // callers for one block share a single result.
        return BLOCK_INCLUSION_CACHE.computeIfAbsent(
                state.getBlock(),
                ignored -> computeBlockIncluded(state)
        );
    }

    private static boolean computeBlockIncluded(BlockState state) {
        int modeId = RimLightConfigManager.fastMode();
        if (modeId <= 0) {
            return false;
        }

        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id != null) {
            // A non-null override for the full id string, such as "minecraft:oak_leaves", wins
            // over the mode's default.
            Boolean override = RimLightConfigManager.fastBlockInclusionOverride(id.toString());
            if (override != null) {
                return override;
            }
        }
        return defaultIncluded(state, RimLightMode.fromId(modeId));
    }

    public static boolean defaultIncluded(BlockState state, RimLightMode mode) {
        if (mode == RimLightMode.OFF) {
            return false;
        }
        if (mode == RimLightMode.ALL) {
            return true;
        }
        // Any mode other than OFF and ALL excludes plant-like blocks.
        return !isPlantLike(state);
    }

    public static boolean isPlantLike(BlockState state) {
        if (state == null) {
            return false;
        }

        return PLANT_LIKE_CACHE.computeIfAbsent(state.getBlock(), ignored -> computePlantLike(state));
    }

    private static boolean computePlantLike(BlockState state) {
        if (state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SMALL_FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES)) {
            return true;
        }

        // Evaluated with an empty block getter at the origin, so the shape is judged without world
        // context; full cubes outside the tags above are never plant-like, and the name matching
        // below only reaches partial or non-solid blocks.
        if (state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
            return false;
        }

        // Fall back to matching common plant names in the block's registry path.
        Block block = state.getBlock();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            return false;
        }

        String path = id.getPath();
        // Plain substring matches on the path, so a name like "red_mushroom" matches through
        // "mushroom".
        return path.contains("grass")
                || path.contains("fern")
                || path.contains("bush")
                || path.contains("vines")
                || path.contains("vine")
                || path.contains("seagrass")
                || path.contains("kelp")
                || path.contains("roots")
                || path.contains("sprouts")
                || path.contains("petals")
                || path.contains("moss")
                || path.contains("leaf_litter")
                || path.contains("cactus")
                || path.contains("bamboo")
                || path.contains("mushroom")
                || path.contains("fungus")
                || path.contains("wart");
    }

    // Clears the inclusion cache once whenever the rim light config version changes.
    private static void refreshCachesIfNeeded() {
        long version = RimLightConfigManager.version();
        if (cachedConfigVersion == version) {
            return;
        }

        // The version is checked again inside the lock so that concurrent callers clear the cache
        // only once per change; the volatile field lets the unlocked check see the latest stored
        // version.
        synchronized (RimLightSelection.class) {
            if (cachedConfigVersion == version) {
                return;
            }

            BLOCK_INCLUSION_CACHE.clear();
            cachedConfigVersion = version;
        }
    }
}
