// Stand-in for Minecraft's EntityModelSet: only what the mods call. The model layers, baked on asking.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
	/** The player layers as a humanoid tree (head, body, arms, legs and their outer layers); any other layer is an empty root. */
	public ModelPart bakeLayer(ModelLayerLocation layer) {
		Map<String, ModelPart> children = new HashMap<>();
		if (layer.equals(ModelLayers.PLAYER) || layer.equals(ModelLayers.PLAYER_SLIM)) {
			children.put("head", part(0.0F, 0.0F, "hat"));
			children.put("body", part(0.0F, 0.0F, "jacket"));
			children.put("right_arm", part(-5.0F, 2.0F, "right_sleeve"));
			children.put("left_arm", part(5.0F, 2.0F, "left_sleeve"));
			children.put("right_leg", part(-1.9F, 12.0F, "right_pants"));
			children.put("left_leg", part(1.9F, 12.0F, "left_pants"));
		}
		return new ModelPart(new ArrayList<>(), children);
	}

	private static ModelPart part(float x, float y, String outer) {
		Map<String, ModelPart> children = new HashMap<>();
		children.put(outer, new ModelPart(new ArrayList<>(), new HashMap<>()));
		ModelPart part = new ModelPart(new ArrayList<>(), children);
		part.setPos(x, y, 0.0F);
		part.setInitialPose();
		return part;
	}
}
