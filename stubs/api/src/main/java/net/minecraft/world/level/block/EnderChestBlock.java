// Stand-in for Minecraft's EnderChestBlock: only what the mods call.
package net.minecraft.world.level.block;

public class EnderChestBlock extends AbstractChestBlock {
}
