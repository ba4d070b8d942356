// Stand-in for Minecraft's SamplerCache: only what the mods call.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
	public GpuSampler getClampToEdge(FilterMode filter) {
		return new GpuSampler(filter);
	}

	public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
		return getClampToEdge(filter);
	}

	/**
	 * Returns a clamp-to-edge sampler and ignores mipmaps; the game's getRepeat gives a repeating
	 * one.
	 */
	public GpuSampler getRepeat(FilterMode filter, boolean mipmaps) {
		return getClampToEdge(filter);
	}
}
