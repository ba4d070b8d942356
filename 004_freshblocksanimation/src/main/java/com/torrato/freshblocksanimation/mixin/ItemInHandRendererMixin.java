/*
 * Injects at the start of ItemInHandRenderer.renderItem to shift a held block left and slightly
 * enlarge it in the first-person right-hand view when the off hand is empty. The hook first checks
 * that the entity is a client player, then asks shouldUseTwoHands for the config and item
 * conditions, and finally checks the display context before it changes the pose stack. Any
 * exception is printed rather than thrown.
 */
package com.torrato.freshblocksanimation.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.torrato.freshblocksanimation.FreshBlocksConfig;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    /**
     * With require = 0, the mixin still applies if no matching renderItem target is found, and
     * this hook then never runs.
     */
    @Inject(
            method = "renderItem",
            at = @At("HEAD"),
            require = 0
    )
    private void freshBlocks$twoHandsBlockPose(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            CallbackInfo ci
    ) {
        // The hook runs at HEAD on the same PoseStack object, so the translate and scale carry
        // into the vanilla rendering that follows. A failure is printed to standard output instead
        // of propagating out of renderItem.
        try {
            if (!(entity instanceof AbstractClientPlayer player)) {
                return;
            }

            if (!shouldUseTwoHands(player, stack)) {
                return;
            }

            // Left-hand and third-person contexts pass through unchanged, so only the right-hand
            // first-person draw is moved.
            if (displayContext != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
                return;
            }

            /*
             * Стоковый предмет в основной руке здесь в локальном space этой руки.
             * Чтобы получить "двухрукий" вид, визуально смещаем блок влево/в центр.
             *
             * Если нужно сильнее влево — увеличить -X.
             * Если блок должен стоять ближе к центру — уменьшить -X.
             */
            poseStack.translate(-0.550F, 0.000F, -0.100F);

            /*
             * Небольшое увеличение.
             * Если будет слишком заметно — поставить 1.04F или 1.05F.
             */
            poseStack.scale(1.080F, 1.080F, 1.080F);
        } catch (Throwable throwable) {
            System.out.println("[Fresh Blocks Animation] Two Hands transform error: " + throwable);
        }
    }

    /**
     * Returns true only when both config switches are on, the stack is a non-empty BlockItem and
     * the player's off hand is empty. For example, a torch in the off hand returns false.
     */
    private static boolean shouldUseTwoHands(AbstractClientPlayer player, ItemStack stack) {
        if (!FreshBlocksConfig.INSTANCE.enabled) {
            return false;
        }

        if (!FreshBlocksConfig.INSTANCE.twoHandsEnabled) {
            return false;
        }

        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }

        if (!(stack.getItem() instanceof BlockItem)) {
            return false;
        }

        return player.getOffhandItem().isEmpty();
    }
}
