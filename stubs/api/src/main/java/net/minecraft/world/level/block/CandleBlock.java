// Stand-in for Minecraft's CandleBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class CandleBlock extends Block {
}
