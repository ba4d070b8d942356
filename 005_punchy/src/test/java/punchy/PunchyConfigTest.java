/*
 * Checks the config's lifecycle in a temporary game directory. Edits to a snapshot stay off the
 * live values until applied, applyAndSave writes the JSON file, and applyRuntime only changes
 * memory. A resource reload then reads the saved file back, while a truncated or deleted file
 * leaves the defaults. The game directory property is set before the launch, and configFile is
 * resolved under that same directory.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.config.PunchyConfig;

/** The config, loaded at the start and on every resource reload. */
class PunchyConfigTest {
	@TempDir
	static Path gameDir;
	static Path configFile;

	@BeforeAll
	static void start() {
		System.setProperty("standin.gameDir", gameDir.toString());
		FabricLoader.getInstance().launch();
		configFile = gameDir.resolve("config/punchy/punchy.json");
	}

	@Test
	void snapshotIsACopyAndSavedValuesComeBackOnTheNextReload() {
		PunchyConfig.Data edited = PunchyConfig.snapshot();
		edited.animationSpeed = 2.0F;
		edited.enableMud = false;
		edited.itemBlacklist.add("minecraft:*_sword");
		// 5.5 is the default speed, and it still holds because editing the snapshot changed no
		// live value.
		assertEquals(5.5F, PunchyConfig.getAnimationSpeed());
		assertTrue(PunchyConfig.snapshot().itemBlacklist.isEmpty());

		PunchyConfig.applyAndSave(edited);
		assertTrue(Files.isRegularFile(configFile));
		// Resets memory to defaults without touching the file, so the values after the next reload
		// can only come from disk.
		PunchyConfig.applyRuntime(new PunchyConfig.Data());
		assertEquals(5.5F, PunchyConfig.getAnimationSpeed());

		Minecraft.getInstance().reloadResourcePacks();
		assertEquals(2.0F, PunchyConfig.getAnimationSpeed());
		assertFalse(PunchyConfig.enableMud());
		assertEquals(List.of("minecraft:*_sword"), PunchyConfig.snapshot().itemBlacklist);
	}

	@Test
	void aMissingOrBrokenFileGivesTheDefaults() throws IOException {
		Files.createDirectories(configFile.getParent());
		Files.writeString(configFile, "{\"animationSpeed\": ");
		PunchyConfig.load();
		assertEquals(5.5F, PunchyConfig.getAnimationSpeed());
		assertTrue(PunchyConfig.enableMud());

		Files.delete(configFile);
		PunchyConfig.load();
		assertEquals(5.5F, PunchyConfig.getAnimationSpeed());
		assertTrue(PunchyConfig.snapshot().itemBlacklist.isEmpty());
	}
}
