// Stand-in for Minecraft's TitleScreen: only what the mods call. The screen the game shows once it has loaded.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.literal("Title Screen"));
	}
}
