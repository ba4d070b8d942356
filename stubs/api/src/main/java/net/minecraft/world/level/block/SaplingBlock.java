// Stand-in for Minecraft's SaplingBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class SaplingBlock extends Block {
}
