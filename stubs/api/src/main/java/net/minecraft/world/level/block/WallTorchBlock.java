// Stand-in for Minecraft's WallTorchBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class WallTorchBlock extends Block {
}
