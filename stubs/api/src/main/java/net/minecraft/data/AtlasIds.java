// Stand-in for Minecraft's AtlasIds: only what the mods call.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
	public static final Identifier ARMOR_TRIMS = Identifier.withDefaultNamespace("armor_trims");

	private AtlasIds() {
	}
}
