// Stand-in for Minecraft's SoundManager: only what the mods call. Keeps the sounds played.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
	private final List<SoundInstance> played = new ArrayList<>();
	private final Map<Identifier, List<Identifier>> sounds = new HashMap<>();

	/**
	 * Only records the sound and reports it started, unlike Minecraft, which hands it to the sound
	 * engine to be played.
	 */
	public SoundEngine.PlayResult play(SoundInstance sound) {
		played.add(sound);
		return SoundEngine.PlayResult.STARTED;
	}

	public List<SoundInstance> getPlayed() {
		return played;
	}

	/**
	 * Reads `sounds.json` ({"<event path>": {"sounds": ["ns:name" or {"name": ...}]}}, files at `sounds/<name>.ogg`) of each
	 * namespace with registered sound events, every pack's copy. The game's own sounds aren't here, so its events go unchecked.
	 */
	public void reload(ResourceManager manager) {
		sounds.clear();
		Set<String> namespaces = new TreeSet<>();
		for (Identifier event : BuiltInRegistries.SOUND_EVENT.keySet()) {
			namespaces.add(event.getNamespace());
		}
		namespaces.remove(Identifier.DEFAULT_NAMESPACE);
		for (String namespace : namespaces) {
			for (Resource resource : manager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "sounds.json"))) {
				try (Reader reader = resource.openAsReader()) {
					for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
						Identifier event = Identifier.fromNamespaceAndPath(namespace, entry.getKey());
						List<Identifier> files = new ArrayList<>();
						for (JsonElement sound : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
							Identifier name = Identifier.parse(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
							Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), "sounds/" + name.getPath() + ".ogg");
							if (manager.getResource(file).isEmpty()) {
								LOGGER.warn("Missing sound file {} for sound event {}", file, event);
							} else {
								files.add(file);
							}
						}
						sounds.put(event, files);
					}
				} catch (IOException | RuntimeException e) {
					LOGGER.warn("Unreadable sounds.json of {} in {}: {}", namespace, resource.sourcePackId(), e.toString());
				}
			}
		}
		for (Identifier event : BuiltInRegistries.SOUND_EVENT.keySet()) {
			if (namespaces.contains(event.getNamespace()) && !sounds.containsKey(event)) {
				LOGGER.warn("Missing sound definition for sound event {}", event);
			}
		}
	}

	/** The sound files (`ns:sounds/<name>.ogg`) found for that event at the last reload; empty where none. */
	public List<Identifier> getSounds(Identifier event) {
		return sounds.getOrDefault(event, List.of());
	}
}
