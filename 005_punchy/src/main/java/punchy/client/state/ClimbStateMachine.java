/*
 * Drives the climb clip on the swim pose handler while the player moves up a climbable block in
 * first person, and keeps it from fighting the main pose handler. Guards at the top of tick stop
 * the clip when any condition fails. A dual-handed main animation stops climb outright, a
 * one-armed main animation or equip transition masks only that arm, and an offhand swap pauses the
 * clip until equip activity ends. Hand stacks are snapshotted at the end of each tick so the next
 * tick can detect a swap by comparison, and stopClimbIfNeeded resets every piece of this state.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public class ClimbStateMachine {

    private static final String CLIMB_CLIP_NAME = "climb";
    /**
     * Blend-in length used when climb resumes after a suspension or an arm mask.
     */
    private static final float RESUME_BLEND_IN_SECONDS = 0.25f;
    /**
     * Ticks the equip sequence stays active after its last live signal, bridging the gap between
     * one equip clip ending and the next starting.
     */
    private static final int EQUIP_RELEASE_TICKS = 6;
    /**
     * Hold length after a swap-key press; a swap detected only by comparing stacks uses a shorter
     * hold of 6.
     */
    private static final int SWAP_HOLD_TICKS = 12;

    private boolean wasClimbing;
    /**
     * Set when a dual-handed main animation stopped climb, so the restart uses the slower resume
     * blend.
     */
    private boolean suspendedByMain;
    /**
     * Arm currently skipped on the climb clip; it is blended back in once nothing needs it masked.
     */
    private HumanoidArm suppressedMainArm;
    private boolean equipSequenceActive;
    private int equipReleaseTicks;
    private boolean equipTransitionActiveThisTick;
    private boolean swapHoldActiveThisTick;
    private int swapHoldTicks;
    private boolean swapKeyDown;
    /**
     * Snapshots from the end of the previous climbing tick, compared against the live stacks to
     * detect a swap.
     */
    private ItemStack lastMain = ItemStack.EMPTY;
    private ItemStack lastOff = ItemStack.EMPTY;
    private boolean swapSuspendActive;
    /**
     * Static, so it can be read without an instance; it stays true through the swap hold and the
     * pause that follows.
     */
    private static boolean suppressSwimForSwap;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            stopClimbIfNeeded();
            return;
        }
        if (!PunchyConfig.enableClimbAnimation()) {
            stopClimbIfNeeded();
            return;
        }
        if (!client.options.getCameraType().isFirstPerson()) {
            stopClimbIfNeeded();
            return;
        }

        LocalPlayer player = client.player;
        if (!isClimbingUp(client, player)) {
            stopClimbIfNeeded();
            return;
        }

        // A dual-handed main animation needs both arms, so climb is stopped entirely; wasClimbing
        // stays true and the snapshots are not refreshed on this path.
        boolean mainActive = isMainAnimationActive();
        if (mainActive && isMainDualHanded()) {
            suspendForMainAnimation();
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CLIMB_CLIP_NAME);
        if (clip == null) {
            stopClimbIfNeeded();
            return;
        }

        // On the first climbing tick, snapshot the hands so an item changed before climbing is not
        // mistaken for a swap.
        if (!wasClimbing) {
            lastMain = copyStack(player.getMainHandItem());
            lastOff = copyStack(player.getOffhandItem());
            swapHoldTicks = 0;
            swapSuspendActive = false;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // updateSwapHold must run first because both flags derive from it, and a swap hold also
        // counts as an equip transition.
        swapHoldActiveThisTick = updateSwapHold(client, player);
        suppressSwimForSwap = swapHoldActiveThisTick || swapSuspendActive;
        boolean equipTransition = updateEquipSequenceState() || swapHoldActiveThisTick;
        equipTransitionActiveThisTick = equipTransition;
        // During a swap the climb clip is paused rather than stopped, so it can resume from the
        // same pose.
        if (swapHoldActiveThisTick) {
            if (!swapSuspendActive && handler.isPlaying()) {
                AnimationClip active = handler.getCurrentClip();
                if (PunchyAnimationManager.isClipNamed(active, CLIMB_CLIP_NAME)) {
                    handler.setLooping(false);
                    handler.setPaused(true);
                    handler.setFrozen(false);
                    swapSuspendActive = true;
        }
    }
} else if (swapSuspendActive) {
    // Resume only after every equip signal, including a hand_in or hand_out clip, has ended, then
    // blend both arms back in.
    boolean rawEquipActive = isEquipActiveRaw();
    if (!rawEquipActive) {
        handler.setPaused(false);
                handler.requestBlendInArm(HumanoidArm.LEFT);
                handler.requestBlendInArm(HumanoidArm.RIGHT);
        swapSuspendActive = false;
    }
}
// Outside a swap, mask the arm the main animation uses, or keep masking the last one when none
// resolves, so the climb arm does not flash between clips.
if (equipTransition && !swapHoldActiveThisTick) {
    // Force-suppress climb on the equip arm during equip transitions, even if a main animation
    // is temporarily inactive. This closes the gap between blend-out and new clip start.
    HumanoidArm equipArm = resolveMainArm();
    if (equipArm != null) {
        suppressedMainArm = equipArm;
        handler.requestSkipArm(equipArm);
    } else if (suppressedMainArm != null) {
        handler.requestSkipArm(suppressedMainArm);
    }
}

if (mainActive) {
    suppressClimbArmForMainAnimation();
} else if (!equipTransition && suppressedMainArm != null) {
    handler.requestBlendInArm(suppressedMainArm);
    suppressedMainArm = null;
}

if (!equipTransition && suppressedMainArm != null) {
    handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
}

if (!mainActive && suspendedByMain) {
    handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
            suspendedByMain = false;
}

// Returning before the handler setup below keeps the paused clip from being unpaused or restarted
// during the hold.
if (swapHoldActiveThisTick) {
    lastMain = copyStack(player.getMainHandItem());
    lastOff = copyStack(player.getOffhandItem());
    wasClimbing = true;
    return;
}

handler.setLoopSpeedParams(1.0f, 0.0f);
handler.setIgnoreDualHanded(false);
handler.setActiveArm(null);
handler.setLooping(true);
handler.setFrozen(false);
// Pausing when idle freezes the climb pose while the player rests on the climbable block instead
// of looping in place.
handler.setPaused(!isMoving(client));
        // Restart only when the handler stopped or is playing another clip, so a running climb
        // loop is not reset each tick.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
}

