// Stand-in for Minecraft's ClientChunkCache: only what the mods call. Every chunk of the flat world is loaded; each is read from the world's blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
	private final Level level;

	public ClientChunkCache(Level level) {
		this.level = level;
	}

	public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
		return new LevelChunk(level, new ChunkPos(x, z));
	}
}
