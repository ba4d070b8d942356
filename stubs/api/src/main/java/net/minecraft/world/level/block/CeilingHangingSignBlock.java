// Stand-in for Minecraft's CeilingHangingSignBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class CeilingHangingSignBlock extends Block {
}
