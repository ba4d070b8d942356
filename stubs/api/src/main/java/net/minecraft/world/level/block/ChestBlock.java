// Stand-in for Minecraft's ChestBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class ChestBlock extends AbstractChestBlock {
}
