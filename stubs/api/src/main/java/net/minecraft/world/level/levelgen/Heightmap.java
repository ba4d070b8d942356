// Stand-in for Minecraft's Heightmap: only what the mods call. Every kind counts any block that is not air.
package net.minecraft.world.level.levelgen;

public class Heightmap {
	public enum Types {
		WORLD_SURFACE,
		MOTION_BLOCKING,
		MOTION_BLOCKING_NO_LEAVES
	}
}
