package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.util.ShaderConflictDetector;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the resource reload finds for the mod: particle and sound definitions, and its own shaders (no conflict). */
class ResourcesTest {
	@TempDir
	static Path gameDir;
	static ResourceManager resources;

	@BeforeAll
	static void start() {
		Game.start(gameDir);
		Game.CLIENT.reloadResourcePacks();
		resources = Game.CLIENT.getResourceManager();
	}

	private static JsonObject json(Identifier id) throws IOException {
		try (Reader reader = resources.getResource(id).orElseThrow(() -> new AssertionError("missing " + id)).openAsReader()) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	@Test
	void everyParticleTypeHasItsDefinitionAndTexture() throws IOException {
		List<Identifier> ids = BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("atmospherics")).toList();
		assertEquals(13, ids.size());
		for (Identifier id : ids) {
			for (JsonElement texture : json(Identifier.fromNamespaceAndPath("atmospherics", "particles/" + id.getPath() + ".json")).getAsJsonArray("textures")) {
				Identifier sprite = Identifier.parse(texture.getAsString());
				assertTrue(resources.getResource(Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/particle/" + sprite.getPath() + ".png")).isPresent(), sprite.toString());
			}
		}
	}

	@Test
	void everySoundEventHasItsSounds() throws IOException {
		JsonObject sounds = json(Identifier.fromNamespaceAndPath("atmospherics", "sounds.json"));
		List<SoundEvent> events = BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("atmospherics"))
				.map(BuiltInRegistries.SOUND_EVENT::getValue).toList();
		assertEquals(6, events.size());
		for (SoundEvent event : events) {
			for (JsonElement sound : sounds.getAsJsonObject(event.location().getPath()).getAsJsonArray("sounds")) {
				Identifier file = Identifier.parse(sound.getAsString());
				assertTrue(resources.getResource(Identifier.fromNamespaceAndPath(file.getNamespace(), "sounds/" + file.getPath() + ".ogg")).isPresent(), file.toString());
			}
		}
	}

	@Test
	void theModsOwnShadersRaiseNoConflict() {
		assertEquals(0, ShaderConflictDetector.getConflictCount());
	}
}
