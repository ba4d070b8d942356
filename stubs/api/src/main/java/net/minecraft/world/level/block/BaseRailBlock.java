// Stand-in for Minecraft's BaseRailBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BaseRailBlock extends Block {
}
