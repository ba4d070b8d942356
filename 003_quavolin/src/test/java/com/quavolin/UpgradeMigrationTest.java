/*
 * Seeds the config directory with only a shine.json holding six bloom slider values, then starts
 * the host once and inspects the migrated files. The first test checks the results: the sliders
 * come through unchanged and bloom stays on. Rim light and colored lighting are off, all three
 * shading flags are on, and the migration is recorded while the notice is still pending. The
 * second test snapshots every file, runs the client initializer again and requires identical
 * contents, so a second start must not rewrite anything.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A start with only a Shine 1.x config keeps its six bloom sliders and turns the rest to Bloom Only.
class UpgradeMigrationTest {
    @TempDir
    static Path gameDir;
    static Path config;

    @BeforeAll
    static void start() throws IOException {
        config = gameDir.resolve("config");
        // The old-style file has to exist before the start, so that startup finds a 1.x config
        // rather than an empty directory.
        Files.createDirectories(config);
        Files.writeString(config.resolve("shine.json"), """
                {"strength": 1.7, "threshold": 0.6, "blurPassCount": 6, "bloomDistance": 90.0, "highlightClamp": 3.0, "softKnee": 0.25}
                """);
        ShineHost.start(gameDir);
    }

    @Test
    void keepsTheSlidersAndTurnsTheOtherFeaturesOff() {
        JsonObject bloom = ShineHost.json(config.resolve("shine.json"));
        assertTrue(bloom.get("enabled").getAsBoolean());
        // Each slider is read back as a float and compared without a delta, so the stored number
        // must round to exactly the same float as the value seeded above.
        assertEquals(1.7F, bloom.get("strength").getAsFloat());
        assertEquals(0.6F, bloom.get("threshold").getAsFloat());
        assertEquals(6, bloom.get("blurPassCount").getAsInt());
        assertEquals(90.0F, bloom.get("bloomDistance").getAsFloat());
        assertEquals(3.0F, bloom.get("highlightClamp").getAsFloat());
        assertEquals(0.25F, bloom.get("softKnee").getAsFloat());
        // Here it is 0, where a fresh start writes 1, so the value comes from the migration and
        // not from the defaults.
        assertEquals(0, ShineHost.json(config.resolve("rimlight.json")).get("ENABLE_RIM_LIGHT").getAsInt());
        assertFalse(ShineHost.json(config.resolve("colored_lighting.json")).get("enabled").getAsBoolean());
        JsonObject shading = ShineHost.json(config.resolve("shine_shading.json"));
        assertTrue(shading.get("blockShadingEnabled").getAsBoolean() && shading.get("cloudShadingEnabled").getAsBoolean()
                && shading.get("entityShadingEnabled").getAsBoolean());
        assertTrue(Files.exists(config.resolve("shine_masks.json")));
        JsonObject state = ShineHost.json(config.resolve("shine_state.json"));
        // The applied flag is set while the dismissed flag stays false; the notice tests show it
        // turning true only when the player clicks the notice.
        assertTrue(state.get("classicModeMigrationApplied").getAsBoolean());
        assertFalse(state.get("classicModeNoticeDismissed").getAsBoolean());
    }

    @Test
    void aSecondStartChangesNothing() throws IOException {
        Map<String, String> before = contents();
        // Runs the whole client initializer again over the already migrated directory; any
        // rewrite, even one that only changes formatting, would alter the snapshot.
        new BloomMod().onInitializeClient();
        assertEquals(before, contents());
    }

    /**
     * Maps each regular file directly inside the config directory to its full text; subdirectories
     * are left out by the filter.
     */
    private static Map<String, String> contents() throws IOException {
        Map<String, String> files = new TreeMap<>();
        // try-with-resources closes the stream, because Files.list keeps the directory open until
        // the stream is closed.
        try (var list = Files.list(config)) {
            for (Path file : list.filter(Files::isRegularFile).toList()) {
                files.put(file.getFileName().toString(), Files.readString(file));
            }
        }
        return files;
    }
}
