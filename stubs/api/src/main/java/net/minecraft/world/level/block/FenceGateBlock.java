// Stand-in for Minecraft's FenceGateBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
}
