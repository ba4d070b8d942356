// Stand-in for Blaze3D's Window: only what the mods call. A window of fixed size in pixels, its GUI scale from the options.
package com.mojang.blaze3d.platform;

public class Window {
	private final int width;
	private final int height;
	private int guiScale = 2;

	public Window(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The largest scale (at most the one asked for, 0 = as large as fits) that leaves the GUI at least 320 x 240; even with a Unicode font. */
	public int calculateScale(int guiScale, boolean forceUnicode) {
		int scale = 1;
		while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
			scale++;
		}
		if (forceUnicode && scale % 2 != 0 && scale > 1) {
			scale--;
		}
		return scale;
	}

	public void setGuiScale(int guiScale) {
		this.guiScale = guiScale;
	}

	public int getGuiScaledWidth() {
		return (int) Math.ceil(width / (double) guiScale);
	}

	public int getGuiScaledHeight() {
		return (int) Math.ceil(height / (double) guiScale);
	}

	private final java.util.Set<Integer> keysDown = new java.util.HashSet<>();

	public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	public boolean isKeyDown(int key) {
		return keysDown.contains(key);
	}
}
