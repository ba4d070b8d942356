// Stand-in for Minecraft's MaceItem: only what the mods call.
package net.minecraft.world.item;

public class MaceItem extends Item {
	public MaceItem(Properties properties) {
		super(properties);
	}
}
