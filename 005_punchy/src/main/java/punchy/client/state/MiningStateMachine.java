/*
 * Drives the first-person mining arm animation on the client, deciding each tick whether to start,
 * keep, restart or stop it. tick reads MiningActionTracker and holds the state for a few grace
 * ticks, steps aside for hand equip transitions, then takes one of two paths. The path used when
 * the held item has a valid "mining_v2" entry steps a start, loop and end clip sequence; otherwise
 * a single looping clip is chosen by playPunch. Every playback goes through
 * AnimationIntentCoordinator with the MINING source, and its deferred callback records the clip,
 * arm and tick on this instance. clearMiningState and resetMiningV2 reset the two groups of fields
 * and are paired wherever mining is dropped entirely.
 */
package punchy.client.state;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

/**
 * Grace counters, minimum durations and trigger intervals are all measured in game ticks, so tick
 * is meant to be called once per client tick.
 */
public class MiningStateMachine {
        /**
         * Phases of the start, loop and end sequence; tickMiningV2 moves between them, and END
         * falls back to NONE once the end clip is no longer the pose handler's current clip.
         */
        private enum MiningV2Phase {
            NONE,
            START,
            LOOP,
            LOOP_END_PENDING,
            END
        }

    /**
     * The isMining result from the previous tick; stop handling, grace and item-change checks only
     * act when it is true.
     */
    private boolean wasMining;
    /**
     * Set when the held item changes mid-mining and an equip cycle is started; while set, tick
     * clears the mining type and returns until the equip finishes or a hand_in equip is aborted
     * for mining.
     */
    private boolean pendingToolEquip;
    /**
     * Game tick at which the last mining clip was actually played, or -1 when none;
     * shouldSkipBlendIn measures the gap from it.
     */
    private long lastTriggerTick = -1L;
    /**
     * A new clip played within 4 ticks of the previous one skips its blend-in, so rapid retriggers
     * don't fade in again each time.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;

    /** Grace ticks consumed since raw mining last stopped. */
    private int stopGraceTicks = 0;
    /**
     * Taken from the custom entry; when true, releasing attack stops the clip at once with a short
     * blend-out instead of letting it finish.
     */
    private boolean stopImmediateOnRelease;
    private boolean skipBlendOut;
    /**
     * Clip and arm this machine last played; ownsActiveClip checks them so a stop never ends a
     * clip started by another source.
     */
    private AnimationClip activeClip;
    private HumanoidArm activeArm;
    /**
     * Copy of the main-hand stack at the last play, compared while ignoring damage to detect tool
     * swaps; EMPTY when nothing was mined.
     */
    private ItemStack lastMiningStack = ItemStack.EMPTY;
    /**
     * Tick before which mining is held active after a trigger, or -1 when unset.
     */
    private long minStopTick = -1L;

        private MiningV2Phase miningV2Phase = MiningV2Phase.NONE;
        /**
         * Entry the running sequence was started from; compared by reference, so a different entry
         * object forces a restart.
         */
        private PunchyTuningConfig.CustomAnimationEntry miningV2Entry;
        private AnimationClip miningV2StartClip;
        private AnimationClip miningV2LoopClip;
        private AnimationClip miningV2EndClip;
        /**
         * Main-hand stack seen on the previous v2 tick, used to restart the sequence when the item
         * changes.
         */
        private ItemStack lastMiningV2Stack = ItemStack.EMPTY;
        /**
         * Tick of the last v2 trigger, or -1 so the first trigger has no interval to measure.
         */
        private long miningV2LastTriggerTick = -1L;
        /**
         * Smoothed speed factor for the start clip, kept between 1.0 and 2.35 and raised by fast
         * repeated triggers.
         */
        private float miningV2StartSpeed = 1f;

        /**
         * Minimum duration for mining animation after a trigger.
         * Keeps short animations visually readable before stop-grace can interrupt them.
         */
        private static final long MIN_MINING_DURATION_TICKS = 2;

