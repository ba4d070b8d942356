// Stand-in for Minecraft's FlowerPotBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
}
