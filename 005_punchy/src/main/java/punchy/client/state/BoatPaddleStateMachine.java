/*
 * Each client tick, this decides which arms show an in-hand boat paddle while the player rides a
 * boat in first person. When a paddle arm newly switches on, it also plays a one-shot hand-out
 * clip followed by a hand-in clip. tick passes through a series of gates (player, vehicle, camera,
 * an in-progress hand equip), and any gate that fails clears all overrides and resets the equip
 * phase. Otherwise it hides the paddle on the arm used for the current item, writes the per-arm
 * flags to the renderer, and passes them to handleEquipAnimations before saving them as last-tick
 * values. The equip sequence runs IDLE, then HAND_OUT, then HAND_IN, then back to IDLE; it
 * advances only when the pose handler stops playing the named clip, and drops to IDLE if any other
 * clip takes over.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.BoatPaddleInHandRenderer;

public class BoatPaddleStateMachine {
    /**
     * Flags from the previous tick; handleEquipAnimations compares them with the new flags to find
     * a false-to-true edge.
     */
    private boolean lastLeftActive;
    private boolean lastRightActive;

    private enum EquipPhase {
        IDLE,
        HAND_OUT,
        HAND_IN
    }

    private EquipPhase equipPhase = EquipPhase.IDLE;
    /**
     * Arm the current equip clip targets; null means both arms switched on in the same tick, and
     * the clip is then resolved for the main hand.
     */
    private HumanoidArm equipArm;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            clearOverrides();
            return;
        }
        if (!(client.player.getVehicle() instanceof AbstractBoat)) {
            clearOverrides();
            return;
        }
        if (client.options == null || !client.options.getCameraType().isFirstPerson()) {
            clearOverrides();
            return;
        }

        // Another equip animation owns the hands, so paddles are hidden and the phase is reset
        // rather than competing with it.
        if (HandEquipStateMachine.isEquipInProgress()) {
            clearOverrides();
            return;
        }

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive();
        HumanoidArm blockedArm = dualHanded ? null : resolveBlockedArm(client);
        // While an equip clip runs, dual-handed suppression is ignored, and the arm being equipped
        // is never hidden. For example, with equipArm LEFT and an item being used with the left
        // arm, blockedArm is cleared and both paddles stay shown.
        if (equipPhase != EquipPhase.IDLE) {
            dualHanded = false;
            if (equipArm == null) {
                blockedArm = null;
            } else if (blockedArm == equipArm) {
                blockedArm = null;
            }
        }
        // Example: not dual-handed, with an item being used by the right arm, gives leftActive
        // true and rightActive false; dual-handed gives both false.
        boolean leftActive = !dualHanded && HumanoidArm.LEFT != blockedArm;
        boolean rightActive = !dualHanded && HumanoidArm.RIGHT != blockedArm;

        BoatPaddleInHandRenderer.setActive(HumanoidArm.LEFT, leftActive);
        BoatPaddleInHandRenderer.setActive(HumanoidArm.RIGHT, rightActive);
        handleEquipAnimations(client, leftActive, rightActive);

        // Saved only after handleEquipAnimations, so that method still sees the previous tick's
        // flags.
        this.lastLeftActive = leftActive;
        this.lastRightActive = rightActive;
    }

    private HumanoidArm resolveBlockedArm(Minecraft client) {
        if (client.player == null) {
            return null;
        }
        if (client.player.isUsingItem()) {
            InteractionHand hand = client.player.getUsedItemHand();
            return PunchyAnimationManager.getUseArm(client, hand);
        }
        return null;
    }

    private void clearOverrides() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            BoatPaddleInHandRenderer.setActive(arm, false);
        }
        this.lastLeftActive = false;
        this.lastRightActive = false;
        this.equipPhase = EquipPhase.IDLE;
        this.equipArm = null;
    }

    private void handleEquipAnimations(Minecraft client, boolean leftActive, boolean rightActive) {
        if (client == null || client.player == null) {
            return;
        }
        if (HandEquipStateMachine.isEquipInProgress()) {
            this.equipPhase = EquipPhase.IDLE;
            this.equipArm = null;
            return;
        }
        if (isNonEquipClipPlaying()) {
            this.equipPhase = EquipPhase.IDLE;
            this.equipArm = null;
            return;
        }
        // HAND_OUT waits until its clip is no longer playing, then chains into hand_in; HAND_IN
        // waits the same way, then returns to IDLE.
        if (equipPhase == EquipPhase.HAND_OUT) {
            if (!isEquipClipActive("hand_out")) {
                startHandIn(client);
            }
            return;
        }
        if (equipPhase == EquipPhase.HAND_IN) {
            if (!isEquipClipActive("hand_in")) {
                equipPhase = EquipPhase.IDLE;
                equipArm = null;
            }
            return;
        }

        // Only a rising edge starts the sequence. An arm that stays active, or that turns off,
        // starts nothing.
        boolean leftActivated = leftActive && !lastLeftActive;
        boolean rightActivated = rightActive && !lastRightActive;
        if (!leftActivated && !rightActivated) {
            return;
        }

        HumanoidArm targetArm = null;
        // Both arms rising together, as on the first tick after clearOverrides, gives a null
        // target; resolveHand maps null to the main hand.
        if (leftActivated && rightActivated) {
            targetArm = null;
        } else if (leftActivated) {
            targetArm = HumanoidArm.LEFT;
        } else if (rightActivated) {
            targetArm = HumanoidArm.RIGHT;
        }
        this.equipArm = targetArm;

        startHandOut(client);
    }

    private void startHandOut(Minecraft client) {
        AnimationClip clip = resolveHandClip(client, "hand_out");
        if (clip == null) {
            this.equipPhase = EquipPhase.IDLE;
            this.equipArm = null;
            return;
        }

        HumanoidArm arm = resolveClipArm(clip);
        // resolveClipArm gives null when the clip is dual-handed at time zero, and equipArm
        // otherwise.
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
        this.equipPhase = EquipPhase.HAND_OUT;
    }

    private void startHandIn(Minecraft client) {
        AnimationClip clip = resolveHandClip(client, "hand_in");
        if (clip == null) {
            this.equipPhase = EquipPhase.IDLE;
            this.equipArm = null;
            return;
        }

        HumanoidArm arm = resolveClipArm(clip);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = resolveEquipSpeedMultiplier();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
        this.equipPhase = EquipPhase.HAND_IN;
    }

    private AnimationClip resolveHandClip(Minecraft client, String name) {
        InteractionHand hand = resolveHand(client, equipArm);
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip(name, client, hand);
        if (clip != null) {
            return clip;
        }
        // When no handed variant exists, this falls back to the shared default clip, so null is
        // returned only if that default is also null.
        return "hand_in".equals(name)
            ? PunchyAnimationManager.HAND_IN_CLIP
            : PunchyAnimationManager.HAND_OUT_CLIP;
    }

    /**
     * Maps a visual arm to a logical hand using the player's main arm. For example, a right-handed
     * player's LEFT arm maps to OFF_HAND, and a left-handed player's LEFT arm maps to MAIN_HAND.
     */
    private InteractionHand resolveHand(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null) {
            return InteractionHand.MAIN_HAND;
        }
        if (arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private HumanoidArm resolveClipArm(AnimationClip clip) {
        if (PunchyAnimationManager.isDualHandedActive(Minecraft.getInstance(), clip, 0.0f)) {
            return null;
        }
        return equipArm;
    }

    private boolean isNonEquipClipPlaying() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && clip != null
            && !isEquipClip(clip);
    }

    private boolean isEquipClipActive(String name) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && clip != null
            && PunchyAnimationManager.isClipNamed(clip, name);
    }

    /**
     * A clip counts as an equip clip if it is named either hand_in or hand_out; any other playing
     * clip cancels the sequence.
     */
    private boolean isEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
            || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * Inverse of the global animation speed, with the divisor floored at 0.01 so a zero speed
     * cannot divide by zero. For example, a speed of 0.5 gives 2.0, and a speed of 0 gives 100.
     */
    private float resolveEquipSpeedMultiplier() {
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }
}
