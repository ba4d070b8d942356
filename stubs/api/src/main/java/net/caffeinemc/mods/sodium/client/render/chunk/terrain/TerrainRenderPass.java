// Stand-in for Sodium's TerrainRenderPass: only what the mods call. A terrain pass and the target it draws into.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class TerrainRenderPass {
	private final String name;
	private final RenderTarget target;

	public TerrainRenderPass(String name, RenderTarget target) {
		this.name = name;
		this.target = target;
	}

	public RenderTarget getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return name;
	}
}
