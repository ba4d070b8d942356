/*
 * Drives each settings screen reached from the config hub by clicking buttons by their labels,
 * then reads back the JSON that screen saved. A new hub is built and shown before every test. The
 * game directory and its config files persist across the whole class, so values one test saves
 * stay on disk for the next. The done helper presses Done and requires the very same hub instance
 * to be showing again.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.quavolin.client.config.ColoredLightConfigScreen;
import com.quavolin.client.config.ShineConfigScreen;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each settings screen of the hub saves its config on Done and returns to the hub.
class SubScreensTest {
    @TempDir
    static Path gameDir;
    static Path config;
    /**
     * Recreated before each test so that done can compare by identity.
     */
    Screen hub;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
        config = gameDir.resolve("config");
    }

    @BeforeEach
    void openTheHub() {
        // A null parent makes the hub the top of the screen chain in these tests.
        hub = ShineConfigScreen.create(null);
        ShineHost.CLIENT.setScreen(hub);
    }

    private void done() {
        ShineHost.click("gui.done");
        // assertSame fails if Done opened a new hub or any other screen instead of returning to
        // this one.
        assertSame(hub, ShineHost.CLIENT.screen);
    }

    @Test
    void rimLightSavesAndDropsOverridesEqualToTheModeDefault() {
        RimLightConfig rim = RimLightConfigManager.get();
        rim.blockInclusionOverrides.put("minecraft:stone", true);
        rim.blockInclusionOverrides.put("minecraft:glowstone", false);
        // Saved before opening the screen so that it starts with stone forced in and glowstone
        // forced out.
        RimLightConfigManager.setAndSave(rim);
        ShineHost.click("Rim Light Settings");
        // The button shows the current mode, and clicking it moves on to the mode that is saved as
        // 2.
        ShineHost.click("Mode: Exclude Plants");
        done();
        JsonObject saved = ShineHost.json(config.resolve("rimlight.json"));
        assertEquals(2, saved.get("ENABLE_RIM_LIGHT").getAsInt());
        // In All Edges every block is included by default: only the exclusion stays.
        assertEquals("{\"minecraft:glowstone\":false}", saved.get("blockInclusionOverrides").toString());
    }

    @Test
    void colouredLightingSaves() {
        ShineHost.click("Colored Lighting Settings");
        // Labels show the current state, so clicking the ON label turns the feature off, which the
        // assertion then reads from the file.
        ShineHost.click("Master Toggle: Colored Lighting ON");
        done();
        assertFalse(ShineHost.json(config.resolve("colored_lighting.json")).get("enabled").getAsBoolean());
    }

    @Test
    void matchLightRadiusSetsATorchsRadiusToItsLightLevel() {
        // Opens the torch's own screen directly with the hub as its parent, so Done still returns
        // to the hub.
        ShineHost.CLIENT.setScreen(ColoredLightConfigScreen.create(hub, "minecraft:torch"));
        // The 14 in the label is the radius this button sets; the assertion finds it under
        // blockLights for the torch in the saved file.
        ShineHost.click("Match Light Radius: 14 blocks");
        done();
        assertEquals(14, ShineHost.json(config.resolve("colored_lighting.json")).getAsJsonObject("blockLights")
                .getAsJsonObject("minecraft:torch").get("radius").getAsInt());
    }

    @Test
    void bloomSaves() {
        ShineHost.click("Bloom Settings");
        ShineHost.click("Bloom: ON");
        done();
        assertFalse(ShineHost.json(config.resolve("shine.json")).get("enabled").getAsBoolean());
    }

    @Test
    void shadingSaves() {
        ShineHost.click("Shading Settings");
        ShineHost.click("Block Shading: ON");
        done();
        assertFalse(ShineHost.json(config.resolve("shine_shading.json")).get("blockShadingEnabled").getAsBoolean());
    }
}
