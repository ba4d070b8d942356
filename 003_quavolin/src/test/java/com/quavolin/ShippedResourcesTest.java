package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The resources Shine ships, as its jobs read them: the rim light defaults on a first start, the coloured light sources on a reload.
class ShippedResourcesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
    }

    @Test
    void aFirstStartTakesTheRimLightDefaultsFromTheShippedFile() throws IOException {
        JsonObject shipped;
        try (InputStream in = ShippedResourcesTest.class.getResourceAsStream("/assets/shine/defaults/rimlight.json")) {
            shipped = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        RimLightConfig loaded = RimLightConfigManager.get();
        assertEquals(shipped.get("ENABLE_RIM_LIGHT").getAsInt(), loaded.ENABLE_RIM_LIGHT);
        assertEquals(shipped.get("RIM_STRENGTH").getAsFloat(), loaded.RIM_STRENGTH);
        assertEquals(shipped.get("RIM_MAX_DISTANCE").getAsFloat(), loaded.RIM_MAX_DISTANCE);
        assertEquals(shipped, ShineHost.json(gameDir.resolve("config/rimlight.json")));
    }

    @Test
    void aReloadGivesTheShippedTorchLightsAsColouredLightSources() {
        long version = ShineResourceDefaults.version();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners().stream()
                .filter(listener -> listener.getFabricId().toString().equals("shine:resource_defaults")).findFirst().orElseThrow()
                .onResourceManagerReload(Minecraft.getInstance().getResourceManager());

        assertEquals(version + 1, ShineResourceDefaults.version());
        Map<String, ColoredLightConfig.BlockLight> lights = ShineResourceDefaults.coloredLights();
        assertTrue(lights.keySet().containsAll(List.of("minecraft:torch", "minecraft:soul_torch", "minecraft:redstone_torch")));
        assertEquals(0xFFB050, lights.get("minecraft:torch").color);
        assertEquals(12.0D, lights.get("minecraft:torch").radius);
        // With no entries of its own, the active config lights torches by default.
        assertTrue(ColoredLightConfigManager.active().blockLights.containsKey("minecraft:soul_torch"));
    }
}
