// Stand-in for Minecraft's LivingEntityRenderer: only what the mods call.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class LivingEntityRenderer<T, S extends EntityRenderState, M> extends EntityRenderer<T, S> {
	protected M model;
	protected final List<Object> layers = new ArrayList<>();

	protected LivingEntityRenderer(M model) {
		this.model = model;
	}

	public M getModel() {
		return model;
	}
}
