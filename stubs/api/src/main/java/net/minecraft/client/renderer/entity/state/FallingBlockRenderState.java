// Stand-in for Minecraft's FallingBlockRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

public class FallingBlockRenderState extends EntityRenderState {
}
