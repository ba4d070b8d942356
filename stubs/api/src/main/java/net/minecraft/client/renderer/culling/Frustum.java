// Stand-in for Minecraft's Frustum: only what the mods call. Boxes are tested against the view-projection planes (JOML).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
	private final FrustumIntersection intersection;
	private double camX;
	private double camY;
	private double camZ;

	public Frustum(Matrix4fc modelView, Matrix4fc projection) {
		this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
	}

	public void prepare(double camX, double camY, double camZ) {
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
	}

	public boolean isVisible(AABB box) {
		return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
				(float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
	}
}
