/*
 * Keeps the live bloom settings as a snapshot in a volatile field. set swaps in a sanitized copy,
 * and copy hands out editable copies. load reads shine.json, or the legacy bloom.json when
 * shine.json is missing, and saves the defaults if nothing loads. save always writes to
 * shine.json, so values read from the legacy file move to the new path on the next save.
 */
package com.quavolin.client.config;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class BloomConfig {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine.json");
    // Shine 1.x kept its sliders here; read only when shine.json is missing.
    private static final Path LEGACY_CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("bloom.json");

    /**
     * Starts as the defaults until load replaces it.
     */
    private static volatile Data current = defaults();

    private BloomConfig() {
    }

    public static Data defaults() {
        return new Data();
    }

    // The live settings, read every frame; never changed in place.
    public static Data get() {
        return current;
    }

    public static Data copy() {
        return current.copy();
    }

    public static void set(Data data) {
        // null gives the defaults. Any other value is stored as a sanitized copy, so later edits
        // to the caller's object do not reach the live settings.
        current = data == null ? defaults() : data.sanitized();
    }

    // A missing or broken file gives the defaults, written out at once.
    public static synchronized void load() {
        // Values loaded from the legacy file are not saved here; only the null case writes.
        Data loaded = ConfigFiles.read(Files.exists(CONFIG_PATH) ? CONFIG_PATH : LEGACY_CONFIG_PATH, Data.class, "bloom config");
        set(loaded);
        if (loaded == null) {
            // The save runs after set, so the defaults now in current are what gets written.
            save();
        }
    }

    public static synchronized void save() {
        ConfigFiles.write(CONFIG_PATH, current, "bloom config");
    }

    public static final class Data {
        public boolean enabled = true;
        public float strength = 0.5F;
        public float threshold = 0.8F;
        public int blurPassCount = 4;
        public float bloomDistance = 128.0F;
        public float highlightClamp = 4.0F;
        public float softKnee = 0.5F;

        public Data copy() {
            Data copy = new Data();
            copy.enabled = this.enabled;
            copy.strength = this.strength;
            copy.threshold = this.threshold;
            copy.blurPassCount = this.blurPassCount;
            copy.bloomDistance = this.bloomDistance;
            copy.highlightClamp = this.highlightClamp;
            copy.softKnee = this.softKnee;
            return copy;
        }

        // Each slider kept within the range its control offers.
        private Data sanitized() {
            Data sanitized = copy();
            sanitized.strength = clamp(sanitized.strength, 0.0F, 2.0F);
            sanitized.threshold = clamp(sanitized.threshold, 0.0F, 1.0F);
            // Integer clamp: 0 becomes 1, 12 becomes 8.
            sanitized.blurPassCount = Math.max(1, Math.min(8, sanitized.blurPassCount));
            sanitized.bloomDistance = clamp(sanitized.bloomDistance, 16.0F, 512.0F);
            sanitized.highlightClamp = clamp(sanitized.highlightClamp, 1.0F, 16.0F);
            sanitized.softKnee = clamp(sanitized.softKnee, 0.0F, 1.0F);
            return sanitized;
        }

        private static float clamp(float value, float min, float max) {
            // NaN maps to min. For example, clamp(NaN, 16, 512) is 16 and clamp(600, 16, 512) is
            // 512.
            return Float.isNaN(value) ? min : Math.max(min, Math.min(max, value));
        }
    }
}
