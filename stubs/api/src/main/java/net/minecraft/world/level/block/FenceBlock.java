// Stand-in for Minecraft's FenceBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class FenceBlock extends Block {
}
