// Stand-in for Minecraft's TextureAtlasSprite: a named picture in an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name) {
	/** u within the sprite (0 to 1) as u on the atlas: one sprite fills its atlas here. */
	public float getU(float u) {
		return u;
	}

	public float getV(float v) {
		return v;
	}
}
