// Stand-in for Minecraft's HumanoidArm: only what the mods call.
package net.minecraft.world.entity;

public enum HumanoidArm {
	LEFT,
	RIGHT;
}
