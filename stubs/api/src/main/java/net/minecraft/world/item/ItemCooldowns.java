// Stand-in for Minecraft's ItemCooldowns: only what the mods call.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	private final Map<Item, Integer> ticksLeft = new HashMap<>();

	public boolean isOnCooldown(ItemStack stack) {
		return ticksLeft.getOrDefault(stack.getItem(), 0) > 0;
	}
}
