// Stand-in for Minecraft's SeagrassBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class SeagrassBlock extends Block {
}
