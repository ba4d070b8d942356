// Stand-in for Minecraft's BlockModelRenderState: only what the mods call.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
	public BlockState blockState;
	public BlockDisplayContext displayContext;
}
