package com.quavolin.client.resource;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ShineResourceDefaults {
    private static final String COLORED_LIGHTS_PATH = "shine/colored_lights";
    private static final String BLOOM_PATH = "shine/bloom";

    private static final Object LOCK = new Object();

    private static Map<String, ColoredLightConfig.BlockLight> coloredLights = Map.of();
    private static Map<String, Double> bloomSourceStrengths = Map.of();
    private static long version;

    private ShineResourceDefaults() {
    }

    public static void reload(ResourceManager manager) {
        Loaded loaded = load(manager);

        synchronized (LOCK) {
            coloredLights = loaded.coloredLights();
            bloomSourceStrengths = loaded.bloomSourceStrengths();
            version++;
        }

        BloomMod.LOGGER.info(
                "Loaded Shine resource defaults: {} colored lights, {} bloom sources.",
                loaded.coloredLights().size(),
                loaded.bloomSourceStrengths().size()
        );
    }

    public static long version() {
        synchronized (LOCK) {
            return version;
        }
    }

    public static Map<String, ColoredLightConfig.BlockLight> coloredLights() {
        synchronized (LOCK) {
            LinkedHashMap<String, ColoredLightConfig.BlockLight> copy = new LinkedHashMap<>();
            for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : coloredLights.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
            return copy;
        }
    }

    public static Double bloomSourceStrength(String id) {
        synchronized (LOCK) {
            return bloomSourceStrengths.get(id);
        }
    }

    private static Loaded load(ResourceManager manager) {
        LinkedHashMap<String, ColoredLightConfig.BlockLight> loadedColoredLights = new LinkedHashMap<>();
        LinkedHashMap<String, Double> loadedBloomSources = new LinkedHashMap<>();
        if (manager == null) {
            return new Loaded(loadedColoredLights, loadedBloomSources);
        }

        loadColoredLights(manager, loadedColoredLights);
        loadBloomSources(manager, loadedBloomSources);
        return new Loaded(loadedColoredLights, loadedBloomSources);
    }

    private static void loadColoredLights(ResourceManager manager, Map<String, ColoredLightConfig.BlockLight> out) {
        for (Map.Entry<Identifier, Resource> resourceEntry : sortedResources(manager, COLORED_LIGHTS_PATH)) {
            JsonObject root = readObject(resourceEntry);
            if (root == null) {
                continue;
            }

            // Entries may be nested under "blockLights" or placed directly in the root object.
            JsonObject entries = objectMember(root, "blockLights");
            if (entries == null) {
                entries = root;
            }

            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                Identifier blockId = parseKnownBlockId(entry.getKey());
                if (blockId == null || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }

                ColoredLightConfig.BlockLight light = parseColoredLight(entry.getValue().getAsJsonObject());
                if (light != null) {
                    out.put(blockId.toString(), light);
                }
            }
        }
    }

    private static void loadBloomSources(ResourceManager manager, Map<String, Double> out) {
        for (Map.Entry<Identifier, Resource> resourceEntry : sortedResources(manager, BLOOM_PATH)) {
            JsonObject root = readObject(resourceEntry);
            if (root == null) {
                continue;
            }

            JsonObject entries = objectMember(root, "sourceStrengthOverrides");
            if (entries == null) {
                entries = root;
            }

            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                String sourceId = parseResourceId(entry.getKey());
                if (sourceId == null) {
                    continue;
                }

                Double strength = parseBloomStrength(entry.getValue());
                if (strength != null) {
                    out.put(sourceId, strength);
                }
            }
        }
    }

    private static List<Map.Entry<Identifier, Resource>> sortedResources(ManagerGuard.Unused unused) {
        throw new UnsupportedOperationException();
    }
}
