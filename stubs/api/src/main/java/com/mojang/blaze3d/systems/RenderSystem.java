// Stand-in for Minecraft's RenderSystem: only what the mods call.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class RenderSystem {
	private static final GpuDevice DEVICE = new GpuDevice();
	private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

	private RenderSystem() {
	}

	public static GpuDevice getDevice() {
		return DEVICE;
	}

	public static SamplerCache getSamplerCache() {
		return SAMPLER_CACHE;
	}

	/** Binds the projection, fog and globals uniforms in the game; nothing is bound here. */
	public static void bindDefaultUniforms(RenderPass pass) {
	}

	public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
		return new AutoStorageIndexBuffer(mode);
	}

	/** An index buffer for quads or triangles drawn in order, grown to the count asked for. */
	public static final class AutoStorageIndexBuffer {
		public AutoStorageIndexBuffer(VertexFormat.Mode mode) {
		}

		public GpuBuffer getBuffer(int indexCount) {
			return new GpuBuffer((long) indexCount * 4L);
		}

		public VertexFormat.IndexType type() {
			return VertexFormat.IndexType.INT;
		}
	}
}
