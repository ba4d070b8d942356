/*
 * Calls the renderer's own private methods with the arguments given, so all output is queued on
 * the SubmitNodeCollector the caller passes and placed by the caller's PoseStack. Three entry
 * points are offered: the bare arm, a held map, and an arm holding a stack.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for the private {@link ItemInHandRenderer} first-person rendering methods.
 */
@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererInvoker {
    /**
     * The arm to draw is chosen by the HumanoidArm argument, not by an interaction hand.
     */
    @Invoker("renderPlayerArm")
    void punchy$renderPlayerArm(PoseStack poseStack, SubmitNodeCollector queue, int packedLight,
                                float equipProgress, float swingProgress, HumanoidArm arm);

    /**
     * Takes no hand, swing or equip values, only the pose stack, queue, light and map stack.
     */
    @Invoker("renderMap")
    void punchy$renderMap(PoseStack poseStack, SubmitNodeCollector queue, int packedLight, ItemStack map);

    /**
     * The parameter order must match the target method's signature exactly, since the invoker is
     * bound to renderArmWithItem by name and descriptor; partialTicks and xRot come before the
     * hand, and equipProgress follows the stack.
     */
    @Invoker("renderArmWithItem")
    void punchy$renderArmWithItem(AbstractClientPlayer player, float partialTicks, float xRot,
                                  InteractionHand hand, float swingProgress, ItemStack stack,
                                  float equipProgress, PoseStack poseStack, SubmitNodeCollector queue,
                                  int packedLight);
}
