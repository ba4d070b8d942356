// Stand-in for Minecraft's WallSignBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class WallSignBlock extends Block {
}
