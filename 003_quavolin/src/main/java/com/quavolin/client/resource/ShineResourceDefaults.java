/*
 * Loads per-block colored light settings and bloom source strengths from JSON files under two
 * resource-pack paths, and publishes them as shared static snapshots. reload parses everything
 * into fresh maps before taking the lock, then swaps both maps and bumps a version counter under
 * LOCK, so readers never see one map from an old load next to one from a new load. Callers can
 * poll version() to notice a reload, take a per-entry copy of the colored lights, or look up one
 * bloom strength by id. Files are read in id order, and unreadable files or bad entries are
 * skipped instead of failing the whole load.
 */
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

    /**
     * Guards the three fields below together, so the two maps and the version always change as one
     * unit.
     */
    private static final Object LOCK = new Object();

    private static Map<String, ColoredLightConfig.BlockLight> coloredLights = Map.of();
    private static Map<String, Double> bloomSourceStrengths = Map.of();
    /**
     * Starts at zero and grows by one per reload, letting callers detect that the maps were
     * replaced since they last read them.
     */
    private static long version;

    private ShineResourceDefaults() {
    }

    /**
     * Parsing runs outside the lock so readers only wait for the field swap; a null manager gives
     * empty maps, which clears earlier defaults and still bumps the version.
     */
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

    /**
     * Builds a new LinkedHashMap in load order, calling copy() on each value, so a caller changing
     * the result does not change the shared snapshot.
     */
    public static Map<String, ColoredLightConfig.BlockLight> coloredLights() {
        synchronized (LOCK) {
            LinkedHashMap<String, ColoredLightConfig.BlockLight> copy = new LinkedHashMap<>();
            for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : coloredLights.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
            return copy;
        }
    }

    /**
     * Returns null when no file gave a strength for the id; the id must be in the string form
     * produced by parseResourceId, such as "minecraft:torch".
     */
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

    /**
     * Keys are stored as blockId.toString(), so a later file that names the same block replaces
     * the earlier value, while an entry that fails to parse leaves the earlier value in place.
     */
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
                // Skips keys that are not blocks in the registry and values that are not JSON
                // objects, such as a bare number.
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

    /**
     * Unlike colored lights, source ids are not checked against any registry, so any id that
     * parses is kept.
     */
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

    // The pack files under the path, ordered by id, so that a later file's entries replace an earlier one's.
    private static List<Map.Entry<Identifier, Resource>> sortedResources(ResourceManager manager, String path) {
        List<Map.Entry<Identifier, Resource>> resources = new ArrayList<>();
        // A listing failure is logged and leaves the list empty, so that path adds nothing to the
        // load.
        try {
            resources.addAll(manager.listResources(path, id -> id.getPath().endsWith(".json")).entrySet());
        } catch (RuntimeException exception) {
            BloomMod.LOGGER.warn("Failed to list Shine resources under {}.", path, exception);
        }
        // Compares full id strings, so the namespace decides first: "a:shine/bloom/z.json" sorts
        // before "b:shine/bloom/a.json".
        resources.sort((left, right) -> left.getKey().toString().compareTo(right.getKey().toString()));
        return resources;
    }

    private static JsonObject readObject(Map.Entry<Identifier, Resource> entry) {
        // try-with-resources closes the reader even when parsing throws.
        try (Reader reader = entry.getValue().openAsReader()) {
            JsonElement element = JsonParser.parseReader(reader);
            // A top-level array or primitive yields null, so that file is skipped without a
            // warning.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception exception) {
            BloomMod.LOGGER.warn("Skipping unreadable Shine resource {}.", entry.getKey(), exception);
            return null;
        }
    }

    private static JsonObject objectMember(JsonObject object, String name) {
        JsonElement member = object.get(name);
        return member != null && member.isJsonObject() ? member.getAsJsonObject() : null;
    }

    private static Identifier parseKnownBlockId(String raw) {
        // Surrounding whitespace is trimmed first, and tryParse returns null for a malformed id
        // instead of throwing.
        Identifier id = raw == null ? null : Identifier.tryParse(raw.trim());
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? id : null;
    }

    // enabled (default true), color as a number or a "#RRGGBB" / "0xRRGGBB" string, radius (> 0) and intensity.
    private static ColoredLightConfig.BlockLight parseColoredLight(JsonObject object) {
        // A value of the wrong type, such as "radius": "big", throws from its getAs call, and the
        // catch drops the whole entry.
        try {
            ColoredLightConfig.BlockLight light = new ColoredLightConfig.BlockLight();
            if (object.has("enabled")) {
                light.enabled = object.get("enabled").getAsBoolean();
            }
            if (object.has("color")) {
                JsonElement color = object.get("color");
                if (color.isJsonPrimitive() && color.getAsJsonPrimitive().isString()) {
                    // Strips one leading prefix, so "#FF8800" becomes "FF8800" and parses to
                    // 0xFF8800; the mask keeps only the low 24 RGB bits.
                    String hex = color.getAsString().trim().replaceFirst("^(#|0x|0X)", "");
                    light.color = Integer.parseInt(hex, 16) & 0x00FFFFFF;
                } else {
                    // A numeric color above 0xFFFFFF loses its high bits to the same mask.
                    light.color = color.getAsInt() & 0x00FFFFFF;
                }
            }
            if (object.has("radius")) {
                light.radius = object.get("radius").getAsDouble();
            }
            if (object.has("intensity")) {
                light.intensity = object.get("intensity").getAsDouble();
            }
            // The negated comparisons also reject NaN, because NaN > 0 is false; a radius of zero
            // or a negative intensity drops the entry.
            if (!(light.radius > 0.0D) || !(light.intensity >= 0.0D)) {
                return null;
            }
            // Radius and intensity are passed to clampDouble with bounds 1 to 64 and 0 to 4 after
            // the validity check above.
            light.radius = ColoredLightConfig.clampDouble(light.radius, 1.0D, 64.0D);
            light.intensity = ColoredLightConfig.clampDouble(light.intensity, 0.0D, 4.0D);
            return light;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static String parseResourceId(String raw) {
        Identifier id = raw == null ? null : Identifier.tryParse(raw.trim());
        return id == null ? null : id.toString();
    }

    // A number from 0 to 1; other values are clamped, anything else is skipped.
    private static Double parseBloomStrength(JsonElement element) {
        // Only JSON numbers pass, so a quoted "0.5" is skipped rather than parsed.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        double strength = element.getAsDouble();
        // 1.7 becomes 1.0 and -0.2 becomes 0.0; a literal such as 1e400 reads as infinity and is
        // skipped.
        return Double.isFinite(strength) ? Math.max(0.0D, Math.min(1.0D, strength)) : null;
    }

    /**
     * Carries both freshly built maps from load to reload so they can be assigned together under
     * the lock.
     */
    private record Loaded(Map<String, ColoredLightConfig.BlockLight> coloredLights, Map<String, Double> bloomSourceStrengths) {
    }
}
