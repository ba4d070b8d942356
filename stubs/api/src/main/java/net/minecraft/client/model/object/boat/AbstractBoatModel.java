// Stand-in for Minecraft's AbstractBoatModel: only what the mods call.
package net.minecraft.client.model.object.boat;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.BoatRenderState;

/**
 * Paddles never move in this stub, which keeps the empty setupAnim; the game's boat model rows
 * them.
 */
public abstract class AbstractBoatModel extends EntityModel<BoatRenderState> {
	private final ModelPart leftPaddle;
	private final ModelPart rightPaddle;

	protected AbstractBoatModel(ModelPart root) {
		super(root);
		this.leftPaddle = root.getChild("left_paddle");
		this.rightPaddle = root.getChild("right_paddle");
	}

	public ModelPart leftPaddle() {
		return leftPaddle;
	}

	public ModelPart rightPaddle() {
		return rightPaddle;
	}
}
