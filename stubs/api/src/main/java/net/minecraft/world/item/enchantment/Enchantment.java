// Stand-in for Minecraft's Enchantment: only what the mods call.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
