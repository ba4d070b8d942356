// Stand-in for Minecraft's Sheets: only what the mods call.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.data.AtlasIds;

public final class Sheets {
	private Sheets() {
	}

	/**
	 * New each call; the game returns one of two constants.
	 */
	public static RenderType armorTrimsSheet(boolean decal) {
		return RenderType.create(decal ? "armor_trims_decal" : "armor_trims", RenderSetup.builder(null).withTexture("Sampler0", AtlasIds.ARMOR_TRIMS).createRenderSetup());
	}
}
