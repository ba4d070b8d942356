// Stand-in for Minecraft's KelpBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class KelpBlock extends Block {
}
