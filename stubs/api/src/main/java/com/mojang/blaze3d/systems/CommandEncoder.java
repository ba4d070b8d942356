// Stand-in for Minecraft's CommandEncoder: only what the mods call. Clears are kept on the texture, passes on the device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
	private final GpuDevice device;

	public CommandEncoder(GpuDevice device) {
		this.device = device;
	}

	public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, OptionalInt clearColor, GpuTextureView depthTexture, OptionalDouble clearDepth) {
		GlRenderPass pass = new GlRenderPass(label.get(), colorTexture, depthTexture);
		clearColor.ifPresent(color -> colorTexture.texture().clearColor = color);
		device.renderPasses.add(pass);
		return pass;
	}

	public void clearColorTexture(GpuTexture texture, int color) {
		texture.clearColor = color;
	}
}
