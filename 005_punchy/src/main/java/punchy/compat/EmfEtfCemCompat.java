/*
 * Turns off this mod's proxy animations and physics for chests, enchanting tables and pistons when
 * resource packs supply their own models or textures for those blocks. The check runs only when
 * one of the model or texture mods listed in the id arrays is loaded. On each resource reload,
 * onResourceReload rebuilds a static set of disabled targets by listing files under fixed pack
 * folders, filtering them by extension, and matching each file's base name against block tokens.
 * disableProxyPhysics answers from that set, so its answers are only current after a reload has
 * run; resolveChestTarget maps a chest block to the target to query.
 */
package punchy.compat;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.TrappedChestBlock;

import punchy.platform.Services;

/**
 * Compatibility helpers for Entity/Model/Texture Features.
 * These checks scan resource packs for CEM/JEM/JPM overrides and disable
 * local model proxy animations/physics on matching targets (chests, enchanting table, pistons).
 */
public final class EmfEtfCemCompat {
    /**
     * Blocks whose local proxy animation and physics can be switched off by a pack override.
     */
    public enum ProxyPhysicsTarget {
        ENCHANTING_TABLE,
        PISTON,
        CHEST,
        TRAPPED_CHEST,
        ENDER_CHEST
    }

    private static final String[] EMF_IDS = new String[]{"entity_model_features", "emf"};
    private static final String[] ETF_IDS = new String[]{"entity_texture_features", "etf"};
    private static final String[] CEM_IDS = new String[]{"cem"};
    /**
     * CEM folders are scanned whenever any listed mod is loaded, and only .jem and .jpm files in
     * them count; ETF folders also count .properties and .png files, but only when the ETF mod
     * itself is loaded.
     */
    private static final String[] CEM_PATHS = new String[]{"emf/cem", "optifine/cem", "cem"};
    private static final String[] ETF_PATHS = new String[]{"etf", "optifine/random/entity", "optifine/emissive"};

    /**
     * Rebuilt from empty on every reload, and only consulted while ACTIVE is true.
     */
    private static final EnumSet<ProxyPhysicsTarget> DISABLED = EnumSet.noneOf(ProxyPhysicsTarget.class);
    private static boolean ACTIVE = false;

    private EmfEtfCemCompat() {
    }

    public static void onResourceReload(ResourceManager manager) {
        // Clearing first means a pack removed since the last reload no longer disables anything;
        // on an early return the set stays empty and ACTIVE may be false.
        DISABLED.clear();
        ACTIVE = isAnyModLoaded();
        if (!ACTIVE || manager == null) {
            return;
        }

        for (String path : CEM_PATHS) {
            scan(manager, path, true);
        }
        if (isEtfLoaded()) {
            for (String path : ETF_PATHS) {
                scan(manager, path, false);
            }
        }
    }

    /**
     * False for every target when no listed mod was loaded at the last reload, or before any
     * reload has run.
     */
    public static boolean disableProxyPhysics(ProxyPhysicsTarget target) {
        return ACTIVE && DISABLED.contains(target);
    }

    public static ProxyPhysicsTarget resolveChestTarget(Block block) {
        // The ender and trapped kinds are tested before the broader AbstractChestBlock test so
        // they are not reported as plain chests; any other block, or null, gives null.
        if (block instanceof EnderChestBlock) {
            return ProxyPhysicsTarget.ENDER_CHEST;
        }
        if (block instanceof TrappedChestBlock) {
            return ProxyPhysicsTarget.TRAPPED_CHEST;
        }
        if (block instanceof AbstractChestBlock) {
            return ProxyPhysicsTarget.CHEST;
        }
        return null;
    }

    private static boolean isAnyModLoaded() {
        return isEmfLoaded() || isEtfLoaded() || isCemLoaded();
    }

    private static boolean isEmfLoaded() {
        return isAnyLoaded(EMF_IDS);
    }

    private static boolean isEtfLoaded() {
        return isAnyLoaded(ETF_IDS);
    }

    private static boolean isCemLoaded() {
        return isAnyLoaded(CEM_IDS);
    }

    private static boolean isAnyLoaded(String[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        for (String id : ids) {
            // Null or blank ids are skipped rather than passed to the platform check.
            if (id != null && !id.isBlank() && Services.PLATFORM.isModLoaded(id)) {
                return true;
            }
        }
        return false;
    }

    private static void scan(ResourceManager manager, String searchPath, boolean modelFilesOnly) {
        // The filter accepts everything; selection by extension and name happens below on the
        // lowercased path, so "Chest.JEM" matches like "chest.jem".
        Map<Identifier, Resource> found = manager.listResources(searchPath, id -> true);
        if (found == null || found.isEmpty()) {
            return;
        }
        for (Identifier id : found.keySet()) {
            if (id == null) {
                continue;
            }
            String path = id.getPath();
            if (path == null) {
                continue;
            }
            String normalized = path.toLowerCase(Locale.ROOT);
            if (!matchesExtension(normalized, modelFilesOnly)) {
                continue;
            }
            registerMatch(normalized);
        }
    }

    private static boolean matchesExtension(String path, boolean modelFilesOnly) {
        if (path.endsWith(".jem") || path.endsWith(".jpm")) {
            return true;
        }
        // With modelFilesOnly false, "etf/chest.png" is accepted; with it true, only the model
        // extensions pass.
        if (!modelFilesOnly && (path.endsWith(".properties") || path.endsWith(".png"))) {
            return true;
        }
        return false;
    }

    private static void registerMatch(String path) {
        // "optifine/cem/trapped_chest_left.jem" becomes "trapped_chest_left", which disables
        // TRAPPED_CHEST. Matching is by substring, so one name can disable several targets.
        String name = stripExtension(fileName(path));
        if (name.isEmpty()) {
            return;
        }
        if (containsAny(name, "ender_chest")) {
            DISABLED.add(ProxyPhysicsTarget.ENDER_CHEST);
        }
        if (containsAny(name, "trapped_chest", "trapped_chest_left", "trapped_chest_right")) {
            DISABLED.add(ProxyPhysicsTarget.TRAPPED_CHEST);
        }
        // The exclusion stops "ender_chest" and "trapped_chest" from also disabling plain chests,
        // since both contain "chest".
        if (containsAny(name, "chest", "chest_left", "chest_right") && !containsAny(name, "ender_chest", "trapped_chest")) {
            DISABLED.add(ProxyPhysicsTarget.CHEST);
        }
        if (containsAny(name, "enchanting_table", "enchantment_table")) {
            DISABLED.add(ProxyPhysicsTarget.ENCHANTING_TABLE);
        }
        // Substring matching means "sticky_piston" already matches "piston".
        if (containsAny(name, "piston", "sticky_piston")) {
            DISABLED.add(ProxyPhysicsTarget.PISTON);
        }
    }

    private static boolean containsAny(String name, String... tokens) {
        if (tokens == null || tokens.length == 0) {
            return false;
        }
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            if (name.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private static String fileName(String path) {
        // "a/b/chest.jem" gives "chest.jem"; a path without a slash is returned whole.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String stripExtension(String name) {
        // Only the last extension is removed, so "chest.left.jem" gives "chest.left".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }
}
