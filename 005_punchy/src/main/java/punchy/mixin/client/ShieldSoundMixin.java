/*
 * Turns the shield-block sound into a visible arm impact. When that sound is about to play close
 * to the local player, both the shield impact physics and the movement state machine are triggered
 * for the arm that ShieldImpactPhysics resolves. The hook never cancels or changes the sound
 * itself.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.ShieldImpactPhysics;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

@Mixin(SoundManager.class)
public class ShieldSoundMixin {

    @Inject(method = "play", at = @At("HEAD"))
    private void punchy$onPlaySound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        // Skip when either physics config option is disabled
        if (PunchyConfig.disableArmPhysics() || PunchyConfig.disableNativeItemPhysics()) return;

        // Matching uses the path only, so the namespace is ignored. A null sound or any other
        // sound is left alone.
        if (sound != null && sound.getIdentifier().getPath().equals("item.shield.block")) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                double distSq = mc.player.distanceToSqr(sound.getX(), sound.getY(), sound.getZ());
                // A squared distance under 4.0 means the sound is within 2 blocks of the player;
                // shield sounds farther away, such as from other entities, are ignored.
                if (distSq < 4.0) {
                    // Use ShieldImpactPhysics for the shield block vibration.
                    HumanoidArm arm = ShieldImpactPhysics.resolveImpactArm(mc.player);
                    // A null arm triggers neither system, which keeps the two in step.
                    if (arm != null) {
                        ShieldImpactPhysics.get().trigger(arm);
                        // Also notify MovementStateMachine of the shield block
                        MovementStateMachine.get().triggerShieldBlockImpact(arm);
                    }
                }
            }
        }
    }
}
