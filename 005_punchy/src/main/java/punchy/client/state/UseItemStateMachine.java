/*
 * Drives the first-person pose clip for item use on each client tick. tick reads the use key, the
 * player's current use and the newest queued use trigger, then stops, defers or starts a clip
 * through playInteract. playInteract asks resolveUseSelection for a clip and its tuning entry,
 * stores that clip and its stop flags in the instance fields, and hands the actual play to
 * AnimationIntentCoordinator as a sustained-use request. Later ticks compare those fields with the
 * key state to keep the clip looping, hold its last frame, or stop it with the saved blend style.
 * Static fields hold per-hand stack copies recorded through the public capture methods and one
 * pending sword-blocking hand, and the resolvers prefer them or fall back on them when the live
 * hand stack no longer shows the item.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

public class UseItemStateMachine {
    /**
     * Triggers at most this many game ticks apart count as a rapid repeat, and shouldSkipBlendIn
     * then skips the blend-in. Example: last start at tick 100 and now 104 gives 4 <= 4, so
     * blend-in is skipped; at tick 105 it is not.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    /**
     * Blend-out length in seconds, used whenever the saved entry asks for an immediate stop: in
     * the release branch of tick and in both reset helpers.
     */
    private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.3F;
    /**
     * Per-hand copies of a throwable stack. They are read through consumePendingThrowableSnapshot
     * only when the live hand stack is empty on a USE_ITEM trigger, and are reset to EMPTY on that
     * read.
     */
    private static ItemStack pendingThrowableMain = ItemStack.EMPTY;
    private static ItemStack pendingThrowableOff = ItemStack.EMPTY;
    /**
     * Per-hand copies of a dropped stack. For DROP_ITEM triggers they take precedence over the
     * live hand stack, and playInteract clears the slot after selection.
     */
    private static ItemStack pendingDropMain = ItemStack.EMPTY;
    private static ItemStack pendingDropOff = ItemStack.EMPTY;
    /**
     * Per-hand bone meal copies. For USE_ITEM_ON triggers they replace a live stack that is not
     * bone meal, and playInteract clears the slot after selection.
     */
    private static ItemStack pendingBoneMealUseOnMain = ItemStack.EMPTY;
    private static ItemStack pendingBoneMealUseOnOff = ItemStack.EMPTY;
    /**
     * Hand queued by requestSwordBlockingCompat. tick takes and nulls it on each pass that gets
     * that far, and writes it back only when an equip on that hand cannot be aborted yet.
     */
    private static InteractionHand pendingSwordBlockingCompatHand;
    /**
     * Counter incremented each time playInteract gets a non-null clip, read through
     * getVisualUseItemEpoch; two differing reads mean a use clip was requested in between.
     */
    private static long visualUseItemEpoch;
    /**
     * Use key state as last recorded by tick or relinquishToShield; some early returns leave the
     * older value in place.
     */
    private boolean wasUseDown;
    /**
     * True when the previous tick counted as using. Its falling edge runs the stop branch in tick,
     * and both reset helpers only stop the pose when it is set.
     */
    private boolean wasUsing;
    /**
     * Game time of the last clip start. -1 means none yet, and shouldSkipBlendIn ignores any value
     * not above 0, which also covers the 0 that currentTick returns without a level.
     */
    private long lastTriggerTick = -1L;
    /**
     * Set when the running clip freezes on its last frame instead of looping. While it is set and
     * the key is down, tick keeps using true, and the clip is stopped on key release.
     */
    private boolean holdOnLastFrame;
    /**
     * Clip last started by playInteract; null means this machine has no use clip running. Its name
     * selects the sword-blocking compat paths.
     */
    private AnimationClip activeClip;
    /**
     * These two flags are copied from the entry at play time and choose how the clip ends: a timed
     * blend-out stop instead of finishing the current pass, and a zero-length blend-out.
     */
    private boolean stopImmediate;
    private boolean skipBlendOut;
    /**
     * Set when the compat block clip is stopped while the key is still held. It keeps the compat
     * clip from being selected or restarted until the key is released.
     */
    private boolean swordBlockingSuppressed;
    /**
     * Hand the compat clip last blocked with. It is kept only while that clip is active and is
     * used to detect a switch of blocking hand.
     */
    private InteractionHand lastSwordBlockingHand;
    /**
     * Latch set when a goat horn clip starts. While it is set and the key stays down, tick only
     * clears the horn hand's persistent useItem type and returns.
     */
    private boolean hornUseLatch;
    private InteractionHand hornUseHand;

    /**
     * Checks its branches in priority order and ends a pass in one outcome: a full reset, a
     * pose-only reset, handing over to the shield, stopping the compat block, starting or
     * continuing a clip, or stopping it on release. A consume suppression outranks a blacklisted
     * hand, and a blacklisted hand outranks the shield, bow, crossbow and spear checks.
     */
    public void tick(Minecraft client) {
        if (client != null && client.player != null && client.gameMode != null) {
            // After a consume, all use state is dropped without any pose stop call. wasUseDown is
            // resynced to the live key so the next tick starts from the real key state.
            if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
                clearPendingThrowableSnapshot(null);
                UseActionTracker.clear();
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
                this.holdOnLastFrame = false;
                this.activeClip = null;
                this.stopImmediate = false;
                this.skipBlendOut = false;
                this.wasUsing = false;
                this.swordBlockingSuppressed = false;
                this.lastSwordBlockingHand = null;
                this.wasUseDown = client.options != null && client.options.keyUse.isDown();
            } else if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
                clearPendingThrowableSnapshot(null);
                UseActionTracker.clear();
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
                this.holdOnLastFrame = false;
                this.activeClip = null;
                this.stopImmediate = false;
                this.skipBlendOut = false;
                this.wasUsing = false;
                this.swordBlockingSuppressed = false;
                this.lastSwordBlockingHand = null;
                this.wasUseDown = client.options != null && client.options.keyUse.isDown();
            } else {
                if (client.player.isUsingItem()) {
                    InteractionHand usedH = client.player.getUsedItemHand();
                    // A blacklisted using hand gets a full reset, which also stops any clip this
                    // machine had started.
                    if (PunchyAnimationManager.isHandBlacklisted(client, usedH)) {
                        this.resetState();
                        return;
                    }
                }
                ItemStack usingStack = client.player.getUseItem();
                // A consumable being used is handled by ConsumeStateMachine, so this machine
                // resets and steps back.
                if (ConsumeStateMachine.isConsumeStack(usingStack)) {
                    this.resetState();
                } else {
                    // A shield in use discards this hand's queued triggers and drops local state
                    // with no pose stop call.
                    if (client.player.isUsingItem() && usingStack.getItem() instanceof ShieldItem) {
                        UseActionTracker.discardForHand(client.player.getUsedItemHand());
                        this.relinquishToShield(client);
                    } else if (this.isBowUseActive(client)) {
                        // Bow, crossbow and spear holds only stop this machine's own clip and
                        // reset its fields. Queued triggers, persistent item types and the source
                        // hand are kept.
                        this.resetPoseStateOnly();
                    } else if (this.isCrossbowUseActive(client)) {
                        this.resetPoseStateOnly();
                    } else if (this.isSpearUseActive(client)) {
                        this.resetPoseStateOnly();
                    } else if (this.shouldStopSwordBlockingCompat(client)) {
                        // Stopping the compat block clip takes priority over any new trigger this
                        // tick.
                        this.stopSwordBlockingCompat(client);
                    } else {
                        boolean usingItem = client.player.isUsingItem();
                        boolean useDown = client.options != null && client.options.keyUse.isDown();
                        boolean usePressed = useDown && !this.wasUseDown;
                        // Releasing the key ends both the compat suppression and the horn latch.
                        if (!useDown) {
                            this.swordBlockingSuppressed = false;
                            this.hornUseLatch = false;
                            this.hornUseHand = null;
                        }
                        // True while the key is held and the compat block clip is active. It keeps
                        // using true even after the player stops using an item.
                        boolean forceSwordBlockHold = useDown
                                && this.activeClip != null
                                && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat");
                        // Taking the pending hand clears it, so a compat request is honoured at
                        // most once unless it is written back below.
                        InteractionHand swordBlockingCompatHand = consumePendingSwordBlockingCompatHand();
                        if (!this.swordBlockingSuppressed && swordBlockingCompatHand != null && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(swordBlockingCompatHand)) {
                            if (PunchyAnimationManager.isHandBlacklisted(client, swordBlockingCompatHand)) {
                                this.resetState();
                                this.wasUseDown = useDown;
                                return;
                            }
                            // If an equip cannot be aborted yet, the request goes back into the
                            // static slot and is retried on a later tick.
                            if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, swordBlockingCompatHand)) {
                                pendingSwordBlockingCompatHand = swordBlockingCompatHand;
                                this.wasUseDown = useDown;
                                return;
                            }
                            // wasUsing is set only when the compat clip really became activeClip,
                            // so a failed play does not later run the stop branch.
                            if (this.playPendingSwordBlockingCompat(client, swordBlockingCompatHand)) {
                                this.wasUsing = true;
                            }
                            this.wasUseDown = useDown;
                            return;
                        }
                        // The newest trigger is taken first. A fallback trigger that fails
                        // shouldUseFallbackTrigger is dropped and replaced by whatever
                        // consumeTrigger returns.
                        UseActionTracker.Trigger trigger = UseActionTracker.consumeLatestTrigger();
                        if (trigger != null && trigger.fallback() && !this.shouldUseFallbackTrigger(client, trigger)) {
                            trigger = UseActionTracker.consumeTrigger();
                        }
                        // A horn still on cooldown produces no trigger unless an item is already
                        // in use.
                        if (trigger != null && !usingItem && this.isHornOnCooldown(client, trigger.hand())) {
                            trigger = null;
                        }

                        // A horn plays once per press; holding the key does not replay it.
                        if (this.hornUseLatch && useDown) {
                            // The persistent type is cleared on each held tick. wasUsing stays
                            // false, so key release does not run the stop branch for the horn
                            // clip; it ends through the stop-after-current request in
                            // playInteract.
                            ItemAnimationManager.clearPersistentType(this.hornUseHand, "useItem");
                            this.wasUsing = false;
                            this.wasUseDown = true;
                            return;
                        }
                        // The horn hand comes from a held use with the key down first, then from
                        // the trigger's hand.
                        InteractionHand hornHand = this.resolveHornUseHand(client, usingItem && useDown, trigger);
                        if (hornHand != null) {
                            // When the equip blocks, the trigger is pushed back for a later tick
                            // and the latch is not set.
                            if (HandEquipStateMachine.isEquipInProgress()
                                    && !HandEquipStateMachine.abortEquipForAction(client, hornHand)) {
                                if (trigger != null) {
                                    UseActionTracker.pushBack(trigger);
                                }
                                this.wasUseDown = useDown;
                                return;
                            }
                            // The latch is set before playing, so the following held ticks take
                            // the early return above.
                            this.hornUseLatch = true;
                            this.hornUseHand = hornHand;
                            ItemAnimationManager.clearPersistentType(hornHand, "useItem");
                            if (trigger != null) {
                                // The trigger's record time is passed along so older triggers
                                // queued for the other hand can be discarded before the horn
                                // plays.
                                UseActionTracker.discardOppositeOlderThan(hornHand, trigger.recordNano());
                            }
                            this.playInteract(client, hornHand,
                                    trigger == null ? null : trigger.type(),
                                    this.resolveBlockState(client, trigger == null ? null : trigger.blockHit()),
                                    trigger != null && trigger.fallback());
                            this.wasUsing = false;
                            this.wasUseDown = useDown;
                            return;
                        }

                        InteractionHand triggerHand = trigger == null ? null : trigger.hand();
                        UseActionTracker.TriggerType triggerType = trigger == null ? null : trigger.type();
                        BlockHitResult triggerBlockHit = trigger == null ? null : trigger.blockHit();
                        BlockState triggerBlockState = this.resolveBlockState(client, triggerBlockHit);
                        // While suppressed and held, no clip plays. State is cleared but the
                        // suppression is kept because false is passed.
                        if (this.swordBlockingSuppressed && useDown) {
                            this.clearUseItemState(false);
                            return;
                        }
                        if (triggerHand != null && PunchyAnimationManager.isHandBlacklisted(client, triggerHand)) {
                            this.resetState();
                            this.wasUseDown = useDown;
                            return;
                        }
                        if (triggerHand != null) {
                            ItemStack triggerStack = client.player.getItemInHand(triggerHand);
                            // A trigger from a hand holding a consumable is skipped unless it is a
                            // block or entity interaction, where an interaction entry may still
                            // apply.
                            if (ConsumeStateMachine.isConsumeStack(triggerStack) && !this.isInteractionAwareTrigger(triggerType)) {
                                this.wasUsing = false;
                                return;
                            }
                        }

                        // Using holds when a trigger exists, when a held use continues with the
                        // key down, or when the compat block is forced. A hold-on-last-frame clip
                        // also stays in use while the key is down.
                        boolean using = triggerHand != null || usingItem && useDown || forceSwordBlockHold;
                        if (this.holdOnLastFrame && this.activeClip != null && useDown) {
                            using = true;
                        }
                        // Active hand: the trigger's hand, else the hand in use, else the main
                        // hand.
                        InteractionHand activeHand = triggerHand != null ? triggerHand : (usingItem ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND);

                        // An equip that cannot be aborted yet defers the trigger to a later tick.
                        if (using && HandEquipStateMachine.isEquipInProgress() && this.shouldAbortEquipForHand(client, activeHand)) {
                            // On failure the trigger is pushed back and the method returns before
                            // any field changes, so this tick leaves no trace.
                            if (!HandEquipStateMachine.abortEquipForAction(client, activeHand)) {
                                if (trigger != null) {
                                    UseActionTracker.pushBack(trigger);
                                }
                                return;
                            }
                        }

                        if (using) {
                            InteractionHand usedH = usingItem ? client.player.getUsedItemHand() : null;
                            // Blocking hand switched: drop the compat clip of the old hand.
                            if (this.activeClip != null
                                    && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat")
                                    && usedH != null
                                    && this.lastSwordBlockingHand != null
                                    && this.lastSwordBlockingHand != usedH) {
                                // Clearing the local clip fields here means the new hand's clip is
                                // started fresh instead of being treated as a continuation of the
                                // old hand's clip.
                                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                                PunchyAnimationManager.clearSourceHand();
                                HandEquipStateMachine.requestRenderedSync();
                                this.activeClip = null;
                                this.holdOnLastFrame = false;
                                this.stopImmediate = false;
                            }
                            if (PunchyAnimationManager.isHandBlacklisted(client, activeHand)) {
                                this.resetState();
                                this.wasUseDown = useDown;
                                return;
                            }
                            // While the compat hold is forced, the persistent useItem type is
                            // cleared on both hands. Otherwise the active hand gets it, looping
                            // only during a sustained use whose clip does not hold. Example: a
                            // sustained use of a looping clip passes TRUE, a hold clip FALSE, and
                            // a trigger-only flow FALSE.
                            if (forceSwordBlockHold) {
                                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
                            } else {
                                boolean sustainedUseFlow = usingItem && useDown;
                                Boolean useItemLoopOverride = sustainedUseFlow ? !this.holdOnLastFrame : Boolean.FALSE;
                                ItemAnimationManager.setPersistentType(activeHand, "useItem", useItemLoopOverride, true);
                            }
                            // A clip starts in one of three ways: a trigger not judged a repeat of
                            // the frozen clip; an attack clip being replaced by the compat block;
                            // or an idle pose handler or the main-hand case during an offhand
                            // equip.
                            if (triggerHand != null && !this.shouldIgnoreTrigger(client, triggerHand, triggerType, triggerBlockState)) {
                                UseActionTracker.discardOppositeOlderThan(triggerHand, trigger.recordNano());
                                this.playInteract(client, triggerHand, triggerType, triggerBlockState, trigger.fallback());
                            } else if (this.shouldForceSwordBlockingPlay(client)) {
                                // The forced compat play uses the active hand with no trigger
                                // type, so selection reaches the compat step.
                                this.playInteract(client, activeHand, null, null, false);
                            } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                                    || this.shouldPlayUseDuringOffhandEquip(client, activeHand, usingItem, usedH)) {
                                // Uses the hand actually in use instead of activeHand, and the
                                // main hand when nothing is in use.
                                this.playInteract(client, usingItem ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND, null, null, false);
                            }
                        } else if (this.wasUsing) {
                            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
                            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                            if (this.skipBlendOut) {
                                // A zero-length blend-out is requested first; the stop calls below
                                // then act on it.
                                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0F);
                            }
                            // A held-last-frame clip is stopped with a blend-out once the key is
                            // up. A stopImmediate entry uses the 0.3 second blend-out, and any
                            // other clip finishes its current pass.
                            if (this.holdOnLastFrame) {
                                if (!useDown) {
                                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                                }
                            } else if (this.stopImmediate) {
                                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                            } else {
                                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                            }
                            this.clearUseItemState(false);
                        } else {
                            // Not using and not just stopped: only the persistent useItem types
                            // are cleared.
                            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
                        }

                        this.wasUseDown = useDown;
                        this.wasUsing = using;
                        // The compat hand is refreshed from the used hand when one is in use and
                        // otherwise keeps its old value; any other state clears it.
                        if (using && this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat")) {
                            this.lastSwordBlockingHand = usingItem ? client.player.getUsedItemHand() : this.lastSwordBlockingHand;
                        } else {
                            this.lastSwordBlockingHand = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the pose only if this machine was using, in the style the saved flags ask for. It then
     * clears all fields including the compat suppression, and clears the source hand unless a
     * dual-handed clip is still playing.
     */
    private void resetState() {
        if (this.wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (this.stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        this.clearUseItemState(true);
    }

    /**
     * Same stop as resetState, but only the fields are reset. Persistent useItem types, the source
     * hand, the horn latch and wasUseDown are left alone.
     */
    private void resetPoseStateOnly() {
        if (this.wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (this.stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        this.swordBlockingSuppressed = false;
        this.lastSwordBlockingHand = null;
    }

    /**
     * Clears the persistent types and fields without any pose handler call, then resyncs
     * wasUseDown to the live key.
     */
    private void relinquishToShield(Minecraft client) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        this.swordBlockingSuppressed = false;
        this.lastSwordBlockingHand = null;
        this.wasUseDown = client.options != null && client.options.keyUse.isDown();
    }

    /**
     * True only while the compat clip is active and the key is up, options are missing, or the
     * compat no longer wants blocking for the remembered hand. Without a remembered hand, the used
     * hand is checked, then the main hand.
     */
    private boolean shouldStopSwordBlockingCompat(Minecraft client) {
        if (client != null && client.player != null) {
            if (this.activeClip == null) {
                return false;
            }
            if (!PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat")) {
                return false;
            }
            if (client.options == null) {
                return true;
            }
            if (!client.options.keyUse.isDown()) {
                return true;
            }
            InteractionHand blockingHand = this.lastSwordBlockingHand != null
                    ? this.lastSwordBlockingHand
                    : (client.player.isUsingItem() ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND);
            return !SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(blockingHand);
        } else {
            return false;
        }
    }

    /**
     * Stops the compat clip at once with its blend-out. If the key is still down, suppression
     * keeps the clip from restarting until release; false is passed so an existing suppression
     * survives.
     */
    private void stopSwordBlockingCompat(Minecraft client) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        this.clearUseItemState(false);
        if (client != null && client.options != null && client.options.keyUse.isDown()) {
            this.swordBlockingSuppressed = true;
        }
    }

    /**
     * Resolves the clip, clears this hand's drop or bone meal snapshot, and may schedule an
     * interface delay. These steps run even when no clip resolves. With a clip, it saves the
     * clip's flags locally and queues the play with the coordinator.
     */
    private void playInteract(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState, boolean fallbackOnly) {
        UseSelection selection = this.resolveUseSelection(client, hand, triggerType, blockState, fallbackOnly);
        // Snapshots are cleared only after selection, because resolveUseSelection reads them
        // through resolveUseContextStack.
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM) {
            clearPendingDropSnapshot(hand);
        } else if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            clearPendingBoneMealUseOnSnapshot(hand);
        }
        AnimationClip clip = selection.clip;
        // Only a positive interfaceDelay from an interaction entry on a block use is scheduled;
        // null or 0 schedules nothing.
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
                && CustomAnimationResolver.isInteractionEntry(selection.entry)
                && selection.entry.interfaceDelay != null
                && selection.entry.interfaceDelay > 0.0F) {
            InterfaceDelayState.schedule(selection.entry.interfaceDelay);
        }
        if (clip == null) {
            return;
        }

        // Incremented only once a clip exists, and before the play request is queued.
        visualUseItemEpoch++;

        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        // Horn clips never hold, so they end after one pass.
        boolean hornOneShot = this.isGoatHornInHand(client, hand);
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        // Hold comes from the clip itself or from it being the compat block clip.
        boolean hold = !hornOneShot && (clip.isHoldOnLastFrame()
                || PunchyAnimationManager.isClipNamed(clip, "sword_blocking_compat"));
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Blend-in is skipped for the idle-pose setting, a rapid retrigger, the use_bow clip, or
        // an entry that asks for it.
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
                || this.shouldSkipBlendIn(client)
                || PunchyAnimationManager.isClipNamed(clip, "use_bow");
        if (CustomAnimationResolver.shouldSkipBlendIn(selection.entry)) {
            skipBlendIn = true;
        }
        // Updated after shouldSkipBlendIn ran, so that check compared against the previous start.
        this.lastTriggerTick = this.currentTick(client);
        this.holdOnLastFrame = hold;
        this.activeClip = clip;
        this.stopImmediate = CustomAnimationResolver.shouldStopImmediately(selection.entry);
        this.skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
        // Every value the request needs is computed here and captured by the lambda, so the
        // request uses this call's choices whenever it runs.
        boolean blendFromCurrentOrigin = CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip);
        boolean blendFromAttackToBlocking = this.shouldBlendFromAttackToBlocking(clip);
        boolean requestedSkipBlendIn = skipBlendIn;
        PunchyTuningConfig.CustomAnimationEntry entry = selection.entry;
        // The pose work is handed over as a SUSTAINED_USE request; whether and when it runs
        // depends on the coordinator.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            CustomAnimationResolver.applyLoopSpeed(entry);
            PunchyAnimationManager.setSourceHand(client, hand);
            // A dual-handed main-hand clip cancels a running offhand equip transition before it
            // plays.
            if (dualHanded && hand == InteractionHand.MAIN_HAND && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
            }
            // Keep the opposite arm's flow running while an offhand equip is in progress.
            boolean preserveOppositeUseFlow = hand == InteractionHand.MAIN_HAND
                    && HandEquipStateMachine.isOffhandEquipTransitionActive()
                    && arm != null;
            // Same when a dual-handed clip starts while the other arm is already playing.
            if (!preserveOppositeUseFlow && dualHanded && arm != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null
                    && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != arm) {
                preserveOppositeUseFlow = true;
            }
            // When the opposite flow is preserved, the arm not doing the action is marked to be
            // skipped on the next play. Example: action arm LEFT marks RIGHT.
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(
                    preserveOppositeUseFlow ? (arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT) : null);
            // A dual-handed clip without preservation drives both arms through a null active arm.
            // Otherwise the action arm is set, right after the opposite arm may have been primed
            // during an equip.
            if (dualHanded && !preserveOppositeUseFlow) {
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
            } else {
                primeOppositeArmOverlapDuringEquip(client, hand, arm);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            }
            // Loops unless the clip holds its last frame.
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            // Playback path: an entry-configured blend from the current origin, a dynamic blend
            // from a running attack into the compat block, or a plain play.
            if (blendFromCurrentOrigin) {
                CustomAnimationResolver.playConfiguredClip(
                        clip,
                        entry,
                        speedMultiplier,
                        requestedSkipBlendIn,
                        hold
                );
            } else if (blendFromAttackToBlocking) {
                if (requestedSkipBlendIn) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0F);
                }
                PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(
                        clip,
                        speedMultiplier,
                        hold
                );
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(
                        clip,
                        speedMultiplier,
                        requestedSkipBlendIn,
                        hold
                );
            }
            if (hornOneShot) {
                // The horn clip plays once and does not loop.
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        });
    }

    /**
     * Clears queued triggers and persistent types before playing, so nothing else starts
     * alongside. playInteract runs the full selection, where a throwable or a charge item can win
     * first, so the return value checks whether the compat clip really became activeClip.
     */
    private boolean playPendingSwordBlockingCompat(Minecraft client, InteractionHand hand) {
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
        if (clip == null) {
            return false;
        }
        UseActionTracker.clear();
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        this.playInteract(client, hand, null, null, false);
        return this.activeClip != null && PunchyAnimationManager.isClipNamed(this.activeClip, "sword_blocking_compat");
    }

    public static long getVisualUseItemEpoch() {
        return visualUseItemEpoch;
    }

    /**
     * Checks the tick distance against FAST_TRIGGER_WINDOW_TICKS.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = this.currentTick(client);
        return this.lastTriggerTick > 0L && now - this.lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Game time of the level, or 0 when there is no level.
     */
    private long currentTick(Minecraft client) {
        return client.level == null ? 0L : client.level.getGameTime();
    }

    /**
     * Returns true when input is missing, or when the action arm matches the pose handler's active
     * arm or cannot be resolved. It returns false during an opposite-hand shield equip or when no
     * arm is active.
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        if (client == null || hand == null) {
            return true;
        }
        // Only an equip on the same arm as the action has to be aborted.
        if (HandEquipStateMachine.isOppositeShieldEquipInProgress(hand)) {
            return false;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * True only for the main hand during an offhand equip transition. An item in use in the
     * offhand rules it out; a main-hand use or no use at all allows it.
     */
    private boolean shouldPlayUseDuringOffhandEquip(
            Minecraft client,
            InteractionHand activeHand,
            boolean usingItem,
            InteractionHand usedHandNow
    ) {
        if (client == null || activeHand != InteractionHand.MAIN_HAND) {
            return false;
        }
        if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            return false;
        }
        if (usingItem && usedHandNow != InteractionHand.MAIN_HAND) {
            return false;
        }
        return true;
    }

    /**
     * During any equip, a main-hand action first prepares the offhand. If the pose handler has no
     * active arm, it is pointed at the arm opposite the action; playInteract sets the action arm
     * right after.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return;
        }
        HumanoidArm oppositeArm = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(oppositeArm);
    }

    /**
     * Clip-only form of the selection order in resolveUseSelection. It has no sword-blocking
     * compat step and no fallback-attack step, and returns no tuning entry.
     */
    private AnimationClip resolveUseClip(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        if (client != null && client.player != null) {
            ItemStack stack = resolveUseContextStack(client.player.getItemInHand(hand), hand, triggerType);
            // Bows, crossbows and tridents get no clip for a plain use or an untyped trigger.
            if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
                return null;
            }
            if (shouldResolveThrowableUse(triggerType)) {
                AnimationClip throwable = resolveThrowableUseClip(client, hand, stack, triggerType);
                if (throwable != null) {
                    return throwable;
                }
            }
            if (isInteractionAwareTrigger(triggerType)) {
                PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
                if (interactionName != null && !interactionName.isBlank()) {
                    AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                    if (override != null) {
                        return override;
                    }
                }
            }
            if (this.isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
                return PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack));
            }
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
            if (entry != null) {
                CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
                if (lookup.clip() != null) {
                    return lookup.clip();
                }
            }
            AnimationClip fishingRodClip = this.resolveFishingRodUseClip(client, hand, stack);
            if (fishingRodClip != null) {
                return fishingRodClip;
            }
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            // Hoes and axes map to mining_use_foward, shovels to mining_use_digging, and every
            // other kind to interact; INGREDIENT is passed to the kind resolver as its default.
            return kind != VanillaFirstPersonItemLayer.ToolKind.HOE && kind != VanillaFirstPersonItemLayer.ToolKind.AXE
                    ? (
                    kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL
                            ? PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption)
                            : PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption)
            )
                    : PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption);
        } else {
            // Without a player the static interact clip is returned.
            return PunchyAnimationManager.INTERACT_CLIP;
        }
    }

    /**
     * Only a trigger without a type can be ignored. While a hold-on-last-frame clip plays, such a
     * trigger is ignored if selection would return the very same clip instance, so the frozen clip
     * is not restarted.
     */
    private boolean shouldIgnoreTrigger(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        if (triggerType != null) {
            return false;
        }
        if (this.holdOnLastFrame && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            AnimationClip clip = this.resolveUseSelection(client, hand, triggerType, blockState, false).clip;
            return clip != null && clip == this.activeClip;
        }
        return false;
    }

    /**
     * Accepts only fallback USE_ITEM_ON triggers with a block hit, from a non-blacklisted hand
     * holding neither a consumable nor a charge item. Any non-empty stack passes. An empty main
     * hand passes as a fallback attack candidate. An empty offhand passes only through an
     * interaction entry, a useItem entry or a hoe, axe or shovel kind.
     */
    private boolean shouldUseFallbackTrigger(Minecraft client, UseActionTracker.Trigger trigger) {
        if (client != null && client.player != null && trigger != null) {
            if (!trigger.fallback() || trigger.type() != UseActionTracker.TriggerType.USE_ITEM_ON || trigger.blockHit() == null) {
                return false;
            } else {
                InteractionHand hand = trigger.hand();
                if (hand != null && !PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                    ItemStack stack = client.player.getItemInHand(hand);
                    if (stack != null && !ConsumeStateMachine.isConsumeStack(stack) && !this.isChargeItem(stack)) {
                        if (!stack.isEmpty()) {
                            return true;
                        } else {
                            BlockState blockState = this.resolveBlockState(client, trigger.blockHit());
                            if (this.isFallbackAttackCandidate(client, hand, stack)) {
                                return true;
                            } else {
                                PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                                if (interactionEntry != null) {
                                    return true;
                                } else if (CustomAnimationResolver.findEntry(stack, "useItem") != null) {
                                    return true;
                                } else {
                                    VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                                    return kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                                            || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                                            || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Shortcut for the full selection with fallbackOnly false.
     */
    private UseSelection resolveUseSelection(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        return this.resolveUseSelection(client, hand, triggerType, blockState, false);
    }

    /**
     * Walks a fixed priority list and returns the first hit with the entry that chose it, or null
     * when none took part. The order is: charge block, throwable, sword-blocking compat, fallback
     * attack, interaction override, bone meal on a block, configured useItem entry, fishing rod,
     * then tool kind.
     */
    private UseSelection resolveUseSelection(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState, boolean fallbackOnly) {
        if (client != null && client.player != null) {
            ItemStack stack = resolveUseContextStack(client.player.getItemInHand(hand), hand, triggerType);
            if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
                return new UseSelection(null, null);
            }
            if (shouldResolveThrowableUse(triggerType)) {
                AnimationClip throwable = resolveThrowableUseClip(client, hand, stack, triggerType);
                if (throwable != null) {
                    ItemStack resolvedStack = resolveThrowableContextStack(stack, hand, triggerType);
                    PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(resolvedStack, "useItem");
                    return new UseSelection(throwable, entry);
                }
            }
            // The compat clip outranks every later step but not throwables or the charge block,
            // and is skipped while suppressed.
            if (!this.swordBlockingSuppressed && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(hand)) {
                AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
                if (compatClip != null) {
                    return new UseSelection(compatClip, null);
                }
            }
            // A fallback block-use trigger from a weapon hand or an empty main hand plays an
            // attack-style clip instead of an interact.
            if (fallbackOnly && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && this.isFallbackAttackCandidate(client, hand, stack)) {
                return new UseSelection(this.resolveFallbackAttackClip(client, hand, stack), null);
            }
            if (this.isInteractionAwareTrigger(triggerType)) {
                PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
                String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
                if (interactionName != null && !interactionName.isBlank()) {
                    AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                    if (override != null) {
                        return new UseSelection(override, interactionEntry);
                    }
                }
            }
            // Bone meal on a block uses the generic useItem type clip with the stack's preferred
            // mix option, ahead of any configured useItem entry.
            if (this.isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
                return new UseSelection(
                        PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack)),
                        null
                );
            }
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
            if (entry != null) {
                CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
                if (lookup.clip() != null) {
                    return new UseSelection(lookup.clip(), entry);
                }
            }
            AnimationClip fishingRodClip = this.resolveFishingRodUseClip(client, hand, stack);
            if (fishingRodClip != null) {
                // The fishingrod entry is returned with the rod clip so its stop and blend flags
                // apply to it.
                return new UseSelection(fishingRodClip, CustomAnimationResolver.findEntry(stack, "fishingrod"));
            }
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            if (kind != VanillaFirstPersonItemLayer.ToolKind.HOE && kind != VanillaFirstPersonItemLayer.ToolKind.AXE) {
                return kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL
                        ? new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption), null)
                        : new UseSelection(PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption), null);
            } else {
                return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption), null);
            }
        } else {
            return new UseSelection(PunchyAnimationManager.INTERACT_CLIP, null);
        }
    }

    /**
     * Weapon kinds and Better Combat weapons qualify; an empty hand qualifies only as the main
     * hand. A null client or hand never qualifies.
     */
    private boolean isFallbackAttackCandidate(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client != null && hand != null) {
            if (stack != null && !stack.isEmpty()) {
                VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
                return kind == VanillaFirstPersonItemLayer.ToolKind.SWORD
                        || kind == VanillaFirstPersonItemLayer.ToolKind.MACE
                        || kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR
                        || kind == VanillaFirstPersonItemLayer.ToolKind.TRIDENT
                        || BetterCombatCompat.isWeaponStack(stack);
            } else {
                return hand == InteractionHand.MAIN_HAND;
            }
        } else {
            return false;
        }
    }

    /**
     * Tries mace, trident and spear attack clips in that order and falls back to the generic
     * handed attack. An empty hand gets the handed punch, or the static punch clip when that is
     * null.
     */
    private AnimationClip resolveFallbackAttackClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null) {
            return PunchyAnimationManager.ATTACK_CLIP;
        } else if (stack != null && !stack.isEmpty()) {
            if (stack.getItem() instanceof MaceItem) {
                AnimationClip mace = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand);
                if (mace != null) {
                    return mace;
                }
            }
            if (stack.getItem() instanceof TridentItem) {
                AnimationClip trident = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
                if (trident != null) {
                    return trident;
                }
            }
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            if (kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
                AnimationClip spear = PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
                if (spear != null) {
                    return spear;
                }
            }
            return PunchyAnimationManager.resolveHandedClip("attack", client, hand);
        } else {
            AnimationClip punch = PunchyAnimationManager.resolveHandedClip("punch", client, hand);
            return punch != null ? punch : PunchyAnimationManager.PUNCH_CLIP;
        }
    }

    /**
     * With a useItem entry, its throw_animation is tried first, then its single name. If no entry
     * exists or that name gives no clip, the handed throw_item clip with the stack's preferred mix
     * option is used.
     */
    private AnimationClip resolveThrowableUseClip(Minecraft client, InteractionHand hand, ItemStack liveStack, UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveThrowableContextStack(liveStack, hand, triggerType);
        if (client == null || hand == null || !this.isThrowableUseStack(stack)) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            String explicitName = null;
            if (entry.throw_animation != null && !entry.throw_animation.isBlank()) {
                explicitName = entry.throw_animation.trim();
            } else {
                explicitName = CustomAnimationResolver.resolveSingleName(entry);
            }
            AnimationClip explicit = PunchyAnimationManager.resolveNamedClip(explicitName, client, hand);
            if (explicit != null) {
                return explicit;
            }
        }
        return PunchyAnimationManager.resolveHandedClip(
                "throw_item",
                client,
                hand,
                PunchyTuningConfig.getMixPreferredOptionForStack(stack)
        );
    }

    /**
     * Same seven vanilla throwables as isThrowableStatic, which the static capture path uses.
     */
    private boolean isThrowableUseStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION)
                || stack.is(Items.EXPERIENCE_BOTTLE)
                || stack.is(Items.SNOWBALL)
                || stack.is(Items.EGG)
                || stack.is(Items.ENDER_PEARL)
                || stack.is(Items.ENDER_EYE);
    }

    /**
     * A non-empty live stack wins. For an empty hand on a USE_ITEM trigger the snapshot is
     * consumed and kept only if it is a throwable. Example: the last snowball is thrown and the
     * hand is empty, so the snowball snapshot still yields the throw clip.
     */
    private ItemStack resolveThrowableContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        if (liveStack != null && !liveStack.isEmpty()) {
            return liveStack;
        }
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM && hand != null) {
            ItemStack pending = consumePendingThrowableSnapshot(hand);
            return this.isThrowableUseStack(pending) ? pending : ItemStack.EMPTY;
        }
        return liveStack == null ? ItemStack.EMPTY : liveStack;
    }

    /**
     * Stores a copy of a throwable for the hand, so later changes to the live stack do not alter
     * it. A non-throwable clears instead, and a null hand clears both slots.
     */
    public static void capturePendingThrowableSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isThrowableStatic(stack)) {
            clearPendingThrowableSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = copy;
        } else {
            pendingThrowableMain = copy;
        }
    }

    /**
     * Any non-empty stack is copied for DROP_ITEM. A null or empty stack clears that hand's slot,
     * and a null hand clears both.
     */
    public static void capturePendingDropSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || stack == null || stack.isEmpty()) {
            clearPendingDropSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingDropOff = copy;
        } else {
            pendingDropMain = copy;
        }
    }

    /**
     * Only bone meal is copied; anything else clears that hand's slot, or both slots for a null
     * hand.
     */
    public static void capturePendingBoneMealUseOnSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isBoneMealStatic(stack)) {
            clearPendingBoneMealUseOnSnapshot(hand);
            return;
        }
        ItemStack copy = stack.copy();
        if (hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = copy;
        } else {
            pendingBoneMealUseOnMain = copy;
        }
    }

    /**
     * Peek only; the snapshot stays until playInteract clears it on a USE_ITEM_ON trigger.
     */
    public static boolean hasPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        return isBoneMealStatic(peekPendingBoneMealUseOnSnapshot(hand));
    }

    /**
     * A null hand is stored as the main hand; a later tick consumes the request.
     */
    public static void requestSwordBlockingCompat(InteractionHand hand) {
        pendingSwordBlockingCompatHand = hand == null ? InteractionHand.MAIN_HAND : hand;
    }

    private static InteractionHand consumePendingSwordBlockingCompatHand() {
        InteractionHand hand = pendingSwordBlockingCompatHand;
        pendingSwordBlockingCompatHand = null;
        return hand;
    }

    /**
     * A null hand clears both slots, the rule every clear method here follows.
     */
    public static void clearPendingThrowableSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingThrowableMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = ItemStack.EMPTY;
        }
    }

    /**
     * Read-and-reset: a second call for the same hand returns EMPTY until a new capture. Any hand
     * other than OFF_HAND, null included, uses the main-hand slot.
     */
    private static ItemStack consumePendingThrowableSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            ItemStack snapshot = pendingThrowableOff;
            pendingThrowableOff = ItemStack.EMPTY;
            return snapshot == null ? ItemStack.EMPTY : snapshot;
        } else {
            ItemStack snapshot = pendingThrowableMain;
            pendingThrowableMain = ItemStack.EMPTY;
            return snapshot == null ? ItemStack.EMPTY : snapshot;
        }
    }

    private static void clearPendingDropSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingDropMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingDropOff = ItemStack.EMPTY;
        }
    }

    /**
     * Any hand other than OFF_HAND, null included, reads the main-hand slot without clearing it.
     */
    private static ItemStack peekPendingDropSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingDropOff == null ? ItemStack.EMPTY : pendingDropOff;
        }
        return pendingDropMain == null ? ItemStack.EMPTY : pendingDropMain;
    }

    /**
     * The drop snapshot is applied first. Then, for USE_ITEM_ON, a bone meal snapshot replaces a
     * stack that is not bone meal. Example: the last bone meal is used up and the hand is empty,
     * so the snapshot still routes selection to the bone meal path.
     */
    private ItemStack resolveUseContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveDropContextStack(liveStack, hand, triggerType);
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON && hand != null && !this.isBoneMealStack(stack)) {
            ItemStack pending = peekPendingBoneMealUseOnSnapshot(hand);
            return this.isBoneMealStack(pending) ? pending : stack;
        }
        return stack;
    }

    /**
     * A null live stack is turned into EMPTY, so callers never get null back.
     */
    private ItemStack resolveDropContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM && hand != null) {
            ItemStack pending = peekPendingDropSnapshot(hand);
            return pending != null && !pending.isEmpty() ? pending : (liveStack == null ? ItemStack.EMPTY : liveStack);
        }
        return liveStack == null ? ItemStack.EMPTY : liveStack;
    }

    private static void clearPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingBoneMealUseOnMain = ItemStack.EMPTY;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = ItemStack.EMPTY;
        }
    }

    private static ItemStack peekPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingBoneMealUseOnOff == null ? ItemStack.EMPTY : pendingBoneMealUseOnOff;
        }
        return pendingBoneMealUseOnMain == null ? ItemStack.EMPTY : pendingBoneMealUseOnMain;
    }

    /**
     * Throwable lookup applies to plain use and untyped triggers, not to block or entity
     * interactions or drops.
     */
    private boolean shouldResolveThrowableUse(UseActionTracker.TriggerType triggerType) {
        return !this.isInteractionAwareTrigger(triggerType) && triggerType != UseActionTracker.TriggerType.DROP_ITEM;
    }

    private boolean isBoneMealStack(ItemStack stack) {
        return isBoneMealStatic(stack);
    }

    private static boolean isBoneMealStatic(ItemStack stack) {
        return stack != null && stack.is(Items.BONE_MEAL);
    }

    private static boolean isThrowableStatic(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION)
                || stack.is(Items.EXPERIENCE_BOTTLE)
                || stack.is(Items.SNOWBALL)
                || stack.is(Items.EGG)
                || stack.is(Items.ENDER_PEARL)
                || stack.is(Items.ENDER_EYE);
    }

    /**
     * True when the compat wants blocking for the player's used hand while the pose handler's
     * current clip is an attack clip, which makes tick replace the attack with the block clip.
     */
    private boolean shouldForceSwordBlockingPlay(Minecraft client) {
        if (client != null && client.player != null) {
            if (!SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client.player.getUsedItemHand())) {
                return false;
            } else {
                AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
                if (current == null) {
                    return false;
                } else {
                    return this.isAttackClip(current);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Dynamic blending is used only when moving from a playing attack clip into the compat block
     * clip.
     */
    private boolean shouldBlendFromAttackToBlocking(AnimationClip nextClip) {
        if (nextClip == null) {
            return false;
        } else if (!PunchyAnimationManager.isClipNamed(nextClip, "sword_blocking_compat")) {
            return false;
        } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        } else {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            return current == null ? false : this.isAttackClip(current);
        }
    }

    /**
     * A playing dual-handed clip keeps the source hand; otherwise it is cleared. Passing false
     * keeps an existing sword-blocking suppression. The horn latch and wasUseDown are not touched.
     */
    private void clearUseItemState(boolean clearSuppression) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean keepDualHandedSource = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && currentClip != null
                && PunchyAnimationManager.hasAnyDualHandedEffect(currentClip);
        this.holdOnLastFrame = false;
        this.activeClip = null;
        this.stopImmediate = false;
        this.skipBlendOut = false;
        this.wasUsing = false;
        if (clearSuppression) {
            this.swordBlockingSuppressed = false;
        }
        if (!keepDualHandedSource) {
            PunchyAnimationManager.clearSourceHand();
        }
    }

    /**
     * Bows, crossbows and tridents count as charge items; a null stack does not.
     */
    private boolean isChargeItem(ItemStack stack) {
        if (stack == null) {
            return false;
        } else {
            return stack.getItem() instanceof BowItem
                    || stack.getItem() instanceof CrossbowItem
                    || stack.getItem() instanceof TridentItem;
        }
    }

    /**
     * Only a goat horn is checked against the cooldowns; any other stack or missing input reads
     * false.
     */
    private boolean isHornOnCooldown(Minecraft client, InteractionHand hand) {
        if (client != null && client.player != null && hand != null) {
            ItemStack stack = client.player.getItemInHand(hand);
            return !isGoatHornStack(stack) ? false : client.player.getCooldowns().isOnCooldown(stack);
        } else {
            return false;
        }
    }

    private boolean isGoatHornInHand(Minecraft client, InteractionHand hand) {
        return client != null && client.player != null && hand != null && isGoatHornStack(client.player.getItemInHand(hand));
    }

    /**
     * usingItem here is the caller's combined flag of an item in use with the key down.
     */
    private InteractionHand resolveHornUseHand(Minecraft client, boolean usingItem, UseActionTracker.Trigger trigger) {
        if (client == null || client.player == null) {
            return null;
        }
        if (usingItem) {
            InteractionHand usedHand = client.player.getUsedItemHand();
            if (this.isGoatHornInHand(client, usedHand)) {
                return usedHand;
            }
        }
        if (trigger != null && this.isGoatHornInHand(client, trigger.hand())) {
            return trigger.hand();
        }
        return null;
    }

    private static boolean isGoatHornStack(ItemStack stack) {
        return stack != null && stack.is(Items.GOAT_HORN);
    }

    /**
     * True only while the given player is using a goat horn in exactly that hand.
     */
    public static boolean shouldMaskVanillaHornUse(Player player, InteractionHand hand) {
        return player != null && hand != null
                && player.isUsingItem() && player.getUsedItemHand() == hand
                && isGoatHornStack(player.getUseItem());
    }

    /**
     * Null and USE_ITEM are blocked, so charge items still resolve clips for block, entity and
     * drop triggers.
     */
    private boolean shouldBlockChargeForTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == null || triggerType == UseActionTracker.TriggerType.USE_ITEM;
    }

    /**
     * Block and entity trigger types, which consult interaction entries keyed by block state.
     */
    private boolean isInteractionAwareTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
                || triggerType == UseActionTracker.TriggerType.INTERACT
                || triggerType == UseActionTracker.TriggerType.INTERACT_AT;
    }

    /**
     * Null when the client, level or hit is missing; a trigger without a block hit gives null.
     */
    private BlockState resolveBlockState(Minecraft client, BlockHitResult hit) {
        return client != null && client.level != null && hit != null
                ? client.level.getBlockState(hit.getBlockPos())
                : null;
    }

    /**
     * Matches the named attack clip or any clip whose name contains attack, ignoring case; for
     * example attack_mace matches.
     */
    private boolean isAttackClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        } else if (PunchyAnimationManager.isClipNamed(clip, "attack")) {
            return true;
        } else {
            String name = clip.getName();
            return name != null && name.toLowerCase(Locale.ROOT).contains("attack");
        }
    }

    /**
     * Chosen clip plus the tuning entry that picked it; entry is null when no entry took part in
     * the choice.
     */
    private record UseSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
    }

    /**
     * Needs both a fishing rod and a fishingrod entry, and returns null when no usable name is
     * left.
     */
    private AnimationClip resolveFishingRodUseClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client != null && client.player != null && stack != null && !stack.isEmpty()) {
            if (!(stack.getItem() instanceof FishingRodItem)) {
                return null;
            }
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "fishingrod");
            if (entry == null) {
                return null;
            }
            // Pull animation while a hook is out, throw animation otherwise.
            boolean castActive = this.isFishingRodCastActive(client);
            String explicitName = castActive ? entry.pull_animation : entry.throw_animation;
            // An empty slot falls back to the entry's single animation name.
            if (explicitName == null || explicitName.isBlank()) {
                explicitName = CustomAnimationResolver.resolveSingleName(entry);
            }
            return explicitName == null || explicitName.isBlank()
                    ? null
                    : PunchyAnimationManager.resolveNamedClip(explicitName.trim(), client, hand);
        }
        return null;
    }

    /**
     * A non-null fishing hook, read through the mixin accessor, means a cast is out.
     */
    private boolean isFishingRodCastActive(Minecraft client) {
        return client != null && client.player != null
                && ((PlayerFishingAccessor) client.player).punchy$getFishing() != null;
    }

    /**
     * The bow, spear and crossbow checks all need the use key held as well, so releasing the key
     * falls through to the general path even while the item is still in use.
     */
    private boolean isBowUseActive(Minecraft client) {
        if (client != null && client.player != null) {
            ItemStack usingStack = client.player.getUseItem();
            return client.player.isUsingItem()
                    && usingStack.getItem() instanceof BowItem
                    && client.options != null
                    && client.options.keyUse.isDown();
        } else {
            return false;
        }
    }

    private boolean isSpearUseActive(Minecraft client) {
        if (client != null && client.player != null) {
            ItemStack usingStack = client.player.getUseItem();
            return client.player.isUsingItem()
                    && SpearStateMachine.isSpearStack(usingStack)
                    && client.options != null
                    && client.options.keyUse.isDown();
        } else {
            return false;
        }
    }

    private boolean isCrossbowUseActive(Minecraft client) {
        if (client != null && client.player != null) {
            ItemStack usingStack = client.player.getUseItem();
            return client.player.isUsingItem()
                    && usingStack.getItem() instanceof CrossbowItem
                    && client.options != null
                    && client.options.keyUse.isDown();
        } else {
            return false;
        }
    }
}
