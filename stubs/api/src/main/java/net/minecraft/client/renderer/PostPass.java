// Stand-in for Minecraft's PostPass: only what the mods call. One pass of a post effect: its shader, inputs and output.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

public class PostPass {
	private final String name;
	private final RenderPipeline pipeline;
	private final PostChainConfig.Pass config;

	public PostPass(String name, RenderPipeline pipeline, PostChainConfig.Pass config) {
		this.name = name;
		this.pipeline = pipeline;
		this.config = config;
	}

	public PostChainConfig.Pass config() {
		return config;
	}

	/** Draws a screen quad into the output with the inputs bound; here the draw is only recorded as a render pass. */
	void run(RenderTarget output, Map<String, GpuTextureView> inputs) {
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Post pass " + name,
				output.getColorTextureView(), OptionalInt.empty(), null, OptionalDouble.empty())) {
			pass.setPipeline(pipeline);
			inputs.forEach((sampler, view) -> pass.bindTexture(sampler, view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)));
		}
	}
}
