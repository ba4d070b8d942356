// Stand-in for Minecraft's Inventory: only what the mods call.
package net.minecraft.world.entity.player;

public class Inventory {
	private int selected;

	public Inventory(Player player) {
	}

	public int getSelectedSlot() {
		// This is always 0 here, while Minecraft gives the chosen hotbar slot, 0 to 8.
		return selected;
	}
}
