// Stand-in for Minecraft's SignBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class SignBlock extends Block {
}
