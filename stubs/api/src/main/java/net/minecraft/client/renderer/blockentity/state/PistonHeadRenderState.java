// Stand-in for Minecraft's PistonHeadRenderState: only what the mods call.
package net.minecraft.client.renderer.blockentity.state;

public class PistonHeadRenderState extends BlockEntityRenderState {
	public float yOffset;
}
