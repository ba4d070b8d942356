// Stand-in for Minecraft's EntityRenderer: only what the mods call.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T, S extends EntityRenderState> {
	/** A new, empty state; null where the renderer keeps none. */
	public S createRenderState() {
		return null;
	}

	/** Copies what is drawn from the entity into the state. */
	public void extractRenderState(T entity, S state, float partialTick) {
		if (entity instanceof Entity e) {
			state.x = e.getX();
			state.y = e.getY();
			state.z = e.getZ();
		}
	}

	public final S createRenderState(T entity, float partialTick) {
		S state = createRenderState();
		if (state != null) {
			extractRenderState(entity, state, partialTick);
		}
		return state;
	}

	/** Queues the drawing of the state; nothing is drawn here. */
	public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