lastMain = copyStack(player.getMainHandItem());
lastOff = copyStack(player.getOffhandItem());
wasClimbing = true;
    }

    /**
     * True when on a climbable block and either rising faster than 0.02 per tick or holding
     * forward or jump. For example, dy 0.1 counts, dy 0 with forward held counts, and sliding down
     * at dy -0.15 with no keys does not.
     */
    private boolean isClimbingUp(Minecraft client, LocalPlayer player) {
        if (client == null || player == null) {
            return false;
        }
        if (!player.onClimbable()) {
            return false;
        }
        double dy = player.getDeltaMovement().y;
        if (dy > 0.02) {
            return true;
        }
        if (client.options == null) {
            return false;
        }
        return client.options.keyUp.isDown() || client.options.keyJump.isDown();
    }

    /**
     * Acts only when the current swim clip is climb, and clears suppressedMainArm because the
     * whole clip is stopped.
     */
    private void suspendForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            return;
        }
        handler.setLooping(false);
        handler.setPaused(false);
        handler.setFrozen(false);
        handler.stopImmediateWithBlendOut();
        suspendedByMain = true;
        suppressedMainArm = null;
    }

    private void stopClimbIfNeeded() {
        // Nothing to stop unless climbing was active, which keeps repeated non-climbing ticks from
        // touching the swim handler.
        if (!wasClimbing) {
            return;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }

        wasClimbing = false;
        suspendedByMain = false;
        suppressedMainArm = null;
        equipSequenceActive = false;
        equipReleaseTicks = 0;
        equipTransitionActiveThisTick = false;
        swapHoldActiveThisTick = false;
        swapHoldTicks = 0;
        swapKeyDown = false;
        lastMain = ItemStack.EMPTY;
        lastOff = ItemStack.EMPTY;
        swapSuspendActive = false;
        suppressSwimForSwap = false;
    }

    /**
     * Any movement key counts. Without one, a climbable block counts vertical speed above 0.001
     * and other places count strafe or forward input.
     */
    private boolean isMoving(Minecraft client) {
        if (client == null || client.options == null || client.player == null) {
            return false;
        }
        boolean forward = client.options.keyUp.isDown();
        boolean back = client.options.keyDown.isDown();
        boolean left = client.options.keyLeft.isDown();
        boolean right = client.options.keyRight.isDown();
        boolean jump = client.options.keyJump.isDown();
        boolean sneak = client.options.keyShift.isDown();
        if (forward || back || left || right || jump || sneak) {
            return true;
        }
        if (client.player.onClimbable()) {
            return Math.abs(client.player.getDeltaMovement().y) > 0.001;
        }
        return Math.abs(client.player.xxa) > 0.001f || Math.abs(client.player.zza) > 0.001f;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * Equip clips are recognised only by the names "hand_in" and "hand_out".
     */
    private boolean isEquipClipActive() {
        if (!isMainAnimationActive()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "hand_in".equals(name) || "hand_out".equals(name);
    }

    /**
     * Treats a running main animation as dual-handed when the manager says so or when neither an
     * active arm nor a source arm is assigned.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Prefers the handler's active arm and falls back to the source arm; returns null when no main
     * animation runs or it is dual-handed.
     */
    private HumanoidArm resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    /**
     * Masks only while the climb clip itself is playing; otherwise the remembered arm is dropped.
     * During an equip clip inside a swap hold it does nothing, leaving the paused clip alone.
     */
    private void suppressClimbArmForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        if (!handler.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = handler.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            suppressedMainArm = null;
            return;
        }
        HumanoidArm mainArm = resolveMainArm();
        boolean equipTransition = equipTransitionActiveThisTick;
        if (isEquipClipActive() && equipTransition) {
            if (swapHoldActiveThisTick) {
                return;
            }
            HumanoidArm equipArm = resolveMainArm();
            if (equipArm != null) {
                mainArm = equipArm;
            }
        }
        if (mainArm != null) {
            handler.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }
        // With no arm to mask and no equip transition, the previously masked arm blends back in.
        if (suppressedMainArm != null && !equipTransition) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    private boolean isEquipTransitionActive() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            return true;
        }
        return HandEquipStateMachine.getActiveType() != null;
    }

    /**
     * Adds a running hand_in or hand_out clip to the equip checks, so a swap pause lasts until
     * that clip also ends.
     */
    private boolean isEquipActiveRaw() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            return true;
        }
        if (HandEquipStateMachine.getActiveType() != null) {
            return true;
        }
        return isEquipClipActive();
    }

    /**
     * Activity resets the countdown to EQUIP_RELEASE_TICKS. For example, after the last active
     * tick the next 6 idle ticks return true while counting 6 down to 0, and the 7th returns false
     * and ends the sequence.
     */
    private boolean updateEquipSequenceState() {
        boolean activeNow = isEquipTransitionActive() || isEquipClipActive();
        if (activeNow) {
            equipSequenceActive = true;
            equipReleaseTicks = EQUIP_RELEASE_TICKS;
            return true;
        }
        if (!equipSequenceActive) {
            return false;
        }
        if (equipReleaseTicks > 0) {
            equipReleaseTicks--;
            return true;
        }
        equipSequenceActive = false;
        return false;
    }

    /**
     * The key counts only on the tick it goes down. A press sets 12 and returns true without
     * counting down, so the hold lasts that tick plus 12 more.
     */
    private boolean updateSwapHold(Minecraft client, LocalPlayer player) {
        if (player == null || client == null || client.options == null) {
            swapHoldTicks = 0;
            return false;
        }
        boolean down = client.options.keySwapOffhand.isDown();
        boolean pressed = down && !swapKeyDown;
        swapKeyDown = down;

        if (pressed) {
            swapHoldTicks = SWAP_HOLD_TICKS;
            return true;
        }

        ItemStack currentMain = player.getMainHandItem();
        ItemStack currentOff = player.getOffhandItem();
        boolean mainChanged = !isSameStack(lastMain, currentMain);
        boolean offChanged = !isSameStack(lastOff, currentOff);
        boolean swapDetected = false;
        // A swap is one of three patterns against the snapshot: both hands exchanged, main moved
        // into an empty offhand, or offhand moved into an empty main hand.
        if (mainChanged || offChanged) {
            boolean lastMainEmpty = isEmpty(lastMain);
            boolean lastOffEmpty = isEmpty(lastOff);
            boolean currentMainEmpty = isEmpty(currentMain);
            boolean currentOffEmpty = isEmpty(currentOff);
            if (!lastMainEmpty && !lastOffEmpty && isSameStack(currentMain, lastOff) && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (!lastMainEmpty && lastOffEmpty && currentMainEmpty && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (lastMainEmpty && !lastOffEmpty && currentOffEmpty && isSameStack(currentMain, lastOff)) {
                swapDetected = true;
            }
        }
        if (swapDetected) {
            swapHoldTicks = 6;
        }
        boolean active = swapHoldTicks > 0;
        // Count down only on ticks without a new detection, so a fresh detection always gets its
        // full hold.
        if (swapHoldTicks > 0 && !swapDetected) {
            swapHoldTicks--;
        }
        return active;
    }

    /**
     * Null and empty stacks compare equal; otherwise item and components are compared.
     */
    private boolean isSameStack(ItemStack a, ItemStack b) {
        if (isEmpty(a) && isEmpty(b)) {
            return true;
        }
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(a, b);
    }

    private boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    /**
     * The copy keeps the snapshot fixed even if the live stack is later changed in place.
     */
    private ItemStack copyStack(ItemStack stack) {
        return (stack == null || stack.isEmpty()) ? ItemStack.EMPTY : stack.copy();
    }

    public static boolean shouldSuppressSwimForSwap() {
        return suppressSwimForSwap;
    }
}
