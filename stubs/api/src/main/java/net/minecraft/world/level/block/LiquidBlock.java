// Stand-in for Minecraft's LiquidBlock: a block made of fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
	@Override
	public FluidState getFluidState(BlockState state) {
		return FluidState.SOURCE;
	}
}
