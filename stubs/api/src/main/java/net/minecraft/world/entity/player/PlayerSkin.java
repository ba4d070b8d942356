// Stand-in for Minecraft's PlayerSkin: only what the mods call.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body, PlayerModelType model) {
	/** A skin texture and where it is found. */
	public record Texture(Identifier id) {
	}
}
