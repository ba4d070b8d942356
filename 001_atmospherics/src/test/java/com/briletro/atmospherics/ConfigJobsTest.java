/*
 * Tests the config lifecycle through FogConfigManager and AtmosphericsClient against a real config
 * file in a temporary game directory: migrating old or unreadable JSON, refusing a malformed
 * import, undo restoring memory and disk, the preset library with a resource-pack preset that
 * applies once, and local preset files with their preview images. The game is started once in
 * @BeforeAll, so every test shares one config object and one config file. The single test that
 * overwrites the file with hand-written JSON saves the live config back before it ends.
 */
package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.FogConfigManager.PresetEntry;
import com.briletro.atmospherics.particle.WindStreakTuning;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config, undo and presets and the rules they rest on: migration, copyInto, the wind-streak switch. */
class ConfigJobsTest {
	@TempDir
	static Path gameDir;
	/**
	 * The file the mod writes its config to, resolved once after start and read back by
	 * savedConfig.
	 */
	static Path configFile;

	@BeforeAll
	static void start() {
		// Must come first: it names the game directory and launches the mod, and FogConfigManager
		// keeps the folder it sees on its first read.
		Game.start(gameDir);
		configFile = gameDir.resolve("config/ambientfog/biome_fog.json");
	}

	/**
	 * Parses what is on disk, so assertions see what was saved rather than the object in memory.
	 */
	private static JsonObject savedConfig() throws IOException {
		return JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
	}

	@Test
	void anOldConfigIsMigratedToVersion45() throws IOException {
		// A version 2 file with skyColor 0, tau 0, the sun texture off and an empty
		// weatherOverride. The assertions below show that migration copies the desert fogColor
		// into skyColor, raises tau to 2.0, turns the sun texture on and drops the empty override.
		Files.writeString(configFile, """
				{"version": 2, "sunTextureEnabled": false, "transitionColorTau": 0,
				 "biomes": {"minecraft:desert": {"fogColor": 1193046, "skyColor": 0},
				            "minecraft:windswept_hills": {"weatherOverride": {}}}}""");
		FogConfig cfg = FogConfigManager.loadOrCreate();
		assertEquals(45, cfg.version);
		assertEquals(1193046, cfg.biomes.get("minecraft:desert").skyColor);
		assertEquals(2.0F, cfg.transitionColorTau);
		assertTrue(cfg.sunTextureEnabled);
		assertNull(cfg.biomes.get("minecraft:windswept_hills").weatherOverride);

		// Unparsable text still gives a usable config: loadOrCreate falls back to one that
		// contains plains.
		Files.writeString(configFile, "not json");
		assertTrue(FogConfigManager.loadOrCreate().biomes.containsKey("minecraft:plains"));
		// Writes the live config back, so later tests find the real config on disk rather than the
		// migrated or fallback one.
		FogConfigManager.save(AtmosphericsClient.getConfig());
	}

	@Test
	void aMalformedImportGivesFalseAndLeavesTheConfigFile(@TempDir Path dir) throws IOException {
		// The doubled comma makes the JSON invalid.
		Path broken = Files.writeString(dir.resolve("Broken.json"), "{ \"version\": 45,, }");
		// Compared as whole text: a failed import must not rewrite the config file at all.
		String before = Files.readString(configFile);
		assertFalse(FogConfigManager.importFileAndReload(AtmosphericsClient.getConfig(), broken));
		assertEquals(before, Files.readString(configFile));
	}

	@Test
	void undoRestoresTheEditInMemoryAndFileWithEveryField() throws IOException {
		// The same object the client holds, so the edits below are what saveConfig writes.
		FogConfig cfg = AtmosphericsClient.getConfig();
		cfg.fogDensity = 1.0F;
		AtmosphericsClient.saveConfig();
		// The snapshot is taken after density 1.0 is saved, so undo returns to that state and
		// reverts everything changed after this call.
		AtmosphericsClient.captureUndoSnapshotIfNeeded();
		cfg.fogDensity = 3.0F;
		cfg.globalNightColors = true;
		cfg.airHazeEnabled = false;
		// A static outside FogConfig, set here to check that undo also reaches state kept outside
		// the config object.
		WindStreakTuning.enabled = false;
		AtmosphericsClient.saveConfig();
		assertEquals(3.0F, savedConfig().get("fogDensity").getAsFloat());

		// Undo restores the existing object in place, so cfg is still the right reference, and it
		// rewrites the file.
		assertTrue(AtmosphericsClient.undoLastConfigChange());
		assertEquals(1.0F, cfg.fogDensity);
		assertEquals(1.0F, savedConfig().get("fogDensity").getAsFloat());
		// Fields copyInto used to skip, and the wind-streak switch kept in a static, come back too and stay after the next save.
		AtmosphericsClient.saveConfig();
		assertFalse(cfg.globalNightColors);
		assertTrue(cfg.airHazeEnabled);
		assertTrue(WindStreakTuning.enabled);
		assertTrue(savedConfig().getAsJsonObject("windStreaks").get("enabled").getAsBoolean());
	}

