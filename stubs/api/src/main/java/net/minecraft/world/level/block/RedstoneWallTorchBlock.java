// Stand-in for Minecraft's RedstoneWallTorchBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class RedstoneWallTorchBlock extends Block {
}
