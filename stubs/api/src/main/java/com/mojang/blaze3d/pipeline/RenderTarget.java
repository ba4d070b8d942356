// Stand-in for Minecraft's RenderTarget: only what the mods call. Its textures are made through the device.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public class RenderTarget {
	public int width;
	public int height;
	protected final String label;
	protected final boolean useDepth;
	protected GpuTexture colorTexture;
	protected GpuTextureView colorTextureView;
	protected GpuTexture depthTexture;
	protected GpuTextureView depthTextureView;

	public RenderTarget(String label, boolean useDepth) {
		this.label = label;
		this.useDepth = useDepth;
	}

	/**
	 * The game's createBuffers throws IllegalArgumentException for a width or height that is zero,
	 * negative or above the device's largest texture size; this stub checks no size.
	 */
	public void createBuffers(int width, int height) {
		GpuDevice device = RenderSystem.getDevice();
		this.width = width;
		this.height = height;
		colorTexture = device.createTexture(() -> label + " / Color", 15, TextureFormat.RGBA8, width, height, 1, 1);
		colorTextureView = device.createTextureView(colorTexture);
		if (useDepth) {
			depthTexture = device.createTexture(() -> label + " / Depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
			depthTextureView = device.createTextureView(depthTexture);
		}
	}

	public void resize(int width, int height) {
		destroyBuffers();
		createBuffers(width, height);
	}

	public void destroyBuffers() {
		if (colorTexture != null) {
			colorTextureView.close();
			colorTexture.close();
		}
		if (depthTexture != null) {
			depthTextureView.close();
			depthTexture.close();
		}
		colorTexture = null;
		colorTextureView = null;
		depthTexture = null;
		depthTextureView = null;
	}

	public GpuTexture getColorTexture() {
		return colorTexture;
	}

	public GpuTextureView getColorTextureView() {
		return colorTextureView;
	}

	public GpuTexture getDepthTexture() {
		return depthTexture;
	}

	public GpuTextureView getDepthTextureView() {
		return depthTextureView;
	}
}
