// Stand-in for Minecraft's FlowerBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class FlowerBlock extends Block {
}
