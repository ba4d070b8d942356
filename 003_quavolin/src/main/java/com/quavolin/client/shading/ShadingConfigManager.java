package com.quavolin.client.shading;

import com.quavolin.client.config.ConfigFiles;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class ShadingConfigManager {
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
        current = candidate.copy();
        refreshFastState();
        save(current);
    }

    public static synchronized void load() {
        ShadingConfig loaded = ConfigFiles.read(CONFIG_PATH, ShadingConfig.class, "shading config");
        if (loaded == null) {
            setAndSave(ShadingConfig.defaults());
            return;
        }
        current = loaded;
        refreshFastState();
    }

    // Block shading is baked into chunk meshes, which the callers rebuild; entity shading is part of the compiled
    // shaders, so a change of it reloads the resources, which compiles them again.
    public static void applyChangesBetween(ShadingConfig oldConfig, ShadingConfig newConfig) {
        if (oldConfig.entityShadingEnabled != newConfig.entityShadingEnabled) {
            Minecraft.getInstance().reloadResourcePacks();
        }
    }

    public static boolean blockShadingEnabled() {
        return fastBlockShading;
    }

    public static boolean entityShadingEnabled() {
        return fastEntityShading;
    }

    private static void save(ShadingConfig config) {
        ConfigFiles.write(CONFIG_PATH, config, "shading config");
    }

    private static void refreshFastState() {
        fastBlockShading = current.blockShadingEnabled;
        fastEntityShading = current.entityShadingEnabled;
    }
}
