/*
 * Watches the sword-blocking mod's item-use handler and tells the compatibility helper when a
 * player starts and stops blocking. Both hooks name their target by string with require = 0. They
 * therefore bind only where that class and its methods exist.
 */
package punchy.mixin.client;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SwordBlockingMechanicsCompat;

@Pseudo
@Mixin(targets = "fuzs.swordblockingmechanics.common.handler.SwordBlockingHandler", remap = false)
public class SwordBlockingMechanicsHandlerMixin {

    @Inject(
            method = "onUseItem",
            at = @At("RETURN"),
            require = 0)
    private static void punchy$onSwordBlockingUseItem(
            Player player,
            Level level,
            InteractionHand interactionHand,
            CallbackInfoReturnable<Object> cir) {
        // This check runs after the handler returns. A start is recorded only if the player is now
        // using an item with the same hand the handler was called for, so a use that did not begin
        // is ignored.
        if (player != null && player.isUsingItem() && player.getUsedItemHand() == interactionHand) {
            SwordBlockingMechanicsCompat.recordBlockingStart(player, interactionHand);
        }
    }

    @Inject(
            method = "onUseItemStop",
            at = @At("HEAD"),
            require = 0)
    private static void punchy$onSwordBlockingUseItemStop(
            LivingEntity livingEntity,
            ItemStack itemStack,
            InteractionHand interactionHand,
            int remainingUseDuration,
            CallbackInfoReturnable<Object> cir) {
        // Runs before the handler's stop logic. Non-player entities are ignored, and the stop is
        // recorded for the given hand whatever the stack or remaining duration.
        if (livingEntity instanceof Player player) {
            SwordBlockingMechanicsCompat.recordBlockingStop(player, interactionHand);
        }
    }
}
