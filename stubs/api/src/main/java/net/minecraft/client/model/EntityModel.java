// Stand-in for Minecraft's EntityModel: only what the mods call.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class EntityModel<T> extends Model {
	protected EntityModel(ModelPart root) {
		super(root);
	}

	/** Poses the parts from the render state; nothing moves here by default. */
	public void setupAnim(T state) {
	}
}
