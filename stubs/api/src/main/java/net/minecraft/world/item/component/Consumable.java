// Stand-in for Minecraft's Consumable: only what the mods call.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

public record Consumable(float consumeSeconds, ItemUseAnimation animation) {
	public int consumeTicks() {
		return (int) (consumeSeconds * 20.0F);
	}
}
