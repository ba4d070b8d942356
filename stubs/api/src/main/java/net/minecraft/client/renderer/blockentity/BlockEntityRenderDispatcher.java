// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what the mods call. The renderers of the block entities the mods draw, by class; the state last submitted.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.blockentity.state.EnchantTableRenderState;
import net.minecraft.client.renderer.blockentity.state.PistonHeadRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

public class BlockEntityRenderDispatcher {
	/**
	 * Only these two classes have renderers in this stub, unlike Minecraft, which has many more.
	 */
	private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderers = Map.of(
			EnchantingTableBlockEntity.class, (BlockEntityRenderer<EnchantingTableBlockEntity, EnchantTableRenderState>) EnchantTableRenderState::new,
			PistonMovingBlockEntity.class, (BlockEntityRenderer<PistonMovingBlockEntity, PistonHeadRenderState>) PistonHeadRenderState::new);
	public BlockEntityRenderState submitted;

	@SuppressWarnings("unchecked")
	public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
		return (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getClass());
	}

	/**
	 * Only records the state in this stub; Minecraft submits it for drawing.
	 */
	public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		submitted = state;
	}
}
