// Stand-in for Minecraft's ItemTransform: only what the mods call. How an item is turned, moved and scaled for one display context.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
	public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

	/** Applies the transform to the pose; the left hand mirrors it across x. */
	public void apply(boolean leftHand, PoseStack.Pose pose) {
		if (this == NO_TRANSFORM) {
			return;
		}
		float sign = leftHand ? -1.0F : 1.0F;
		pose.pose().translate(sign * translation.x(), translation.y(), translation.z());
		Quaternionf rotationQ = new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()), (float) Math.toRadians(sign * rotation.y()), (float) Math.toRadians(sign * rotation.z()));
		pose.pose().rotate(rotationQ);
		pose.pose().scale(scale.x(), scale.y(), scale.z());
		pose.normal().rotate(rotationQ);
	}
}
