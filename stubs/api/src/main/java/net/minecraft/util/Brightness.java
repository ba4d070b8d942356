// Stand-in for Minecraft's Brightness: block and sky light, 0-15 each.
package net.minecraft.util;

public record Brightness(int block, int sky) {
}
