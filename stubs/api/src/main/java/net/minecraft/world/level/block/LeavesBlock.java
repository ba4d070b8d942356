// Stand-in for Minecraft's LeavesBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
}
