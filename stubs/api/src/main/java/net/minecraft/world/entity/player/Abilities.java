// Stand-in for Minecraft's Abilities: only what the mods call.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean flying;
}
