// Stand-in for Minecraft's PlayerModel: only what the mods call.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
	public final ModelPart leftSleeve;
	public final ModelPart rightSleeve;
	public final ModelPart leftPants;
	public final ModelPart rightPants;
	public final ModelPart jacket;
	private final boolean slim;

	public PlayerModel(ModelPart root, boolean slim) {
		super(root);
		this.slim = slim;
		this.leftSleeve = leftArm.getChild("left_sleeve");
		this.rightSleeve = rightArm.getChild("right_sleeve");
		this.leftPants = leftLeg.getChild("left_pants");
		this.rightPants = rightLeg.getChild("right_pants");
		this.jacket = body.getChild("jacket");
	}

	/** Moves the pose to the hand of that arm: the arm's own pose, then down to its hand. */
	public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
		ModelPart part = arm == HumanoidArm.LEFT ? leftArm : rightArm;
		// Wide arms are shifted 1 here; in Minecraft only slim arms move, by 0.5.
		float shift = slim ? 0.5F : 1.0F;
		part.x += arm == HumanoidArm.LEFT ? -shift : shift;
		part.translateAndRotate(poseStack);
		part.x -= arm == HumanoidArm.LEFT ? -shift : shift;
	}
}
