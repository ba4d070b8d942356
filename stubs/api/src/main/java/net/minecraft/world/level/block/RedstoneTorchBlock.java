// Stand-in for Minecraft's RedstoneTorchBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends Block {
}
