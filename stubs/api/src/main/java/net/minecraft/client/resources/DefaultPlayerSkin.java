// Stand-in for Minecraft's DefaultPlayerSkin: only what the mods call.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public final class DefaultPlayerSkin {
	private DefaultPlayerSkin() {
	}

	public static Identifier getDefaultTexture() {
		return Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
	}
}
