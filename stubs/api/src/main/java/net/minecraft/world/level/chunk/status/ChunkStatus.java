// Stand-in for Minecraft's ChunkStatus: only what the mods call.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
	FULL
}
