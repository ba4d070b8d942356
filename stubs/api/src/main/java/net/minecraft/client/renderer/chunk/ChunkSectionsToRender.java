// Stand-in for Minecraft's ChunkSectionsToRender: only what the mods' mixins target. Nothing is drawn here.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.EnumMap;
import java.util.List;

public record ChunkSectionsToRender(GpuTextureView textureView, EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> drawGroupsPerLayer,
		int maxIndicesRequired, GpuBufferSlice[] chunkSectionInfos) {
	public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler) {
	}
}
