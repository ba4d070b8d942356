/*
 * Tests loading, migration, clamping and saving of the two config files. Before launch it writes
 * an old single-file config at config/fresh-blocks-animation.json. Launch then has to carry it
 * over into config/fresh-blocks-animation/config.json and create fun_config.json beside it.
 * Results from that launch are captured once, because later tests overwrite both files and reload
 * them with load(). The remaining tests check that unreadable files fall back to defaults, that
 * migrations depend on the stored version number, and that validate() forces values into range.
 */
package com.torrato.freshblocksanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FreshBlocksConfigTest {
	@TempDir
	static Path gameDir;
	static Path configFile;
	static Path funConfigFile;
	/**
	 * Snapshots of the config object and both file texts as launch left them, taken before any
	 * test rewrites the files.
	 */
	static FreshBlocksConfig loadedAtStart;
	static String configAtStart;
	static String funConfigAtStart;

	@BeforeAll
	static void startWithALegacyConfig() throws IOException {
		System.setProperty("standin.gameDir", gameDir.toString());
		Files.createDirectories(gameDir.resolve("config"));
		// A version 1 config in the old location, holding values that must be migrated or clamped.
		Files.writeString(gameDir.resolve("config/fresh-blocks-animation.json"),
				"{\"configVersion\": 1, \"durationMs\": 5000, \"animationMode\": \"brick_lay\", \"breakShakeDurationMs\": 400, \"placementParticleMode\": \"block\"}");

		FabricLoader.getInstance().launch();

		configFile = gameDir.resolve("config/fresh-blocks-animation/config.json");
		funConfigFile = gameDir.resolve("config/fresh-blocks-animation/fun_config.json");
		loadedAtStart = FreshBlocksConfig.INSTANCE;
		configAtStart = Files.readString(configFile);
		funConfigAtStart = Files.readString(funConfigFile);
	}

	@Test
	void startCopiesTheLegacyConfigMigratesAndClampsIt() {
		// The version rises from 1 to 9, 5000 ms comes back as 2000, brick_lay as auto, a 400 ms
		// shake as 95 and the block particle mode as mixed.
		assertEquals(9, loadedAtStart.configVersion);
		assertEquals(2000L, loadedAtStart.durationMs);
		assertEquals("auto", loadedAtStart.animationMode);
		assertEquals(95L, loadedAtStart.breakShakeDurationMs);
		assertEquals("mixed", loadedAtStart.placementParticleMode);
		// Checks the pretty-printed layout: two-space indent, with configVersion written as its
		// own line.
		assertTrue(configAtStart.contains("\n  \"configVersion\": 9,"), configAtStart);
		// The legacy file is copied, not moved, so it is still present after launch.
		assertTrue(Files.exists(gameDir.resolve("config/fresh-blocks-animation.json")));
	}

	@Test
	void startWritesTheFunConfigWithoutItsTransientFields() {
		assertTrue(funConfigAtStart.contains("\"funConfigVersion\": 5"), funConfigAtStart);
		// Transient fields must not be serialized into the fun config.
		assertFalse(funConfigAtStart.contains("minecartPlacementEnabled"));
		assertFalse(funConfigAtStart.contains("hideRealEntityDuringPlacementAnimation"));
	}

	@Test
	void malformedFilesAreReplacedByDefaults() throws IOException {
		// A truncated object and a JSON array are both invalid config files.
		Files.writeString(configFile, "{\"durationMs\": ");
		Files.writeString(funConfigFile, "[1, 2]");

		FreshBlocksConfig.load();
		FreshBlocksFunConfig.load();

		// Both the field and the rewritten file must hold the default of 120 ms.
		assertEquals(120L, FreshBlocksConfig.INSTANCE.durationMs);
		assertEquals(120L, JsonParser.parseString(Files.readString(configFile)).getAsJsonObject().get("durationMs").getAsLong());
		assertEquals(650L, FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs);
		assertEquals(5, JsonParser.parseString(Files.readString(funConfigFile)).getAsJsonObject().get("funConfigVersion").getAsInt());
	}

	@Test
	void migrationsRunOnlyForOlderVersions() throws IOException {
		// At version 7 the migrations bring a scan radius of 14 down to 8 and a density of 3 down
		// to 1.
		Files.writeString(configFile, "{\"configVersion\": 7, \"furnaceSmokeScanRadius\": 14, \"furnaceSmokeDensity\": 3}");
		FreshBlocksConfig.load();
		assertEquals(8, FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius);
		assertEquals(1, FreshBlocksConfig.INSTANCE.furnaceSmokeDensity);

		// At the current version 9 the same values load unchanged, so migrations never rerun.
		Files.writeString(configFile, "{\"configVersion\": 9, \"furnaceSmokeScanRadius\": 14, \"furnaceSmokeDensity\": 3}");
		FreshBlocksConfig.load();
		assertEquals(14, FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius);
		assertEquals(3, FreshBlocksConfig.INSTANCE.furnaceSmokeDensity);

		// Fun version 1 resets 900 ms to 650 and a strength of 0.0 to 0.45, while version 5 keeps
		// both.
		Files.writeString(funConfigFile, "{\"funConfigVersion\": 1, \"noteBlockPulseDurationMs\": 900, \"entityPlacementDirectionStrength\": 0.0}");
		FreshBlocksFunConfig.load();
		assertEquals(650L, FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs);
		assertEquals(0.45D, FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength);

		Files.writeString(funConfigFile, "{\"funConfigVersion\": 5, \"noteBlockPulseDurationMs\": 900, \"entityPlacementDirectionStrength\": 0.0}");
		FreshBlocksFunConfig.load();
		assertEquals(900L, FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs);
		assertEquals(0.0D, FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength);
	}

	@Test
	void valuesAreClampedToTheirRanges() {
		FreshBlocksConfig config = new FreshBlocksConfig();
		config.renderDistanceChunks = 0;
		config.throwMinDistanceBlocks = 10.0D;
		config.breakAnimationMode = "Sparkles";
		config.placementParticleMode = "SMOKE";
		config.placementParticleDensity = 99;
		config.animationMode = "no_such_mode";
		// Out-of-range numbers are pulled to the nearest bound (0 to 1, 10.0 to 6.0, 99 to 24).
		// Mode strings are lowercased, and unknown ones fall back (Sparkles to particles,
		// no_such_mode to auto).
		config.validate();
		assertEquals(1, config.renderDistanceChunks);
		assertEquals(6.0D, config.throwMinDistanceBlocks);
		assertEquals("particles", config.breakAnimationMode);
		assertEquals("smoke", config.placementParticleMode);
		assertEquals(24, config.placementParticleDensity);
		assertEquals("auto", config.animationMode);

		FreshBlocksFunConfig fun = new FreshBlocksFunConfig();
		fun.noteBlockClickCooldownMs = 5000L;
		fun.armorStandPlacementUpLift = -1.0D;
		fun.entityPlacementDurationMs = 10L;
		// Cooldown 5000 becomes 1000, lift -1.0 becomes 0.0 and duration 10 becomes 120.
		fun.validate();
		assertEquals(1000L, fun.noteBlockClickCooldownMs);
		assertEquals(0.0D, fun.armorStandPlacementUpLift);
		assertEquals(120L, fun.entityPlacementDurationMs);
	}
}
