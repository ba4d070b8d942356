// Stand-in for Minecraft's block state Property: a named value a block state holds.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name) {
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
