// Stand-in for Minecraft's ItemInHandRenderer: draws held items; nothing is drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
	public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector, int light) {
	}

	/** Draws the first-person hands and what they hold; nothing is drawn here. */
	public void renderHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector, net.minecraft.client.player.LocalPlayer player, int light) {
	}

	/** Draws one first-person arm and its item; nothing is drawn here. */
	public void renderArmWithItem(net.minecraft.client.player.AbstractClientPlayer player, float partialTick, float pitch, net.minecraft.world.InteractionHand hand, float swingProgress, ItemStack stack, float equippedProgress, PoseStack poseStack, SubmitNodeCollector collector, int light) {
	}
}
