// Stand-in for Minecraft's LightningBoltRenderer: only what the mods' mixins target. Nothing is drawn here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.state.LightningBoltRenderState;

public class LightningBoltRenderer {
	public void render(LightningBoltRenderState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
	}
}
