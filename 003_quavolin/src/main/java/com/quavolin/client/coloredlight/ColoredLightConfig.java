/*
 * Holds the coloured-light settings: a master switch, a scan radius, and a map from block id to a
 * per-block light. defaults fills the map from the lights the resource packs give. copy makes a
 * deep copy, and sanitized returns a clamped deep copy, leaving the original unchanged.
 * lightForState resolves a block state to its enabled light, with a wall-torch fallback.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.client.resource.ShineResourceDefaults;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class ColoredLightConfig {
    // Wall-mounted torches share their standing torch's entry unless they have their own.
    private static final Map<String, String> WALL_FALLBACKS = Map.of(
            "minecraft:wall_torch", "minecraft:torch",
            "minecraft:soul_wall_torch", "minecraft:soul_torch",
            "minecraft:redstone_wall_torch", "minecraft:redstone_torch");

    public boolean enabled = true;
    /**
     * sanitized keeps this between 8 and 512.
     */
    public int scanRadius = 64;
    /**
     * A TreeMap keeps the entries ordered by block id string.
     */
    public Map<String, BlockLight> blockLights = new TreeMap<>();

    // The per-block lights are those the loaded resource packs give (shine/colored_lights/*.json).
    public static ColoredLightConfig defaults() {
        ColoredLightConfig config = new ColoredLightConfig();
        config.blockLights.putAll(ShineResourceDefaults.coloredLights());
        // The pack values are clamped like user values.
        return config.sanitized();
    }

    /**
     * NaN maps to min. For example, clampDouble(NaN, 1, 64) is 1, clampDouble(100, 1, 64) is 64,
     * and 5 stays 5.
     */
    public static double clampDouble(double value, double min, double max) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    public ColoredLightConfig copy() {
        ColoredLightConfig copy = new ColoredLightConfig();
        copy.enabled = this.enabled;
        copy.scanRadius = this.scanRadius;
        // Each light is copied too, so edits to the copy never touch this config's lights.
        this.blockLights.forEach((id, light) -> copy.blockLights.put(id, light.copy()));
        return copy;
    }

    // Each value kept within the range its slider offers.
    public ColoredLightConfig sanitized() {
        ColoredLightConfig sanitized = copy();
        // Integer clamp: 600 becomes 512, 2 becomes 8.
        sanitized.scanRadius = Math.max(8, Math.min(512, sanitized.scanRadius));
        for (BlockLight light : sanitized.blockLights.values()) {
            // Keeps only the RGB bits: 0xFF12AB34 becomes 0x0012AB34.
            light.color &= 0x00FFFFFF;
            light.radius = clampDouble(light.radius, 1.0D, 64.0D);
            light.intensity = clampDouble(light.intensity, 0.0D, 4.0D);
        }
        return sanitized;
    }

    // The enabled light of the state's block, or null.
    public BlockLight lightForState(BlockState state) {
        // The key has the "namespace:path" form that the map keys use.
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        BlockLight light = this.blockLights.get(id);
        if (light == null && WALL_FALLBACKS.containsKey(id)) {
            light = this.blockLights.get(WALL_FALLBACKS.get(id));
        }
        // A block whose own entry exists but is disabled returns null; the standing-torch fallback
        // is used only when there is no own entry at all.
        return light != null && light.enabled ? light : null;
    }

    /**
     * A new light is enabled and white, with radius 8 and intensity 1.
     */
    public static final class BlockLight {
        public boolean enabled = true;
        public int color = 0xFFFFFF;
        public double radius = 8.0D;
        public double intensity = 1.0D;

        public BlockLight copy() {
            BlockLight copy = new BlockLight();
            copy.enabled = this.enabled;
            copy.color = this.color;
            copy.radius = this.radius;
            copy.intensity = this.intensity;
            return copy;
        }
    }
}
