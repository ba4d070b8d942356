// Stand-in for Minecraft's LightCoordsUtil: only what the mods call.
package net.minecraft.util;

public final class LightCoordsUtil {
	private LightCoordsUtil() {
	}

	/** Packed light raised to at least the emission level in both block and sky light. */
	public static int lightCoordsWithEmission(int packedLight, int emission) {
		int block = Math.max(packedLight & 0xFFFF, emission << 4);
		int sky = Math.max(packedLight >>> 16 & 0xFFFF, emission << 4);
		return block | sky << 16;
	}
}
