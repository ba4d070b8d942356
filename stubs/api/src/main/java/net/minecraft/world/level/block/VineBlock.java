// Stand-in for Minecraft's VineBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
}
