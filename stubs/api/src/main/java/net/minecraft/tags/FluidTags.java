// Stand-in for Minecraft's FluidTags: the fluid tags the mods name.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
	public static final TagKey<Fluid> WATER = new TagKey<>(Identifier.withDefaultNamespace("water"));

	private FluidTags() {
	}
}
