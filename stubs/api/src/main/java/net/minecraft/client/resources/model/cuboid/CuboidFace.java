// Stand-in for Minecraft's CuboidFace: only what the mods call.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

public final class CuboidFace {
	private CuboidFace() {
	}

	/** The UV corner of vertex i (0 top left, then anticlockwise), turned by the rotation. */
	public static float getU(UVs uvs, Quadrant rotation, int vertex) {
		int corner = (vertex + rotation.shift) % 4;
		return corner == 0 || corner == 1 ? uvs.minU() : uvs.maxU();
	}

	public static float getV(UVs uvs, Quadrant rotation, int vertex) {
		int corner = (vertex + rotation.shift) % 4;
		return corner == 0 || corner == 3 ? uvs.minV() : uvs.maxV();
	}

	/** A face's texture corners. */
	public record UVs(float minU, float minV, float maxU, float maxV) {
	}
}
