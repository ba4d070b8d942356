// Stand-in for Minecraft's MultiBufferSource: only what the mods call.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
