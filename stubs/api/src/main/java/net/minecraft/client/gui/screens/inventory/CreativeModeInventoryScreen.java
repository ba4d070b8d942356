// Stand-in for Minecraft's CreativeModeInventoryScreen: only what the mods call.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<Object> {
	public CreativeModeInventoryScreen(Component title) {
		super(title);
	}
}
