/*
 * Each tick checks whether the player is paddling a boat in first person and keeps the matching
 * looping clip on the shared pose handler. It starts a clip only when the handler is idle or
 * already playing a rowing clip, and stops with a blend-out when rowing ends or the conditions
 * fail. activeClip records that this machine started a clip, so stop leaves the handler alone when
 * it never did.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Loops the rowing clip on both arms while the player paddles a boat: {@code rowing} forward (forward or turn keys),
 * {@code rowing_back} backward (back key alone). It does not cut into other clips.
 */
public class BoatRowingStateMachine {
    private AnimationClip activeClip;

    public void tick(Minecraft client) {
        if (client == null || client.player == null || !(client.player.getVehicle() instanceof AbstractBoat)
            || client.options == null || !client.options.getCameraType().isFirstPerson()
            || HandEquipStateMachine.isEquipInProgress()) {
            stop();
            return;
        }

        boolean forward = client.options.keyUp.isDown()
            || client.options.keyLeft.isDown()
            || client.options.keyRight.isDown();
        // Forward wins when keys conflict: holding forward and back together picks rowing, and
        // back alone picks rowing_back.
        boolean back = !forward && client.options.keyDown.isDown();
        AnimationClip clip = forward
            ? PunchyAnimationManager.ROWING_CLIP
            : back ? PunchyAnimationManager.ROWING_BACK_CLIP : null;
        if (clip == null) {
            stop();
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        // The wanted clip is already looping; playing it again would restart it every tick.
        if (playing && current == clip) {
            return;
        }
        // A non-rowing clip owns the handler, so rowing waits and tries again next tick; a rowing
        // clip in the other direction falls through and is replaced.
        if (playing && current != null && !isRowingClip(current)) {
            return;
        }
        // A null arm plays the clip on both arms.
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        PunchyAnimationManager.POSE_HANDLER.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, false);
        this.activeClip = clip;
    }

    private void stop() {
        if (this.activeClip == null) {
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Only a rowing clip still playing is stopped, so a clip that has since taken over is not
        // cut off.
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && isRowingClip(current)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        // Cleared even when nothing was stopped, so the next stop call returns early.
        this.activeClip = null;
    }

    private static boolean isRowingClip(AnimationClip clip) {
        return clip != null
            && (clip == PunchyAnimationManager.ROWING_CLIP || clip == PunchyAnimationManager.ROWING_BACK_CLIP);
    }
}
