// Stand-in for Minecraft's ChestBlockEntity: only what the mods call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
	public ChestBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}
}
