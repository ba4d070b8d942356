// Stand-in for Minecraft's TrappedChestBlock: only what the mods call.
package net.minecraft.world.level.block;

public class TrappedChestBlock extends ChestBlock {
}
