// Stand-in for Minecraft's FallingBlockEntity: only what the mods call.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
	public int time;
	private BlockState blockState = Blocks.SAND.defaultBlockState();
	private BlockPos startPos = BlockPos.ZERO;
	private boolean dropItem = true;

	public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
		super(type, level);
	}

	public void setStartPos(BlockPos pos) {
		this.startPos = pos;
	}

	public void disableDrop() {
		dropItem = false;
	}
}
