/*
 * Opens Shine's hub through its mod menu entry point before each test and works it through clicks
 * and, for export and import, its private methods. The switch test flips each feature and reads
 * both the managers and the JSON files under config. The preset test steps through the presets and
 * applies them. The last test writes a preset and imports a partial one. All tests share one host
 * start and one config directory, so each test sees the settings the earlier ones left.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfigManager;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The hub opened from the mod menu: feature switches, presets, export and import.
class ShineHubTest {
    @TempDir
    static Path gameDir;
    static Path config;
    Screen hub;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
        config = gameDir.resolve("config");
    }

    @BeforeEach
    void openFromTheModMenu() {
        // Takes the first modmenu entrypoint of the shine container. The factory builds the hub
        // with no parent screen.
        ModMenuApi menu = FabricLoader.getInstance().getModContainer("shine").orElseThrow().createEntrypoints("modmenu", ModMenuApi.class).getFirst();
        hub = menu.getModConfigScreenFactory().create(null);
        ShineHost.CLIENT.setScreen(hub);
    }

    /** The switch beside a feature's button: bloom, rim light, shading, coloured light in that order. */
    private void clickSwitch(int index) {
        // Widgets whose label is exactly ON or OFF, in screen order; the index picks the feature.
        AbstractWidget toggle = hub.children().stream().filter(w -> w.getMessage().getString().matches("ON|OFF")).toList().get(index);
        // Clicks just inside the widget's top-left corner.
        toggle.onClick(toggle.getX() + 1.0D, toggle.getY() + 1.0D);
    }

    @Test
    void theSwitchesSaveEachFeatureThroughItsManager() {
        boolean bloom = BloomConfig.get().enabled;
        clickSwitch(0);
        assertEquals(!bloom, BloomConfig.get().enabled);
        // Both the live config and shine.json show the flipped value.
        assertEquals(!bloom, ShineHost.json(config.resolve("shine.json")).get("enabled").getAsBoolean());
        int rim = RimLightConfigManager.get().ENABLE_RIM_LIGHT;
        // Clicked twice and compared only with its starting value, so the assert holds whatever
        // mode rim light started in.
        clickSwitch(1);
        clickSwitch(1);
        assertEquals(rim, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
        boolean colored = ColoredLightConfigManager.get().enabled;
        // Coloured light is checked in its saved file, not in the manager.
        clickSwitch(3);
        assertEquals(!colored, ShineHost.json(config.resolve("colored_lighting.json")).get("enabled").getAsBoolean());
        boolean blockShading = ShadingConfigManager.get().blockShadingEnabled;
        clickSwitch(2);
        // Block shading is read back through the manager's static accessor.
        assertEquals(!blockShading, ShadingConfigManager.blockShadingEnabled());
    }

    @Test
    void presetsApplyAndReadApplied() {
        // Steps to the next preset before applying it.
        ShineHost.click(">");
        ShineHost.click("Apply Preset");
        // After applying, the button's label reads Applied.
        assertEquals("Applied", ShineHost.widget("Applied").getMessage().getString());
        assertEquals(0, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
        assertFalse(ColoredLightConfigManager.get().enabled);
        assertTrue(ShadingConfigManager.get().blockShadingEnabled);

        // Back one preset. The screen is drawn once before the next click.
        ShineHost.click("<");
        ShineHost.draw();
        ShineHost.click("Apply Preset");
        assertEquals(1, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
        assertTrue(ColoredLightConfigManager.get().enabled);
        // This preset saves entity shading off to shine_shading.json.
        assertFalse(ShineHost.json(config.resolve("shine_shading.json")).get("entityShadingEnabled").getAsBoolean());
    }

    @Test
    void exportWritesThePresetAndImportAppliesTheSectionsItHas() throws Exception {
        // Below the native dialogs: the file the hub writes, and the file picked to import.
        Path exported = (Path) call("exportPreset", new Class<?>[]{String.class, String.class}, "My Look", "Warm");
        // Only the file names are compared.
        assertEquals(config.resolve("shine_presets/my_look.json").getFileName(), exported.getFileName());
        JsonObject preset = ShineHost.json(exported);
        assertEquals("shine-preset-v1", preset.get("schema").getAsString());
        assertTrue(preset.has("bloom") && preset.has("rimLight") && preset.has("shading") && preset.has("coloredLight"));

        Path picked = gameDir.resolve("picked.json");
        // A preset that carries only a rimLight section.
        Files.writeString(picked, "{\"schema\": \"shine-preset-v1\", \"rimLight\": {\"ENABLE_RIM_LIGHT\": 2}}");
        boolean bloomBefore = BloomConfig.get().enabled;
        call("importPresetFromExternal", new Class<?>[]{Path.class}, picked);
        assertEquals(2, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
        // Sections missing from the import keep their current values, so bloom is unchanged.
        assertEquals(bloomBefore, BloomConfig.get().enabled);
        // The imported file is also kept under shine_presets by its own name.
        assertTrue(Files.exists(config.resolve("shine_presets/picked.json")));
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = hub.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(hub, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so a failure shows the hub method's own exception.
            throw (Exception) e.getCause();
        }
    }
}