	/** A resource pack carrying a preset, enabled as a user would, then the resources reloaded. */
	private static void enablePackWithPreset(Path root) throws IOException {
		Path preset = root.resolve("resourcepacks/foggy/assets/atmospherics/preset/thick_fog.json");
		Files.createDirectories(preset.getParent());
		Files.writeString(preset, "{\"version\": 45, \"presetName\": \"Thick Fog\", \"fogDensity\": 4.0}");
		JsonObject modJson = JsonParser.parseString("{\"id\": \"foggy\", \"name\": \"Foggy\"}").getAsJsonObject();
		// Registers the directory as the built-in, always-enabled pack of a mod with id foggy, so
		// the reload below finds its preset without any user action.
		ResourceManagerHelper.registerBuiltinResourcePack(Identifier.parse("foggy:foggy"), new ModContainer(root, modJson), Component.literal("Foggy"),
				ResourcePackActivationType.ALWAYS_ENABLED);
		Game.CLIENT.reloadResourcePacks();
	}

	@Test
	void theLibraryListsBundledPackAndLocalPresetsAndAPackPresetAppliesOnce(@TempDir Path packRoot) throws IOException {
		enablePackWithPreset(packRoot);
		// Saved before listing, so the library has one local entry to place after the pack entry.
		FogConfigManager.saveAsLocalPreset(AtmosphericsClient.getConfig(), "Mine", "Me");
		List<PresetEntry> presets = FogConfigManager.listLibraryPresets();
		// The order is the two bundled defaults, then resource-pack presets, then local files. A
		// pack preset's id is its namespace and path; a local preset's id is its file name.
		assertEquals(List.of("DEFAULT source", "DEFAULT vanilla", "RESOURCEPACK atmospherics:preset/thick_fog.json", "LOCAL Mine.json"),
				presets.stream().map(p -> p.kind() + " " + p.id()).toList());
		// The pack preset's display name comes from its presetName field.
		assertEquals(List.of("Atmospherics", "Vanilla", "Thick Fog"), presets.subList(0, 3).stream().map(PresetEntry::displayName).toList());

		// Joining and one tick is when the pack preset is applied: density 4.0 in memory and on
		// disk, and its id stored as the prompt fingerprint.
		Game.join(Biomes.PLAINS);
		Game.tick(1);
		FogConfig cfg = AtmosphericsClient.getConfig();
		assertEquals(4.0F, cfg.fogDensity);
		assertEquals(4.0F, savedConfig().get("fogDensity").getAsFloat());
		assertEquals("atmospherics:preset/thick_fog.json", cfg.resourcePackPromptSeenFingerprint);
		// With the fingerprint stored, a reload followed by a tick must not apply the same preset
		// again, so the manual 1.0 survives.
		cfg.fogDensity = 1.0F;
		Game.CLIENT.reloadResourcePacks();
		Game.tick(1);
		assertEquals(1.0F, cfg.fogDensity);
	}

	@Test
	void localPresetsAreSavedWithTheirAuthorRenamedAndDeletedWithTheirPreview() throws IOException {
		// The ':' and '?' in the name become '_' in the file name, giving "Dusk_ Blue_.json"; the
		// author is written to presetAuthor.
		Path saved = FogConfigManager.saveAsLocalPreset(AtmosphericsClient.getConfig(), "Dusk: Blue?", "Ann");
		assertEquals("Dusk_ Blue_.json", saved.getFileName().toString());
		assertEquals("Ann", JsonParser.parseString(Files.readString(saved)).getAsJsonObject().get("presetAuthor").getAsString());
		// The content does not matter; only the preview file's existence is checked as it follows
		// the rename and the delete.
		Files.writeString(FogConfigManager.getLocalPresetPreviewPath(saved), "jpg");

		// Renaming moves the preview along with the preset: Night.jpg appears and the old preview
		// path is gone.
		Path renamed = FogConfigManager.renameLocalPreset(saved, "Night");
		assertTrue(Files.exists(gameDir.resolve("config/ambientfog/presets/Night.jpg")));
		assertFalse(Files.exists(FogConfigManager.getLocalPresetPreviewPath(saved)));
		// A path in the game directory rather than the presets folder gives null.
		assertNull(FogConfigManager.renameLocalPreset(gameDir.resolve("elsewhere.json"), "x"));

		// Deleting removes the preset and its preview together.
		assertTrue(FogConfigManager.deleteLocalPreset(renamed));
		assertFalse(Files.exists(renamed));
		assertFalse(Files.exists(gameDir.resolve("config/ambientfog/presets/Night.jpg")));
	}

	@Test
	void aPreviewIsShotWithoutTheGuiAndSavedAsJpg() throws IOException {
		// Any screen will do; the test only checks that this instance is open again after the
		// capture.
		Screen library = new Screen(Component.literal("Library")) {
		};
		Path preset = FogConfigManager.saveAsLocalPreset(AtmosphericsClient.getConfig(), "Shot", null);
		// With no level, scheduling a capture is refused.
		Game.CLIENT.level = null;
		assertFalse(AtmosphericsClient.scheduleLocalPresetPreviewCapture(preset, library));
		Game.join(Biomes.PLAINS);
		assertTrue(AtmosphericsClient.scheduleLocalPresetPreviewCapture(preset, library));
		// Two ticks in, the GUI is hidden for the shot. The next tick writes the jpg at the main
		// render target's width, restores hideGui and reopens the library screen.
		Game.tick(2);
		assertTrue(Game.CLIENT.options.hideGui);
		Game.tick(1);
		BufferedImage jpg = ImageIO.read(FogConfigManager.getLocalPresetPreviewPath(preset).toFile());
		assertEquals(Game.CLIENT.getMainRenderTarget().width, jpg.getWidth());
		assertFalse(Game.CLIENT.options.hideGui);
		assertSame(library, Game.CLIENT.screen);
	}
}
