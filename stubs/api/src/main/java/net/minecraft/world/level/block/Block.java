// Stand-in for Minecraft's Block: a kind of block, its default state and the flags of a block update.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_KNOWN_SHAPE = 16;

	private BlockState defaultState = new BlockState(this, Map.of());

	protected void registerDefaultState(BlockState state) {
		defaultState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultState;
	}

	public SoundType getSoundType(BlockState state) {
		return SoundType.STONE;
	}

	public FluidState getFluidState(BlockState state) {
		return FluidState.EMPTY;
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}
}
