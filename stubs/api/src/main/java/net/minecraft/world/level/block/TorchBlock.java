// Stand-in for Minecraft's TorchBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class TorchBlock extends Block {
}
