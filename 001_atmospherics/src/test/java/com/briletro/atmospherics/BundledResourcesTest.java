package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.config.FogConfigManager.PresetEntry;
import com.briletro.atmospherics.util.ShaderConflictDetector;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod ships and reads: the bundled presets, its first config, its particle and sound definitions, its own shaders. */
class BundledResourcesTest {
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void start() {
		Game.start(gameDir);
		Game.CLIENT.reloadResourcePacks();
	}

	private static String bundled(String resource) throws IOException {
		try (InputStream in = FogConfigManager.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void aFreshGameDirectoryGetsItsFirstConfigFromTheSourcePreset() throws IOException {
		assertEquals(45, AtmosphericsClient.getConfig().version);
		assertEquals(JsonParser.parseString(bundled("/assets/atmospherics/presets/source_biome_fog.json")),
				JsonParser.parseString(Files.readString(gameDir.resolve("config/ambientfog/biome_fog.json"))));
	}

	@Test
	void theLibraryListsBothBundledPresetsAndEachApplies() {
		List<PresetEntry> presets = FogConfigManager.listLibraryPresets();
		assertEquals(List.of("source Atmospherics", "vanilla Vanilla"), presets.stream().map(p -> p.id() + " " + p.displayName()).toList());
		assertTrue(FogConfigManager.applyPresetAndReload(AtmosphericsClient.getConfig(), presets.get(1)));
		assertFalse(AtmosphericsClient.getConfig().sunTextureEnabled);
		assertTrue(FogConfigManager.applyPresetAndReload(AtmosphericsClient.getConfig(), presets.get(0)));
		assertTrue(AtmosphericsClient.getConfig().sunTextureEnabled);
	}

	@Test
	void everyParticleTypeAndSoundEventTheModRegistersIsDefinedInItsResources() {
		List<Identifier> particles = BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("atmospherics")).toList();
		assertEquals(13, particles.size());
		for (Identifier id : particles) {
			assertFalse(Game.CLIENT.particleEngine.getSprites(id).isEmpty(), id.toString());
		}
		List<Identifier> sounds = BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("atmospherics")).toList();
		assertEquals(6, sounds.size());
		for (Identifier id : sounds) {
			assertFalse(Game.CLIENT.getSoundManager().getSounds(id).isEmpty(), id.toString());
		}
	}

	/** The built-in pack carries the shaders the story clouds and sky need, so the diagnostics find no conflict. */
	@Test
	void theModsOwnShadersRaiseNoConflict() {
		assertEquals(0, ShaderConflictDetector.getConflictCount());
		assertEquals(null, AtmosphericsClient.getStoryCloudConflict());
	}
}
