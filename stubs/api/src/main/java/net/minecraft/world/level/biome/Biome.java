// Stand-in for Minecraft's Biome: only what the mods call.
package net.minecraft.world.level.biome;

public class Biome {
}