        /**
         * Trigger intervals of 1 tick or less map to the fastest start speed, 6 ticks or more to
         * the slowest.
         */
        private static final long MINING_V2_FASTEST_TRIGGER_TICKS = 1L;
        private static final long MINING_V2_SLOWEST_TRIGGER_TICKS = 6L;
        private static final float MINING_V2_START_SPEED_MIN = 1.0f;
        private static final float MINING_V2_START_SPEED_MAX = 2.35f;
        /**
         * Fraction of the gap to the target speed covered on each trigger, so the speed eases
         * instead of jumping.
         */
        private static final float MINING_V2_START_SPEED_RESPONSE = 0.45f;
        /**
         * The start clip hands over to the loop (or end) once it has 0.25 seconds or less left.
         */
        private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
        private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.3f;

        /** Grace ticks for the normal targeted path (aiming at a non-air block). */
    private static final int TARGETED_GRACE_TICKS = 2;

    /** Grace ticks for the "recent mining target" path. */
    private static final int RECENT_TARGET_GRACE_TICKS = 1;

    /** Grace ticks for the "recent mining chain" path — slightly higher than recent target. */
    private static final int RECENT_CHAIN_GRACE_TICKS = 2;

    /**
     * Nanosecond window (250 ms) in which a tracked target still counts when nothing solid is
     * aimed at.
     */
    private static final long MINING_TARGET_LOCK_NANOS = 250_000_000L;
    /**
     * Shorter 90 ms window for the recent-target grace path.
     */
    private static final long RECENT_TARGET_GRACE_NANOS = 90_000_000L;

    /**
     * Runs the order: blacklist check, raw state plus grace, trigger, equip interplay, item swaps,
     * then either the v2 sequence or the single-clip path; most early returns leave wasMining
     * unchanged on purpose.
     */
    public void tick(Minecraft client) {
        // Without a player or game mode there is nothing to animate, and no state is touched.
        if (client == null || client.player == null || client.gameMode == null) return;
        
        ItemStack stack = client.player.getMainHandItem();
        
        // A blacklisted main hand drops all mining state, forcing the stop so no end clip is
        // requested.
        if (PunchyAnimationManager.isHandBlacklisted(client, InteractionHand.MAIN_HAND)) {
            if (wasMining) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                stopMiningAnimation(client, true);
                clearMiningState();
                resetMiningV2();
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = false;
            return;
        }
        
        // Spectators never count as mining, even if the tracker reports activity.
        boolean rawMining = MiningActionTracker.isMiningActive() && !client.gameMode.isSpectator();
        long currentTick = currentTick();

        // Grace may keep mining true for a few ticks after raw mining stops; see
        // shouldKeepMiningActive.
        boolean isMining = shouldKeepMiningActive(rawMining, client, currentTick);
        // The trigger is consumed every tick, so a click is acted on in this tick or not at all.
        boolean miningTrigger = MiningActionTracker.consumeTrigger();
        if (miningTrigger && !isMining && !client.gameMode.isSpectator()) {
            isMining = true;
        }
        
        // While the hand is being put away, mining is cleared entirely instead of fighting the
        // equip animation.
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            clearMiningForEquipTransition();
            return;
        }

