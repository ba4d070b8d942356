// Stand-in for Minecraft's SugarCaneBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
}
