// Stand-in for Minecraft's LeverBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
}
