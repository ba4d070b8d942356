// Stand-in for Minecraft's AbstractChestBlock: only what the mods call.
package net.minecraft.world.level.block;

public abstract class AbstractChestBlock extends Block {
}