        // While a tool equip is pending, mining only proceeds if a hand_in equip can be aborted
        // for a main-hand action; each bare return keeps the flag set for the next tick.
        if (pendingToolEquip) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            if (HandEquipStateMachine.isEquipInProgress()) {
                if (!"hand_in".equals(HandEquipStateMachine.getActiveType())) return;
                if (!isMining || !shouldAbortEquipForMainHand(client)) return;
                pendingToolEquip = false;
                if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) return;
            } else {
                // The equip already ended, so mining resumes in this same tick.
                pendingToolEquip = false;
            }
        }

        // Stays true while a sequence is running even if the current item has no valid entry, so
        // the sequence can finish or restart.
        boolean hasMiningV2 = hasMiningV2Entry(client, stack) || miningV2Phase != MiningV2Phase.NONE;

        // The mined item has just moved to the offhand; everything is left as is, so the swap
        // neither restarts nor stops mining.
        if (isFunctionalSwapFromMainToOffhand(client, stack)) {
            return;
        }

        // A different item (ignoring durability) during mining starts an equip cycle and drops all
        // mining state; later ticks wait in the pendingToolEquip block.
        if (wasMining && hasItemChanged(lastMiningStack, stack)) {
            pendingToolEquip = true;
            HandEquipStateMachine.triggerImmediateEquipCycle(client, InteractionHand.MAIN_HAND);
            clearMiningForEquipTransition();
            return;
        }

        // Active equip interruption. When the abort succeeds, this same tick may proceed to
        // start the animation.
        if (isMining && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            // If the abort fails the equip keeps priority this tick; if it succeeds, playback can
            // start below in the same tick.
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) return;
        }

        // Trigger-led interruption: users can start mining while an equip is still visually active.
        // We still need to abort the equip and restart with a new animation.
        if (miningTrigger && hasMiningV2 && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            // Covers a click that starts mining during an equip even when grace has not yet made
            // isMining true.
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) return;
        }

        if (hasMiningV2) {
            // Releasing attack with the stop-on-release flag ends the sequence at once, with no
            // blend-out when skipBlendOut is set and 0.3 seconds otherwise.
            if (!isMining && !miningTrigger && miningV2Phase != MiningV2Phase.NONE && stopImmediateOnRelease && !isAttackDown(client)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                clearMiningState();
                resetMiningV2();
                wasMining = false;
                return;
            }

            // Only idle with no running phase clears the mining type; a running phase keeps
            // ticking after release so its end clip can play out.
            if (!isMining && !miningTrigger && miningV2Phase == MiningV2Phase.NONE) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            } else {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
                tickMiningV2(client, stack, rawMining, isMining, miningTrigger);
            }
            wasMining = isMining;
            return;
        }

        // Single-clip path: the clip loops for as long as mining stays active.
        if (isMining) {
            ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            boolean itemChanged = hasItemChanged(lastMiningStack, stack);
            // A move of the mined item to the offhand keeps wasMining true without replaying the
            // clip.
            if (itemChanged && isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            // Replays when mining just began, when the handler has stopped playing, or when the
            // item changed.
            if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || itemChanged) {
                playPunch();
            }
        } else if (wasMining) {
            // The same offhand swap check applies on the stopping tick, so the swap does not end
            // mining.
            if (isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // The phase is always NONE here, since hasMiningV2 would otherwise be true, so this
            // takes the ownership-checked single-clip stop.
            stopMiningAnimation(client, false);
            clearMiningState();
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        }
        wasMining = isMining;
    }

    /**
     * Picks a clip for the held item, first from a custom "mining" entry, then through built-in
     * fallbacks, and requests playback on the mining arm.
     */
    private void playPunch() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        ItemStack stack = mc.player.getMainHandItem(); 
        ToolKind kind = ToolKindResolver.resolveItemKind(stack, ToolKind.INGREDIENT);

        PunchyTuningConfig.CustomAnimationEntry customEntry =
            CustomAnimationResolver.findEntry(stack, "mining");

        // Null when the stack has no custom mining entry or the entry resolves no clip.
        AnimationClip clip = resolveCustomMiningClip(mc, stack, customEntry);
        String resolutionPath = "custom_entry";

        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            PunchyTuningConfig.getMixPreferredOptionForType(stack, "mining");
            // The punch clip is the default, so the tool-kind lookups below that test clip for
            // null are reached only when punch did not resolve, except for axes.
            clip = PunchyAnimationManager.resolveHandedClip("punch", mc, InteractionHand.MAIN_HAND, preferredOption);
            resolutionPath = "fallback_punch";

            // Tridents use their attack clip instead, keeping punch if it is missing.
            if (stack.getItem() instanceof TridentItem) {
                AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", mc, InteractionHand.MAIN_HAND, preferredOption);
                if (tridentClip != null) {
                    clip = tridentClip;
                    resolutionPath = "fallback_trident";
                }
            }
            else if (kind == ToolKind.PICKAXE || kind == ToolKind.HOE || kind == ToolKind.AXE || kind == ToolKind.SHOVEL) {
                // Axes try the sideways clip first, replacing the punch clip even when the lookup
                // returns null, which lets the later fallbacks run.
                if (kind == ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, InteractionHand.MAIN_HAND, preferredOption);
                    if (clip != null) resolutionPath = "fallback_kind_sideways";
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", mc, InteractionHand.MAIN_HAND, preferredOption);
                    if (clip != null) resolutionPath = "fallback_type_alias";
                }
                // Within these four kinds, the last else branch only ever handles shovels.
                if (clip == null) {
                    if (kind == ToolKind.PICKAXE || kind == ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_forward";
                    }
                    else if (kind == ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_axe_forward";
                    }
                    else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_digging";
                    }
                }
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(customEntry);
        }

        // Play clip through the shared pose handler on the mining arm.
        if (clip != null) {
            HumanoidArm arm = PunchyAnimationManager.getMiningArm();
            float speed = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped if any of three sources asks: idle pose, a retrigger within the
            // fast window, or the entry.
            boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
                || shouldSkipBlendIn()
                || CustomAnimationResolver.shouldSkipBlendIn(customEntry);
            boolean stopImmediately = CustomAnimationResolver.shouldStopImmediately(customEntry);
            boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(customEntry);
            AnimationClip finalClip = clip;
            // A copy is recorded, so later changes to the held stack do not alter what counts as
            // the mined item.
            ItemStack requestedStack = copyStack(stack);
            // The fields below change only if and when the coordinator runs this callback, not at
            // request time.
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
                CustomAnimationResolver.applyLoopSpeed(customEntry);
                this.activeArm = arm;
                this.activeClip = finalClip;
                this.stopImmediateOnRelease = stopImmediately;
                this.skipBlendOut = skipBlendOut;
                primeOppositeArmOverlapDuringEquip(mc, InteractionHand.MAIN_HAND, arm);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                CustomAnimationResolver.playConfiguredClip(finalClip, customEntry, speed, skipBlendIn, false);
                lastTriggerTick = currentTick();
                // For example, a play at tick 100 keeps mining active until tick 102 even if the
                // button is already released.
                minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
                lastMiningStack = requestedStack;
            });
        }
    }

    /**
     * Null and empty stacks both become the shared EMPTY stack instead of copies.
     */
    private ItemStack copyStack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    /**
     * Compares item and data components while ignoring damage, so durability lost while mining
     * never counts as a new item.
     */
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        // A different item type is a change at once; for example a pickaxe swapped for an axe
        // returns true here.
        if (!prev.is(now.getItem())) return true;

        // Each non-damage component of the current stack must exist on the previous one with an
        // equal value.
        for (TypedDataComponent<?> dataComponent : now.getComponents()) {
            if (dataComponent.type() == DataComponents.DAMAGE) continue;
            if (!prev.getComponents().has(dataComponent.type())) return true;
            if (!Objects.equals(prev.get(dataComponent.type()), dataComponent.value())) return true;
        }

        // The reverse pass only checks presence, catching components that were removed; values
        // were already compared above.
        for (TypedDataComponent<?> dataComponent : prev.getComponents()) {
            if (dataComponent.type() == DataComponents.DAMAGE) continue;
            if (!now.getComponents().has(dataComponent.type())) return true;
        }

        return false;
    }

    /**
     * True when the last mined stack now sits in the offhand, matching exactly, and the main hand
     * holds something else.
     */
    private boolean isFunctionalSwapFromMainToOffhand(Minecraft client, ItemStack currentMain) {
        if (client == null || client.player == null || lastMiningStack == null || lastMiningStack.isEmpty()) return false;
        ItemStack currentOff = client.player.getOffhandItem();
        if (!ItemStack.isSameItemSameComponents(lastMiningStack, currentOff)) return false;
        return hasItemChanged(lastMiningStack, currentMain);
    }

    /**
     * Resolves the entry's named clip or a type fallback for "mining" on the main hand; null when
     * there is no stack or entry.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || entry == null) return null;
        return CustomAnimationResolver.resolveNamedOrTypeFallback(
            stack,
            "mining",
            entry,
            client,
            InteractionHand.MAIN_HAND
        ).clip();
    }

    /**
     * A "mining_v2" entry only counts when its start, loop and end clips all resolve.
     */
    private boolean hasMiningV2Entry(Minecraft client, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        if (entry == null) return false;
        MiningV2Selection selection = resolveMiningV2Selection(client, stack, entry);
        return selection.isValid();
    }

    /**
     * Steps the start, loop and end sequence for one tick, starting or restarting it when needed
     * and otherwise advancing by phase.
     */
    private void tickMiningV2(Minecraft client, ItemStack stack, boolean rawMining, boolean isMining, boolean miningTrigger) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        // Resolved again every tick, so clip lookups follow the current item and entry.
        MiningV2Selection selection = entry == null ? MiningV2Selection.INVALID : resolveMiningV2Selection(client, stack, entry);
        hasTrackableMiningTarget(client);

        // Every consumed trigger updates the smoothed start speed, whatever the phase.
        if (miningTrigger) {
            registerMiningV2Trigger();
        }

        // Without an active phase, start only while mining or on a trigger.
        if (miningV2Phase == MiningV2Phase.NONE) {
            // With no phase and no valid selection, this falls back to the looping single-clip
            // behaviour.
            if (!selection.isValid()) {
                if (isMining) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || hasItemChanged(lastMiningStack, stack)) {
                        playPunch();
                    }
                }
                return;
            }
            // A valid selection with no phase waits until the player mines or clicks.
            if (!isMining && !miningTrigger) return;
        }

        // Restarts when idle, when the item changed ignoring damage, or when the entry is a
        // different object.
        boolean needsStart = miningV2Phase == MiningV2Phase.NONE
            || hasItemChanged(lastMiningV2Stack, stack)
            || miningV2Entry != entry;

        if (needsStart) {
            // The new item or entry has no complete clip set, so the sequence is dropped without
            // an end clip.
            if (!selection.isValid()) {
                resetMiningV2();
                return;
            }
            miningV2Entry = entry;
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            miningV2StartClip = selection.start();
            miningV2LoopClip = selection.loop();
            miningV2EndClip = selection.end();
            startMiningV2(selection.start());
            lastMiningV2Stack = copyStack(stack);
            // Both stacks are updated so neither the v2 restart check nor the main tick
            // item-change check fires again next tick.
            lastMiningStack = copyStack(stack);
            return;
        }

        // Loop speed and release flags are refreshed every tick from the current entry, or the
        // saved one when none is found.
        PunchyTuningConfig.CustomAnimationEntry activeEntry = entry != null ? entry : miningV2Entry;
        if (activeEntry != null) {
            CustomAnimationResolver.applyLoopSpeed(activeEntry);
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(activeEntry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(activeEntry);
        }

        // Mining again while the end clip plays restarts from the start clip instead of waiting
        // for the end to finish.
        if (isMining && miningV2Phase == MiningV2Phase.END && selection.isValid()) {
            restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        if (miningTrigger && miningV2Phase == MiningV2Phase.END) {
            // With an invalid selection start is null and the restart does nothing.
            restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        // Stacks are refreshed each tick so changes are measured against the previous tick.
        lastMiningV2Stack = copyStack(stack);
        lastMiningStack = copyStack(stack);

        // The wrapper holds no state, so a fresh one per tick is enough.
        PoseHandlerWrapper handler = new PoseHandlerWrapper();
        switch (miningV2Phase) {
            case START -> {
                // Reapplies the start speed, since triggers during START can raise it.
                applyMiningV2StartSpeed(selection.start());
                // Near the end, for example at 0.75 s of a 1.0 s clip, it moves to the loop if
                // attack is held and mining, else to the end clip; it also fires at once if the
                // start clip is no longer current.
                if (handler.isNearClipEnd(selection.start(), V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                    if (isAttackDown(client) && isMining) {
                        transitionToMiningV2Loop(selection.loop(), true);
                    } else {
                        transitionToMiningV2End(miningV2EndClip);
                    }
                }
            }
            case LOOP -> {
                // Releasing attack or losing mining leaves the loop through the end clip.
                if (!isAttackDown(client) || !isMining) {
                    beginMiningV2LoopEnd();
                } else if (!handler.isPlaying(selection.loop())) {
                    transitionToMiningV2Loop(selection.loop(), false);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                }
            }
            // A trigger restarts only while mining; otherwise the tick is skipped and the phase
            // kept. Without a trigger, the loop finishes its current pass with looping off, then
            // the end clip plays.
            case LOOP_END_PENDING -> {
                if (miningTrigger) {
                    if (isMining) {
                        restartMiningV2FromTrigger(selection.start());
                    }
                    return;
                }
                if (handler.isPlaying(selection.loop())) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                } else {
                    transitionToMiningV2End(miningV2EndClip);
                }
            }
            case END -> {
                // Resets only once the end clip is neither playing nor the current clip, so the
                // end clip is not cut off.
                if (!handler.isPlaying(miningV2EndClip) && !handler.isCurrentOrBlending(miningV2EndClip)) {
                    resetMiningV2();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Starts the start clip with no blend-in at the smoothed speed; the phase becomes START only
     * inside the callback.
     */
    private void startMiningV2(AnimationClip startClip) {
        if (startClip == null) return;
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        boolean skipBlendIn = true;
        float speed = resolveMiningV2StartSpeed(startClip);

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            this.activeArm = arm;
            this.activeClip = startClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
            PunchyAnimationManager.POSE_HANDLER.play(startClip, speed, skipBlendIn);
            miningV2Phase = MiningV2Phase.START;
            lastTriggerTick = currentTick();
            minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
        });
    }

    /**
     * Resets the pose handler immediately, then requests a fresh start clip.
     */
    private void restartMiningV2FromTrigger(AnimationClip startClip) {
        if (startClip == null) return;
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        startMiningV2(startClip);
    }

    private void transitionToMiningV2Loop(AnimationClip loopClip, boolean exactStartHandoff) {
        if (loopClip == null) return;
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speed = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        // Captured when the request is made, not when the callback runs.
        boolean blendFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            // Tries an exact handoff at the current tick with a 0.05 s blend; if it fails while
            // something still plays, the callback returns and START retries next tick.
            if (exactStartHandoff) {
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
                    loopClip,
                    speed,
                    0.05f,
                    PunchyAnimationManager.ANIMATION_SPEED
                );
                // Returning here leaves the phase at START, so the near-end check retries the
                // handoff next tick.
                if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
                    return;
                }
                if (handedOff) {
                    this.activeArm = arm;
                    this.activeClip = loopClip;

                    miningV2Phase = MiningV2Phase.LOOP;
                    return;
                }
            }

            this.activeArm = arm;
            this.activeClip = loopClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            // A playing clip blends into the loop over 0.06 s from the current pose; otherwise the
            // loop starts with blend-in skipped.
            if (blendFromCurrent) {
                PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
                PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
                PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speed, false);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(loopClip, speed, true);
            }
            miningV2Phase = MiningV2Phase.LOOP;
        });
    }

    private void transitionToMiningV2End(AnimationClip endClip) {
        transitionToMiningV2End(endClip, PoseHandler.BlendInEasing.SMOOTH, 0.08f);
    }

    /**
     * A missing end clip ends the sequence at once; otherwise the end clip plays from time 0 once,
     * rebased from the current pose when something is playing.
     */
    private void transitionToMiningV2End(AnimationClip endClip, PoseHandler.BlendInEasing easing, float blendDuration) {
        if (endClip == null) {
            resetMiningV2();
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speed = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        boolean rebaseFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            this.activeArm = arm;
            this.activeClip = endClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (rebaseFromCurrent) {
                // Sets the speed at which the rebased pose returns to the clip's own origin for
                // this play.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(4.5f);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(endClip, speed, false, 0f);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(endClip, speed, true);
            }
            miningV2Phase = MiningV2Phase.END;
        });
    }

    /**
     * Turns looping off before requesting the end clip so the loop cannot wrap around meanwhile.
     */
    private void beginMiningV2LoopEnd() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        transitionToMiningV2End(miningV2EndClip, PoseHandler.BlendInEasing.BACK, 0.12f);
    }

    /**
     * Example: the last trigger was 3 ticks ago, so t = 1 - (3-1)/5 = 0.6, target = 1.0 + 0.36 x
     * 1.35 = 1.486, and a speed of 1.0 moves 45% of the way to about 1.219. The first trigger has
     * target 1.0.
     */
    private void registerMiningV2Trigger() {
        long now = currentTick();
        float target = 1.0f;
        if (miningV2LastTriggerTick >= 0L) {
            // A repeat trigger in the same tick counts as 1 tick, giving the fastest target of
            // 2.35.
            long interval = Math.max(1L, now - miningV2LastTriggerTick);
            long span = MINING_V2_SLOWEST_TRIGGER_TICKS - MINING_V2_FASTEST_TRIGGER_TICKS;
            float t = 1.0f - ((interval - MINING_V2_FASTEST_TRIGGER_TICKS) / (float) span);
            t = Mth.clamp(t, 0.0f, 1.0f);
            target = Mth.lerp(t * t, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        }
        miningV2StartSpeed = Mth.lerp(MINING_V2_START_SPEED_RESPONSE, miningV2StartSpeed, target);
        miningV2StartSpeed = Mth.clamp(miningV2StartSpeed, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        miningV2LastTriggerTick = now;
    }

    /**
     * The clip's own multiplier times the smoothed factor, for example 1.2 x 1.5 = 1.8.
     */
    private float resolveMiningV2StartSpeed(AnimationClip startClip) {
        return PunchyAnimationManager.clipSpeedMultiplier(startClip) * miningV2StartSpeed;
    }

    private void applyMiningV2StartSpeed(AnimationClip startClip) {
        if (startClip == null) return;
        // Only the start clip gets this speed; loop and end clips keep their own.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != startClip) return;
        PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(resolveMiningV2StartSpeed(startClip));
    }

    /**
     * Requires lastTriggerTick above 0, so both -1 and a play at tick 0 count as no recent play.
     */
    private boolean shouldSkipBlendIn() {
        long now = currentTick();
        return lastTriggerTick > 0L && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * After raw mining stops, the minimum duration holds mining first, then up to 2 grace ticks
     * while attack is held, with all three paths sharing one counter.
     */
    private boolean shouldKeepMiningActive(boolean rawMining, Minecraft client, long now) {
        if (rawMining) {
            stopGraceTicks = 0;
            return true;
        }
        // The minimum duration holds mining without using grace ticks.
        if (wasMining && minStopTick >= 0L && now < minStopTick) return true;
        // Aiming at a solid block gives 2 ticks: the counter goes 0 to 1 to 2, and on the third
        // tick both later paths fail too (2 < 1 and 2 < 2).
        if (wasMining && isAttackDown(client) && isAimingTrackableBlockNow(client) && stopGraceTicks < TARGETED_GRACE_TICKS) {
            stopGraceTicks++;
            return true;
        }
        // After any grace tick has been used, the recent-target path no longer applies.
        if (wasMining && isAttackDown(client) && hasVeryRecentMiningTarget() && stopGraceTicks < RECENT_TARGET_GRACE_TICKS) {
            stopGraceTicks++;
            return true;
        }
        if (wasMining && isAttackDown(client) && hasRecentMiningChain() && stopGraceTicks < RECENT_CHAIN_GRACE_TICKS) {
            stopGraceTicks++;
            return true;
        }
        return false;
    }

    /**
     * Missing options count as not pressed.
     */
    private boolean isAttackDown(Minecraft client) {
        return client.options != null && client.options.keyAttack.isDown();
    }

    /**
     * True only when the crosshair is on a non-air block.
     */
    private boolean isAimingTrackableBlockNow(Minecraft client) {
        if (client == null || client.level == null || client.hitResult == null) return false;
        HitResult hit = client.hitResult;
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) return false;
        BlockState state = client.level.getBlockState(blockHit.getBlockPos());
        return state != null && !state.isAir();
    }

    /**
     * Uses the 90 ms window.
     */
    private boolean hasVeryRecentMiningTarget() {
        // Non-destructive check of the recent target
        return MiningActionTracker.peekRecentTarget(RECENT_TARGET_GRACE_NANOS) != null;
    }

    /** Whether mining was active within the recent chain window. */
    private boolean hasRecentMiningChain() {
        return MiningActionTracker.wasRecentMining(180_000_000L); // 180ms window
    }

    /**
     * Without forceReset a running sequence ends through its end clip; the single clip is stopped
     * only if this machine still owns it.
     */
    private void stopMiningAnimation(Minecraft client, boolean forceReset) {
        if (!forceReset && miningV2Phase != MiningV2Phase.NONE) {
            transitionToMiningV2End(miningV2EndClip);
            return;
        }
        if (!ownsActiveClip()) return;
        if (skipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
        }
        // With attack released and stop-on-release set, the stop is immediate with a 0.3 s
        // blend-out, which replaces the zero set just above; otherwise the current cycle is
        // allowed to finish.
        if (stopImmediateOnRelease && !isAttackDown(client)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
    }

    /**
     * Resets the single-clip fields only; the v2 fields stay until resetMiningV2 is called.
     */
    private void clearMiningState() {
        stopImmediateOnRelease = false;
        skipBlendOut = false;
        activeClip = null;
        activeArm = null;
        lastMiningStack = ItemStack.EMPTY;
        minStopTick = -1L;
        stopGraceTicks = 0;
        lastTriggerTick = -1L;
    }

    /**
     * Falls back to 0 without a level, which shouldSkipBlendIn then treats as no recent play.
     */
    private long currentTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Also resets the start speed to 1.0 and the trigger tick, so smoothing starts fresh with the
     * next sequence.
     */
    private void resetMiningV2() {
        miningV2Phase = MiningV2Phase.NONE;
        miningV2Entry = null;
        miningV2StartClip = null;
        miningV2LoopClip = null;
        miningV2EndClip = null;
        activeClip = null;
        lastMiningV2Stack = ItemStack.EMPTY;
        miningV2LastTriggerTick = -1L;
        miningV2StartSpeed = 1.0f;
    }

    /**
     * Asks the pose handler whether its current clip is this machine's clip on this arm.
     */
    private boolean ownsActiveClip() {
        return PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    /**
     * Decides whether a main-hand mining action may interrupt the running equip; a null client
     * allows it.
     */
    private boolean shouldAbortEquipForMainHand(Minecraft client) {
        if (client == null) return true;
        if (HandEquipStateMachine.canDetachOffhandForMainhandAction()) return true;
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        // With no arm animating, only a main-hand hand_in equip cycle is interrupted.
        if (equipArm == null) {
            return "hand_in".equals(HandEquipStateMachine.getActiveType()) && HandEquipStateMachine.isMainHandEquipCycleInProgress();
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        // Otherwise it interrupts when the mining arm is unknown or the same arm the equip
        // animates.
        return actionArm == null || actionArm == equipArm;
    }
    /**
     * During an equip, readies the offhand for the main-hand action and, if no arm is active yet,
     * points the handler at the arm opposite the action arm; callers set the action arm right
     * after.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand actionHand, HumanoidArm actionArm) {
        if (client == null || actionHand == null || actionArm == null) return;
        if (!HandEquipStateMachine.isEquipInProgress()) return;
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) return;

        if (actionHand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }

        // If we're already mid-action, don't reset the active arm.
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) return;

        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }
    /**
     * Full drop used around equip transitions: mining type, wasMining and both state groups.
     */
    private void clearMiningForEquipTransition() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        wasMining = false;
        clearMiningState();
        resetMiningV2();
    }

    /**
     * Looks up the entry's start, loop and end names with its preferred option; INVALID unless all
     * three resolve.
     */
    private MiningV2Selection resolveMiningV2Selection(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) return MiningV2Selection.INVALID;
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return MiningV2Selection.INVALID;
        }
        return new MiningV2Selection(start, loop, end);
    }

    /**
     * Blank or null names resolve to no clip without asking the animation manager.
     */
    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        if (name == null || name.isBlank()) return null;
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * True when a solid block is aimed at, otherwise when the tracker saw a target within 250 ms.
     */
    private boolean hasTrackableMiningTarget(Minecraft client) {
        if (client == null || client.level == null || client.hitResult == null) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        HitResult hit = client.hitResult;
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        BlockState state = client.level.getBlockState(blockHit.getBlockPos());
        if (state == null || state.isAir()) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        return true;
    }

    /**
     * The three clips of one sequence; all must be present to play it.
     */
    private record MiningV2Selection(
        AnimationClip start,
        AnimationClip loop,
        AnimationClip end
    ) {
        /**
         * Shared sentinel returned when any clip is missing.
         */
        private static final MiningV2Selection INVALID = new MiningV2Selection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * Stateless helpers comparing the pose handler's current clip with a given clip by reference.
     */
    private static final class PoseHandlerWrapper {
        /**
         * Requires both that the handler is playing and that its current clip is this exact clip.
         */
        private boolean isPlaying(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * True when the clip is not playing, has no length, or has reached length minus the lead;
         * for example a 0.2 s clip with 0.25 s lead gives a threshold of 0, so it is true at once.
         */
        private boolean isNearClipEnd(AnimationClip clip, float secondsRemaining) {
            if (!isPlaying(clip)) return true;
            float length = clip.getLength();
            return length <= 0f || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0f, length - secondsRemaining);
        }

        /**
         * Unlike isPlaying, stays true while the clip is still current even when the handler
         * reports it is not playing.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }
}
