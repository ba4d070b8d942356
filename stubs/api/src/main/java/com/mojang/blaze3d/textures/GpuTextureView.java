// Stand-in for Minecraft's GpuTextureView: only what the mods call. A view of a whole texture.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
	private final GpuTexture texture;
	private boolean closed;

	public GpuTextureView(GpuTexture texture) {
		this.texture = texture;
	}

	public GpuTexture texture() {
		return texture;
	}

	@Override
	public void close() {
		closed = true;
	}
}
