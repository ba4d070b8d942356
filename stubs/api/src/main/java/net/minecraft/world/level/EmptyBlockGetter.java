// Stand-in for Minecraft's EmptyBlockGetter: only what the mods call.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
	INSTANCE;
}
