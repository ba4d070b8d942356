// Stand-in for Minecraft's Inventory: only what the mods call.
package net.minecraft.world.entity.player;

public class Inventory {
	public static final int HOTBAR_SIZE = 9;

	private final Player player;
	private int selected;

	public Inventory(Player player) {
		this.player = player;
	}

	public int getSelectedSlot() {
		return selected;
	}

	public void setSelectedSlot(int slot) {
		selected = slot;
	}

	public Player getPlayer() {
		return player;
	}
}
