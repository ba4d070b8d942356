// Stand-in for Minecraft's ConfirmLinkScreen: only what the mods call.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
	private final String url;
	private final boolean trusted;

	public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
		super(callback, Component.translatable("chat.link.confirm"), Component.literal(url));
		this.url = url;
		this.trusted = trusted;
	}

	public String getUrl() {
		return url;
	}

	public boolean isTrusted() {
		return trusted;
	}
}
