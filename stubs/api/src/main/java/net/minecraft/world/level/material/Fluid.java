// Stand-in for Minecraft's Fluid: only what the mods call.
package net.minecraft.world.level.material;

public class Fluid {
}
