// Stand-in for Minecraft's InventoryScreen: only what the mods call.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<Object> {
	public InventoryScreen(Component title) {
		super(title);
	}
}
