// Stand-in for Minecraft's AbstractTexture: only what the mods call.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class AbstractTexture implements AutoCloseable {
	protected boolean closed;
	protected GpuTexture texture;

	/** The texture on the device, or null before one was made. */
	public GpuTexture getTexture() {
		return texture;
	}

	@Override
	public void close() {
		closed = true;
		if (texture != null) {
			texture.close();
		}
	}
}
