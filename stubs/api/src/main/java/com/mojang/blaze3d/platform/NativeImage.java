// Stand-in for Minecraft's NativeImage: only what the mods call. The pixels are kept in a plain array (ABGR as in the game).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean calloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels[x + y * width];
	}

	public void setPixel(int x, int y, int color) {
		pixels[x + y * width] = color;
	}

	public void setPixelABGR(int x, int y, int color) {
		setPixel(x, y, color);
	}

	/** A PNG (or any picture ImageIO reads), its pixels kept as ABGR. */
	public static NativeImage read(java.io.InputStream stream) throws java.io.IOException {
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(stream);
		if (image == null) {
			throw new java.io.IOException("Not a picture");
		}
		NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				out.setPixel(x, y, (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF);
			}
		}
		return out;
	}

	@Override
	public void close() {
	}
}
