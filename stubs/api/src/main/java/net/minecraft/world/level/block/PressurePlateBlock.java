// Stand-in for Minecraft's PressurePlateBlock: only what the mods call.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends BasePressurePlateBlock {
}
