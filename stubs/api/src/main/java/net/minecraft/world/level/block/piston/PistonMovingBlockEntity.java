// Stand-in for Minecraft's PistonMovingBlockEntity: only what the mods call.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
	private final BlockState movedState;
	private final Direction direction;
	private final boolean extending;
	private final boolean isSourcePiston;

	/**
	 * Keeps these values without getters, unlike Minecraft, which exposes getMovedState and
	 * isExtending.
	 */
	public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState, Direction direction, boolean extending, boolean isSourcePiston) {
		super(pos, state);
		this.movedState = movedState;
		this.direction = direction;
		this.extending = extending;
		this.isSourcePiston = isSourcePiston;
	}
}
