// Stand-in for Minecraft's BannerBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class BannerBlock extends Block {
}
