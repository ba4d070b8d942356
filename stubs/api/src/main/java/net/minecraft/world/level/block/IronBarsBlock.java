// Stand-in for Minecraft's IronBarsBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class IronBarsBlock extends Block {
}
