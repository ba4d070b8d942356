// Stand-in for Minecraft's ItemOwner: only what the mods call.
package net.minecraft.world.entity;

public interface ItemOwner {
}
