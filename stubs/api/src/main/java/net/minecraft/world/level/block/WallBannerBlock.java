// Stand-in for Minecraft's WallBannerBlock: a kind of block the mods tell apart by its class.
package net.minecraft.world.level.block;

public class WallBannerBlock extends Block {
}
