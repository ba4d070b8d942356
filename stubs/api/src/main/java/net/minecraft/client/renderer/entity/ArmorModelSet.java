// Stand-in for Minecraft's ArmorModelSet: only what the mods call.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.EquipmentSlot;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
	public T get(EquipmentSlot slot) {
		return switch (slot) {
			case HEAD -> head;
			case CHEST -> chest;
			case LEGS -> legs;
			case FEET -> feet;
			default -> throw new IllegalStateException("No model for slot: " + slot);
		};
	}
}
