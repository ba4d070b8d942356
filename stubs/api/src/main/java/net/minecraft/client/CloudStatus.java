// Stand-in for Minecraft's CloudStatus: only what the mods call.
package net.minecraft.client;

public enum CloudStatus {
	OFF,
	FAST,
	FANCY
}
