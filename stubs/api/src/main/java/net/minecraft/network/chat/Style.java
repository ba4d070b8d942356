// Stand-in for Minecraft's Style: only what the mods call (the colour of a text, -1 for none).
package net.minecraft.network.chat;

public final class Style {
	public static final Style EMPTY = new Style(-1);

	private final int color;

	public Style(int color) {
		this.color = color;
	}

	public int color() {
		return color;
	}

	public Style withColor(int color) {
		return new Style(color);
	}
}
