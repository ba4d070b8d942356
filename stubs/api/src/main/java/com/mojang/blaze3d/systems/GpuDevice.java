// Stand-in for Minecraft's GpuDevice: only what the mods call. It keeps the render passes made through it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class GpuDevice {
	private final Object backend = new GlDevice();
	/**
	 * The game's device keeps no such public list; here each pass made through its command encoder
	 * is added, so tests can read passes back.
	 */
	public final List<GlRenderPass> renderPasses = new ArrayList<>();

	public CommandEncoder createCommandEncoder() {
		return new CommandEncoder(this);
	}

	public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
		return new GlTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
	}

	public GpuTextureView createTextureView(GpuTexture texture) {
		return new GpuTextureView(texture);
	}
}
