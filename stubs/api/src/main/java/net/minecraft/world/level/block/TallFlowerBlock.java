// Stand-in for Minecraft's TallFlowerBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class TallFlowerBlock extends Block {
}
