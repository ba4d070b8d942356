// Stand-in for Minecraft's HumanoidArmorLayer: only what the mods call.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class HumanoidArmorLayer<S, M, A> {
	private final ArmorModelSet<A> modelSet;
	private final ArmorModelSet<A> babyModelSet;
	private final EquipmentLayerRenderer equipmentRenderer;

	public HumanoidArmorLayer(ArmorModelSet<A> modelSet, ArmorModelSet<A> babyModelSet, EquipmentLayerRenderer equipmentRenderer) {
		this.modelSet = modelSet;
		this.babyModelSet = babyModelSet;
		this.equipmentRenderer = equipmentRenderer;
	}

	/** Drawn where the stack is equippable in that slot. */
	public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
		// Unlike the game, this stub does not also require the equippable to name an equipment
		// asset.
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		return equippable != null && equippable.slot() == slot;
	}
}
