// Stand-in for Minecraft's EquipmentLayerRenderer: only what the mods call.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.resources.model.EquipmentAssetManager;

public class EquipmentLayerRenderer {
	private final EquipmentAssetManager equipmentAssets;

	public EquipmentLayerRenderer(EquipmentAssetManager equipmentAssets) {
		this.equipmentAssets = equipmentAssets;
	}
}
