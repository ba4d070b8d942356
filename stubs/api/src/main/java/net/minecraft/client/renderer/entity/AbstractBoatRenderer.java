// Stand-in for Minecraft's AbstractBoatRenderer: only what the mods call.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public abstract class AbstractBoatRenderer extends EntityRenderer<AbstractBoat, BoatRenderState> {
	private final Identifier texture;

	protected AbstractBoatRenderer(Identifier texture) {
		this.texture = texture;
	}

	protected abstract EntityModel<BoatRenderState> model();

	@Override
	public BoatRenderState createRenderState() {
		return new BoatRenderState();
	}

	@Override
	public void extractRenderState(AbstractBoat boat, BoatRenderState state, float partialTick) {
		super.extractRenderState(boat, state, partialTick);
		// Only the yaw is copied in this stub; Minecraft copies more of the boat's state.
		state.yRot = boat.getYRot();
	}

	public Identifier texture() {
		return texture;
	}
}
