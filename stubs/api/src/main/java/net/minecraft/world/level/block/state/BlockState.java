// Stand-in for Minecraft's BlockState: a block with the values of its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
	private final Block block;
	private final Map<Property<?>, Object> values;

	public BlockState(Block block, Map<Property<?>, ?> values) {
		this.block = block;
		this.values = Map.copyOf(values);
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	/** No data pack is loaded here, so no block tag has members. */
	public boolean is(TagKey<Block> tag) {
		return false;
	}

	public int getLightEmission() {
		return block.getLightEmission(this);
	}

	/**
	 * Only Blocks.AIR counts as air in this stub; in Minecraft, cave air and void air are air too.
	 */
	public boolean isAir() {
		return block == Blocks.AIR;
	}

	public FluidState getFluidState() {
		return block.getFluidState(this);
	}

	public SoundType getSoundType() {
		return block.getSoundType(this);
	}

	public boolean hasProperty(Property<?> property) {
		return values.containsKey(property);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Property<T> property) {
		if (!values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot get property " + property.name() + " as it does not exist in " + block);
		}
		return (T) values.get(property);
	}

	/**
	 * Builds a new instance on each call, unlike Minecraft, which returns a shared, precomputed
	 * state; equals compares states by value, so these still match.
	 */
	public <T, V extends T> BlockState setValue(Property<T> property, V value) {
		if (!values.containsKey(property)) {
			throw new IllegalArgumentException("Cannot set property " + property.name() + " as it does not exist in " + block);
		}
		Map<Property<?>, Object> changed = new HashMap<>(values);
		changed.put(property, value);
		return new BlockState(block, changed);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BlockState state && block == state.block && values.equals(state.values);
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(block) * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return block + (values.isEmpty() ? "" : values.toString());
	}

	public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return block.getCollisionShape(this, level, pos);
	}

	public boolean isCollisionShapeFullBlock(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return Block.isShapeFullBlock(getCollisionShape(level, pos));
	}

	/** A block with collision that is no fluid. */
	public boolean isSolid() {
		return !getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO).isEmpty() && getFluidState().isEmpty();
	}

	public boolean blocksMotion() {
		return isSolid();
	}

	public java.util.Collection<Property<?>> getProperties() {
		return values.keySet();
	}
}
