// Stand-in for Minecraft's Gui: only what the mods call. The in-game overlay; keeps the last overlay message.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
	public Component overlayMessage;

	public void setOverlayMessage(Component message, boolean animateColor) {
		overlayMessage = message;
	}
}
