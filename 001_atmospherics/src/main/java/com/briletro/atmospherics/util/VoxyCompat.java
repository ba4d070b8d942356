/*
 * Answers whether the sky is visible at a block position, and when the voxy mod is loaded it also
 * counts enough sky light as visible.
 */
package com.briletro.atmospherics.util;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public final class VoxyCompat {
	/**
	 * Read once at class load; a later change to the loaded mods is not seen.
	 */
	private static final boolean VOXY_LOADED = FabricLoader.getInstance().isModLoaded("voxy");

	private VoxyCompat() {
	}

	public static boolean isVoxyLoaded() {
		return VOXY_LOADED;
	}

	/**
	 * With voxy loaded, a position with sky light of 10 or more counts as visible even when
	 * canSeeSky is false.
	 */
	public static boolean isSkyVisible(ClientLevel world, BlockPos pos) {
		if (world == null || pos == null) {
			return false;
		}

		if (!VOXY_LOADED) {
			return world.canSeeSky(pos);
		}

		if (world.canSeeSky(pos)) {
			return true;
		}

		// With Voxy loaded, fall back to the sky light level
		return world.getBrightness(LightLayer.SKY, pos) >= 10;
	}
}
