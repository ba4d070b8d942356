// Stand-in for Minecraft's LevelChunkSection: only what the mods call. A 16x16x16 cube of a chunk, read from the world's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	private int nonAir;

	/** Sets the state at local coordinates (0..15 each). */
	public void setBlockState(int x, int y, int z, BlockState state) {
		int index = (y << 8) | (z << 4) | x;
		boolean wasAir = states[index] == null || states[index].isAir();
		states[index] = state;
		nonAir += (wasAir ? 0 : -1) + (state.isAir() ? 0 : 1);
	}

	public BlockState getBlockState(int x, int y, int z) {
		BlockState state = states[(y << 8) | (z << 4) | x];
		return state == null ? Blocks.AIR.defaultBlockState() : state;
	}

	public boolean hasOnlyAir() {
		return nonAir == 0;
	}

	/** Whether any state in the section matches (air included). */
	public boolean maybeHas(Predicate<BlockState> predicate) {
		if (nonAir < 4096 && predicate.test(Blocks.AIR.defaultBlockState())) {
			return true;
		}
		for (BlockState state : states) {
			if (state != null && predicate.test(state)) {
				return true;
			}
		}
		return false;
	}
}
