// Stand-in for Minecraft's BlockEntity: only what the mods call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
	private final BlockPos pos;
	private final BlockState state;
	private Level level;

	/**
	 * Unlike Minecraft's constructor, this takes no block entity type.
	 */
	public BlockEntity(BlockPos pos, BlockState state) {
		this.pos = pos;
		this.state = state;
	}

	public BlockPos getBlockPos() {
		return pos;
	}

	public BlockState getBlockState() {
		return state;
	}

	public void setLevel(Level level) {
		this.level = level;
	}
}
