// Stand-in for Minecraft's ArmorTrim: only what the mods call.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public record ArmorTrim(Holder<TrimPattern> pattern) {
	/** The trim sprite of this pattern for a layer of that asset. */
	public Identifier layerAssetId(String layerPrefix, ResourceKey<EquipmentAsset> asset) {
		Identifier id = pattern.value().assetId();
		return Identifier.fromNamespaceAndPath(id.getNamespace(), layerPrefix + "/" + id.getPath() + "_" + asset.identifier().getPath());
	}
}
