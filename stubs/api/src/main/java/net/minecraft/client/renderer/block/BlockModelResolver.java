// Stand-in for Minecraft's BlockModelResolver: only what the mods call.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
	public BlockModelResolver(ModelManager modelManager) {
	}

	public void update(BlockModelRenderState state, BlockState blockState, BlockDisplayContext context) {
		state.blockState = blockState;
		state.displayContext = context;
	}
}
