// Stand-in for Minecraft's Projection: only what the mods call. Keeps the projection matrix it was set up with.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
	private final Matrix4f matrix = new Matrix4f();

	public void setupOrtho(float width, float height, float near, float far, boolean invertY) {
		matrix.setOrtho(0.0F, width, invertY ? 0.0F : height, invertY ? height : 0.0F, near, far);
	}
}
