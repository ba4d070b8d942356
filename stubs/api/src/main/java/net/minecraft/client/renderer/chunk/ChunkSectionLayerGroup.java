// Stand-in for Minecraft's ChunkSectionLayerGroup: only what the mods call. Which layers are drawn together, into which target.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

public enum ChunkSectionLayerGroup {
	OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
	TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT),
	TRIPWIRE(ChunkSectionLayer.TRIPWIRE);

	private final ChunkSectionLayer[] layers;

	ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
		this.layers = layers;
	}

	public ChunkSectionLayer[] layers() {
		return layers;
	}

	public String label() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	public RenderTarget outputTarget() {
		// Always the main target; Minecraft may pick other targets.
		return Minecraft.getInstance().getMainRenderTarget();
	}
}
