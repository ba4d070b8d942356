// Stand-in for Minecraft's TallSeagrassBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class TallSeagrassBlock extends Block {
}
