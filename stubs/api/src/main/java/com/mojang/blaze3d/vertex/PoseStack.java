// Stand-in for Mojang's PoseStack: only what the mods call.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void translate(float x, float y, float z) {
		last().pose().translate(x, y, z);
	}

	public void translate(double x, double y, double z) {
		translate((float) x, (float) y, (float) z);
	}

	public void scale(float x, float y, float z) {
		last().pose().scale(x, y, z);
		if (x != 0.0F && y != 0.0F && z != 0.0F) {
			// Even uniform scales divide the normal here; Minecraft's PoseStack leaves it
			// unchanged for a positive uniform scale.
			last().normal().scale(1.0F / x, 1.0F / y, 1.0F / z);
		}
	}

	public void mulPose(Quaternionf rotation) {
		last().pose().rotate(rotation);
		last().normal().rotate(rotation);
	}

	public void mulPose(Matrix4f matrix) {
		last().pose().mul(matrix);
		last().normal().mul(new Matrix3f(matrix));
	}

	public void pushPose() {
		Pose top = last();
		poses.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal())));
	}

	public void popPose() {
		poses.pop();
	}

	public Pose last() {
		return poses.peek();
	}

	public record Pose(Matrix4f pose, Matrix3f normal) {
		public Pose(Matrix4f pose) {
			this(pose, new Matrix3f());
		}

		public void set(Pose other) {
			pose.set(other.pose);
			normal.set(other.normal);
		}
	}
}
