// Stand-in for Minecraft's EquipmentAssetManager: only what the mods call. Equipment assets by key.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentAssetManager {
	/**
	 * Never filled in this stub, so every key gives EMPTY; the game fills it from resources.
	 */
	private final Map<ResourceKey<EquipmentAsset>, EquipmentClientInfo> assets = new HashMap<>();

	/** The asset's layers, none where it is unknown. */
	public EquipmentClientInfo get(ResourceKey<EquipmentAsset> key) {
		return assets.getOrDefault(key, EquipmentClientInfo.EMPTY);
	}
}
