// Stand-in for Minecraft's CarpetBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
}
