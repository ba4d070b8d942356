// Stand-in for Minecraft's KelpPlantBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class KelpPlantBlock extends Block {
}
