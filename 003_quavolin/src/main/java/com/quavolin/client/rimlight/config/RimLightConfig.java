/*
 * Holds the rim light settings as public fields that Gson reads and writes by field name, and
 * turns any values into a normalized form. defaults() parses the bundled JSON resource, falls back
 * to the field initializers when that resource is absent, empty or unreadable, and then sanitizes
 * the result. sanitized() works on a deep copy: it clamps the mode, snaps each float to the
 * nearest entry of its fixed option list, and rebuilds the overrides map without nulls, sorted by
 * key.
 */
package com.quavolin.client.rimlight.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RimLightConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_CONFIG_RESOURCE = "/assets/shine/defaults/rimlight.json";
    /**
     * Option lists used by snap(); on a tie the earlier entry wins, so their order matters only
     * for values exactly halfway between two entries.
     */
    private static final float[] COLOR_INFLUENCE_VALUES = {0.0f, 0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    private static final float[] THICKNESS_VALUES = {1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 11.0f, 12.0f};
    private static final float[] STRENGTH_VALUES = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f};
    private static final float[] DEPTH_THRESHOLD_VALUES = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.8f, 1.0f};
    private static final float[] MAX_DISTANCE_VALUES = {16.0f, 32.0f, 48.0f, 64.0f, 96.0f, 128.0f};

    /**
     * Mode id, clamped to 0..2 by sanitized(), the same range as the RimLightMode ids.
     */
    public int ENABLE_RIM_LIGHT = 1;
    public float RIM_COLOR_INFLUENCE = 1.0f;
    public float RIM_THICKNESS = 2.0f;
    public float RIM_STRENGTH = 0.3f;
    public float RIM_DEPTH_THRESHOLD = 0.1f;
    public float RIM_MAX_DISTANCE = 64.0f;
    /**
     * Per-key on/off overrides; copy() and sanitized() drop entries with a null key or value.
     */
    public Map<String, Boolean> blockInclusionOverrides = new LinkedHashMap<>();

    public static RimLightConfig defaults() {
        return loadBundledDefaults().sanitized();
    }

    private static RimLightConfig loadBundledDefaults() {
        try (InputStream stream = RimLightConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            // getResourceAsStream gives null when the resource is not on the classpath, so the
            // field initializers serve as the defaults.
            if (stream == null) {
                return new RimLightConfig();
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                RimLightConfig config = GSON.fromJson(reader, RimLightConfig.class);
                // Gson returns null for an empty document.
                return config == null ? new RimLightConfig() : config;
            }
        } catch (Exception exception) {
            // Any failure, malformed JSON included, is logged and falls back to the field
            // initializers instead of propagating.
            BloomMod.LOGGER.error("Failed to read bundled rim light defaults, using hardcoded defaults.", exception);
            return new RimLightConfig();
        }
    }

    public RimLightConfig copy() {
        RimLightConfig copy = new RimLightConfig();
        copy.ENABLE_RIM_LIGHT = this.ENABLE_RIM_LIGHT;
        copy.RIM_COLOR_INFLUENCE = this.RIM_COLOR_INFLUENCE;
        copy.RIM_THICKNESS = this.RIM_THICKNESS;
        copy.RIM_STRENGTH = this.RIM_STRENGTH;
        copy.RIM_DEPTH_THRESHOLD = this.RIM_DEPTH_THRESHOLD;
        copy.RIM_MAX_DISTANCE = this.RIM_MAX_DISTANCE;
        // A new map keeps the copy from sharing overrides with this instance; a null source map
        // becomes an empty one.
        copy.blockInclusionOverrides = new LinkedHashMap<>();
        if (this.blockInclusionOverrides != null) {
            for (Map.Entry<String, Boolean> entry : this.blockInclusionOverrides.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                copy.blockInclusionOverrides.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    public RimLightConfig sanitized() {
        RimLightConfig sanitized = copy();
        // For example 5 becomes 2 and -1 becomes 0.
        sanitized.ENABLE_RIM_LIGHT = clamp(sanitized.ENABLE_RIM_LIGHT, 0, 2);
        sanitized.RIM_COLOR_INFLUENCE = snap(sanitized.RIM_COLOR_INFLUENCE, COLOR_INFLUENCE_VALUES);
        sanitized.RIM_THICKNESS = snap(sanitized.RIM_THICKNESS, THICKNESS_VALUES);
        sanitized.RIM_STRENGTH = snap(sanitized.RIM_STRENGTH, STRENGTH_VALUES);
        sanitized.RIM_DEPTH_THRESHOLD = snap(sanitized.RIM_DEPTH_THRESHOLD, DEPTH_THRESHOLD_VALUES);
        sanitized.RIM_MAX_DISTANCE = snap(sanitized.RIM_MAX_DISTANCE, MAX_DISTANCE_VALUES);
        sanitized.blockInclusionOverrides = sanitizeOverrides(sanitized.blockInclusionOverrides);
        return sanitized;
    }

    private static Map<String, Boolean> sanitizeOverrides(Map<String, Boolean> source) {
        LinkedHashMap<String, Boolean> sanitized = new LinkedHashMap<>();
        if (source == null) {
            return sanitized;
        }

        // Sorting by key before inserting into the LinkedHashMap gives a fixed alphabetical order,
        // so the saved override order does not depend on the input order.
        source.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sanitized.put(entry.getKey(), entry.getValue()));
        return sanitized;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Returns the option closest to the given value.
    private static float snap(float value, float[] options) {
        // With no options the value passes through unchanged.
        if (options.length == 0) {
            return value;
        }
        float best = options[0];
        float bestDelta = Math.abs(value - best);
        for (int i = 1; i < options.length; i++) {
            float candidate = options[i];
            float delta = Math.abs(value - candidate);
            // Strict less-than keeps the earlier option on a tie: 0.125 against
            // COLOR_INFLUENCE_VALUES is 0.125 from both 0.0 and 0.25, so 0.0 wins. Thickness 2.4
            // gives deltas 1.4, 0.4, 0.6, so 2.0. A NaN delta never compares less, so NaN becomes
            // options[0].
            if (delta < bestDelta) {
                best = candidate;
                bestDelta = delta;
            }
        }
        return best;
    }
}
