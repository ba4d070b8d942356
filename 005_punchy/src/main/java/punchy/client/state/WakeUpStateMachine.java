/*
 * Turns a per-tick sleeping flag into one wake-up event. tick stores in wasSleeping whether the
 * player was asleep. On the first awake tick after sleeping, it calls triggerWakeUp, which sets up
 * the shared pose handler for a one-shot main-hand clip and starts it.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/** Detects the tick where the local player goes from sleeping to awake and plays the wake-up clip. */
public class WakeUpStateMachine {
    private boolean wasSleeping;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            // Clearing the flag here means that losing the player, such as disconnecting while
            // asleep, never yields a wake-up later.
            wasSleeping = false;
            return;
        }
        boolean sleeping = client.player.isSleeping();
        if (sleeping) {
            wasSleeping = true;
            return;
        }

        if (wasSleeping) {
            wasSleeping = false;
            triggerWakeUp();
        }
    }

    private void triggerWakeUp() {
        AnimationClip clip = PunchyAnimationManager.WAKE_UP_CLIP;
        if (clip == null) {
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Another running clip takes priority; only an idle handler or an already running wake_up
        // clip gets restarted.
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && current != null
                && !PunchyAnimationManager.isClipNamed(current, "wake_up")) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND));
        // The clip plays once and does not repeat.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Skip blend-in when a custom idle pose asks for it
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
    }
}
