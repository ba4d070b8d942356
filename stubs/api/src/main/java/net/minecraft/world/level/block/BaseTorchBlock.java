// Stand-in for Minecraft's BaseTorchBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BaseTorchBlock extends Block {
}
