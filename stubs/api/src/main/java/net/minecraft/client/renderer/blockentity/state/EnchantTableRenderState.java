// Stand-in for Minecraft's EnchantTableRenderState: only what the mods call.
package net.minecraft.client.renderer.blockentity.state;

public class EnchantTableRenderState extends BlockEntityRenderState {
	public float open;
}
