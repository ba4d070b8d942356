/*
 * Writes JSON files into a temporary resource pack directory, reloads the resource defaults from a
 * manager over that single pack, and checks which colored light and bloom source entries survive.
 * One test covers the accepted colour notations and the entries that are dropped. The other covers
 * which file wins, a file that is not an object, and the clamping and id handling of bloom
 * strengths. The pack directory is an instance field, so each test starts with an empty one.
 */
package com.quavolin.client.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quavolin.client.coloredlight.ColoredLightConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceDefaultsRulesTest {
    @TempDir
    Path pack;

    @Test
    void coloredLightsTakeEveryColourNotationAndSkipUnusableEntries() throws IOException {
        // Hex with # or 0x and a plain integer are accepted. The redstone torch's named colour and
        // the soul wall torch's entry without a colour are both left out.
        write("assets/shine/shine/colored_lights/a.json", """
                {"minecraft:torch": {"color": "#FF8800", "radius": 14},
                 "minecraft:soul_torch": {"color": "0x00FFFF", "intensity": 0.5},
                 "minecraft:glowstone": {"color": 255, "enabled": false, "radius": 100},
                 "minecraft:redstone_torch": {"color": "red"},
                 "minecraft:soul_wall_torch": {"radius": 0}}
                """);
        ShineResourceDefaults.reload(manager());

        Map<String, ColoredLightConfig.BlockLight> lights = ShineResourceDefaults.coloredLights();
        assertEquals(List.of("minecraft:glowstone", "minecraft:soul_torch", "minecraft:torch"), lights.keySet().stream().sorted().toList());
        assertEquals(0xFF8800, lights.get("minecraft:torch").color);
        assertEquals(14.0D, lights.get("minecraft:torch").radius);
        assertEquals(0x00FFFF, lights.get("minecraft:soul_torch").color);
        assertEquals(0.5D, lights.get("minecraft:soul_torch").intensity);
        // The integer 255 is read as RGB 0x0000FF.
        assertEquals(0x0000FF, lights.get("minecraft:glowstone").color);
        // A disabled entry is kept rather than skipped, and its radius 100 is clamped to 64.
        assertFalse(lights.get("minecraft:glowstone").enabled);
        assertEquals(64.0D, lights.get("minecraft:glowstone").radius);
    }

    @Test
    void laterFilesWinAndBloomStrengthsAreNumbersFromZeroToOne() throws IOException {
        write("assets/shine/shine/colored_lights/a.json", "{\"blockLights\": {\"minecraft:torch\": {\"color\": \"#111111\"}}}");
        // b.json comes after a.json, and its torch colour is the one kept.
        write("assets/shine/shine/colored_lights/b.json", "{\"minecraft:torch\": {\"color\": \"#222222\"}}");
        // A top-level array holds no lights, and the reload carries on past it.
        write("assets/shine/shine/colored_lights/c.json", "[1, 2]");
        // glowstone without a namespace is looked up as minecraft:glowstone; 2.5 is capped at 1.0,
        // -1 is raised to 0.0, and a string strength gives no entry.
        write("assets/shine/shine/bloom/sources.json", """
                {"sourceStrengthOverrides": {"glowstone": 2.5, "minecraft:lava": -1,
                 "minecraft:stone": "bright", "Not An Id": 1}}
                """);
        ShineResourceDefaults.reload(manager());

        assertEquals(0x222222, ShineResourceDefaults.coloredLights().get("minecraft:torch").color);
        assertEquals(1.0D, ShineResourceDefaults.bloomSourceStrength("minecraft:glowstone"));
        assertEquals(0.0D, ShineResourceDefaults.bloomSourceStrength("minecraft:lava"));
        assertNull(ShineResourceDefaults.bloomSourceStrength("minecraft:stone"));
    }

    private ResourceManager manager() {
        // The manager sees only this one pack, named test, rooted at the temporary directory.
        return new ResourceManager(List.of(new PackResources("test", pack)));
    }

    private void write(String path, String text) throws IOException {
        Path file = pack.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
