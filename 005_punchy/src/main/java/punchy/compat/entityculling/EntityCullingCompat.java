/*
 * Works with an optional entity-culling mod through reflection, after asking the platform service
 * only once whether it is loaded. tick keeps trying until it registers a predicate that whitelists
 * enchanting-table block entities; it stops once that succeeds or once the mod turns out to be
 * absent. withBlockEntityFrustumCullingDisabled turns off the mod's block-entity frustum culling
 * flag while a supplier runs, then restores it. The config and flag Field objects are cached in
 * volatile statics after they are first resolved.
 */
package punchy.compat.entityculling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import punchy.platform.Services;

public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";
    private static final String MOD_BASE = "dev.tr7zw.entityculling.EntityCullingModBase";
    private static volatile boolean initialized;
    /**
     * Once this is true, tick does nothing: it is set after registration succeeds, or right away
     * when the mod is not loaded.
     */
    private static volatile boolean applied;
    private static volatile boolean loaded;
    private static volatile Field configField;
    private static volatile Field frustumField;

    private EntityCullingCompat() {
    }

    public static void tick() {
        if (applied) {
            return;
        }
        if (!ensureLoaded()) {
            applied = true;
            return;
        }
        tryWhitelistEnchantingTable();
    }

    public static <T> T withBlockEntityFrustumCullingDisabled(Supplier<T> supplier) {
        if (supplier == null) {
            return null;
        }
        if (!ensureLoaded()) {
            return supplier.get();
        }
        // Any reflective failure falls back to running the supplier with the config left alone.
        try {
            Object config = resolveConfig();
            if (config == null) {
                return supplier.get();
            }
            Field field = resolveFrustumField(config);
            if (field == null) {
                return supplier.get();
            }
            boolean prev = field.getBoolean(config);
            // When culling is already off, the supplier runs without the flag being touched, so
            // there is nothing to restore.
            if (!prev) {
                return supplier.get();
            }
            field.setBoolean(config, false);
            // finally puts back the previous value, which is true here, even if the supplier
            // throws.
            try {
                return supplier.get();
            } finally {
                field.setBoolean(config, prev);
            }
        } catch (Throwable ignored) {
            return supplier.get();
        }
    }

    private static void tryWhitelistEnchantingTable() {
        try {
            Class<?> base = Class.forName(MOD_BASE);
            Object instance = base.getField("instance").get(null);
            if (instance == null) {
                return;
            }
            Method addWhitelist = base.getMethod("addDynamicBlockEntityWhitelist", Function.class);
            // Class names are matched by suffix so that both spellings of the table class match; a
            // null block entity is rejected.
            Function<Object, Boolean> whitelist = blockEntity -> {
                if (blockEntity == null) {
                    return false;
                }
                String name = blockEntity.getClass().getName();
                return name.endsWith("EnchantmentTableBlockEntity") || name.endsWith("EnchantingTableBlockEntity");
            };
            addWhitelist.invoke(instance, whitelist);
            // This is set only after invoke succeeds; if anything fails, such as a null instance,
            // the next tick tries again.
            applied = true;
        } catch (Throwable ignored) {
        }
    }

    private static boolean ensureLoaded() {
        if (!initialized) {
            initialized = true;
            loaded = Services.PLATFORM.isModLoaded(MOD_ID);
        }
        return loaded;
    }

    private static Object resolveConfig() throws ReflectiveOperationException {
        Class<?> base = Class.forName(MOD_BASE);
        Object instance = base.getField("instance").get(null);
        if (instance == null) {
            return null;
        }
        Field field = configField;
        if (field == null) {
            // The public config field is looked up on the superclass of the mod base class.
            field = base.getSuperclass().getField("config");
            configField = field;
        }
        return field.get(instance);
    }

    private static Field resolveFrustumField(Object config) throws ReflectiveOperationException {
        if (config == null) {
            return null;
        }
        Field field = frustumField;
        if (field == null) {
            // The field is resolved against the runtime class of the first config seen and reused
            // for every later config.
            field = config.getClass().getField("blockEntityFrustumCulling");
            frustumField = field;
        }
        return field;
    }
}
