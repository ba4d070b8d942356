/*
 * Records each client attack action in AttackActionTracker as it begins.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.AttackActionTracker;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeAttackMixin {

    @Inject(method = "attack", at = @At("HEAD"))
    private void punchy$onAttack(Player player, Entity target, CallbackInfo ci) {
        // Runs at HEAD, before the vanilla attack logic. The critical-candidate snapshot is taken
        // before recordAttack, so it reflects the client state as it was before this attack.
        AttackActionTracker.recordCriticalCandidate(Minecraft.getInstance());
        AttackActionTracker.recordAttack();
    }
}
