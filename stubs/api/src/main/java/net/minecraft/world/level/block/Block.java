// Stand-in for Minecraft's Block: a kind of block, its default state and the flags of a block update.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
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

	/** The states this block can take; the stand-in blocks have only their default state. */
	public StateDefinition<Block, BlockState> getStateDefinition() {
		return new StateDefinition<>(java.util.List.of(defaultState));
	}

	/** The game's light and sounds for the block, set where Blocks registers it. */
	int lightEmission;
	SoundType soundType = SoundType.STONE;

	/** The block light a state gives off (0 to 15). */
	public int getLightEmission(BlockState state) {
		return lightEmission;
	}

	public SoundType getSoundType(BlockState state) {
		return soundType;
	}

	public FluidState getFluidState(BlockState state) {
		return FluidState.EMPTY;
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}

	/** The block's collision: the full cube for any block but air (the blocks stood in for carry no finer shapes). */
	public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return this == Blocks.AIR ? net.minecraft.world.phys.shapes.VoxelShape.EMPTY : net.minecraft.world.phys.shapes.VoxelShape.BLOCK;
	}

	public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
		return shape.isFull();
	}
}
