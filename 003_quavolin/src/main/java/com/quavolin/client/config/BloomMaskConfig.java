package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The user's bloom source strengths per block (0 = no glow, 1 = the whole texture glows), over the defaults that
 * resource packs give in {@code shine/bloom/*.json}.
 */
public final class BloomMaskConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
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

    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH)) {
            set(defaults());
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            Data loaded = GSON.fromJson(reader, Data.class);
            if (loaded == null) {
                throw new JsonParseException("bloom mask config is empty");
            }
            set(loaded);
        } catch (IOException | JsonParseException exception) {
            BloomMod.LOGGER.error("Failed to read bloom mask config, resetting defaults", exception);
            set(defaults());
            save();
        }
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(current, writer);
            }
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save bloom mask config", exception);
        }
    }

    public static final class Data {
        public Map<String, Double> sourceStrengthOverrides = new TreeMap<>();

        public Data copy() {
            Data copy = new Data();
            if (this.sourceStrengthOverrides != null) {
                this.sourceStrengthOverrides.forEach((id, strength) -> {
                    if (id != null) {
                        copy.sourceStrengthOverrides.put(id, strength);
                    }
                });
            }
            return copy;
        }

        // Entries without an id or a number are dropped; strengths are kept within 0..1.
        private Data sanitized() {
            Data sanitized = new Data();
            if (this.sourceStrengthOverrides != null) {
                this.sourceStrengthOverrides.forEach((id, strength) -> {
                    if (id != null && strength != null && !strength.isNaN()) {
                        sanitized.sourceStrengthOverrides.put(id, Math.max(0.0D, Math.min(1.0D, strength)));
                    }
                });
            }
            return sanitized;
        }
    }
}
