/*
 * Turns pending attack triggers into cosmetic first-person clips, run once per client tick through
 * tick(). Each tick, tick() first ages any tool-mining fallback clip, then peeks the pending hand
 * from AttackActionTracker and consumes it only once it can play: the visual cooldown, a
 * blacklisted hand or an equip that cannot yet be aborted each stop the trigger before that point.
 * playAttack either picks an attack clip (critical, Better Combat combo, configured combo,
 * default, then mace or trident variants) or, for pickaxes, hoes and shovels swung at nothing, a
 * short mining clip. Both hand their playback to AnimationIntentCoordinator as a callback, and
 * that callback is what records trigger time, cooldown and fallback state.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Handles the cosmetic attack animation state.
 *
 * <p>Animation plays when an attack has been recorded and is a one-shot overlay.
 * It does not affect movement, combat stats, or damage.</p>
 */
public class AttackStateMachine {
    /**
     * Two triggers this many game ticks apart or less skip the blend-in, so rapid clicks don't
     * restart each clip from a faded pose.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    /**
     * Visual attacks are capped at 3.5 per second, which gives an interval of 20 / 3.5 ≈ 5.714
     * ticks.
     */
    private static final double VISUAL_ATTACK_MAX_CPS = 3.5D;
    private static final double VISUAL_ATTACK_INTERVAL_TICKS = 20.0D / VISUAL_ATTACK_MAX_CPS;
    /**
     * Applied when a trigger had to wait out the cooldown, so the delayed swing plays about 12%
     * faster and catches up.
     */
    private static final float THROTTLED_VISUAL_SPEED_MULTIPLIER = 1.12F;
    /**
     * An equip transition within this many ticks also makes the next attack skip its blend-in.
     */
    private static final int RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS = 8;
    /**
     * A gap longer than 30 ticks (1.5 s at 20 ticks per second) restarts a combo at its first
     * variant.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * The mining fallback is stopped this many ticks after it starts, so it plays as a short swing
     * rather than a loop.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4L;

    /**
     * Game tick of the last played clip; -1 means none yet, and shouldSkipBlendIn only trusts
     * values above zero.
     */
    private long lastTriggerTick = -1L;
    /**
     * Combo bookkeeping for nextComboIndex: when the last variant was picked, which variant comes
     * next and the list size it was picked from.
     */
    private long lastComboTick = -1L;
    private int comboIndex;
    private int lastComboSize;
    /**
     * Fallback state is written only by the mining callback, checked each tick by
     * updateToolMiningFallback and reset as a group by clearToolMiningFallbackState.
     */
    private boolean toolMiningFallbackActive;
    private boolean toolMiningFallbackStopImmediate;
    private boolean toolMiningFallbackSkipBlendOut;
    private long toolMiningFallbackExpireTick = -1L;
    private String toolMiningFallbackClipName;
    /**
     * Earliest game tick, kept fractional, at which the next attack clip may start; -1 disables
     * the cooldown.
     */
    private double nextVisualAttackTick = -1.0D;
    /**
     * Set while a trigger waits on the cooldown; it speeds up the next clip and is cleared only
     * once that clip is requested.
     */
    private boolean visualThrottlePending;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;

        // Runs before the trigger check so an active fallback clip still expires on ticks with no
        // new attack.
        updateToolMiningFallback(client);

