// Stand-in for Minecraft's BlockDisplayContext: only what the mods call.
package net.minecraft.client.renderer.block;

public record BlockDisplayContext(String name) {
}
