package com.quavolin.client.shading;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class ShadingConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("shine_shading.json");

    private static ShadingConfig current = ShadingConfig.defaults();
    // Snapshots read by the mixins without taking the lock.
    private static volatile boolean fastBlockShading = current.blockShadingEnabled;
    private static volatile boolean fastEntityShading = current.entityShadingEnabled;

    private ShadingConfigManager() {
    }

    public static synchronized ShadingConfig get() {
        return current.copy();
    }

    public static synchronized void setAndSave(ShadingConfig candidate) {
        current = candidate == null ? ShadingConfig.defaults() : candidate.copy();
        refreshFastState();
        save(current);
    }

    public static synchronized void load() {
        if (!Files.exists(CONFIG_PATH)) {
            setAndSave(ShadingConfig.defaults());
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            ShadingConfig loaded = GSON.fromJson(reader, ShadingConfig.class);
            if (loaded == null) {
                throw new JsonParseException("shading config is empty");
            }
            current = loaded;
            refreshFastState();
        } catch (IOException | JsonParseException exception) {
            BloomMod.LOGGER.error("Failed to read shading config, resetting defaults", exception);
            setAndSave(ShadingConfig.defaults());
        }
    }

    // Block shading is baked into chunk meshes, which the callers rebuild; entity shading is part of the compiled
    // shaders, so a change of it reloads the resources, which compiles them again.
    public static void applyChangesBetween(ShadingConfig oldConfig, ShadingConfig newConfig) {
        if (oldConfig == null || newConfig == null || oldConfig.entityShadingEnabled == newConfig.entityShadingEnabled) {
            return;
        }
        Minecraft.getInstance().reloadResourcePacks();
    }

    public static boolean blockShadingEnabled() {
        return fastBlockShading;
    }

    public static boolean entityShadingEnabled() {
        return fastEntityShading;
    }

    private static void save(ShadingConfig config) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save shading config", exception);
        }
    }

    private static void refreshFastState() {
        fastBlockShading = current.blockShadingEnabled;
        fastEntityShading = current.entityShadingEnabled;
    }
}
