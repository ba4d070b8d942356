// Stand-in for Minecraft's Fluids: only what the mods call.
package net.minecraft.world.level.material;

public final class Fluids {
	public static final Fluid WATER = new Fluid();
	public static final Fluid LAVA = new Fluid();

	private Fluids() {
	}
}
