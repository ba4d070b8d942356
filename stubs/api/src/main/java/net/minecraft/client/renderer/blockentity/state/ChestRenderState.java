// Stand-in for Minecraft's ChestRenderState: only what the mods call.
package net.minecraft.client.renderer.blockentity.state;

public class ChestRenderState extends BlockEntityRenderState {
	public float open;
}
