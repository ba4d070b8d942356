// Stand-in for Minecraft's BambooStalkBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
}
