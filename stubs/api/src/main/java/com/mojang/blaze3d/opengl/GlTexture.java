// Stand-in for Minecraft's GlTexture: only what the mods call. A texture with an OpenGL name and a framebuffer name.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public class GlTexture extends GpuTexture {
	private static int nextId = 1;
	private final int glId = nextId++;
	private int fbo;

	public GlTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		super(label, usage, format, width, height, depthOrLayers, mipLevels);
	}

	public int glId() {
		return glId;
	}

	/** The framebuffer this texture draws into (with that depth texture), made the first time it is asked for. */
	public int getFbo(DirectStateAccess directStateAccess, GpuTexture depthTexture) {
		if (fbo == 0) {
			fbo = nextId++;
		}
		return fbo;
	}
}
