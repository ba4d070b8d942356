/*
 * Holds the coloured-light config as shared static state. current is the editable master, and the
 * synchronized methods guard it. active is a derived copy without the disabled lights, published
 * through a volatile field for per-frame reads. Whenever current changes, active is rebuilt and
 * ColoredLightRenderer.onConfigChanged is called. Resource-pack defaults are merged lazily
 * whenever ShineResourceDefaults.version() differs from the last merged version.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.client.config.ConfigFiles;
import com.quavolin.client.resource.ShineResourceDefaults;

import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class ColoredLightConfigManager {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("colored_lighting.json");

    /**
     * Stays an empty config until load runs.
     */
    private static ColoredLightConfig current = new ColoredLightConfig();
    // What the renderer reads every frame: the current config without its switched-off block lights.
    private static volatile ColoredLightConfig active = activeOf(current);
    /**
     * Starting at -1 means the first check merges, unless version() also returns -1.
     */
    private static volatile long mergedDefaultsVersion = -1L;

    private ColoredLightConfigManager() {
    }

    public static synchronized ColoredLightConfig get() {
        mergeResourceDefaultsIfNeeded();
        // Callers get a copy they may edit and pass to setAndSave without touching current.
        return current.copy();
    }

    public static ColoredLightConfig active() {
        // Unlocked fast path on the volatile fields. The lock is taken only when the versions
        // differ, and mergeResourceDefaultsIfNeeded checks again under it.
        if (mergedDefaultsVersion != ShineResourceDefaults.version()) {
            synchronized (ColoredLightConfigManager.class) {
                mergeResourceDefaultsIfNeeded();
            }
        }
        return active;
    }

    public static synchronized void setAndSave(ColoredLightConfig candidate) {
        // A sanitized copy is stored, so the caller's object is never kept.
        current = candidate.sanitized();
        active = activeOf(current);
        save(current);
        ColoredLightRenderer.onConfigChanged();
    }

    public static synchronized void load() {
        ColoredLightConfig loaded = ConfigFiles.read(CONFIG_PATH, ColoredLightConfig.class, "colored lighting config");
        if (loaded == null) {
            // The defaults go through setAndSave, so they are also written to disk.
            setAndSave(ColoredLightConfig.defaults());
            return;
        }
        // Unlike the defaults path, a config loaded from the file is not written back.
        current = loaded.sanitized();
        active = activeOf(current);
        ColoredLightRenderer.onConfigChanged();
    }

    // Blocks that the resource packs light and the config doesn't name yet get the packs' entries; the config's own
    // entries stay as they are.
    private static void mergeResourceDefaultsIfNeeded() {
        long version = ShineResourceDefaults.version();
        if (mergedDefaultsVersion == version) {
            return;
        }
        boolean added = false;
        for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : ShineResourceDefaults.coloredLights().entrySet()) {
            if (!current.blockLights.containsKey(entry.getKey())) {
                // The pack's own objects are put here. sanitized() right after deep-copies the
                // whole config, so current does not share them.
                current.blockLights.put(entry.getKey(), entry.getValue());
                added = true;
            }
        }
        if (added) {
            current = current.sanitized();
            active = activeOf(current);
            ColoredLightRenderer.onConfigChanged();
        }
        // The version is recorded even when nothing was added, so later calls return early until
        // the packs reload.
        mergedDefaultsVersion = version;
    }

    private static ColoredLightConfig activeOf(ColoredLightConfig config) {
        ColoredLightConfig activeConfig = config.copy();
        // removeIf on the values view removes the whole map entry for each disabled light.
        activeConfig.blockLights.values().removeIf(light -> !light.enabled);
        return activeConfig;
    }

    private static void save(ColoredLightConfig config) {
        ConfigFiles.write(CONFIG_PATH, config, "colored lighting config");
    }
}
