/*
 * Keeps the current rim light config in a static field guarded by the class lock, and stores it as
 * rimlight.json in the Fabric config directory. load() and setAndSave() replace it with a
 * sanitized value, then refresh the volatile snapshots and bump version(). Hot paths can then read
 * the mode, config and overrides without locking and spot changes by comparing versions. A missing
 * or unparsable file is replaced on disk by the defaults.
 */
package com.quavolin.client.rimlight.config;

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

import net.fabricmc.loader.api.FabricLoader;

public final class RimLightConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("rimlight.json");

    private static RimLightConfig current = RimLightConfig.defaults();
    // Snapshots readable without taking the lock.
    private static volatile RimLightConfig fastConfig = current.copy();
    private static volatile int fastMode = current.ENABLE_RIM_LIGHT;
    /**
     * Map.copyOf rejects null keys and values; current is always sanitized, which has removed
     * them.
     */
    private static volatile Map<String, Boolean> fastBlockInclusionOverrides = Map.copyOf(current.blockInclusionOverrides);
    private static volatile long version;

    private RimLightConfigManager() {
    }

    public static void init() {
        load();
    }

    public static synchronized RimLightConfig get() {
        // Returns a copy, so callers may edit it and pass it to setAndSave without touching the
        // live state.
        return current.copy();
    }

    public static synchronized void setAndSave(RimLightConfig candidate) {
        // The snapshots are refreshed before the disk write, so a failed save still leaves the new
        // settings active in memory.
        current = candidate.sanitized();
        refreshFastState();
        save(current);
    }

    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH)) {
            current = RimLightConfig.defaults();
            refreshFastState();
            save(current);
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            RimLightConfig loaded = GSON.fromJson(reader, RimLightConfig.class);
            if (loaded == null) {
                // Gson yields null for an empty file; throwing sends it down the same reset path
                // as malformed JSON.
                throw new JsonParseException("rimlight config is empty");
            }
            current = loaded.sanitized();
            refreshFastState();
        } catch (IOException | JsonParseException exception) {
            BloomMod.LOGGER.error("Failed to read rimlight config, resetting defaults", exception);
            current = RimLightConfig.defaults();
            refreshFastState();
            // The unreadable file is overwritten with the defaults.
            save(current);
        }
    }

    public static int fastMode() {
        return fastMode;
    }

    public static RimLightConfig fastConfig() {
        // Returns the shared snapshot itself, not a copy as get() does.
        return fastConfig;
    }

    public static Boolean fastBlockInclusionOverride(String blockId) {
        return fastBlockInclusionOverrides.get(blockId);
    }

    public static long version() {
        return version;
    }

    private static synchronized void save(RimLightConfig config) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(config.sanitized(), writer);
            }
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save rimlight config", exception);
        }
    }

    /**
     * Called only from synchronized methods, so no other writer races the non-atomic version++.
     */
    private static void refreshFastState() {
        fastConfig = current.copy();
        fastMode = current.ENABLE_RIM_LIGHT;
        fastBlockInclusionOverrides = Map.copyOf(current.blockInclusionOverrides);
        version++;
    }
}
