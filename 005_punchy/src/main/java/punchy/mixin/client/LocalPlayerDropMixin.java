/*
 * Before the local player's drop runs, saves the main-hand stack as a pending drop snapshot and
 * logs a main-hand DROP_ITEM use.
 */
package punchy.mixin.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

@Mixin(LocalPlayer.class)
public class LocalPlayerDropMixin {

    /**
     * fullStack is ignored, so dropping one item and dropping a whole stack are recorded the same
     * way.
     */
    @Inject(method = "drop", at = @At("HEAD"))
    private void punchy$onDrop(boolean fullStack, CallbackInfoReturnable<Boolean> cir) {
        // Taken at HEAD, before drop's body changes the hand, so it sees the stack about to be
        // dropped.
        UseItemStateMachine.capturePendingDropSnapshot(InteractionHand.MAIN_HAND, ((LocalPlayer) (Object) this).getMainHandItem());
        UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.DROP_ITEM);
    }
}
