// Stand-in for Minecraft's FlintAndSteelItem: only what the mods call.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
	public FlintAndSteelItem(Properties properties) {
		super(properties);
	}
}
