// Stand-in for Minecraft's I18n: only what the mods call.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
	private I18n() {
	}

	/** The text under that key: no language is loaded here, so it reads as a translatable component does. */
	public static String get(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}
}
