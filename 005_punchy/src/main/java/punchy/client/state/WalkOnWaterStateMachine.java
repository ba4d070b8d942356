/*
 * Drives a first-person arm animation for walking through shallow water as three clips (start,
 * loop, end) resolved from the custom animation entry of the item in the walk-on-water hand. Each
 * client tick builds a trigger from the player's state and from block and fluid samples around the
 * bounding box, stretches it with two grace counters, and then advances a phase machine. When
 * renderLocomotionPipeline is set, tick only advances a phase time and blend weights, and the
 * public apply…ToMatrix and isRender… methods sample the clip per arm at render time,
 * interpolating between the previous and current tick values with partialTicks. The other path
 * plays the clips on the shared PunchyAnimationManager.POSE_HANDLER, steps aside while a foreign
 * clip plays, and resumes at the recorded time, sampling an equip bridge in the meantime. Items
 * whose config disables walk-on-water mask the arm holding them, and when both hands hold such
 * items the animation is torn down.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class WalkOnWaterStateMachine {
    private static final boolean LOG_WALK_ON_WATER_DEBUG = true;
    /**
     * Upper bound on consecutive ticks that each grace counter may turn an inactive trigger into
     * an active one; at 20 client ticks per second this is one second.
     */
    private static final int IN_WATER_TRIGGER_GAP_TICKS = 20;
    /**
     * Return speeds handed to setRebaseReturnSpeedNext before a rebased play: the default one for
     * start and loop, a faster one for the end clip, and a slower one when resuming after a
     * foreign clip.
     */
    private static final float REBASE_RETURN_SPEED_DEFAULT = 1.7f;
    private static final float REBASE_RETURN_SPEED_END = 4.5f;
    private static final float REBASE_RETURN_SPEED_RESUME = 1.15f;
    /**
     * Blend-in length used by resumePhaseClip when an equip transition finished within the last
     * tick and no equip bridge was shown.
     */
    private static final float EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS = 0.2f;
    /**
     * How early before the start clip's end the loop handoff is requested; for a 1.0 s start clip
     * the request begins once the handler time reaches 0.75 s.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
    /**
     * Timeline effect names matched case-insensitively after trimming; the alias is tried only
     * when the primary start effect is absent.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String END_STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * NONE means idle; START plays the intro once, LOOP repeats while the trigger holds, and END
     * plays the outro once before returning to NONE.
     */
    private enum Phase { NONE, START, LOOP, END }

    /**
     * Shared by both pipelines; the render pipeline and the handler pipeline each move it through
     * the same four values.
     */
    private Phase phase = Phase.NONE;
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    private AnimationClip startClip;
    private AnimationClip loopClip;
    private AnimationClip endClip;
    /**
     * Clip of the current phase; ownership checks compare it by identity with the handler's
     * current and secondary clips.
     */
    private AnimationClip activeClip;
    private ItemStack lastStack = ItemStack.EMPTY;
    private Boolean lastTriggerActive;
    private String lastTriggerReason;
    private String lastResolvedSummary;
    private String lastDebugSnapshot;
    private Phase lastLoggedPhase = Phase.NONE;
    /**
     * Set while a foreign clip owns the handler; suspendedPhase and suspendedTime hold where to
     * pick up again, and captureOwnedPhaseTime refreshes them every tick that this class still
     * owns the handler.
     */
    private boolean suspendedByForeignClip;
    private Phase suspendedPhase = Phase.NONE;
    private float suspendedTime;
    /**
     * When true, a resumed loop is kept playing until its rebase return finishes, then paused if
     * no movement key is held.
     */
    private boolean pauseLoopAfterResumeBlend;
    /**
     * Consecutive ticks granted by applyInWaterTriggerGap; reset to zero whenever the raw trigger
     * is active.
     */
    private int inWaterTriggerGapTicks;
    /**
     * Consecutive ticks granted by applyUnsupportedWaterGrace; unlike the gap counter it stays at
     * the cap once reached, until a reset branch runs.
     */
    private int unsupportedWaterGraceTicks;
    /**
     * Clip that was playing when stopAndReset ran, kept so ownership queries still answer true
     * while that clip blends out; cleared lazily by those queries.
     */
    private AnimationClip handoffClip;
    /**
     * Dedicated sampler so equip-bridge sampling does not touch the shared handler.
     */
    private final PoseHandler equipBridgeSampler = new PoseHandler();
    /**
     * Equip bridge: while an equip transition plays, the suspended walk-on-water clip keeps
     * advancing here, so resuming continues from the time shown on screen.
     */
    private boolean equipBridgeActive;
    private AnimationClip equipBridgeClip;
    private float equipBridgeTime;
    private float previousEquipBridgeTime;

    /**
     * Selects the path in tick; when set, tick hands everything to tickRenderLocomotion, and
     * isCurrentPoseOwnedByWalkOnWater always returns false.
     */
    private boolean renderLocomotionPipeline = true;
    private final PoseHandler renderLocomotionSampler = new PoseHandler();
    private boolean renderLocomotionActive;
    /**
     * Phase time in seconds advanced once per tick; the previous value is kept so render calls can
     * interpolate with partialTicks.
     */
    private float renderPhaseTime;
    private float previousRenderPhaseTime;
    /**
     * Per-tick step of each blend is 0.05 divided by its duration: 0.05 / 0.12 ≈ 0.417, so a 0.12
     * s blend reaches 1.0 on the third tick, and 0.05 / 0.2 = 0.25, so a 0.2 s blend needs four
     * ticks.
     */
    private static final float RENDER_ENTRY_BLEND_SECONDS = 0.12F;
    private static final float RENDER_PHASE_HANDOFF_BLEND_SECONDS = 0.12F;
    private static final float SURFACE_SWIM_HANDOFF_BLEND_SECONDS = 0.2F;
    private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.2F;
    /**
     * Weight of the sampled pose against identity during START; 0 shows the rest pose and 1 shows
     * the full clip pose.
     */
    private float renderEntryBlend = 1.0F;
    private float previousRenderEntryBlend = 1.0F;
    /**
     * Cross-fade from the previous phase's clip, frozen at renderPhaseHandoffTime, into the new
     * phase's clip.
     */
    private boolean renderPhaseHandoffActive;
    private AnimationClip renderPhaseHandoffClip;
    private float renderPhaseHandoffTime;
    private float renderPhaseHandoffBlend = 1.0F;
    private float previousRenderPhaseHandoffBlend = 1.0F;
    /**
     * Foreground handoffs fade the whole render pose back to identity so another animation can
     * take over; only one of the two is advanced, with dry-out taking precedence.
     */
    private boolean renderSurfaceSwimHandoff;
    private float renderSurfaceSwimHandoffBlend = 1.0F;
    private float previousRenderSurfaceSwimHandoffBlend = 1.0F;
    private boolean renderDryOutHandoff;
    private float renderDryOutHandoffBlend = 1.0F;
    private float previousRenderDryOutHandoffBlend = 1.0F;

    /**
     * Called once per client tick. Order matters: the trigger and selection are built before
     * ownership is checked, and captureOwnedPhaseTime runs before the yield check so a suspension
     * records the last time this class owned the handler.
     */
    public void tick(Minecraft client) {
        // Losing the player, the level or first-person view stops everything with a blend-out, not
        // an immediate stop.
        if (client == null || client.player == null || client.level == null) {
            stopAndReset(false);
            return;
        }

        if (!client.options.getCameraType().isFirstPerson()) {
            stopAndReset(false);
            return;
        }

        // The render pipeline computes its own pose and never drives the shared handler, so the
        // rest of this method is skipped.
        if (renderLocomotionPipeline) {
            tickRenderLocomotion(client);
            return;
        }

        // Both hands holding disabling items resolve to no arm; the handler is stopped outright
        // without a blend-out.
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            forceDisableReset();
            return;
        }

        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        ItemStack stack = sourceHand == null ? ItemStack.EMPTY : client.player.getItemInHand(sourceHand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "walk_on_water_v2");
        WalkOnWaterSelection selection = entry == null ? WalkOnWaterSelection.INVALID : resolveSelection(client, stack, entry);
        // The raw trigger is stretched first by the in-water gap and then by the unsupported-water
        // grace, so either counter can keep the animation active for up to 20 ticks.
        TriggerState triggerState = applyInWaterTriggerGap(client, evaluateTrigger(client));
        triggerState = applyUnsupportedWaterGrace(client, triggerState);
        boolean triggerActive = triggerState.active();
        updatePersistentWalkOnWaterType(sourceHand, triggerActive);
        logTriggerState(client, entry, selection, triggerState);

        captureOwnedPhaseTime();

        // A foreign clip playing on the handler takes precedence; this class records its phase
        // and, where allowed, keeps the free arm animating as a secondary clip.
        if (shouldYieldToForeignClip()) {
            suspendForForeignClip();
            return;
        }

        // Once the foreign clip is gone, the selection is refreshed before resuming so an item
        // swap during the suspension resumes with the new clips.
        if (suspendedByForeignClip) {
            // While the equip transition is still running, only the bridge time advances; resuming
            // waits until the equip finishes.
            if (HandEquipStateMachine.isEquipInProgress()) {
                tickEquipBridge(client);
                return;
            }
            if (!selection.isValid()) {
                stopAndReset(false);
                return;
            }
            if (activeEntry != entry || !matchesActiveSelection(selection)) {
                activeEntry = entry;
                startClip = selection.start();
                loopClip = selection.loop();
                endClip = selection.end();
                logResolvedSelection(entry, selection);
            }
            resumeFromSuspendedState(triggerActive);
            return;
        }

        // An item without a complete start/loop/end set stops immediately, without a blend-out, if
        // anything was running.
        if (!selection.isValid()) {
            if (phase != Phase.NONE) {
                stopAndReset(true);
            }
            return;
        }

        // A restart occurs when idle or when any of the three clips differs by identity from the
        // ones in use; it only loads clips and starts START if the trigger is active.
        boolean needsRestart = phase == Phase.NONE || !matchesActiveSelection(selection);
        if (needsRestart) {
            activeEntry = entry;
            startClip = selection.start();
            loopClip = selection.loop();
            endClip = selection.end();
            lastStack = copyStack(stack);
            logResolvedSelection(entry, selection);
            if (triggerActive) {
                if (HandEquipStateMachine.isEquipInProgress()) {
                    suspendStartUntilEquipFinishes();
                } else {
                    startStartPhase();
                }
            } else {
                phase = Phase.NONE;
                activeClip = null;
            }
            return;
        }

        activeEntry = entry;
        lastStack = copyStack(stack);
        // True only while the gap counter is holding the trigger and no solid block lies under the
        // feet, meaning the player stepped off into deeper water; the animation freezes instead of
        // advancing.
        boolean pauseForGapWithoutSupport = shouldPauseForInWaterGapWithoutSupport(client, triggerState);

        switch (phase) {
            case NONE -> {
                if (triggerActive) {
                    if (HandEquipStateMachine.isEquipInProgress()) {
                        suspendStartUntilEquipFinishes();
                    } else {
                        startStartPhase();
                    }
                }
            }
            case START -> {
                if (triggerActive) {
                    // START keeps playing on its own; once it is within the lead time of its end
                    // (or no longer playing) the loop handoff is requested, and it is re-requested
                    // on later ticks until it succeeds.
                    if (pauseForGapWithoutSupport) {
                        PunchyAnimationManager.POSE_HANDLER.setPaused(true);
                    } else if (isNearClipEnd(startClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                        startLoopPhase(true);
                    } else {
                        PunchyAnimationManager.POSE_HANDLER.setPaused(false);
                    }
                } else {
                    // Leaving support into deeper water with feet still in water hands over to
                    // swimming with a blend-out instead of playing the end clip.
                    if (shouldHandOffToSwimAbove(client)) {
                        stopAndReset(false);
                    } else {
                        startEndPhase();
                    }
                }
            }
            case LOOP -> {
                if (!triggerActive) {
                    if (shouldHandOffToSwimAbove(client)) {
                        stopAndReset(false);
                    } else {
                        startEndPhase();
                    }
                    return;
                }
                // If the loop is not the playing clip, for example after a failed exact handoff,
                // it is started again from time 0.
                if (!isPlaying(loopClip)) {
                    startLoopPhase();
                    return;
                }

                PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                boolean movementActive = isMovementKeyActive(client);
                PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
                if (pauseForGapWithoutSupport) {
                    handler.setPaused(true);
                    handler.setSecondaryPaused(true);
                } else {
                    // A copy of the loop on the off-hand arm follows the movement keys
                    // independently, so it freezes when the player stands still.
                    HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
                    if (handler.getSecondaryClip() == loopClip
                            && offArm != null
                            && handler.getSecondaryArm() == offArm) {
                        handler.setSecondaryPaused(!movementActive);
                    }
                    // After a resume the loop plays until the rebase return finishes; a movement
                    // key ends the wait early and unpauses, otherwise the loop pauses once the
                    // return is done.
                    if (pauseLoopAfterResumeBlend) {
                        if (movementActive) {
                            pauseLoopAfterResumeBlend = false;
                            handler.setPaused(false);
                        } else if (!PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                            pauseLoopAfterResumeBlend = false;
                            handler.setPaused(true);
                        } else {
                            handler.setPaused(false);
                        }
                    } else {
                        // The loop only advances while a movement key is held, so the arm freezes
                        // mid-cycle when the player stands still.
                        handler.setPaused(!movementActive);
                    }
                }
            }
            case END -> {
                // Regaining the trigger during END restarts from the start clip rather than
                // reversing the end clip.
                if (triggerActive) {
                    startStartPhase();
                } else if (shouldStopEndClipEarly(client)) {
                    stopAndReset(false);
                } else if (!isCurrentOrBlending(endClip)) {
                    resetState();
                }
            }
        }
    }

    private void tickRenderLocomotion(Minecraft client) {
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            deactivateRenderLocomotion();
            return;
        }

        // During a foreground handoff the phase machine is frozen and only the fade weight
        // advances; it ends by deactivating once the fade is complete.
        if (renderSurfaceSwimHandoff || renderDryOutHandoff) {
            float duration = renderDryOutHandoff ? DRY_OUT_HANDOFF_BLEND_SECONDS : SURFACE_SWIM_HANDOFF_BLEND_SECONDS;
            if (renderDryOutHandoff) {
                previousRenderDryOutHandoffBlend = renderDryOutHandoffBlend;
                renderDryOutHandoffBlend = Math.min(1.0F, renderDryOutHandoffBlend + 0.05F / duration);
            } else {
                previousRenderSurfaceSwimHandoffBlend = renderSurfaceSwimHandoffBlend;
                renderSurfaceSwimHandoffBlend = Math.min(1.0F, renderSurfaceSwimHandoffBlend + 0.05F / duration);
            }

            // Deactivation waits for both previous and current weights to be 1.0: with 0.2 s the
            // weight goes 0.25, 0.5, 0.75, 1.0 and deactivation happens on the fifth tick, so
            // frames between the fourth and fifth still interpolate up to full fade instead of
            // snapping.
            if ((renderDryOutHandoff ? previousRenderDryOutHandoffBlend >= 1.0F && renderDryOutHandoffBlend >= 1.0F
                : previousRenderSurfaceSwimHandoffBlend >= 1.0F && renderSurfaceSwimHandoffBlend >= 1.0F)) {
                deactivateRenderLocomotion();
            }
            return;
        }

        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        ItemStack sourceStack = sourceHand == null ? ItemStack.EMPTY : client.player.getItemInHand(sourceHand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(sourceStack, "walk_on_water_v2");
        WalkOnWaterSelection selection = entry == null ? WalkOnWaterSelection.INVALID : resolveSelection(client, sourceStack, entry);
        // Same trigger chain as the handler path: raw trigger, then the in-water gap, then the
        // unsupported-water grace.
        TriggerState trigger = applyUnsupportedWaterGrace(client, applyInWaterTriggerGap(client, evaluateTrigger(client)));
        updatePersistentWalkOnWaterType(sourceHand, trigger.active());
        logTriggerState(client, entry, selection, trigger);

        if (!selection.isValid()) {
            deactivateRenderLocomotion();
            return;
        }

        // A clip change while active restarts START at time 0; since the render state is already
        // active the entry blend stays at 1 and no cross-fade is set up.
        if (!matchesActiveSelection(selection)) {
            activeEntry = entry;
            startClip = selection.start();
            loopClip = selection.loop();
            endClip = selection.end();
            logResolvedSelection(entry, selection);
            if (renderLocomotionActive) {
                beginRenderPhase(Phase.START, startClip, 0.0F);
            }
        } else {
            activeEntry = entry;
        }

        if (!renderLocomotionActive) {
            if (trigger.active()) {
                beginRenderPhase(Phase.START, startClip, 0.0F);
            }
            return;
        }

        // Previous values are captured before any update this tick so render frames interpolate
        // from last tick's values to this tick's.
        previousRenderPhaseTime = renderPhaseTime;
        previousRenderEntryBlend = renderEntryBlend;
        previousRenderPhaseHandoffBlend = renderPhaseHandoffBlend;
        if (renderPhaseHandoffActive) {
            renderPhaseHandoffBlend = Math.min(1.0F, renderPhaseHandoffBlend + 0.05F / RENDER_PHASE_HANDOFF_BLEND_SECONDS);
            // Like the foreground fade, the cross-fade is dropped only after a full tick spent at
            // 1.0, so the last frames reach the new clip completely.
            if (previousRenderPhaseHandoffBlend >= 1.0F && renderPhaseHandoffBlend >= 1.0F) {
                clearRenderPhaseHandoff();
            }
        }
        if (phase == Phase.START) {
            // The entry blend rises 0.05 / 0.12 ≈ 0.417 per tick: 0, 0.417, 0.833, then 1.0 on the
            // third tick after START begins.
            renderEntryBlend = Math.min(1.0F, renderEntryBlend + 0.05F / RENDER_ENTRY_BLEND_SECONDS);
        }

        switch (phase) {
            case NONE -> beginRenderPhase(Phase.START, startClip, 0.0F);
            case START -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0.0F);
                    return;
                }
                advanceRenderPhase(startClip, client, false);
                if (isRenderPhaseFinished(startClip)) {
                    // Time past the end of the start clip carries into the loop; a 1.0 s start
                    // clip at 1.03 s starts the loop at 0.03 s so the cycle does not lose that
                    // fraction.
                    float overflow = Math.max(0.0F, renderPhaseTime - startClip.getLength());
                    transitionRenderPhase(Phase.LOOP, loopClip, overflow);
                }
            }
            case LOOP -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0.0F);
                    return;
                }
                // The loop advances only while a movement key is held; renderPhaseTime then wraps
                // inside advanceRenderPhase.
                advanceRenderPhase(loopClip, client, true);
            }
            case END -> {
                if (trigger.active()) {
                    transitionRenderPhase(Phase.START, startClip, 0.0F);
                    return;
                }
                advanceRenderPhase(endClip, client, false);
                // The end clip runs to its length before the render state is dropped, returning
                // the arm to its unmodified pose.
                if (isRenderPhaseFinished(endClip)) {
                    deactivateRenderLocomotion();
                }
            }
        }
    }

    /**
     * Enters a phase: a null clip tears down the render state instead. The previous time is set
     * equal to the new time so the first frame does not interpolate from the old phase's time.
     */
    private void beginRenderPhase(Phase target, AnimationClip clip, float startTime) {
        if (clip == null) {
            deactivateRenderLocomotion();
            return;
        }
        boolean enteringFromInactive = !renderLocomotionActive;
        renderLocomotionActive = true;
        phase = target;
        activeClip = clip;
        renderPhaseTime = normalizeRenderTime(clip, startTime);
        previousRenderPhaseTime = renderPhaseTime;
        if (target == Phase.START) {
            // Only a START entered from the inactive state fades in from identity; a START
            // re-entered from END keeps full weight so the arm does not snap to rest.
            renderEntryBlend = enteringFromInactive ? 0.0F : 1.0F;
            previousRenderEntryBlend = renderEntryBlend;
        } else {
            previousRenderEntryBlend = 1.0F;
            renderEntryBlend = 1.0F;
        }
        logPhaseTransition("locomotion_" + target.name().toLowerCase(Locale.ROOT), clip, renderPhaseTime);
    }

    /**
     * Enters a phase and, when the clip changes, freezes the outgoing clip at its last normalized
     * time so render frames can cross-fade from that still pose into the new clip over 0.12 s.
     */
    private void transitionRenderPhase(Phase target, AnimationClip clip, float startTime) {
        AnimationClip outgoing = activeClip;
        float outgoingTime = renderPhaseTime;
        beginRenderPhase(target, clip, startTime);
        if (outgoing != null && outgoing != clip) {
            renderPhaseHandoffActive = true;
            renderPhaseHandoffClip = outgoing;
            renderPhaseHandoffTime = normalizeRenderTime(outgoing, outgoingTime);
            renderPhaseHandoffBlend = 0.0F;
            previousRenderPhaseHandoffBlend = 0.0F;
        } else {
            clearRenderPhaseHandoff();
        }
    }

    /**
     * Advances one tick of 0.05 s scaled by the clip's speed multiplier. Loop clips wrap by their
     * length; one-shot clips are left to run past their length so isRenderPhaseFinished and the
     * START overflow can see the excess.
     */
    private void advanceRenderPhase(AnimationClip clip, Minecraft client, boolean pauseWhenStill) {
        if (clip == null) return;
        if (pauseWhenStill && !isMovementKeyActive(client)) return;
        renderPhaseTime += 0.05F * PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (clip.isLoop() && clip.getLength() > 0.0F) {
            renderPhaseTime %= clip.getLength();
        }
    }

    private boolean isRenderPhaseFinished(AnimationClip clip) {
        return clip != null && !clip.isLoop() && renderPhaseTime >= clip.getLength();
    }

    /**
     * Maps a time into a clip's range: one-shot clips clamp to [0, length]; loop clips wrap with a
     * positive remainder, so for length 2.0 a time of -0.5 gives -0.5 + 2.0 = 1.5. Zero-length or
     * null clips give 0.
     */
    private float normalizeRenderTime(AnimationClip clip, float time) {
        if (clip == null || clip.getLength() <= 0.0F) return 0.0F;
        if (!clip.isLoop()) return Mth.clamp(time, 0.0F, clip.getLength());
        float normalized = time % clip.getLength();
        return normalized < 0.0F ? normalized + clip.getLength() : normalized;
    }

    /**
     * Returns every render field to its resting value, forgets the clips and clears the persistent
     * hand type, source hand and equip bridge, so the next trigger rebuilds the selection from
     * scratch.
     */
    private void deactivateRenderLocomotion() {
        renderLocomotionActive = false;
        renderPhaseTime = 0.0F;
        previousRenderPhaseTime = 0.0F;
        renderEntryBlend = 1.0F;
        previousRenderEntryBlend = 1.0F;
        clearRenderPhaseHandoff();
        renderSurfaceSwimHandoff = false;
        renderSurfaceSwimHandoffBlend = 1.0F;
        previousRenderSurfaceSwimHandoffBlend = 1.0F;
        renderDryOutHandoff = false;
        renderDryOutHandoffBlend = 1.0F;
        previousRenderDryOutHandoffBlend = 1.0F;
        phase = Phase.NONE;
        activeClip = null;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        clearEquipBridge();
    }

    private void clearRenderPhaseHandoff() {
        renderPhaseHandoffActive = false;
        renderPhaseHandoffClip = null;
        renderPhaseHandoffTime = 0.0F;
        renderPhaseHandoffBlend = 1.0F;
        previousRenderPhaseHandoffBlend = 1.0F;
    }

    /**
     * Starts the intro on the shared handler: the source hand, arm mask and one-shot playback are
     * set before playing so the clip starts on the right arm.
     */
    private void startStartPhase() {
        if (startClip == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setLoopSpeedParams(1f, 0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(startClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0.0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
        // With an off-hand item present, the start clip may begin at the time of its start effect
        // instead of 0.
        Float startTime = resolveStartClipTime(client);
        float resolvedStartTime = startTime != null ? startTime.floatValue() : 0.0f;
        // If any clip is still visible on the handler (playing or blending out), the start is
        // rebased from that pose and returns to the clip's origin, so switching from another
        // animation does not jump.
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(startClip, speedMultiplier, false, resolvedStartTime);
        } else if (resolvedStartTime > 0.0f) {
            handler.playAtTime(startClip, speedMultiplier, true, false, resolvedStartTime);
        } else {
            handler.play(startClip, speedMultiplier, true, false);
        }
        phase = Phase.START;
        activeClip = startClip;
        logPhaseTransition("start", startClip, startTime);
    }

    private void startLoopPhase() {
        startLoopPhase(false);
    }

    /**
     * exactStartHandoff asks the handler to switch from the start clip to the loop within the
     * current tick; ordinary entries play the loop from 0.
     */
    private void startLoopPhase(boolean exactStartHandoff) {
        if (loopClip == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setLoopSpeedParams(1f, 0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(loopClip));
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        if (exactStartHandoff) {
            boolean handedOff = handler.handoffToLoopAtCurrentTick(
                    loopClip,
                    speedMultiplier,
                    0.05F,
                    PunchyAnimationManager.ANIMATION_SPEED
            );
            if (!handedOff && handler.isPlaying()) {
                // Keep the visible Start pose alive until the shared renderer loop can switch this frame.
                return;
            }
            // A successful exact handoff keeps the continuous timing; the pause flag still follows
            // the movement keys because the loop only advances while moving.
            if (handedOff) {
                handler.setPaused(!isMovementKeyActive(client));
                phase = Phase.LOOP;
                activeClip = loopClip;
                logPhaseTransition("loop_handoff", loopClip);
                return;
            }
        }
        // Fallback path: reached when no exact handoff was requested, or it failed and nothing is
        // playing any more.
        handler.setLooping(true);
        handler.setPaused(!isMovementKeyActive(client));
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(loopClip, speedMultiplier, false, 0.0f);
        } else {
            handler.play(loopClip, speedMultiplier, true, false);
        }
        phase = Phase.LOOP;
        activeClip = loopClip;
        logPhaseTransition("loop", loopClip);
    }

    /**
     * Plays the outro; without an end clip the state is simply reset. The end is rebased at the
     * faster end return speed when a pose is visible.
     */
    private void startEndPhase() {
        if (endClip == null) {
            resetState();
            return;
        }
        PunchyAnimationManager.setSourceHand(Minecraft.getInstance(), resolveWalkOnWaterSourceHand(Minecraft.getInstance()));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // Captured before the end clip is configured and played, so the check below reflects what
        // the second arm was running during the loop.
        AnimationClip secondaryBeforeEnd = handler.getSecondaryClip();
        HumanoidArm secondaryArmBeforeEnd = handler.getSecondaryArm();
        handler.setLoopSpeedParams(1f, 0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(Minecraft.getInstance()));
        handler.setActiveArm(resolveActiveArmForClip(endClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_END);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(endClip, speedMultiplier, false, 0.0f);
        } else {
            handler.play(endClip, speedMultiplier, true, false);
        }
        // A second arm that was running a walk-on-water phase moves on to the end clip too,
        // unless that arm is blocked.
        if (isWalkOnWaterPhaseClip(secondaryBeforeEnd) && secondaryArmBeforeEnd != null) {
            if (!isArmBlockedByWalkOnWaterFlag(Minecraft.getInstance(), secondaryArmBeforeEnd)) {
                handler.setSecondaryClipAtTime(
                        endClip,
                        secondaryArmBeforeEnd,
                        speedMultiplier,
                        0.0f
                );
                handler.setSecondaryPaused(false);
            } else {
                handler.clearSecondaryClip();
            }
        }
        phase = Phase.END;
        activeClip = endClip;
        logPhaseTransition("end", endClip);
    }

    /**
     * immediate selects stopWithoutClear over a blend-out; the handler is only stopped when its
     * current clip is one of ours, so a foreign clip keeps playing.
     */
    private void stopAndReset(boolean immediate) {
        if (phase == Phase.NONE) {
            resetState();
            return;
        }
        // Remembered so isActiveOrHandingOff and isCurrentPoseOwnedByWalkOnWater still claim the
        // pose until this clip stops or blends out.
        handoffClip = activeClip;
        if (ownsCurrentClip()) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (immediate) {
                PunchyAnimationManager.POSE_HANDLER.stopWithoutClear();
            } else {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        resetState();
    }

    /**
     * Clears local state and the handler's secondary clip without stopping the primary clip;
     * callers that need the primary stopped do so first.
     */
    private void resetState() {
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        phase = Phase.NONE;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        activeClip = null;
        lastStack = ItemStack.EMPTY;
        lastLoggedPhase = Phase.NONE;
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
        pauseLoopAfterResumeBlend = false;
        inWaterTriggerGapTicks = 0;
        unsupportedWaterGraceTicks = 0;
        handoffClip = null;
        clearEquipBridge();
    }

    /**
     * Harder teardown for the disabling-item case: the handler's secondary clip and looping are
     * cleared even when a foreign clip owns it, and an owned clip stops without a blend-out.
     */
    private void forceDisableReset() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler != null) {
            handler.clearSecondaryClip();
            handler.setLooping(false);
            if (ownsCurrentClip()) {
                handler.stopWithoutClear();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        handoffClip = null;
        clearEquipBridge();
        resetState();
    }

    /**
     * Suppressed exactly when no arm resolves, which resolveWalkOnWaterActiveArm returns only when
     * both hands hold disabling items.
     */
    private boolean isWalkOnWaterSuppressedByFishingRod(Minecraft client) {
        HumanoidArm arm = resolveWalkOnWaterActiveArm(client);
        boolean suppressed = arm == null;
        if (client != null && client.player != null) {
            debugWalkOnWater("suppressCheck",
                    "suppressed=" + suppressed
                            + " main=" + stackId(client.player.getMainHandItem())
                            + " off=" + stackId(client.player.getOffhandItem())
                            + " mainDisabled=" + hasFishingRodWalkDisable(client.player.getMainHandItem())
                            + " offDisabled=" + hasFishingRodWalkDisable(client.player.getOffhandItem())
                            + " resolvedArm=" + arm);
        }
        return suppressed;
    }

    private boolean hasFishingRodWalkDisable(net.minecraft.world.item.ItemStack stack) {
        return PunchyTuningConfig.isWalkOnWaterDisabledForStack(stack);
    }

    /**
     * All three clip names from the entry must resolve, each with the item's preferred mix option;
     * any missing clip yields INVALID so a partial set never plays.
     */
    private WalkOnWaterSelection resolveSelection(
            Minecraft client,
            net.minecraft.world.item.ItemStack stack,
            PunchyTuningConfig.CustomAnimationEntry entry
    ) {
        if (client == null || entry == null) {
            return WalkOnWaterSelection.INVALID;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return WalkOnWaterSelection.INVALID;
        }
        return new WalkOnWaterSelection(start, loop, end);
    }

    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * Returns the first matching reason; the checks run from cheapest disqualifiers to block
     * sampling, and the reason string feeds the gap logic, which treats "no_shallow_water_sample"
     * specially.
     */
    private TriggerState evaluateTrigger(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return new TriggerState(false, "client_or_player_missing");
        }
        if (client.player.isSpectator() || !client.player.isAlive()) {
            return new TriggerState(false, "spectator_or_dead");
        }
        if (client.player.isSwimming()) {
            return new TriggerState(false, "swimming_or_submerged");
        }
        if (client.player.getAbilities().flying || client.player.isFallFlying() || client.player.getVehicle() != null) {
            return new TriggerState(false, "flying_or_vehicle");
        }
        // Checked before the underwater test so standing on the floor of deeper water still counts
        // as active instead of being rejected as submerged.
        if (shouldTriggerOnSolidUnderwaterFloor(client)) {
            return new TriggerState(true, "supported_underwater_floor");
        }
        if (client.player.isUnderWater() || client.player.isEyeInFluid(FluidTags.WATER)) {
            return new TriggerState(false, "swimming_or_submerged");
        }

        Level level = client.level;
        AABB bounds = client.player.getBoundingBox();
        // 27 sample points: three heights just above the feet times a 3 × 3 grid inset from the
        // box edges; for a 0.6-wide box the inset is min(0.20, 0.15) = 0.15.
        double[] sampleYs = new double[] {
                bounds.minY + 0.01D,
                bounds.minY + 0.08D,
                bounds.minY + 0.16D
        };
        double insetX = Math.min(0.20D, bounds.getXsize() * 0.25D);
        double insetZ = Math.min(0.20D, bounds.getZsize() * 0.25D);
        double[] sampleXs = new double[] {
                bounds.minX + insetX,
                bounds.maxX - insetX,
                (bounds.minX + bounds.maxX) * 0.5D
        };
        double[] sampleZs = new double[] {
                bounds.minZ + insetZ,
                bounds.maxZ - insetZ,
                (bounds.minZ + bounds.maxZ) * 0.5D
        };
        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    BlockPos waterPos = BlockPos.containing(sampleX, sampleY, sampleZ);
                    FluidState fluidState = level.getFluidState(waterPos);
                    // A hit needs a water block with no water above or below it and a solid block
                    // beneath, which is a single layer of water resting on ground; the first hit's
                    // coordinates go into the reason.
                    if (!fluidState.is(FluidTags.WATER)) {
                        continue;
                    }
                    if (level.getFluidState(waterPos.above()).is(FluidTags.WATER)) {
                        continue;
                    }
                    if (level.getFluidState(waterPos.below()).is(FluidTags.WATER)) {
                        continue;
                    }
                    if (level.getBlockState(waterPos.below()).isSolid()) {
                        String reason = "water@"
                                + waterPos.getX() + "," + waterPos.getY() + "," + waterPos.getZ()
                                + " below=" + waterPos.below().getX() + "," + waterPos.below().getY() + "," + waterPos.below().getZ();
                        return new TriggerState(true, reason);
                    }
                }
            }
        }
        return new TriggerState(false, "no_shallow_water_sample");
    }

    /**
     * Active when the player is underwater or has eyes in water, stands on a solid block and
     * touches water at any sampled height.
     */
    private boolean shouldTriggerOnSolidUnderwaterFloor(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        if (!client.player.isUnderWater() && !client.player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        if (!hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Keeps the trigger active for up to 20 ticks after it drops, so brief losses of the
     * shallow-water samples do not restart the clips. It resets on any active trigger.
     */
    private TriggerState applyInWaterTriggerGap(Minecraft client, TriggerState triggerState) {
        if (triggerState == null) {
            inWaterTriggerGapTicks = 0;
            return new TriggerState(false, "null_trigger_state");
        }
        if (triggerState.active()) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        // Other reasons (for example a vehicle or flight) only hold while the player has left
        // support but still touches water and something is running; otherwise the counter resets
        // and the reason passes through.
        if (!"no_shallow_water_sample".equals(triggerState.reason())) {
            if (shouldHoldTriggerAfterLosingSupport(client, triggerState)
                    && inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
                inWaterTriggerGapTicks++;
                return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
            }
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        // A missing shallow-water sample is only bridged while a phase runs or is suspended, and
        // only while water is still touching the box without the player swimming or submerged.
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (!hasWaterContact(client)) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        // Holding returns reasons "gap_in_water_1" to "gap_in_water_20";
        // shouldPauseForInWaterGapWithoutSupport recognises them by that prefix.
        if (inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
            inWaterTriggerGapTicks++;
            return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
        }
        return triggerState;
    }

    /**
     * Second grace applied after the gap: while something runs and the player is above water with
     * no solid block under the feet but water touching the box, it grants up to 20 more active
     * ticks.
     */
    private TriggerState applyUnsupportedWaterGrace(Minecraft client, TriggerState triggerState) {
        if (client == null || client.player == null || client.level == null) {
            unsupportedWaterGraceTicks = 0;
            return triggerState == null ? new TriggerState(false, "null_trigger_state") : triggerState;
        }
        if (triggerState != null && triggerState.active()) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (client.player.isSwimming()
                || client.player.isUnderWater()
                || client.player.isEyeInFluid(FluidTags.WATER)) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (!hasSolidSupportAtFeet(client) && hasWaterContactAnyDepth(client)) {
            // Once the counter reaches 20 it is left there, so this grace does not repeat until an
            // active trigger, support or submersion resets it.
            if (unsupportedWaterGraceTicks < IN_WATER_TRIGGER_GAP_TICKS) {
                unsupportedWaterGraceTicks++;
                return new TriggerState(true, "unsupported_water_grace_" + unsupportedWaterGraceTicks);
            }
            return triggerState;
        }
        unsupportedWaterGraceTicks = 0;
        return triggerState;
    }

    /**
     * True when something is running, the trigger is inactive, the player is not swimming or
     * submerged, nothing solid is underfoot and water still touches the box.
     */
    private boolean shouldHoldTriggerAfterLosingSupport(Minecraft client, TriggerState triggerState) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            return false;
        }
        if (triggerState == null || triggerState.active()) {
            return false;
        }
        if (client.player.isSwimming()
                || client.player.isUnderWater()
                || client.player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    private boolean shouldPauseForInWaterGapWithoutSupport(Minecraft client, TriggerState triggerState) {
        return triggerState != null
                && triggerState.active()
                && triggerState.reason() != null
                && triggerState.reason().startsWith("gap_in_water_")
                && !hasSolidSupportAtFeet(client);
    }

    /**
     * Water contact for the gap logic only counts while not swimming, underwater or with eyes in
     * water.
     */
    private boolean hasWaterContact(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        if (client.player.isSwimming() || client.player.isUnderWater() || client.player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Like the shallow-water scan but adds a fourth sample height, min(maxY − 0.05, minY + 0.45),
     * so deeper water around the legs is also found; for a 1.8-tall box that is minY + 0.45. Any
     * water block returns true.
     */
    private boolean hasWaterContactAnyDepth(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        Level level = client.level;
        AABB bounds = client.player.getBoundingBox();
        double[] sampleYs = new double[] {
                bounds.minY + 0.01D,
                bounds.minY + 0.08D,
                bounds.minY + 0.16D,
                Math.min(bounds.maxY - 0.05D, bounds.minY + 0.45D)
        };
        double insetX = Math.min(0.20D, bounds.getXsize() * 0.25D);
        double insetZ = Math.min(0.20D, bounds.getZsize() * 0.25D);
        double[] sampleXs = new double[] {
                bounds.minX + insetX,
                bounds.maxX - insetX,
                (bounds.minX + bounds.maxX) * 0.5D
        };
        double[] sampleZs = new double[] {
                bounds.minZ + insetZ,
                bounds.maxZ - insetZ,
                (bounds.minZ + bounds.maxZ) * 0.5D
        };
        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    BlockPos worldPos = BlockPos.containing(sampleX, sampleY, sampleZ);
                    if (level.getFluidState(worldPos).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Leaving support with water around the legs hands the arms over to swimming instead of
     * playing the end clip; idle state, swimming or support answer false.
     */
    private boolean shouldHandOffToSwimAbove(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        if (phase == Phase.NONE) {
            return false;
        }
        if (client.player.isSwimming() || client.player.isUnderWater() || client.player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Samples 0.05 below the feet on the same inset 3 × 3 grid; any solid block state counts as
     * support.
     */
    private boolean hasSolidSupportAtFeet(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        Level level = client.level;
        AABB bounds = client.player.getBoundingBox();
        double sampleY = bounds.minY - 0.05D;
        double insetX = Math.min(0.20D, bounds.getXsize() * 0.25D);
        double insetZ = Math.min(0.20D, bounds.getZsize() * 0.25D);
        double[] sampleXs = new double[] {
                bounds.minX + insetX,
                bounds.maxX - insetX,
                (bounds.minX + bounds.maxX) * 0.5D
        };
        double[] sampleZs = new double[] {
                bounds.minZ + insetZ,
                bounds.maxZ - insetZ,
                (bounds.minZ + bounds.maxZ) * 0.5D
        };
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.containing(sampleX, sampleY, sampleZ);
                if (level.getBlockState(supportPos).isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Owned when the handler's current clip is any of the four clips held here, compared by
     * identity.
     */
    private boolean ownsCurrentClip() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return current != null
                && (current == activeClip
                    || current == startClip
                    || current == loopClip
                    || current == endClip);
    }

    private boolean isPlaying(AnimationClip clip) {
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * A clip that is not playing counts as at its end, so a finished start clip still triggers the
     * loop handoff; zero-length clips also count.
     */
    private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
        if (!isPlaying(clip)) {
            return true;
        }
        float length = clip.getLength();
        return length <= 0.0F
                || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0F, length - leadSeconds);
    }

    /**
     * Only compares the current clip, so a clip blending out still counts.
     */
    private boolean isCurrentOrBlending(AnimationClip clip) {
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * A pose exists to rebase from while the handler has a current clip that is playing or
     * blending out.
     */
    private boolean hasPoseToRebase(PoseHandler handler) {
        return handler != null
                && handler.getCurrentClip() != null
                && (handler.isPlaying() || handler.isBlendOutActive());
    }

    /**
     * Records phase and time every tick the handler still plays our active clip, so a later
     * suspension resumes from the last owned time.
     */
    private void captureOwnedPhaseTime() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getCurrentClip() != activeClip) {
            return;
        }
        if (!handler.isPlaying() && !handler.isBlendOutActive()) {
            return;
        }
        suspendedPhase = phase;
        suspendedTime = handler.getCurrentTime();
    }

    /**
     * Yield only while a phase runs and the handler plays a clip that is none of ours.
     */
    private boolean shouldYieldToForeignClip() {
        if (phase == Phase.NONE) {
            return false;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current == null) {
            return false;
        }
        if (current == startClip || current == loopClip || current == endClip) {
            return false;
        }
        return handler.isPlaying();
    }

    private void suspendForForeignClip() {
        if (!suspendedByForeignClip) {
            suspendedByForeignClip = true;
            suspendedPhase = phase;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // During an equip transition the suspended clip continues on the bridge from the last
        // captured time.
        if (HandEquipStateMachine.isEquipInProgress()) {
            activateEquipBridge(activeClip, suspendedTime);
        }
        // When our clip already runs as the secondary clip and the foreign clip uses both hands,
        // the secondary copy is removed and no opposite-arm copy is made.
        if (handler != null && handler.getSecondaryClip() == activeClip) {
            AnimationClip foreign = handler.getCurrentClip();
            if (PunchyAnimationManager.hasAnyDualHandedEffect(foreign)) {
                handler.clearSecondaryClip();
                return;
            }
        }
        // During an off-hand equip transition the opposite arm is left to that transition.
        if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            keepOppositeArmWalkingOnWater();
        }
    }

    /**
     * Does nothing while a foreign clip still plays. Otherwise it takes time and phase from any
     * secondary copy still running, so the resume matches what was visible.
     */
    private void resumeFromSuspendedState(boolean triggerActive) {
        if (shouldYieldToForeignClip()) {
            return;
        }
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        debugWalkOnWater("resume", "trigger=" + triggerActive
                + " suspendedPhase=" + suspendedPhase
                + " resumePhase=" + resumePhase
                + " suspendedTime=" + suspendedTime
                + " active=" + clipName(activeClip)
                + " secondary=" + clipName(PunchyAnimationManager.POSE_HANDLER.getSecondaryClip()));
        // Only START and LOOP resume; a lost trigger starts END unless END is already the phase,
        // and a suspended END with an active trigger just clears the suspension.
        boolean resumeAllowed = triggerActive && (resumePhase == Phase.START || resumePhase == Phase.LOOP);
        if (resumeAllowed) {
            resumePhaseClip(resumePhase, suspendedTime);
        } else if (!triggerActive && phase != Phase.END) {
            startEndPhase();
        }
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
        clearEquipBridge();
        if (!resumeAllowed) {
            pauseLoopAfterResumeBlend = false;
        }
    }

    private void resumeDuringHandIn() {
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        if (resumePhase != Phase.START && resumePhase != Phase.LOOP) {
            resumePhase = suspendedPhase;
        }
        Minecraft client = Minecraft.getInstance();
        HumanoidArm offArm = (client == null || client.player == null)
                ? null : resolveArm(client.player, InteractionHand.OFF_HAND);
        if (offArm != null) {
            resumePhaseClipWithExplicitOffhand(resumePhase, suspendedTime, offArm);
        } else {
            resumePhaseClip(resumePhase, suspendedTime);
        }
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
    }

    /**
     * Public entry for resuming the main-hand clip right after an equip; it uses the raw trigger
     * without grace and leaves the suspension in place when the trigger is off or the phase is not
     * START or LOOP.
     */
    public void reattachMainhandAfterEquip(LocalPlayer player) {
        if (player == null || !suspendedByForeignClip) return;
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) return;
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        if (!triggerActiveNow()) return;
        if (resumePhase != Phase.START && resumePhase != Phase.LOOP) return;
        resumePhaseClip(resumePhase, suspendedTime);
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0f;
    }

    /**
     * Only a secondary copy of the active clip is trusted as the source of the suspended time;
     * negative times are clamped to 0.
     */
    private void syncSuspendedTimeFromBackgroundClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getSecondaryClip() != activeClip) {
            return;
        }
        suspendedTime = Math.max(0f, handler.getSecondaryTime());
    }

    /**
     * A secondary clip matching the loop or start clip overrides the recorded phase; anything else
     * falls back to suspendedPhase.
     */
    private Phase resolveResumePhaseFromBackgroundClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return suspendedPhase;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return suspendedPhase;
        }
        if (secondary == loopClip) {
            return Phase.LOOP;
        }
        if (secondary == startClip) {
            return Phase.START;
        }
        return suspendedPhase;
    }

    /**
     * Restarts START or LOOP at a given time; any other phase, or a missing clip, restarts the
     * start phase if the raw trigger is active and otherwise resets.
     */
    private void resumePhaseClip(Phase phaseToResume, float time) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // A secondary copy of our own clip is removed first so the resumed primary clip is not
        // doubled on the other arm.
        if (isWalkOnWaterPhaseClip(handler.getSecondaryClip())) {
            handler.clearSecondaryClip();
        }
        handler.setLoopSpeedParams(1f, 0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(clip));
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        boolean pausedLoop = phaseToResume == Phase.LOOP && !isMovementKeyActive(client);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0f, time);
        // With an equip bridge the arm already shows the clip at this time, so it plays directly;
        // right after an equip it blends in over 0.2 s; otherwise it rebases from the current
        // pose.
        if (equipBridgeActive) {
            handler.playAtTime(clip, speedMultiplier, true, false, startAt);
        } else if (HandEquipStateMachine.wasEquipTransitionRecent(client, 1)) {
            handler.setBlendInDurationNext(EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS);
            handler.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, startAt);
        } else {
            // Rebase from the current pose and return to the clip's origin.
            handler.setBlendInDurationNext(0.0f);
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        }
        // The loop is always resumed unpaused; a standing player is paused later, once the rebase
        // return is done, by the LOOP case in tick.
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(phaseToResume == Phase.START ? "resume_start" : "resume_loop", clip, startAt);
    }

    private void resumePhaseClipWithExplicitOffhand(Phase phaseToResume, float time, HumanoidArm offArm) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }
        Minecraft client = Minecraft.getInstance();
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.clearRequestedArmFilters();
        handler.setLoopSpeedParams(1f, 0f);
        boolean dualHanded = !isAnyWalkOnWaterArmBlocked(client)
                && PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        debugWalkOnWater("resumeExplicitOffhand.begin", "phaseToResume=" + phaseToResume
                + " time=" + time
                + " offArm=" + offArm
                + " dualHanded=" + dualHanded
                + " current=" + clipName(handler.getCurrentClip())
                + " secondary=" + clipName(handler.getSecondaryClip())
                + " activeArm=" + handler.getActiveArm()
                + " secondaryArm=" + handler.getSecondaryArm());
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(dualHanded ? null : resolveActiveArm());
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0.0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0f, time);
        // Rebase from the current pose, keeping the suspended time.
        handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
        handler.setRebaseUseBothArmsForNextPlay(dualHanded);
        handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        debugWalkOnWater("resumeExplicitOffhand.afterPlay", "current=" + clipName(handler.getCurrentClip())
                + " currentTime=" + handler.getCurrentTime()
                + " activeArm=" + handler.getActiveArm()
                + " secondary=" + clipName(handler.getSecondaryClip())
                + " secondaryArm=" + handler.getSecondaryArm());
        boolean pausedLoop = phaseToResume == Phase.LOOP && !isMovementKeyActive(client);
        if (!dualHanded) {
            float syncedTime = Math.max(0f, handler.getCurrentTime());
            if (!isArmBlockedByWalkOnWaterFlag(client, offArm)) {
                handler.setSecondaryClipAtTimeWithBlendFromCurrent(clip, offArm, speedMultiplier, syncedTime);
                handler.requestBlendInArm(offArm);
                handler.setSecondaryPaused(pausedLoop);
            } else {
                handler.clearSecondaryClip();
            }
            debugWalkOnWater("resumeExplicitOffhand.secondary", "syncedTime=" + syncedTime
                    + " secondary=" + clipName(handler.getSecondaryClip())
                    + " secondaryArm=" + handler.getSecondaryArm()
                    + " secondaryTime=" + handler.getSecondaryTime()
                    + " paused=" + pausedLoop);
        } else {
            handler.clearSecondaryClip();
        }
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client == null ? null : client.player);
        debugWalkOnWater("resumeExplicitOffhand.end", "current=" + clipName(handler.getCurrentClip())
                + " currentTime=" + handler.getCurrentTime()
                + " activeArm=" + handler.getActiveArm()
                + " secondary=" + clipName(handler.getSecondaryClip())
                + " secondaryArm=" + handler.getSecondaryArm()
                + " secondaryTime=" + handler.getSecondaryTime());
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(phaseToResume == Phase.START ? "resume_start_offhand" : "resume_loop_offhand", clip, Math.max(0f, handler.getCurrentTime()));
    }

    private boolean shouldSplitResumeFromOffhandBackground(PoseHandler handler, AnimationClip clip, Minecraft client) {
        if (handler == null || clip == null || client == null || client.player == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary != clip) {
            return false;
        }
        HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
        return offArm != null && handler.getSecondaryArm() == offArm;
    }

    /**
     * Raw trigger only: neither grace counter is applied or advanced.
     */
    private boolean triggerActiveNow() {
        Minecraft client = Minecraft.getInstance();
        return evaluateTrigger(client).active();
    }

    /**
     * Applies the in-water gap on top of the raw trigger; this advances the same counter tick
     * uses, so each call can consume one of the 20 gap ticks.
     */
    public boolean isTriggerActiveOrInGap(Minecraft client) {
        if (client == null) return false;
        return applyInWaterTriggerGap(client, evaluateTrigger(client)).active();
    }

    /**
     * While a foreign clip holds one arm, the walk-on-water clip keeps running on the other arm as
     * a secondary clip, unless the phase was END, an off-hand equip is visible or that arm is
     * blocked.
     */
    private void keepOppositeArmWalkingOnWater() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (suspendedPhase == Phase.END) {
            return;
        }
        if (isOffhandEquipCurrentlyVisible(handler)) {
            return;
        }
        boolean movementActive = isMovementKeyActive(Minecraft.getInstance());
        HumanoidArm foreignArm = handler.getActiveArm();
        if (foreignArm == null) {
            return;
        }
        // The free arm is the one opposite the foreign clip's arm; it is used only when our clip
        // drives both arms or exactly that arm.
        HumanoidArm overlapArm = foreignArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        HumanoidArm walkArm = resolveActiveArmForClip(activeClip);
        if (walkArm != null && overlapArm != walkArm) {
            return;
        }
        if (isArmBlockedByWalkOnWaterFlag(Minecraft.getInstance(), overlapArm)) {
            return;
        }

        // Already running there: only the pause state is refreshed, so the loop keeps freezing
        // while the player stands still.
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == activeClip && handler.getSecondaryArm() == overlapArm) {
            handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
            return;
        }

        // Start time is fitted into the clip: a 1.0 s loop suspended at 2.3 s starts at 0.3 s,
        // while a one-shot clip clamps to its length.
        float clipLength = activeClip.getLength();
        float startAt = Math.max(0f, suspendedTime);
        if (clipLength > 0.0F) {
            startAt = activeClip.isLoop() ? (startAt % clipLength) : Math.min(startAt, clipLength);
        }
        handler.setSecondaryClipAtTime(activeClip, overlapArm, PunchyAnimationManager.clipSpeedMultiplier(activeClip), startAt);
        handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
        debugWalkOnWater("keepOpposite", "active=" + clipName(activeClip)
                + " overlapArm=" + overlapArm
                + " startAt=" + startAt
                + " movement=" + movementActive);
    }

    /**
     * True when an equip clip plays on the off arm, either as the primary clip on both arms or
     * that arm, or as the secondary clip on that arm.
     */
    private boolean isOffhandEquipCurrentlyVisible(PoseHandler handler) {
        Minecraft client = Minecraft.getInstance();
        if (handler == null || client == null || client.player == null) {
            return false;
        }
        HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
        if (offArm == null) {
            return false;
        }

        AnimationClip current = handler.getCurrentClip();
        if (current != null && isEquipClip(current)) {
            if (handler.getActiveArm() == null || handler.getActiveArm() == offArm) {
                return true;
            }
        }

        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null
                && isEquipClip(secondary)
                && handler.getSecondaryArm() == offArm;
    }

    private boolean isHandInEquipClipActive() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current != null && handler.isPlaying() && isHandInClip(current)) {
            return true;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null && isHandInClip(secondary);
    }

    private boolean isHandInClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("hand_in") || normalized.startsWith("hand_in_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in");
    }

    /**
     * Matches "hand_in" or "hand_out" names, with or without a suffix after an underscore, after
     * trimming and lowercasing; other names fall back to the manager's named-clip check.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("hand_in")
                    || normalized.equals("hand_out")
                    || normalized.startsWith("hand_in_")
                    || normalized.startsWith("hand_out_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * Keeps only the latest snapshot and drops an event whose text repeats the previous one.
     */
    private void debugWalkOnWater(String event, String details) {
        String snapshot = event + "|" + details;
        if (snapshot.equals(lastDebugSnapshot)) {
            return;
        }
        lastDebugSnapshot = snapshot;
    }

    /**
     * Registry key of the item for debug text; empty stacks read "empty".
     */
    private String stackId(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "unknown" : id.toString();
    }

    /**
     * With an off-hand item, the end clip is cut once the handler time reaches its stop effect; no
     * effect, an empty off hand or a different clip answers false.
     */
    private boolean shouldStopEndClipEarly(Minecraft client) {
        if (client == null || client.player == null || endClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != endClip) {
            return false;
        }
        if (client.player.getOffhandItem() == null || client.player.getOffhandItem().isEmpty()) {
            return false;
        }
        Float stopTime = findTimelineEffectTime(endClip, END_STOP_WITH_OFFHAND_EFFECT);
        if (stopTime == null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= stopTime;
    }

    private Float resolveStartClipTime(Minecraft client) {
        if (client == null || client.player == null || startClip == null) {
            return null;
        }
        if (client.player.getOffhandItem() == null || client.player.getOffhandItem().isEmpty()) {
            return null;
        }
        Float startTime = findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT);
        if (startTime != null) {
            return startTime;
        }
        return findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT_ALIAS);
    }

    /**
     * Returns the time key of the first entry, in the map's iteration order, whose effect set
     * contains the name after trimming, ignoring case; null when none matches.
     */
    private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
        if (clip == null || effectName == null || effectName.isBlank()) {
            return null;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect != null && effectName.equalsIgnoreCase(effect.trim())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Forward, back, left and right keys only; jumping or sneaking does not count as movement.
     */
    private boolean isMovementKeyActive(Minecraft client) {
        if (client == null || client.options == null) {
            return false;
        }
        return client.options.keyUp.isDown()
                || client.options.keyDown.isDown()
                || client.options.keyLeft.isDown()
                || client.options.keyRight.isDown();
    }

    /**
     * Defers START until the equip finishes by recording a suspended START at time 0, so the
     * resume path starts it once no foreign clip plays.
     */
    private void suspendStartUntilEquipFinishes() {
        suspendedByForeignClip = true;
        suspendedPhase = Phase.START;
        suspendedTime = 0.0f;
        activeClip = startClip;
        debugWalkOnWater("deferStartForEquip", "clip=" + clipName(startClip));
    }

    /**
     * While active, the walk-on-water type is held on the source hand and removed from the other
     * hand; any other case clears both hands.
     */
    private void updatePersistentWalkOnWaterType(InteractionHand sourceHand, boolean active) {
        if (active && sourceHand != null) {
            InteractionHand otherHand = sourceHand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            ItemAnimationManager.clearPersistentType(otherHand, "walk_on_water_v2");
            ItemAnimationManager.setPersistentType(sourceHand, "walk_on_water_v2", true, true);
            return;
        }
        clearPersistentWalkOnWaterType();
    }

    private void clearPersistentWalkOnWaterType() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "walk_on_water_v2");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "walk_on_water_v2");
    }

    /**
     * A bridge already running is left alone so a repeated suspension does not reset its time.
     */
    private void activateEquipBridge(AnimationClip clip, float startTime) {
        if (clip == null || equipBridgeActive) {
            return;
        }
        equipBridgeActive = true;
        equipBridgeClip = clip;
        equipBridgeTime = Math.max(0.0f, startTime);
        previousEquipBridgeTime = equipBridgeTime;
        debugWalkOnWater("equipBridgeStart", "clip=" + clipName(clip) + " time=" + equipBridgeTime);
    }

    private void tickEquipBridge(Minecraft client) {
        if (!equipBridgeActive || equipBridgeClip == null) {
            return;
        }
        previousEquipBridgeTime = equipBridgeTime;
        // A suspended LOOP stays still while no movement key is held, matching the handler loop's
        // pause rule.
        if (suspendedPhase == Phase.LOOP && !isMovementKeyActive(client)) {
            suspendedTime = equipBridgeTime;
            return;
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0.0F) {
            return;
        }
        // One tick of 0.05 s times the speed multiplier; loops wrap and one-shot clips stop at
        // their length. The result is mirrored into suspendedTime for the resume.
        equipBridgeTime += 0.05F * PunchyAnimationManager.clipSpeedMultiplier(equipBridgeClip);
        equipBridgeTime = equipBridgeClip.isLoop() ? equipBridgeTime % length : Math.min(equipBridgeTime, length);
        suspendedTime = equipBridgeTime;
    }

    private void clearEquipBridge() {
        equipBridgeActive = false;
        equipBridgeClip = null;
        equipBridgeTime = 0.0f;
        previousEquipBridgeTime = 0.0f;
    }

    /**
     * Render-time hook for the equip bridge: samples the arm bone of the bridge clip at the
     * interpolated time and multiplies its transform onto the arm matrix, skipping arms the clip
     * does not drive.
     */
    public void applyEquipBridgeToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!equipBridgeActive || equipBridgeClip == null || matrix == null || arm == null) {
            return;
        }
        HumanoidArm activeArm = resolveActiveArmForClip(equipBridgeClip);
        if (activeArm != null && activeArm != arm) {
            return;
        }
        float time = interpolateEquipBridgeTime(partialTicks);
        String bone = (arm == HumanoidArm.LEFT) ? "left_arm" : "right_arm";
        PoseHandler.ExternalPose sampled = equipBridgeClip.isLoop()
                ? equipBridgeSampler.sampleClipPose(equipBridgeClip, bone, time)
                : equipBridgeSampler.sampleClipPoseClamped(equipBridgeClip, bone, time);
        if (sampled == null) {
            return;
        }
        EquipBridgePose pose = EquipBridgePose.from(sampled);
        // During START the bridge pose is weighted by the render entry blend, matching the fade-in
        // of the render pipeline.
        if (phase == Phase.START) {
            pose = pose.blendFromIdentity(Mth.lerp(partialTicks, previousRenderEntryBlend, renderEntryBlend));
        }
        // Post-multiplied onto the caller's matrix as translate, rotate Z, Y, X, then scale, so
        // for a point the scale is applied first and the translation last.
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    /**
     * Render-time pose for one arm: samples the active clip, cross-fades from the frozen outgoing
     * clip, then applies the entry fade or the foreground fade-out, and multiplies the result onto
     * the arm matrix.
     */
    public void applyRenderLocomotionToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!renderLocomotionPipeline || !renderLocomotionActive || activeClip == null || matrix == null || arm == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (isArmBlockedByWalkOnWaterFlag(client, arm)) {
            debugWalkOnWater("renderMask", "blockedArm=" + arm + " clip=" + clipName(activeClip));
            return;
        }
        HumanoidArm activeArm = resolveActiveArmForClip(activeClip);
        // An arm can be driven by the incoming clip, by the outgoing clip during a handoff, or
        // both; an arm driven by neither is left untouched.
        boolean incomingControlsArm = activeArm == null || activeArm == arm;
        HumanoidArm outgoingArm = renderPhaseHandoffClip == null ? null : resolveActiveArmForClip(renderPhaseHandoffClip);
        boolean outgoingControlsArm = renderPhaseHandoffActive && (outgoingArm == null || outgoingArm == arm);
        if (!incomingControlsArm && !outgoingControlsArm) {
            return;
        }
        String bone = (arm == HumanoidArm.LEFT) ? "left_arm" : "right_arm";
        EquipBridgePose incoming = incomingControlsArm ? sampleRenderPose(activeClip, bone, interpolateRenderPhaseTime(partialTicks, activeClip)) : null;
        EquipBridgePose outgoing = outgoingControlsArm
                ? sampleRenderPose(renderPhaseHandoffClip, bone, renderPhaseHandoffTime)
                : null;
        EquipBridgePose pose;
        // When the incoming clip does not drive this arm, blendTo receives null and fades the
        // outgoing pose toward identity instead.
        if (outgoing != null) {
            float handoff = Mth.lerp(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            pose = outgoing.blendTo(incoming, handoff);
        } else {
            pose = incoming;
        }
        if (pose == null) {
            return;
        }
        // The entry fade is skipped during a foreground handoff so the two identity blends do not
        // stack.
        if (phase == Phase.START && !isRenderHandoffToForeground()) {
            float entry = Mth.lerp(partialTicks, previousRenderEntryBlend, renderEntryBlend);
            pose = pose.blendFromIdentity(entry);
        }
        if (isRenderHandoffToForeground()) {
            float handoff = interpolateRenderForegroundHandoff(partialTicks);
            // Fading by 1 − handoff: at handoff 0.25 the pose keeps 75 percent of its offset,
            // reaching identity at 1.0.
            pose = pose.blendFromIdentity(1.0F - handoff);
        }
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    /**
     * Loop clips are sampled with wrap-around; one-shot clips with clamping, so a finished START
     * or END holds its last frame.
     */
    private EquipBridgePose sampleRenderPose(AnimationClip clip, String bone, float time) {
        if (clip == null || bone == null) {
            return null;
        }
        PoseHandler.ExternalPose sampled = clip.isLoop()
                ? renderLocomotionSampler.sampleClipPose(clip, bone, time)
                : renderLocomotionSampler.sampleClipPoseClamped(clip, bone, time);
        return sampled == null ? null : EquipBridgePose.from(sampled);
    }

    /**
     * One-shot clips interpolate directly; loop clips unwrap across a wrap so the time does not
     * sweep backwards through the cycle.
     */
    private float interpolateRenderPhaseTime(float partialTicks, AnimationClip clip) {
        if (clip == null || !clip.isLoop()) {
            return Mth.lerp(partialTicks, previousRenderPhaseTime, renderPhaseTime);
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return renderPhaseTime;
        }
        // Example with length 1.0: previous 0.9 and current 0.1 become 0.9 and 1.1, and at
        // partialTicks 0.5 the lerp is 1.0, which wraps to 0.0.
        float current = renderPhaseTime < previousRenderPhaseTime ? renderPhaseTime + length : renderPhaseTime;
        return Mth.lerp(partialTicks, previousRenderPhaseTime, current) % length;
    }

    public boolean isRenderLocomotionActive() {
        return renderLocomotionPipeline && renderLocomotionActive;
    }

    /**
     * Starts fading the render pose to identity for a swim animation; refused when inactive or
     * when a foreground handoff is already running. Any phase cross-fade is dropped.
     */
    public boolean beginSurfaceSwimHandoff() {
        if (!isRenderLocomotionActive() || activeClip == null || isRenderHandoffToForeground()) {
            return false;
        }
        renderSurfaceSwimHandoff = true;
        renderSurfaceSwimHandoffBlend = 0.0F;
        previousRenderSurfaceSwimHandoffBlend = 0.0F;
        clearRenderPhaseHandoff();
        return true;
    }

    /**
     * Same as the swim handoff but for drying out; when both flags are set the dry-out weight is
     * the one advanced and sampled.
     */
    public boolean beginDryOutHandoff() {
        if (!isRenderLocomotionActive() || activeClip == null || isRenderHandoffToForeground()) {
            return false;
        }
        renderDryOutHandoff = true;
        renderDryOutHandoffBlend = 0.0F;
        previousRenderDryOutHandoffBlend = 0.0F;
        clearRenderPhaseHandoff();
        return true;
    }

    public boolean isRenderEntryBlending() {
        return isRenderLocomotionActive() && phase == Phase.START && renderEntryBlend < 1.0F;
    }

    /**
     * Effects are checked at the interpolated phase time of the active clip, so they line up with
     * the sampled pose.
     */
    public boolean isRenderTimelineEffectActive(String effectName, float partialTicks) {
        if (!isRenderLocomotionActive() || activeClip == null || effectName == null) {
            return false;
        }
        return activeClip.isEffectActive(effectName, interpolateRenderPhaseTime(partialTicks, activeClip));
    }

    /**
     * Blocked arms and arms the active clip does not drive never report the effect.
     */
    public boolean isRenderTimelineEffectActiveForArm(String effectName, float partialTicks, HumanoidArm arm) {
        if (arm == null || isArmBlockedByWalkOnWaterFlag(Minecraft.getInstance(), arm)) {
            return false;
        }
        HumanoidArm activeArm = activeClip == null ? null : resolveActiveArmForClip(activeClip);
        return (activeArm == null || activeArm == arm)
                && isRenderTimelineEffectActive(effectName, partialTicks);
    }

    /**
     * 1.0 keeps arm tuning and 0.0 disables it where a "disable_arm_tuning" effect is active;
     * during a phase handoff the outgoing and incoming values are lerped, so 0 to 1 at handoff 0.5
     * gives 0.5.
     */
    public float getRenderArmTuningFactor(float partialTicks, HumanoidArm arm) {
        if (!isRenderLocomotionActive() || arm == null
                || isArmBlockedByWalkOnWaterFlag(Minecraft.getInstance(), arm)) {
            return 1.0F;
        }
        float incoming = isRenderTimelineEffectActiveForArm("disable_arm_tuning", partialTicks, arm) ? 0.0F : 1.0F;
        if (renderPhaseHandoffActive && renderPhaseHandoffClip != null) {
            HumanoidArm outgoingArm = resolveActiveArmForClip(renderPhaseHandoffClip);
            boolean outgoingControlsArm = outgoingArm == null || outgoingArm == arm;
            float outgoing = outgoingControlsArm
                    && renderPhaseHandoffClip.isEffectActive("disable_arm_tuning", renderPhaseHandoffTime)
                    ? 0.0F : 1.0F;
            float handoff = Mth.lerp(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            return blendForegroundHandoffTuningToIdentity(Mth.lerp(Mth.clamp(handoff, 0.0F, 1.0F), outgoing, incoming),
                    partialTicks);
        }
        return blendForegroundHandoffTuningToIdentity(incoming, partialTicks);
    }

    private boolean isRenderHandoffToForeground() {
        return renderSurfaceSwimHandoff || renderDryOutHandoff;
    }

    private float interpolateRenderForegroundHandoff(float partialTicks) {
        return renderDryOutHandoff
                ? Mth.lerp(partialTicks, previousRenderDryOutHandoffBlend, renderDryOutHandoffBlend)
                : Mth.lerp(partialTicks, previousRenderSurfaceSwimHandoffBlend, renderSurfaceSwimHandoffBlend);
    }

    /**
     * During a foreground handoff the factor is pulled toward 1.0 with the fade, so arm tuning
     * returns fully by the time the pose reaches identity.
     */
    private float blendForegroundHandoffTuningToIdentity(float value, float partialTicks) {
        if (!isRenderHandoffToForeground()) {
            return value;
        }
        float handoff = interpolateRenderForegroundHandoff(partialTicks);
        return Mth.lerp(Mth.clamp(handoff, 0.0F, 1.0F), value, 1.0F);
    }

    /**
     * Same wrap-aware interpolation as interpolateRenderPhaseTime, applied to the bridge time.
     */
    private float interpolateEquipBridgeTime(float partialTicks) {
        if (equipBridgeClip == null || !equipBridgeClip.isLoop()) {
            return Mth.lerp(partialTicks, previousEquipBridgeTime, equipBridgeTime);
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0.0F) {
            return equipBridgeTime;
        }
        float current = equipBridgeTime < previousEquipBridgeTime ? equipBridgeTime + length : equipBridgeTime;
        return Mth.lerp(partialTicks, previousEquipBridgeTime, current) % length;
    }

    /**
     * Arm transform as translation, Euler rotation in degrees and per-axis scale, in the form
     * composed by the apply…ToMatrix methods.
     */
    private record EquipBridgePose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        /**
         * Scales translation and rotation by t and lerps scale from 1: t = 0.25 on rotation (40,
         * 0, 0) gives (10, 0, 0), and scale 2 gives 1.25.
         */
        private EquipBridgePose blendFromIdentity(float weight) {
            float t = Mth.clamp(weight, 0.0F, 1.0F);
            return new EquipBridgePose(
                    new Vector3f(position).mul(t),
                    new Vector3f(rotationDegrees).mul(t),
                    new Vector3f(1.0F).lerp(scale, t));
        }

        /**
         * Component-wise lerp from this pose to the target; a null target fades this pose to
         * identity instead.
         */
        private EquipBridgePose blendTo(EquipBridgePose target, float weight) {
            float t = Mth.clamp(weight, 0.0F, 1.0F);
            if (target == null) {
                return blendFromIdentity(1.0F - t);
            }
            return new EquipBridgePose(
                    new Vector3f(position).lerp(target.position, t),
                    new Vector3f(rotationDegrees).lerp(target.rotationDegrees, t),
                    new Vector3f(scale).lerp(target.scale, t));
        }

        private static EquipBridgePose from(PoseHandler.ExternalPose pose) {
            if (!pose.isLegacy()) {
                return new EquipBridgePose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale()));
            }
            // Legacy poses carry a matrix: the rotation is read from it without normalization,
            // normalized, turned into Z-Y-X Euler angles and converted from radians to degrees,
            // matching the rotateZ, rotateY, rotateX order used when rebuilding.
            Matrix4f transform = pose.legacyTransform();
            Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf())
                    .normalize()
                    .getEulerAnglesZYX(new Vector3f())
                    .mul((float) (180.0F / Math.PI));
            return new EquipBridgePose(
                    transform.getTranslation(new Vector3f()),
                    rotation,
                    transform.getScale(new Vector3f()));
        }
    }

    private HumanoidArm resolveActiveArm() {
        return resolveWalkOnWaterActiveArm(Minecraft.getInstance());
    }

    /**
     * Maps the resolved arm back to a hand by comparing it with the main-hand arm; no arm means no
     * source hand and an empty stack in tick.
     */
    private InteractionHand resolveWalkOnWaterSourceHand(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        HumanoidArm activeArm = resolveWalkOnWaterActiveArm(client);
        if (activeArm == null) {
            return null;
        }
        return activeArm == resolveArm(client.player, InteractionHand.MAIN_HAND)
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }

    /**
     * A disabling item on one hand moves the animation to the other hand's arm; with neither
     * disabled the manager's use arm for the main hand decides, and with both disabled the result
     * is null.
     */
    private HumanoidArm resolveWalkOnWaterActiveArm(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        HumanoidArm mainArm = resolveArm(client.player, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
        boolean mainBlocked = hasFishingRodWalkDisable(client.player.getMainHandItem());
        boolean offBlocked = hasFishingRodWalkDisable(client.player.getOffhandItem());
        if (mainBlocked && offBlocked) {
            debugWalkOnWater("resolveArm", "both_arms_blocked=true");
            return null;
        }
        if (mainBlocked) {
            return offArm;
        }
        if (offBlocked) {
            return mainArm;
        }
        HumanoidArm resolved = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        debugWalkOnWater("resolveArm", "mainBlocked=" + mainBlocked
                + " offBlocked=" + offBlocked
                + " resolved=" + resolved);
        return resolved;
    }

    /**
     * Reports whether the item in the hand on that arm disables walk-on-water; arms are mapped
     * through the player's main-arm setting.
     */
    private boolean isArmBlockedByWalkOnWaterFlag(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return false;
        }
        HumanoidArm mainArm = resolveArm(client.player, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
        if (arm == mainArm) {
            return hasFishingRodWalkDisable(client.player.getMainHandItem());
        }
        if (arm == offArm) {
            return hasFishingRodWalkDisable(client.player.getOffhandItem());
        }
        return false;
    }

    /**
     * Right-handed players have the main hand on the right arm and the off hand on the left;
     * left-handed players have these swapped.
     */
    private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
        if (player == null || hand == null) {
            return null;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (hand == InteractionHand.MAIN_HAND) {
            return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }
        return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * Null means both arms. A disabling item on either hand forces a single arm even for clips
     * that are dual-handed at time 0.
     */
    private HumanoidArm resolveActiveArmForClip(AnimationClip clip) {
        if (isAnyWalkOnWaterArmBlocked(Minecraft.getInstance())) {
            return resolveActiveArm();
        }
        if (PunchyAnimationManager.isDualHandedActive(Minecraft.getInstance(), clip, 0.0F)) {
            return null;
        }
        return resolveActiveArm();
    }

    private boolean isAnyWalkOnWaterArmBlocked(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        return hasFishingRodWalkDisable(client.player.getMainHandItem())
                || hasFishingRodWalkDisable(client.player.getOffhandItem());
    }

    private boolean hasStackChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        return !ItemStack.isSameItemSameComponents(prev, now);
    }

    /**
     * Empty or null stacks map to the shared empty stack instead of a copy.
     */
    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copy();
    }

    /**
     * Identity comparison of all three clips; INVALID and null never match.
     */
    private boolean matchesActiveSelection(WalkOnWaterSelection selection) {
        if (selection == null || !selection.isValid()) {
            return false;
        }
        return selection.start() == startClip
                && selection.loop() == loopClip
                && selection.end() == endClip;
    }

    private boolean isWalkOnWaterPhaseClip(AnimationClip clip) {
        return clip != null && (clip == startClip || clip == loopClip || clip == endClip);
    }

    /**
     * With the render pipeline the handler is never driven, so this always answers false;
     * otherwise ownership extends through the blend-out of the clip remembered by stopAndReset.
     */
    public boolean isCurrentPoseOwnedByWalkOnWater() {
        if (renderLocomotionPipeline) {
            return false;
        }
        if (phase != Phase.NONE && ownsCurrentClip()) {
            return true;
        }
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip
                && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    /**
     * Render pipeline: true while its state is active. Otherwise true while a phase runs, a
     * suspension is pending or the handed-off clip is still visible.
     */
    public boolean isActiveOrHandingOff() {
        if (renderLocomotionPipeline) {
            return renderLocomotionActive;
        }
        if (phase != Phase.NONE || suspendedByForeignClip) {
            return true;
        }
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip
                && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    /**
     * Logs only when the active flag or reason string differs from the last logged pair.
     */
    private void logTriggerState(
            Minecraft client,
            PunchyTuningConfig.CustomAnimationEntry entry,
            WalkOnWaterSelection selection,
            TriggerState triggerState
    ) {
        if (lastTriggerActive != null
                && lastTriggerActive == triggerState.active()
                && safeEquals(lastTriggerReason, triggerState.reason())) {
            return;
        }
        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        debugWalkOnWater("trigger", "active=" + triggerState.active()
                + " reason=" + triggerState.reason()
                + " entry=" + (entry == null ? "null" : entry.type)
                + " source=" + stackId(sourceHand == null ? ItemStack.EMPTY : client.player.getItemInHand(sourceHand)));
        lastTriggerActive = triggerState.active();
        lastTriggerReason = triggerState.reason();
    }

    /**
     * Logs each distinct clip set once; repeats of the same summary are skipped.
     */
    private void logResolvedSelection(
            PunchyTuningConfig.CustomAnimationEntry entry,
            WalkOnWaterSelection selection
    ) {
        String summary = "entry=" + (entry == null ? "null" : entry.type)
                + " start=" + clipName(selection.start())
                + " loop=" + clipName(selection.loop())
                + " end=" + clipName(selection.end())
                + " valid=" + selection.isValid();
        if (safeEquals(lastResolvedSummary, summary)) {
            return;
        }
        lastResolvedSummary = summary;
        debugWalkOnWater("selection", summary);
    }

    private void logPhaseTransition(String targetPhase, AnimationClip clip) {
        logPhaseTransition(targetPhase, clip, null);
    }

    /**
     * Skipped when the phase equals the last logged one and the clip is already active; callers
     * set phase and activeClip first, so repeated entries into the same phase log once.
     */
    private void logPhaseTransition(String targetPhase, AnimationClip clip, Float startTime) {
        if (phase == lastLoggedPhase && activeClip == clip) {
            return;
        }
        lastLoggedPhase = phase;
        debugWalkOnWater("phase", "phase=" + targetPhase
                + " clip=" + clipName(clip)
                + (startTime == null ? "" : " start=" + startTime));
    }

    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Clip set resolved from one entry; INVALID has all three null so isValid is false.
     */
    private record WalkOnWaterSelection(AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static final WalkOnWaterSelection INVALID = new WalkOnWaterSelection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * Trigger result with a reason string that the gap logic compares, not just a log message.
     */
    private record TriggerState(boolean active, String reason) {
    }
}
