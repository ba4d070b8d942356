// Stand-in for Minecraft's WallBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class WallBlock extends Block {
}
