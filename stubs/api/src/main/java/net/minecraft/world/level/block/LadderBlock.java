// Stand-in for Minecraft's LadderBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
}
