// Stand-in for Minecraft's ChainBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class ChainBlock extends Block {
}
