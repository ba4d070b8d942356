// Stand-in for Minecraft's CactusBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
}
