package com.quavolin.client.config;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The user's bloom source strengths per block (0 = no glow, 1 = the whole texture glows), over the defaults that
 * resource packs give in {@code shine/bloom/*.json}.
 */
public final class BloomMaskConfig {
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_masks.json");

    private static volatile Data current = defaults();

    private BloomMaskConfig() {
    }

    public static Data defaults() {
        return new Data();
    }

    public static Data copy() {
        return current.copy();
    }

    public static void set(Data data) {
        current = data == null ? defaults() : data.sanitized();
    }

    public static boolean hasCustomMasks() {
        return !current.sourceStrengthOverrides.isEmpty();
    }

    // A missing or broken file gives the defaults, written out at once.
    public static synchronized void load() {
        Data loaded = ConfigFiles.read(CONFIG_PATH, Data.class, "bloom mask config");
        set(loaded);
        if (loaded == null) {
            save();
        }
    }

    public static synchronized void save() {
        ConfigFiles.write(CONFIG_PATH, current, "bloom mask config");
    }

    public static final class Data {
        public Map<String, Double> sourceStrengthOverrides = new TreeMap<>();

        public Data copy() {
            Data copy = new Data();
            copy.sourceStrengthOverrides.putAll(this.sourceStrengthOverrides);
            return copy;
        }

        // Strengths are kept within 0..1.
        private Data sanitized() {
            Data sanitized = copy();
            sanitized.sourceStrengthOverrides.replaceAll((id, strength) -> Math.max(0.0D, Math.min(1.0D, strength)));
            return sanitized;
        }
    }
}
