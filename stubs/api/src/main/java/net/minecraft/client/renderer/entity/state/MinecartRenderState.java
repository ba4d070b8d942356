// Stand-in for Minecraft's MinecartRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.level.block.state.BlockState;

public class MinecartRenderState extends EntityRenderState {
	public float xRot;
	public float yRot;
	public BlockState displayBlockState;
}
