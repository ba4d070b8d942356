// Stand-in for Minecraft's Material: only what the mods call.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier atlasLocation, Identifier texture) {
	/** A material looked up in its atlas. */
	public record Baked(Material material, TextureAtlasSprite sprite) {
	}
}
