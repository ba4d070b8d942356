// Stand-in for Minecraft's GpuTexture: only what the mods call. No pixels are held; the last clear colour is kept.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
	private final int width;
	private final int height;
	/** The colour the texture was last cleared to, or null when it was never cleared. */
	public Integer clearColor;
	private boolean closed;

	public GpuTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		this.width = width;
		this.height = height;
	}

	public int getWidth(int mipLevel) {
		return width >> mipLevel;
	}

	public int getHeight(int mipLevel) {
		return height >> mipLevel;
	}

	@Override
	public void close() {
		closed = true;
	}
}
