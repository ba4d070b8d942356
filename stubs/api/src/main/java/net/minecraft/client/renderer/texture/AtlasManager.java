// Stand-in for Minecraft's AtlasManager: only what the mods call. The texture atlases by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class AtlasManager {
	private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

	public TextureAtlas getAtlasOrThrow(Identifier id) {
		return atlases.computeIfAbsent(id, TextureAtlas::new);
	}
}
