// Stand-in for Minecraft's ParticleEngine: reads, on each resource reload, the definitions of the particle types given providers.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only records the sprite names of each particle type; the game's ParticleEngine also creates,
 * ticks and removes the particles themselves.
 */
public class ParticleEngine {
	private static final Logger LOGGER = LoggerFactory.getLogger("ParticleEngine");
	private final Map<Identifier, List<Identifier>> sprites = new HashMap<>();

	/** Reads `particles/<id>.json` ({"textures": [...]}) of each type with a provider; each texture is `textures/particle/<name>.png`. */
	public void reload(ResourceManager manager) {
		sprites.clear();
		for (ParticleType<?> type : ParticleProviderRegistry.getInstance().getProviders().keySet()) {
			Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
			if (id == null) {
				continue;
			}
			Identifier definition = Identifier.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
			Optional<Resource> resource = manager.getResource(definition);
			if (resource.isEmpty()) {
				LOGGER.warn("Missing particle definition {} for particle type {}", definition, id);
				continue;
			}
			List<Identifier> textures = new ArrayList<>();
			try (Reader reader = resource.get().openAsReader()) {
				for (JsonElement texture : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("textures")) {
					Identifier sprite = Identifier.parse(texture.getAsString());
					Identifier file = Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/particle/" + sprite.getPath() + ".png");
					if (manager.getResource(file).isEmpty()) {
						LOGGER.warn("Missing particle texture {} for particle type {}", file, id);
					} else {
						textures.add(sprite);
					}
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.warn("Unreadable particle definition {}: {}", definition, e.toString());
			}
			sprites.put(id, textures);
		}
	}

	/** The textures found for that particle type at the last reload; empty where none. */
	public List<Identifier> getSprites(Identifier type) {
		return sprites.getOrDefault(type, List.of());
	}
}
