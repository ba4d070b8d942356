// Stand-in for Minecraft's MobEffect: only what the mods call.
package net.minecraft.world.effect;

public class MobEffect {
}
