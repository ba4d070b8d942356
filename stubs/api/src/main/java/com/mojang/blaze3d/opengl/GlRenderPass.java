// Stand-in for Minecraft's GlRenderPass: only what the mods call. It keeps what was set and drawn in plain fields.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlRenderPass implements RenderPass {
	public final String label;
	public final GpuTextureView colorTexture;
	public final GpuTextureView depthTexture;
	public final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
	public GlRenderPipeline pipeline;
	public final List<RenderPipeline> pipelines = new ArrayList<>();
	public int draws;
	public boolean closed;

	public GlRenderPass(String label, GpuTextureView colorTexture, GpuTextureView depthTexture) {
		this.label = label;
		this.colorTexture = colorTexture;
		this.depthTexture = depthTexture;
	}

	@Override
	public void setPipeline(RenderPipeline pipeline) {
		this.pipeline = new GlRenderPipeline(pipeline);
		pipelines.add(pipeline);
	}

	@Override
	public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
		// The sampler is dropped here; the game's GlRenderPass keeps it with the texture for the
		// draw.
		textures.put(name, texture);
	}

	@Override
	public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer indexBuffer, VertexFormat.IndexType indexType, Collection<String> dynamicUniforms, T uniformArgument) {
		// Only counts the draws; the game's GlRenderPass issues them to OpenGL.
		this.draws += draws.size();
	}

	@Override
	public void close() {
		closed = true;
	}
}
