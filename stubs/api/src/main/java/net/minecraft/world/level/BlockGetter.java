// Stand-in for Minecraft's BlockGetter: only what the mods call.
package net.minecraft.world.level;

public interface BlockGetter {
}
