/*
 * Gives a ModelPart the TransformablePart behaviour by forwarding every interface method to a
 * ModelPartMixin instance it owns. Each part has its own instance, so an explicit transform or
 * pose base set on one part never shows on another. playerRoot builds a player-shaped tree of
 * these parts with the arms offset and the initial poses recorded, for tests that need the
 * hierarchy.
 */
package punchy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;
import punchy.mixin.client.ModelPartMixin;

/** A model part as the game has it with ModelPartMixin applied: the mixin's own code keeps the explicit transform and pose base. */
final class MixedModelPart extends ModelPart implements TransformablePart {
	/**
	 * One per part, holding that part's explicit transform and direct pose base.
	 */
	private final ModelPartMixin mixin = new ModelPartMixin();

	MixedModelPart(Map<String, ModelPart> children) {
		// No cubes, only the given children; Map.of() gives a leaf.
		super(List.of(), children);
	}

	/** The player layer's tree (head, body, arms, legs, each with its outer layer), every part mixed. */
	static ModelPart playerRoot() {
		Map<String, ModelPart> children = new HashMap<>();
		// Each pair is a top-level part and its outer layer; the layer becomes the part's only
		// child and has no children of its own.
		String[][] parts = {{"head", "hat"}, {"body", "jacket"}, {"right_arm", "right_sleeve"}, {"left_arm", "left_sleeve"},
				{"right_leg", "right_pants"}, {"left_leg", "left_pants"}};
		for (String[] part : parts) {
			children.put(part[0], new MixedModelPart(Map.of(part[1], new MixedModelPart(Map.of()))));
		}
		// Only the arms are moved, 5 to each side and 2 down; the other parts stay at the origin.
		children.get("right_arm").setPos(-5.0F, 2.0F, 0.0F);
		children.get("left_arm").setPos(5.0F, 2.0F, 0.0F);
		// Runs after the arm positions are set, so the initial pose keeps the offsets; it reaches
		// only the six top-level parts, not their layers or the root.
		children.values().forEach(ModelPart::setInitialPose);
		return new MixedModelPart(children);
	}

	@Override public void punchy$setExplicitTransform(Matrix4f transform) { mixin.punchy$setExplicitTransform(transform); }
	@Override public Matrix4f punchy$getExplicitTransform() { return mixin.punchy$getExplicitTransform(); }
	/**
	 * Position, then rotation, then scale, passed on in the same order.
	 */
	@Override public void punchy$setDirectPoseBase(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
		mixin.punchy$setDirectPoseBase(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
	}
	@Override public boolean punchy$hasDirectPoseBase() { return mixin.punchy$hasDirectPoseBase(); }
	@Override public float punchy$getDirectPoseBaseX() { return mixin.punchy$getDirectPoseBaseX(); }
	@Override public float punchy$getDirectPoseBaseY() { return mixin.punchy$getDirectPoseBaseY(); }
	@Override public float punchy$getDirectPoseBaseZ() { return mixin.punchy$getDirectPoseBaseZ(); }
	@Override public float punchy$getDirectPoseBaseXRot() { return mixin.punchy$getDirectPoseBaseXRot(); }
	@Override public float punchy$getDirectPoseBaseYRot() { return mixin.punchy$getDirectPoseBaseYRot(); }
	@Override public float punchy$getDirectPoseBaseZRot() { return mixin.punchy$getDirectPoseBaseZRot(); }
	@Override public float punchy$getDirectPoseBaseXScale() { return mixin.punchy$getDirectPoseBaseXScale(); }
	@Override public float punchy$getDirectPoseBaseYScale() { return mixin.punchy$getDirectPoseBaseYScale(); }
	@Override public float punchy$getDirectPoseBaseZScale() { return mixin.punchy$getDirectPoseBaseZScale(); }
	@Override public void punchy$clearDirectPoseBase() { mixin.punchy$clearDirectPoseBase(); }
}
