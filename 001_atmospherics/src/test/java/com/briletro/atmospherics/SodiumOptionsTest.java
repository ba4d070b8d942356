/*
 * Checks what the first start does to an existing Sodium options file: use_fog_occlusion becomes
 * false, cloud_distance goes from 64 to 128, and unrelated keys such as keep are left as they
 * were. Two flags in the mod's own config record that these changes were made.
 */
package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With Sodium installed (the tests load a mod of that id), the first start turns its fog occlusion off and clouds to 128. */
class SodiumOptionsTest {
	@TempDir
	static Path gameDir;

	@Test
	void sodiumOptionsAreSetOnceAndFlagged() throws IOException {
		Path sodium = gameDir.resolve("config/sodium-options.json");
		Files.createDirectories(sodium.getParent());
		// Written before Game.start, because the change happens during launch and needs the file
		// already on disk.
		Files.writeString(sodium, "{\"performance\": {\"use_fog_occlusion\": true}, \"quality\": {\"cloud_distance\": 64}, \"keep\": 1}");
		Game.start(gameDir);

		JsonObject options = JsonParser.parseString(Files.readString(sodium)).getAsJsonObject();
		assertFalse(options.getAsJsonObject("performance").get("use_fog_occlusion").getAsBoolean());
		assertEquals(128, options.getAsJsonObject("quality").get("cloud_distance").getAsInt());
		// Keys the mod does not touch must survive the rewrite.
		assertEquals(1, options.get("keep").getAsInt());
		JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/ambientfog/biome_fog.json"))).getAsJsonObject();
		assertTrue(config.get("sodiumFogOcclusionAutoDisabled").getAsBoolean());
		assertTrue(config.get("sodiumCloudDistanceAutoSet").getAsBoolean());
	}
}
