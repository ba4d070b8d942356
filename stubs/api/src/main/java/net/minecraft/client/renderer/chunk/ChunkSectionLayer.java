// Stand-in for Minecraft's ChunkSectionLayer: only what the mods call.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
	SOLID,
	CUTOUT,
	TRANSLUCENT,
	TRIPWIRE
}
