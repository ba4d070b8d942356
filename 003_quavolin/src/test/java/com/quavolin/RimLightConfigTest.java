/*
 * Checks how rim light config values are brought into range. It covers a file written out of range
 * before the host starts, the same file broken and read again, and sanitized on an in-memory
 * config. Both tests share one host start and one config file.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rim light config as the start loads it; then its clamping rules.
class RimLightConfigTest {
    @TempDir
    static Path gameDir;
    static Path file;

    @BeforeAll
    static void start() throws IOException {
        file = Files.createDirectories(gameDir.resolve("config")).resolve("rimlight.json");
        // Written before start, so the first load sees mode 5, distance 80 and thickness 2.4.
        Files.writeString(file, "{\"ENABLE_RIM_LIGHT\": 5, \"RIM_MAX_DISTANCE\": 80.0, \"RIM_THICKNESS\": 2.4}");
        ShineHost.start(gameDir);
    }

    @Test
    void outOfRangeValuesAreClampedAndABrokenFileIsRewrittenWithDefaults() throws IOException {
        RimLightConfig loaded = RimLightConfigManager.get();
        // Mode 5 comes down to the top mode 2, distance 80 comes back as 64, and thickness 2.4
        // comes back as 2.0.
        assertEquals(2, loaded.ENABLE_RIM_LIGHT);
        assertEquals(64.0F, loaded.RIM_MAX_DISTANCE);
        assertEquals(2.0F, loaded.RIM_THICKNESS);

        Files.writeString(file, "{not json");
        // Re-reading an unparseable file gives defaults in memory and writes them over the file.
        RimLightConfigManager.init();
        assertEquals(1, RimLightConfigManager.get().ENABLE_RIM_LIGHT);
        // The file on disk now holds the default mode 1 and distance 64.
        assertEquals(1, ShineHost.json(file).get("ENABLE_RIM_LIGHT").getAsInt());
        assertEquals(64.0F, ShineHost.json(file).get("RIM_MAX_DISTANCE").getAsFloat());
    }

    @Test
    void rimValuesSnapToTheNearestOptionAndOverridesDropNulls() {
        RimLightConfig config = new RimLightConfig();
        // Each value is out of line: -3 becomes 0, 0.6 becomes 0.5, 7.0 becomes 1.0 and 0.7
        // becomes 0.6.
        config.ENABLE_RIM_LIGHT = -3;
        config.RIM_COLOR_INFLUENCE = 0.6F;
        config.RIM_STRENGTH = 7.0F;
        config.RIM_DEPTH_THRESHOLD = 0.7F;
        config.blockInclusionOverrides = new LinkedHashMap<>();
        config.blockInclusionOverrides.put("minecraft:stone", false);
        // The null entry is dropped while the false one is kept, so only stone remains.
        config.blockInclusionOverrides.put("minecraft:dirt", null);
        RimLightConfig sanitized = config.sanitized();
        assertEquals(0, sanitized.ENABLE_RIM_LIGHT);
        assertEquals(0.5F, sanitized.RIM_COLOR_INFLUENCE);
        assertEquals(1.0F, sanitized.RIM_STRENGTH);
        assertEquals(0.6F, sanitized.RIM_DEPTH_THRESHOLD);
        assertEquals(List.of("minecraft:stone"), List.copyOf(sanitized.blockInclusionOverrides.keySet()));
    }
}
