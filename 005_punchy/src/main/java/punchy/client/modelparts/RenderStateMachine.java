/*
 * Render stage that hands every argument unchanged to the custom item renderer and returns its
 * answer of whether it drew the stack, keeping the facade free of renderer details.
 */
package punchy.client.modelparts;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.render.CustomItemModelRenderer;

final class RenderStateMachine {
    boolean tryRenderItem(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        return CustomItemModelRenderer.tryRender(stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }
}
