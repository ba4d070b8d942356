// Stand-in for Minecraft's ChargedProjectiles: only what the mods call.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
	public boolean isEmpty() {
		return items.isEmpty();
	}
}
