// Stand-in for Minecraft's GpuTexture: only what the mods call. No pixels are held; the last clear colour is kept.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
	private final String label;
	private final int usage;
	private final TextureFormat format;
	private final int width;
	private final int height;
	private final int depthOrLayers;
	private final int mipLevels;
	/** The colour the texture was last cleared to, or null when it was never cleared. */
	public Integer clearColor;
	private boolean closed;

	public GpuTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		this.label = label;
		this.usage = usage;
		this.format = format;
		this.width = width;
		this.height = height;
		this.depthOrLayers = depthOrLayers;
		this.mipLevels = mipLevels;
	}

	public String getLabel() {
		return label;
	}

	public int usage() {
		return usage;
	}

	public TextureFormat getFormat() {
		return format;
	}

	public int getWidth(int mipLevel) {
		return width >> mipLevel;
	}

	public int getHeight(int mipLevel) {
		return height >> mipLevel;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
