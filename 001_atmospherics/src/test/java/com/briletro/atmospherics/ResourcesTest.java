package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.briletro.atmospherics.util.ShaderConflictDetector;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own built-in pack carries the shaders the story clouds and sky need, so the diagnostics find no conflict. */
class ResourcesTest {
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void start() {
		Game.start(gameDir);
		Game.CLIENT.reloadResourcePacks();
	}

	@Test
	void theModsOwnShadersRaiseNoConflict() {
		assertEquals(0, ShaderConflictDetector.getConflictCount());
		assertEquals(null, AtmosphericsClient.getStoryCloudConflict());
	}
}
