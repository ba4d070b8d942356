// Stand-in for Minecraft's LanternBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class LanternBlock extends Block {
}
