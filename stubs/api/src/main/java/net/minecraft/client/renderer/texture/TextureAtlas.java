// Stand-in for Minecraft's TextureAtlas: only what the mods call.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
	public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

	public TextureAtlas() {
		this(LOCATION_PARTICLES);
	}

	public TextureAtlas(Identifier location) {
	}

	/** The sprite of that id in this atlas. */
	public TextureAtlasSprite getSprite(Identifier id) {
		return new TextureAtlasSprite(id);
	}
}
