// Stand-in for Minecraft's EntitySpawnReason: only what the mods call.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
	NATURAL,
	COMMAND,
	SPAWN_ITEM_USE,
	LOAD
}
