// Stand-in for Minecraft's TrapDoorBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
}
