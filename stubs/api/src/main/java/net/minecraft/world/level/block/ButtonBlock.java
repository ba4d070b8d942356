// Stand-in for Minecraft's ButtonBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
}
