// Stand-in for Minecraft's RenderPass: only what the mods call.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Collection;

public interface RenderPass extends AutoCloseable {
	void setPipeline(RenderPipeline pipeline);

	void bindTexture(String name, GpuTextureView texture, GpuSampler sampler);

	<T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer indexBuffer, VertexFormat.IndexType indexType, Collection<String> dynamicUniforms, T uniformArgument);

	@Override
	void close();

	/**
	 * The game's Draw also holds its own index buffer, index type and uniform uploader.
	 */
	record Draw<T>(int slot, GpuBuffer vertexBuffer, int firstIndex, int indexCount) {
	}
}
