// Stand-in for Minecraft's SnowLayerBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class SnowLayerBlock extends Block {
}
