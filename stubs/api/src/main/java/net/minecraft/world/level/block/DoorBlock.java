// Stand-in for Minecraft's DoorBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
