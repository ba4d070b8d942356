// Stand-in for Minecraft's BasePressurePlateBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BasePressurePlateBlock extends Block {
}
