/*
 * Plays the put-out-fire clip once when the local player stops burning. tick tracks whether the
 * player was on fire last tick and whether the clip already played for the current burn,
 * triggering on the on-fire to not-on-fire transition.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class FireStateMachine {
    private static final float FIRE_ANIM_SECONDS = 1.7713f;
    private static final int FIRE_ANIM_TICKS = Math.round(35.426f);

    private boolean wasOnFire;
    private boolean playedThisFire;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // Returning here leaves wasOnFire unchanged, so a fire that ends during an equip still
        // triggers once the equip is over.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        LocalPlayer player = client.player;
        boolean onFire = player.isOnFire();

        if (onFire) {
            if (!wasOnFire) {
                playedThisFire = false;
            }
        } else if (wasOnFire && !playedThisFire) {
            triggerPutOut();
            playedThisFire = true;
        }

        wasOnFire = onFire;
    }

    private void triggerPutOut() {
        AnimationClip clip = PunchyAnimationManager.PUT_OUT_FIRE_CLIP;
        if (clip == null) {
            return;
        }
        // Does not restart the clip while it is already playing.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return;
        }
        // Divides out the global animation speed, with a floor of 0.01, e.g. ANIMATION_SPEED 2.0
        // gives a multiplier of 0.5.
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND));
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
    }
}
