// Stand-in for Mojang's PoseStack: the matrix that translations and scales are applied to.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
	private final Pose pose = new Pose(new Matrix4f());

	public void translate(float x, float y, float z) {
		pose.pose().translate(x, y, z);
	}

	public void scale(float x, float y, float z) {
		pose.pose().scale(x, y, z);
	}

	public Pose last() {
		return pose;
	}

	public record Pose(Matrix4f pose) {
	}
}
