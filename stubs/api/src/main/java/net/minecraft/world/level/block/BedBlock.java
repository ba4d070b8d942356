// Stand-in for Minecraft's BedBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
}
