// Stand-in for Minecraft's ConfirmLinkScreen: only what the mods call.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
	public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
		super(callback, Component.translatable("chat.link.confirm"), Component.literal(url));
	}
}
