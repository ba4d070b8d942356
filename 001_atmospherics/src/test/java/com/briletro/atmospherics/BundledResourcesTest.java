package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.briletro.atmospherics.util.ShaderConflictDetector;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod ships and reads: its particle and sound definitions, its own shaders (the bundled presets are read in WorldJobsTest and ConfigJobsTest). */
class BundledResourcesTest {
	/**
	 * Per-class folder, so this class starts with a fresh config and a fresh resource state.
	 */
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void start() {
		Game.start(gameDir);
		// The particle sprites and sound lists are read from the loaded packs, so they must be
		// reloaded before the checks run.
		Game.CLIENT.reloadResourcePacks();
	}

	@Test
	void everyParticleTypeAndSoundEventTheModRegistersIsDefinedInItsResources() {
		List<Identifier> particles = BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("atmospherics")).toList();
		// The count pins the mod's registry list. A new type that has no resource definition fails
		// here or in the loop below.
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
		// Both diagnostics run against the built-in pack alone, with no other pack enabled in this
		// class.
		assertEquals(0, ShaderConflictDetector.getConflictCount());
		assertEquals(null, AtmosphericsClient.getStoryCloudConflict());
	}
}
