// Stand-in for Minecraft's WallHangingSignBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends Block {
}