        boolean abortedEquipForAttack = false;

        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return; // no pending attack trigger
        }

        // The hand is only peeked here, so a throttled trigger stays pending and plays on the
        // first tick after the cooldown ends.
        if (isAttackAnimationCoolingDown(client)) {
            visualThrottlePending = true;
            return;
        }

        // A blacklisted hand consumes the trigger without animating, so it isn't retried every
        // tick.
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            AttackActionTracker.consumeHand();
            return;
        }

        // Only an equip that holds the same arm, or an offhand equip that can detach for a
        // mainhand action, is aborted; an equip on the opposite arm keeps running beside the
        // attack.
        if (shouldAbortEquipForHand(client, swingHand)
                && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, swingHand)) {
                return; // the trigger stays armed and is retried next tick
            }
            abortedEquipForAttack = true;
        }

        swingHand = AttackActionTracker.consumeHand();
        if (swingHand == null) {
            return; // the trigger was already consumed between peek and consume
        }
        // The abort flag is passed on so the attack skips its blend-in after cutting the equip
        // short.
        playAttack(client, swingHand, abortedEquipForAttack);
    }

    private void playAttack(Minecraft client, InteractionHand hand,
                            boolean abortedEquipForAttack) {
        ItemStack stack = resolveAttackStack(client, hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        // Pickaxes, hoes and shovels that hit no entity play a mining swing instead of an attack,
        // unless a custom attack entry exists for the item.
        if (requiresEntityHit(stack) && !isEntityTarget(client) && entry == null) {
            // During real mining or while a block is targeted, nothing plays here, and stale
            // fallback state is dropped.
            if (shouldSuppressToolMiningFallback(client)) {
                clearToolMiningFallbackState();
                return;
            }
            playToolMiningFallback(client, hand, stack);
            return;
        }
        // From here on the stack counts as attacking, even when clip resolution below ends with no
        // clip and nothing plays.
        ItemAnimationManager.forceTypeOnce(hand, "attack", true);
        boolean criticalHit = AttackActionTracker.consumeCritical();
        AnimationClip clip = null;
        boolean usedBetterCombat = false;
        // A critical hit only changes the clip when the custom entry names a critical animation
        // that resolves; otherwise it falls through to the normal order.
        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }
        // Better Combat clips take precedence over the configured combo only when that mod is
        // present and its compat option is on.
        if (clip == null && BetterCombatCompat.isAvailable()
                && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        // Loop speed from the custom entry is applied only to clips that came from that entry
        // (critical or configured combo); Better Combat and default clips reset it with null.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand, preferredOption);
        } else {
            if (usedBetterCombat) {
                CustomAnimationResolver.applyLoopSpeed(null);
            } else {
                CustomAnimationResolver.applyLoopSpeed(entry);
            }
        }
        // The mace and trident variants replace only the generic "attack" clip, so a custom or
        // Better Combat clip for those items is kept, and a missing variant keeps "attack".
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
                && stack.getItem() instanceof MaceItem) {
            AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip(
                    "attack_mace", client, hand, preferredOption);
            if (maceClip != null) {
                clip = maceClip;
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
                && stack.getItem() instanceof TridentItem) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip(
                    "attack_trident", client, hand, preferredOption);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }
        if (clip == null) return;

        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        // A dual-handed clip normally drives both arms with no active arm. Two cases keep the
        // action arm: a Better Combat combo when the other hand holds no weapon, and an equip
        // still in progress; both also force the opposite arm to be skipped on the next play.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        boolean skipOffhandCombo = dualHanded && usedBetterCombat
                && !isOffhandWeapon(client, hand);
        boolean preserveOppositeEquipFlow = dualHanded
                && HandEquipStateMachine.isEquipInProgress()
                && arm != null;
        HumanoidArm offArm = arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (dualHanded && !skipOffhandCombo && !preserveOppositeEquipFlow) {
            // Dual-hand clips drive both arms, so no single active arm is set.
            arm = null;
        }
        // Final copies let the callback capture these values; the arm and flags are fixed now even
        // if the callback runs later.
        final HumanoidArm requestedOffArm = offArm;
        final boolean skipArmOverride = skipOffhandCombo;
        final boolean preserveOppositeArmInFlight = preserveOppositeEquipFlow;
        long now = currentTick(client);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (visualThrottlePending) {
            speedMultiplier *= THROTTLED_VISUAL_SPEED_MULTIPLIER;
        }
        // Example for the skip: the previous trigger at tick 200 and this one at tick 203 gives a
        // gap of 3 ticks, within the 4-tick window, so the blend-in is skipped.
        boolean skipBlendIn = abortedEquipForAttack
                || HandEquipStateMachine.wasEquipTransitionRecent(
                client, RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS)
                || shouldSkipBlendIn(client)
                || CustomAnimationResolver.shouldSkipBlendIn(entry);
        final AnimationClip requestedClip = clip;
        final HumanoidArm requestedArm = arm;
        final float requestedSpeedMultiplier = speedMultiplier;
        final boolean requestedSkipBlendIn = skipBlendIn;

        // Everything inside runs only if the coordinator runs the callback, so the trigger tick,
        // cooldown schedule and throttle flag are left unchanged for a request that never plays.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ATTACK, () -> {
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(
                    skipArmOverride || preserveOppositeArmInFlight ? requestedOffArm : null);
            PunchyAnimationManager.setSuppressOffhandForAttack(requestedClip, false);
            // This runs before the active arm is set from the request, so the opposite-arm priming
            // during an equip happens first.
            primeOppositeArmOverlapDuringEquip(client, hand, requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, entry,
                    requestedSpeedMultiplier, requestedSkipBlendIn, false);
            lastTriggerTick = now;
            scheduleNextVisualAttack(now);
            visualThrottlePending = false;
        });
    }

    /**
     * Checks the hand opposite the attacking one, not strictly the offhand, so a weapon there
     * counts as dual wielding.
     */
    private boolean isOffhandWeapon(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return false;
        InteractionHand offhand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = client.player.getItemInHand(offhand);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand falls back to the main hand; with no player the empty stack makes the later
     * checks treat the swing as a bare-hand attack.
     */
    private ItemStack resolveAttackStack(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return ItemStack.EMPTY;
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return client.player.getItemInHand(resolved);
    }

    /**
     * Tag membership is tested against the standard pickaxes, hoes and shovels item tags; axes and
     * swords are not in this set, so they always take the attack path.
     */
    private boolean requiresEntityHit(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "pickaxes")))
                || stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "hoes")))
                || stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "shovels")));
    }

    /**
     * Counts as an entity target only when the crosshair result is of entity type and carries a
     * non-null entity.
     */
    private boolean isEntityTarget(Minecraft client) {
        if (client == null) return false;
        HitResult hit = client.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.ENTITY) return false;
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.getEntity() != null;
        }
        return false;
    }

    /**
     * Picks a clip in this order: a custom mining entry for the stack, then the tool-kind
     * defaults. A stack that resolves to no tool kind plays nothing.
     */
    private void playToolMiningFallback(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || stack == null || stack.isEmpty()) return;
        ItemAnimationManager.forceTypeOnce(hand, "mining", true);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(client, hand, entry);
        if (clip == null) {
            var kind = ToolKindResolver.resolveItemKind(stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                // Axes try the sideways mining swing before the generic mining fallback; the other
                // tool kinds go straight to the generic fallback.
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", client, hand, preferredOption);
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", client, hand, preferredOption);
                }
                // When the generic fallback is also missing, the named clip depends on tool kind,
                // with shovels ending on the digging clip.
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                            || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand, preferredOption);
                    }
                }
            }
        } else {
            // Only a custom mining clip sets the loop speed here; the default path leaves the
            // current loop speed untouched.
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip == null) return;
        boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
        AnimationClip requestedClip = clip;

        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = shouldSkipBlendIn(client)
                || CustomAnimationResolver.shouldSkipBlendIn(entry);
        // The callback records the clip name and an expiry 4 ticks after the trigger;
        // updateToolMiningFallback later stops the clip unless something else replaced it first.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            primeOppositeArmOverlapDuringEquip(client, hand, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, entry,
                    speedMultiplier, skipBlendIn, false);
            lastTriggerTick = currentTick(client);
            toolMiningFallbackActive = true;
            toolMiningFallbackStopImmediate = stopImmediate;
            toolMiningFallbackSkipBlendOut = skipBlendOut;
            toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
            toolMiningFallbackClipName = requestedClip.getName();
        });
    }

    /**
     * Called every tick. It drops fallback tracking once real mining or a block target takes over,
     * or once the pose handler is no longer playing the recorded clip, so another clip is never
     * stopped by mistake.
     */
    private void updateToolMiningFallback(Minecraft client) {
        if (!toolMiningFallbackActive) return;
        if (client == null || client.player == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (shouldSuppressToolMiningFallback(client)) {
            clearToolMiningFallbackState();
            return;
        }

        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || activeClip == null
                || toolMiningFallbackClipName == null
                || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }

        long now = currentTick(client);
        // Example: a fallback started at tick 500 expires at 504, and on that tick the clip is
        // told to stop.
        boolean expired = toolMiningFallbackExpireTick >= 0L && now >= toolMiningFallbackExpireTick;
        if (!expired) return;

        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        // The entry's stop settings are applied here: a zero blend-out when requested, then either
        // an immediate stop or a stop after the current cycle.
        if (toolMiningFallbackSkipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        if (toolMiningFallbackStopImmediate) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
        clearToolMiningFallbackState();
    }

    /**
     * Real mining, or a block under the crosshair, means the mining animation belongs to the
     * mining tracker rather than to this fallback.
     */
    private boolean shouldSuppressToolMiningFallback(Minecraft client) {
        if (client == null) return false;
        if (MiningActionTracker.isMiningActive()) return true;
        HitResult hit = client.hitResult;
        return hit != null && hit.getType() == HitResult.Type.BLOCK;
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1L;
        toolMiningFallbackClipName = null;
    }

    /**
     * Resets every per-session field, so the next attack plays at once at the first combo variant
     * with no throttle speed-up.
     */
    public void resetSessionState() {
        lastTriggerTick = -1L;
        lastComboTick = -1L;
        comboIndex = 0;
        lastComboSize = 0;
        nextVisualAttackTick = -1.0D;
        visualThrottlePending = false;
        clearToolMiningFallbackState();
    }

    private AnimationClip resolveCustomMiningClip(Minecraft client, InteractionHand hand,
                                                  PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null) return null;
        ItemStack stack = resolveAttackStack(client, hand);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, client, hand).clip();
    }

    /**
     * Because only values above zero count, a trigger recorded at game time 0 never causes a skip.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick(client);
        return lastTriggerTick > 0L && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Compares the whole-number game time with the fractional schedule, so a cooldown ending at
     * 105.714 lets a trigger through at tick 106.
     */
    private boolean isAttackAnimationCoolingDown(Minecraft client) {
        double now = currentTick(client);
        return nextVisualAttackTick >= 0.0D && now < nextVisualAttackTick;
    }

    /**
     * Starts a fresh interval after a pause, otherwise adds the interval to the old schedule.
     * Example: plays at tick 100 then 106 give next ticks 105.714 then 111.43, keeping an average
     * of 3.5 per second without rounding drift.
     */
    private void scheduleNextVisualAttack(long now) {
        if (nextVisualAttackTick < 0.0D || now >= nextVisualAttackTick + VISUAL_ATTACK_INTERVAL_TICKS) {
            nextVisualAttackTick = now + VISUAL_ATTACK_INTERVAL_TICKS;
            return;
        }
        nextVisualAttackTick += VISUAL_ATTACK_INTERVAL_TICKS;
    }

    /**
     * Without a loaded level the tick reads as 0, which turns off the blend-in skip and only lets
     * an already scheduled cooldown hold triggers back.
     */
    private long currentTick(Minecraft client) {
        return client.level == null ? 0L : client.level.getGameTime();
    }

    /**
     * Returns true when a running equip should be aborted so the requested action can start
     * immediately.
     *
     * <p>A MAINHAND action aborts when the offhand equip can be detached. Otherwise the equip is
     * aborted only when the action is routed to the arm currently held by the equip (or its arm is
     * unknown); if the action uses the opposite arm, equip continues untouched.</p>
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        // A missing client or hand aborts the equip; a missing equip arm lets it continue; an
        // action arm that cannot be resolved aborts it.
        if (client == null || hand == null) return true;
        if (hand == InteractionHand.MAIN_HAND
                && HandEquipStateMachine.canDetachOffhandForMainhandAction()) return true;
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) return false;
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * While an equip is in progress, prepares the offhand for a mainhand action and, if no arm is
     * active yet, marks the arm opposite to the action arm as active.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        // Example: during an equip with no active arm, a right-arm attack marks the left arm
        // active, so the equip keeps an arm of its own.
        if (client == null || hand == null || actionArm == null) return;
        if (!HandEquipStateMachine.isEquipInProgress()) return;
        // Once the offhand equip has been detached for a mainhand action there is nothing left to
        // prepare.
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) return;

        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }

        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) return;
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * Picks one name from the configured combo list in turn, so repeated swings within 30 ticks
     * cycle through the variants; an empty list gives null so the default clip is used.
     */
    private AnimationClip resolveCustomAttackClip(ItemStack stack, InteractionHand hand, Minecraft client,
                                                  PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) return null;
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) return null;
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    private AnimationClip resolveBetterCombatClip(ItemStack stack, InteractionHand hand, Minecraft client) {
        PunchyTuningConfig.BetterCombatEntry entry = CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) return null;
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        // With no weapon in the other hand, only the first and third combo attacks are used.
        boolean singleWeaponMode = !isOffhandWeapon(client, hand);
        List<String> variants = singleWeaponMode
                ? resolveSingleWeaponBetterCombatNames(entry)
                : CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) return null;
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * If neither attack_1 nor attack_3 is set, it falls back to the full combo list rather than
     * returning nothing.
     */
    private List<String> resolveSingleWeaponBetterCombatNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> variants = new ArrayList<>(2);
        addIfPresent(variants, entry == null ? null : entry.attack_1);
        addIfPresent(variants, entry == null ? null : entry.attack_3);
        if (!variants.isEmpty()) return variants;
        return CustomAnimationResolver.resolveBetterCombatComboNames(entry);
    }

    /**
     * Names are trimmed before they are stored; null and blank names are skipped.
     */
    private static void addIfPresent(List<String> out, String name) {
        if (out == null || name == null || name.isBlank()) return;
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) out.add(trimmed);
    }

    /**
     * Example with three variants: swings at ticks 10, 20 and 30 return 0, 1 and 2, a swing at 40
     * wraps to 0, and a swing more than 30 ticks after the last one restarts at 0. A change in
     * list size also restarts at 0, and a list of one or none always returns 0 without touching
     * state.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) return 0;
        if (lastComboTick < 0L || now - lastComboTick > COMBO_RESET_TICKS) {
            comboIndex = 0;
        } else if (total != lastComboSize) {
            comboIndex = 0;
        }
        // Keeps the stored index in range even if it was left out of bounds, so the list lookup
        // never overflows.
        if (comboIndex < 0 || comboIndex >= total) comboIndex = 0;
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }
}
