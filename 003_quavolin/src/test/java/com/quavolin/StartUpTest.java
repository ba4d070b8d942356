/*
 * Starts the host once on an empty temporary game directory and checks what a first start leaves
 * behind. One test checks that every config file is written with its default values. The other
 * checks that the mod's reload listeners and event hooks are registered. Both tests see the same
 * single start, because it runs in @BeforeAll against a shared static directory.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.server.packs.PackType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The first start, with an empty config directory.
class StartUpTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
    }

    @Test
    void writesEveryConfigWithItsDefaults() throws IOException {
        Path config = gameDir.resolve("config");
        // ENABLE_RIM_LIGHT is stored as a number, not a boolean. A fresh start writes 1, while the
        // migration test expects 0 after an upgrade.
        assertEquals(1, ShineHost.json(config.resolve("rimlight.json")).get("ENABLE_RIM_LIGHT").getAsInt());
        // The rim light defaults are the shipped file's.
        try (InputStream in = StartUpTest.class.getResourceAsStream("/assets/shine/defaults/rimlight.json")) {
            // Compares parsed JSON trees rather than text, so only the values must match, not the
            // formatting or key order of the written file.
            assertEquals(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)), ShineHost.json(config.resolve("rimlight.json")));
        }
        assertTrue(ShineHost.json(config.resolve("shine.json")).get("enabled").getAsBoolean());
        assertTrue(ShineHost.json(config.resolve("colored_lighting.json")).get("enabled").getAsBoolean());
        JsonObject shading = ShineHost.json(config.resolve("shine_shading.json"));
        // Only the presence of the two keys is checked, not their values.
        assertTrue(shading.has("blockShadingEnabled") && shading.has("entityShadingEnabled"));
        assertTrue(Files.exists(config.resolve("shine_masks.json")));
        // Nothing to migrate from, so no migration state.
        assertFalse(Files.exists(config.resolve("shine_state.json")));
    }

    @Test
    void registersItsListenersAndHooks() {
        // The filter keeps only ids in this mod's namespace. Comparing against a list checks both
        // that these two are the only ones and that they were registered in this order.
        assertEquals(java.util.List.of("shine:rimlight_reload", "shine:resource_defaults"),
                ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners().stream()
                        .map(SimpleSynchronousResourceReloadListener::getFabricId).map(String::valueOf)
                        .filter(id -> id.startsWith("shine:")).toList());
        // A count of exactly one per event means each hook was registered once; registering twice
        // would make these counts 2.
        assertEquals(1, LevelRenderEvents.START_MAIN.getListeners().size());
        assertEquals(1, LevelRenderEvents.END_MAIN.getListeners().size());
        assertEquals(1, ClientChunkEvents.CHUNK_LOAD.getListeners().size());
        assertEquals(1, ScreenEvents.AFTER_INIT.getListeners().size());
        // Only non-empty is asserted for client stopping, so other listeners on that event do not
        // break the test.
        assertFalse(ClientLifecycleEvents.CLIENT_STOPPING.getListeners().isEmpty());
    }
}
