// Stand-in for Minecraft's BushBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BushBlock extends Block {
}
