// Stand-in for Minecraft's FluidState: whether a block state holds fluid.
package net.minecraft.world.level.material;

public record FluidState(boolean isEmpty) {
	public static final FluidState EMPTY = new FluidState(true);
	public static final FluidState SOURCE = new FluidState(false);

	/** The only fluid here is water: any fluid state is in the water tag. */
	public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
		return !isEmpty && tag.equals(net.minecraft.tags.FluidTags.WATER);
	}
}
