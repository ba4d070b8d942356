// Stand-in for Minecraft's LevelChunk: only what the mods call. A chunk column of the world, its sections made from the world's blocks.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fills its sections from the level's blocks when built; Minecraft's chunk built from a level and
 * position starts empty.
 */
public class LevelChunk {
	private final Level level;
	private final ChunkPos pos;
	private final LevelChunkSection[] sections;

	public LevelChunk(Level level, ChunkPos pos) {
		this.level = level;
		this.pos = pos;
		this.sections = new LevelChunkSection[level.getHeight() >> 4];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new LevelChunkSection();
		}
		for (Map.Entry<BlockPos, BlockState> entry : level.getBlocks().entrySet()) {
			BlockPos block = entry.getKey();
			int index = (block.getY() - level.getMinY()) >> 4;
			if ((block.getX() >> 4) == pos.x && (block.getZ() >> 4) == pos.z && index >= 0 && index < sections.length) {
				sections[index].setBlockState(block.getX() & 15, block.getY() & 15, block.getZ() & 15, entry.getValue());
			}
		}
	}

	public ChunkPos getPos() {
		return pos;
	}

	public LevelChunkSection[] getSections() {
		return sections;
	}

	public int getSectionYFromSectionIndex(int index) {
		return (level.getMinY() >> 4) + index;
	}
}
