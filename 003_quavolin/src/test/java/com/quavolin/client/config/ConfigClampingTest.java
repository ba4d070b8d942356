/*
 * Loads, sets and sanitizes the bloom, bloom mask and colored light configs with out-of-range
 * values and checks that each value is pulled into its allowed range. The config directory comes
 * from the loader after the game directory property is set. The tests share that directory and the
 * configs' static state, so each test writes the file it needs before loading. It also checks the
 * fallback to a 1.x bloom.json, recovery from a broken shine.json, and that disabled colored
 * lights stay in the saved config but drop out of the active one.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigClampingTest {
    @TempDir
    static Path gameDir;
    static Path configDir;

    @BeforeAll
    static void setGameDir() {
        // Set before the loader is asked for its config directory, so that the directory resolves
        // inside the temporary game directory.
        System.setProperty("standin.gameDir", gameDir.toString());
        configDir = FabricLoader.getInstance().getConfigDir();
    }

    @Test
    void bloomSlidersAreKeptWithinTheirRanges() throws IOException {
        // Every slider is out of range on one side or the other; the assertions below give the
        // bound each one is pulled to.
        Files.writeString(configDir.resolve("shine.json"), """
                {"enabled": false, "strength": 9, "threshold": -1, "blurPassCount": 0,
                 "bloomDistance": 4000, "highlightClamp": 0.2, "softKnee": 2}
                """);
        BloomConfig.load();

        BloomConfig.Data loaded = BloomConfig.get();
        assertFalse(loaded.enabled);
        // strength 9 is cut to the top bound 2.0, and threshold -1 is raised to the bottom bound
        // 0.0.
        assertEquals(2.0F, loaded.strength);
        assertEquals(0.0F, loaded.threshold);
        // blurPassCount 0 rises to 1, bloomDistance 4000 falls to 512, highlightClamp 0.2 rises to
        // 1.0 and softKnee 2 falls to 1.0.
        assertEquals(1, loaded.blurPassCount);
        assertEquals(512.0F, loaded.bloomDistance);
        assertEquals(1.0F, loaded.highlightClamp);
        assertEquals(1.0F, loaded.softKnee);

        BloomConfig.Data many = BloomConfig.defaults();
        // set clamps as well as load: 20 passes are cut to the maximum of 8.
        many.blurPassCount = 20;
        BloomConfig.set(many);
        assertEquals(8, BloomConfig.get().blurPassCount);
    }

    @Test
    void bloomReadsThe1xFileWhenShineJsonIsMissingAndRewritesABrokenOne() throws IOException {
        // With shine.json gone, load falls back to the 1.x bloom.json.
        Files.deleteIfExists(configDir.resolve("shine.json"));
        Files.writeString(configDir.resolve("bloom.json"), "{\"strength\": 1.5, \"blurPassCount\": 6}");
        BloomConfig.load();
        assertEquals(1.5F, BloomConfig.get().strength);
        assertEquals(6, BloomConfig.get().blurPassCount);
        // bloom.json has no enabled key, and the loaded value comes out true.
        assertTrue(BloomConfig.get().enabled);
        // Reading the 1.x file changes only the values in memory and does not write shine.json.
        assertFalse(Files.exists(configDir.resolve("shine.json")));

        // Even with bloom.json still present, an unparsable shine.json loads the defaults, and the
        // file is rewritten with them, as the blurPassCount read back from disk shows.
        Files.writeString(configDir.resolve("shine.json"), "{ not json");
        BloomConfig.load();
        assertEquals(BloomConfig.defaults().strength, BloomConfig.get().strength);
        assertEquals(BloomConfig.defaults().blurPassCount,
                JsonParser.parseString(Files.readString(configDir.resolve("shine.json"))).getAsJsonObject().get("blurPassCount").getAsInt());
    }

    @Test
    void maskStrengthsAreKeptWithinZeroToOne() throws IOException {
        Files.writeString(configDir.resolve("shine_masks.json"), """
                {"sourceStrengthOverrides": {"minecraft:glowstone": 1.5, "minecraft:torch": -2}}
                """);
        // 1.5 is capped at 1.0 and -2 is raised to 0.0, stored as doubles.
        BloomMaskConfig.load();

        assertEquals(Map.of("minecraft:glowstone", 1.0D, "minecraft:torch", 0.0D), BloomMaskConfig.copy().sourceStrengthOverrides);
        // The clamped overrides still count as custom masks; setting the defaults back clears
        // that.
        assertTrue(BloomMaskConfig.hasCustomMasks());
        BloomMaskConfig.set(BloomMaskConfig.defaults());
        assertFalse(BloomMaskConfig.hasCustomMasks());
    }

    @Test
    void coloredLightValuesAreKeptWithinTheirSliderRanges() {
        // low and high push each field past opposite ends of its range, so sanitized is checked
        // against both bounds.
        ColoredLightConfig low = new ColoredLightConfig();
        low.scanRadius = 2;
        low.blockLights.put("minecraft:torch", light(true, 0xFF123456, 0.0D, -1.0D));
        ColoredLightConfig high = new ColoredLightConfig();
        high.scanRadius = 1000;
        high.blockLights.put("minecraft:torch", light(true, 0x123456, 100.0D, 9.0D));

        ColoredLightConfig lowSanitized = low.sanitized();
        ColoredLightConfig highSanitized = high.sanitized();
        // scanRadius 2 rises to 8, and 1000 falls to 512.
        assertEquals(8, lowSanitized.scanRadius);
        assertEquals(512, highSanitized.scanRadius);
        // The top byte of 0xFF123456 is dropped, which leaves the 24-bit colour 0x123456.
        assertEquals(0x123456, lowSanitized.blockLights.get("minecraft:torch").color);
        // Radius 0 rises to 1 and 100 falls to 64; intensity -1 rises to 0 and 9 falls to 4.
        assertEquals(1.0D, lowSanitized.blockLights.get("minecraft:torch").radius);
        assertEquals(0.0D, lowSanitized.blockLights.get("minecraft:torch").intensity);
        assertEquals(64.0D, highSanitized.blockLights.get("minecraft:torch").radius);
        assertEquals(4.0D, highSanitized.blockLights.get("minecraft:torch").intensity);
        // NaN fails every comparison with the bounds and comes out as the lower bound 1.0.
        assertEquals(1.0D, ColoredLightConfig.clampDouble(Double.NaN, 1.0D, 64.0D));
    }

    @Test
    void switchedOffLightsAreLeftOutOfWhatRendersAndWallTorchesUseTheTorch() {
        ColoredLightConfig config = new ColoredLightConfig();
        ColoredLightConfig.BlockLight torch = light(true, 0xFFAA00, 14.0D, 1.0D);
        config.blockLights.put("minecraft:torch", torch);
        config.blockLights.put("minecraft:glowstone", light(false, 0xFFFFFF, 15.0D, 1.0D));

        // The wall torch has no entry of its own and resolves to the torch's entry, the very same
        // object.
        assertSame(torch, config.lightForState(Blocks.WALL_TORCH.defaultBlockState()));
        // Glowstone has an entry, but it is disabled, so no light is returned.
        assertNull(config.lightForState(Blocks.GLOWSTONE.defaultBlockState()));

        ColoredLightConfigManager.setAndSave(config);
        // active keeps only the enabled lights, while get keeps both, so a disabled setting
        // survives the save.
        assertEquals(Set.of("minecraft:torch"), ColoredLightConfigManager.active().blockLights.keySet());
        assertEquals(Set.of("minecraft:glowstone", "minecraft:torch"), ColoredLightConfigManager.get().blockLights.keySet());
    }

    /**
     * Builds a block light straight from the four values, without any clamping, so the tests can
     * feed it out-of-range input.
     */
    private static ColoredLightConfig.BlockLight light(boolean enabled, int color, double radius, double intensity) {
        ColoredLightConfig.BlockLight light = new ColoredLightConfig.BlockLight();
        light.enabled = enabled;
        light.color = color;
        light.radius = radius;
        light.intensity = intensity;
        return light;
    }
}
