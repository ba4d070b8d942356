// Stand-in for Minecraft's BambooSaplingBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block {
}
