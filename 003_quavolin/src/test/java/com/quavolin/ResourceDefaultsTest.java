/*
 * Feeds two on-disk packs through Shine's registered reload listener and checks the defaults
 * ShineResourceDefaults gathers from them. Pack a uses the shine namespace and flat files. Pack b
 * uses another namespace, with entries nested under blockLights and sourceStrengthOverrides. After
 * the reload, the version has moved by one and the coloured-light map holds only what this manager
 * offered. The coloured-light config defaults follow the new map.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.resource.ShineResourceDefaults;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A resource reload through Shine's listener takes the packs' coloured lights and bloom strengths as defaults.
class ResourceDefaultsTest {
    @TempDir
    static Path gameDir;
    @TempDir
    static Path packs;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
    }

    private static void write(String file, String text) throws IOException {
        Path path = packs.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void reloadFillsBothMapsFromFlatAndNestedFiles() throws IOException {
        // The start's reload took the torches Shine ships.
        assertTrue(ShineResourceDefaults.coloredLights().keySet().containsAll(List.of("minecraft:torch", "minecraft:soul_torch", "minecraft:redstone_torch")));
        // This value comes from the start's reload, before the test's own packs exist.
        assertEquals(0xFFB050, ShineResourceDefaults.coloredLights().get("minecraft:torch").color);

        // Under assets/<namespace>/shine/colored_lights. The second id names no block and is
        // expected to be dropped.
        write("a/assets/shine/shine/colored_lights/torches.json", """
                {"minecraft:torch": {"color": "#FFAA55", "radius": 10, "intensity": 1.5},
                 "minecraft:no_such_block": {"color": "#FFFFFF"}}
                """);
        // Nested form: the entries sit under a blockLights object instead of at the top level.
        write("b/assets/other/shine/colored_lights/lanterns.json", "{\"blockLights\": {\"minecraft:lantern\": {\"color\": \"#FFCC88\"}}}");
        write("b/assets/other/shine/bloom/sources.json", "{\"sourceStrengthOverrides\": {\"minecraft:glowstone\": 0.75}}");
        // Flat bloom form: a block id maps straight to its strength.
        write("a/assets/shine/shine/bloom/flat.json", "{\"minecraft:torch\": 0.5}");
        // The two packs share no asserted key, so their order decides none of the values checked
        // below.
        ResourceManager manager = new ResourceManager(List.of(new PackResources("a", packs.resolve("a")), new PackResources("b", packs.resolve("b"))));
        // Read before the reload, so the test can show that one reload raises it by exactly one.
        long version = ShineResourceDefaults.version();

        // Looks up the listener by its Fabric id and calls it directly with the test's manager.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners().stream()
                .filter(listener -> listener.getFabricId().toString().equals("shine:resource_defaults")).findFirst().orElseThrow()
                .onResourceManagerReload(manager);

        assertEquals(version + 1, ShineResourceDefaults.version());
        // Sorted because map order is not asserted. The shipped soul and redstone torches are gone
        // because this manager holds only the two test packs.
        assertEquals(List.of("minecraft:lantern", "minecraft:torch"), ShineResourceDefaults.coloredLights().keySet().stream().sorted().toList());
        assertEquals(0.75D, ShineResourceDefaults.bloomSourceStrength("minecraft:glowstone"));
        assertEquals(0.5D, ShineResourceDefaults.bloomSourceStrength("minecraft:torch"));
        // The coloured light defaults (and the active config, which had no entries of its own) follow.
        ColoredLightConfig.BlockLight torch = ColoredLightConfig.defaults().blockLights.get("minecraft:torch");
        // The hex string becomes the colour integer, and the integer radius 10 reads back as a
        // double.
        assertEquals(0xFFAA55, torch.color);
        assertEquals(10.0D, torch.radius);
        assertTrue(ColoredLightConfigManager.active().blockLights.containsKey("minecraft:lantern"));
        // An id with no matching block is left out of the map.
        assertFalse(ShineResourceDefaults.coloredLights().containsKey("minecraft:no_such_block"));
    }
}
