/*
 * Drives client-side spear animations on every tick. While the use key is held and a spear is
 * being used, the elapsed use time is mapped onto charge stages 1 to 3, and a pose clip is played
 * for each stage. The stage limits come from the item's kinetic-weapon component. When an attack
 * swing is reported for the hand that holds a spear, an attack clip plays, and configured combo
 * variants are cycled through. tick() runs in a fixed order: it may interrupt an equip animation,
 * then updates the charge, then detects impacts, and last takes a pending swing. Clips are chosen
 * from a custom config entry first, then a handed clip for the preferred mix option, then a
 * built-in fallback.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

public class SpearStateMachine {
    /**
     * Game-tick gap after which the attack combo restarts at its first variant. Attacks at ticks
     * 100 and 131 (gap 31) restart the combo. A gap of exactly 30 continues it.
     */
    private static final long COMBO_RESET_TICKS = 30;
    /**
     * One of the ways isSpearStack recognises a spear; it is checked after the custom-animation
     * rules.
     */
    private static final TagKey<Item> SPEAR_TAG = TagKey.create(
        Registries.ITEM,
        Identifier.fromNamespaceAndPath("minecraft", "spears")
    );

    /**
     * True when the previous tick saw spear use with the key held. It decides whether a release
     * must stop the pose, and it gates checkImpact.
     */
    private boolean wasUsing = false;
    /**
     * usingHand, activeStage and activeUseClip describe the charge clip last started. playUseStage
     * compares against them so the same clip is not restarted every tick, and stopUse clears them.
     */
    private InteractionHand usingHand = null;
    private int activeStage = 0;
    private AnimationClip activeUseClip = null;
    // Set once the charge has run past its last stage while the use key stays held
    private boolean chargeMaxed = false;

    private boolean wasHitting = false; // To trigger event only ONCE

    /**
     * -1 means no attack has advanced the combo yet. comboIndex is the next variant to play.
     * lastComboSize is the variant count last seen, and a change in it restarts the combo.
     */
    private long lastComboTick = -1;
    private int comboIndex = 0;
    private int lastComboSize = 0;

    /**
     * Last debug lines built for use and attack resolution; they are kept only so that a repeated
     * identical line is skipped.
     */
    private String lastSpearUseDebugLine;
    private String lastSpearAttackDebugLine;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;

        // While an equip animation runs, spear handling waits unless a spear action is underway
        // and the equip can be aborted for it.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!shouldAbortEquipForAction(client)) {
                return;
            }
            if (!HandEquipStateMachine.abortEquipForAction(client, resolveActionHand(client))) {
                return;
            }
        }

        tickUse(client);
        checkImpact(client); // Check for hits

        // The swing is only peeked here. It is consumed below once it is known to belong to the
        // spear hand, so swings from other hands stay available.
        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) return;
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) return;
        InteractionHand spearHand = resolveSpearHand(client);
        if (spearHand == null || spearHand != swingHand) return;

        AttackActionTracker.consumeHand();
        AnimationClip clip = resolveSpearAttackClip(client, spearHand);
        if (clip == null) return;

        playSpearAttack(client, spearHand, clip);
    }

    /**
     * True when a spear charge is active (use key down and a spear stack in use) or a pending
     * swing matches the hand holding a spear.
     */
    private boolean shouldAbortEquipForAction(Minecraft client) {
        if (client == null || client.player == null) return false;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);

        InteractionHand swingHand = AttackActionTracker.peekHand();
        InteractionHand spearHand = resolveSpearHand(client);
        boolean attacking = swingHand != null && spearHand != null && spearHand == swingHand;
        return usingSpear || attacking;
    }

    /**
     * Picks the hand passed to the equip abort: the hand using a spear if any, else the pending
     * swing hand, else the main hand.
     */
    private InteractionHand resolveActionHand(Minecraft client) {
        if (client == null || client.player == null) return InteractionHand.MAIN_HAND;
        if (client.player.isUsingItem() && isSpearStack(client.player.getUseItem())) {
            InteractionHand hand = client.player.getUsedItemHand();
            return hand == null ? InteractionHand.MAIN_HAND : hand;
        }
        InteractionHand swingHand = AttackActionTracker.peekHand();
        return swingHand == null ? InteractionHand.MAIN_HAND : swingHand;
    }

    /**
     * Runs the charge each tick: it applies the blacklist and the max-charge latch, then plays or
     * stops the pose for the current stage. wasUsing is updated last so the next tick can detect a
     * release.
     */
    private void tickUse(Minecraft client) {
        if (client == null || client.player == null) return;

        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingItem = client.player.isUsingItem();
        ItemStack usingStack = client.player.getUseItem();

        // Reset max charge if player lets go of the key
        if (!useDown) {
            chargeMaxed = false;
        }

        // The key must actually be down; isUsingItem alone does not count as charging.
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        if (usingSpear) {
            InteractionHand hand = client.player.getUsedItemHand();
            // On a blacklisted hand any playing charge pose is stopped once. wasUsing becomes
            // false, so checkImpact also stays idle.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasUsing) {
                    UseActionTracker.clear();
                    stopUse();
                    wasUsing = false;
                }
                return;
            }
        }

        // If max charged and holding key, ignore the ongoing use until the key is released
        if (chargeMaxed && useDown) {
            if (wasUsing) {
                // Ensure we are clean
                UseActionTracker.clear();
                stopUse();
                wasUsing = false;
            }
            return;
        }

        if (usingSpear) {
            // Cleared on every charging tick so the one-shot use tracker does not also act on this
            // use.
            UseActionTracker.clear(); // Take control from one-shot use tracker
            InteractionHand hand = client.player.getUsedItemHand();
            ChargeInfo info = resolveChargeInfo(client, usingStack);

            // Detect completion of max charge:
            // if we have a limit, and we exceeded the Damage (Stage 3) limit
            if (info.hasLimit && info.elapsedTicks > info.stage3Limit) {
                chargeMaxed = true;
                // Immediately stop the animation
                stopUse();
                wasUsing = false; // Reset local flag
                return;
            }

            int stage = info.stage;

            if (stage == 0) {
                stopUse();
            } else {
                playUseStage(client, usingStack, hand, stage);
            }
        } else {
            if (wasUsing) {
                UseActionTracker.clear();
                stopUse();
            }
        }

        wasUsing = usingSpear;
    }

    /**
     * Fires the spear impact only while charging. An entity target counts as a hit, and so does a
     * block whose hit point is under 3 blocks from the eyes. It triggers only on a change from no
     * hit to hit, so a held target fires once.
     */
    private void checkImpact(Minecraft client) {
        if (!wasUsing || client.hitResult == null) {
            wasHitting = false;
            return;
        }

        boolean isHitting = false;
        if (client.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
            isHitting = true;
        } else if (client.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            // Check distance to block
            double dist = client.hitResult.getLocation().distanceTo(client.player.getEyePosition());
            if (dist < 3.0) isHitting = true;
        }

        // Rising Edge Trigger (MISS -> HIT)
        if (isHitting && !wasHitting) {
            InteractionHand hand = client.player.getUsedItemHand();
            // The off hand uses the arm opposite the player's main arm; the main hand uses the
            // main arm.
            HumanoidArm arm = (hand == InteractionHand.OFF_HAND)
                ? (client.player.getMainArm() == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT)
                : client.player.getMainArm();

            // Trigger Impact!
            MovementStateMachine.get().triggerSpearImpact(arm);
        }

        wasHitting = isHitting;
    }

    /**
     * Returns early when the same clip, stage and hand are already active. These fields are set
     * inside the request callback, so they change only when the coordinator runs it.
     */
    private void playUseStage(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        AnimationClip clip = resolveUseClip(client, stack, hand, stage);
        if (clip == null) return;

        if (activeUseClip == clip && activeStage == stage && usingHand == hand) return;

        // Dual-handed clips drive both arms; otherwise only the using arm
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        // A null arm lets a dual-handed clip drive both arms.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);

        // Inverse of the global animation speed, with the divisor clamped to 0.01. An
        // ANIMATION_SPEED of 0.5 gives 2.0, and 0 gives 100.
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        // A clip flagged to hold keeps its last frame while the charge continues, rather than
        // ending.
        boolean hold = clip.isHoldOnLastFrame();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);

            activeUseClip = clip;
            activeStage = stage;
            usingHand = hand;
        });
    }

    /**
     * Blends the pose out and resets the active-clip fields, so the next playUseStage always
     * starts a clip.
     */
    private void stopUse() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
        activeUseClip = null;
        activeStage = 0;
        usingHand = null;
    }

    /**
     * A custom spear-charge clip wins. Otherwise the stage's handed clip is resolved with the
     * stack's preferred mix option.
     */
    private AnimationClip resolveUseClip(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        AnimationClip customclip = resolveCustomSpearChargeClip(client, stack, hand, stage);
        if (customclip != null) return customclip;
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (stage == 1) {
            PunchyAnimationManager.ClipResolution resolution =
                PunchyAnimationManager.resolveHandedClipWithSource("use_spear_pose_1", client, hand, preferredOption);
            logSpearUseResolution("stage1", preferredOption, resolution);
            // Stages 1 and 2 fall back to built-in constant clips.
            return resolution != null && resolution.clip() != null ? resolution.clip() : PunchyAnimationManager.USE_SPEAR_POSE_1;
        }
        if (stage == 2) {
            PunchyAnimationManager.ClipResolution resolution =
                PunchyAnimationManager.resolveHandedClipWithSource("use_spear_pose_2", client, hand, preferredOption);
            logSpearUseResolution("stage2", preferredOption, resolution);
            return resolution != null && resolution.clip() != null ? resolution.clip() : PunchyAnimationManager.USE_SPEAR_POSE_2;
        }
        if (stage == 3) {
            PunchyAnimationManager.ClipResolution resolution =
                PunchyAnimationManager.resolveHandedClipWithSource("use_spear_pose_3", client, hand, preferredOption);
            logSpearUseResolution("stage3", preferredOption, resolution);
            if (resolution != null && resolution.clip() != null) return resolution.clip();
            // Stage 3 falls back to a plain handed lookup instead of a constant.
            return PunchyAnimationManager.resolveHandedClip("use_spear_pose_3", client, hand);
        }
        // Stages outside 1 to 3 give null, which playUseStage treats as nothing to play.
        return null;
    }

    /**
     * Only the first spear-charge entry is consulted. If its name for this stage is blank, null is
     * returned without checking later entries, and resolveUseClip falls back to the built-in stage
     * clips.
     */
    private AnimationClip resolveCustomSpearChargeClip(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        if (stack == null || stack.isEmpty()) return null;
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return null;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!isSpearChargeType(entry)) continue;
            String clipName = switch (stage) {
                case 1 -> entry.stage_1;
                case 2 -> entry.stage_2;
                case 3 -> entry.stage_3;
                default -> null;
            };
            if (clipName == null || clipName.isBlank()) return null;
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            PunchyAnimationManager.ClipResolution preferred =
                PunchyAnimationManager.resolveNamedClipWithSource(clipName, client, hand, preferredOption);
            logSpearUseResolution("custom:" + clipName, preferredOption, preferred);
            // Fallback order: the preferred mix option, then an exact custom clip by name, then a
            // handed named lookup.
            if (preferred != null && preferred.clip() != null) return preferred.clip();
            AnimationClip exact = PunchyAnimationManager.resolveCustomClip(clipName);
            if (exact != null) return exact;
            return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
        }
        return null;
    }

    /**
     * Lets a config entry mark any stack as a spear in isSpearStack.
     */
    private static boolean hasCustomSpearChargeAnimation(ItemStack stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) return false;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (isSpearChargeType(entry)) return true;
        }
        return false;
    }

    /**
     * Matching ignores case, underscores, hyphens and spaces. "Spear_Charge", "spear-charge" and "
     * Spear Charge " all normalise to "spearcharge".
     */
    private static boolean isSpearChargeType(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null || entry.type.isBlank()) return false;
        String normalized = entry.type.trim().toLowerCase(java.util.Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        return "spearcharge".equals(normalized);
    }

    /**
     * Result of resolveChargeInfo: the stage (1 to 3), the elapsed use ticks, the limit past which
     * tickUse latches max charge, and whether that limit is real.
     */
    private static class ChargeInfo {
        final int stage;
        final int elapsedTicks;
        final int stage3Limit;
        final boolean hasLimit;

        private ChargeInfo(int stage, int elapsedTicks, int stage3Limit, boolean hasLimit) {
            this.stage = stage;
            this.elapsedTicks = elapsedTicks;
            this.stage3Limit = stage3Limit;
            this.hasLimit = hasLimit;
        }
    }

    /**
     * Elapsed ticks are the use duration minus (remaining ticks + 1): duration 72000 with 71989
     * remaining gives 10. Each limit is a condition's max duration minus the delay. With delay 10
     * and dismount, knockback and damage maxima of 100, 200 and 300, the limits are 90, 190 and
     * 290. Elapsed 50 gives stage 1, 150 gives stage 2, and 250 gives stage 3.
     */
    private ChargeInfo resolveChargeInfo(Minecraft client, ItemStack stack) {
        // Without a player or kinetic component, the stage is 1 and there is no limit, so the pose
        // never advances or maxes.
        if (client == null || client.player == null) return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        var kinetic = stack.get(DataComponents.KINETIC_WEAPON);
        if (kinetic == null) return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);

        int useDuration = stack.getUseDuration(client.player)
            - (client.player.getUseItemRemainingTicks() + 1);

        int delayTicks = kinetic.delayTicks();
        int dismountMax = kinetic.dismountConditions()
            .map(KineticWeapon.Condition::maxDurationTicks)
            .orElse(0);
        int knockbackMax = kinetic.knockbackConditions()
            .map(KineticWeapon.Condition::maxDurationTicks)
            .orElse(0);
        int damageMax = kinetic.damageConditions()
            .map(KineticWeapon.Condition::maxDurationTicks)
            .orElse(0);

        int stage1Limit = dismountMax - delayTicks;
        int stage2Limit = knockbackMax - delayTicks;
        int stage3Limit = damageMax - delayTicks;

        // A missing condition counts as 0, so its limit is not positive and it inherits the next
        // stage's limit. This cascade must run from stage 3 down. With no damage condition, every
        // limit becomes Integer.MAX_VALUE and stage 1 is held.
        boolean hasLimit = stage3Limit > 0;
        if (stage3Limit <= 0) stage3Limit = Integer.MAX_VALUE;
        if (stage2Limit <= 0) stage2Limit = stage3Limit;
        if (stage1Limit <= 0) stage1Limit = stage2Limit;

        if (useDuration < stage1Limit) return new ChargeInfo(1, useDuration, stage3Limit, hasLimit);
        if (useDuration < stage2Limit) return new ChargeInfo(2, useDuration, stage3Limit, hasLimit);
        return new ChargeInfo(3, useDuration, stage3Limit, hasLimit);
    }

    /**
     * Order: a custom attack combo variant, then the handed "attack_spear" clip with the preferred
     * mix option, then the built-in constant, then a plain handed lookup.
     */
    private AnimationClip resolveSpearAttackClip(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) return null;
        ItemStack stack = client.player.getItemInHand(hand);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        AnimationClip custom = resolveCustomSpearAttackClip(stack, hand, client, entry, preferredOption);
        if (custom != null) return custom;
        PunchyAnimationManager.ClipResolution resolution =
            PunchyAnimationManager.resolveHandedClipWithSource("attack_spear", client, hand, preferredOption);
        logSpearAttackResolution(preferredOption, resolution);
        if (resolution != null && resolution.clip() != null) return resolution.clip();
        AnimationClip clip = PunchyAnimationManager.ATTACK_SPEAR_CLIP;
        if (clip != null) return clip;
        return PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
    }

    /**
     * Returns null when the attack entry yields no variant names; the combo counter only advances
     * when at least one variant exists.
     */
    private AnimationClip resolveCustomSpearAttackClip(
        ItemStack stack,
        InteractionHand hand,
        Minecraft client,
        PunchyTuningConfig.CustomAnimationEntry entry,
        String preferredOption
    ) {
        if (stack == null || stack.isEmpty()) return null;
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) return null;
        // Uses the level's game time, so the combo timeout is measured in world ticks.
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        PunchyAnimationManager.ClipResolution preferred =
            PunchyAnimationManager.resolveNamedClipWithSource(clipName, client, hand, preferredOption);
        logSpearAttackResolution(preferredOption, preferred);
        if (preferred != null && preferred.clip() != null) return preferred.clip();
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }

    /**
     * Builds a one-line summary of a use resolution. A line identical to the previous one is
     * skipped, and otherwise it is remembered.
     */
    private void logSpearUseResolution(String stage, String preferredOption, PunchyAnimationManager.ClipResolution resolution) {
        String clipName = resolution != null && resolution.clip() != null ? resolution.clip().getName() : "null";
        String sourceOption = resolution == null ? "null" : String.valueOf(resolution.optionId());
        String note = resolution == null ? "null" : String.valueOf(resolution.note());
        String line = "[PunchySpearDebug] use stage=" + stage
            + " preferred=" + preferredOption
            + " resolvedClip=" + clipName
            + " sourceOption=" + sourceOption
            + " note=" + note;
        if (line.equals(lastSpearUseDebugLine)) return;
        lastSpearUseDebugLine = line;
    }

    private void logSpearAttackResolution(String preferredOption, PunchyAnimationManager.ClipResolution resolution) {
        String clipName = resolution != null && resolution.clip() != null ? resolution.clip().getName() : "null";
        String sourceOption = resolution == null ? "null" : String.valueOf(resolution.optionId());
        String note = resolution == null ? "null" : String.valueOf(resolution.note());
        String line = "[PunchySpearDebug] attack"
            + " preferred=" + preferredOption
            + " resolvedClip=" + clipName
            + " sourceOption=" + sourceOption
            + " note=" + note;
        if (line.equals(lastSpearAttackDebugLine)) return;
        lastSpearAttackDebugLine = line;
    }

    /**
     * Returns the variant to play and advances the counter. With 3 variants and attacks within 30
     * ticks, the result runs 0, 1, 2, 0. A total of 1 or less returns 0 without touching state.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) return 0;

        if (lastComboTick < 0 || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }

        // Guards the index after a reset or a shrinking variant list, so variants.get stays in
        // range.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }

        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

    /**
     * Plays the attack on the using arm only, at the clip's own speed, with no hold on the last
     * frame.
     */
    private void playSpearAttack(Minecraft client, InteractionHand hand, AnimationClip clip) {
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
        });
    }

    /**
     * When both hands hold spears, the main hand wins.
     */
    private InteractionHand resolveSpearHand(Minecraft client) {
        ItemStack main = client.player.getMainHandItem();
        if (isSpear(main)) return InteractionHand.MAIN_HAND;
        ItemStack offhand = client.player.getOffhandItem();
        if (isSpear(offhand)) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * A spear-charge config entry makes any stack a spear. Any other specific custom animation
     * rules the stack out. After that, the spears tag counts as a spear, tridents are excluded,
     * and any remaining stack with a kinetic-weapon component counts.
     */
    public static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (hasCustomSpearChargeAnimation(stack)) return true;
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) return false;
        if (stack.is(SPEAR_TAG)) return true;
        if (stack.getItem() instanceof net.minecraft.world.item.TridentItem) return false;
        return stack.get(DataComponents.KINETIC_WEAPON) != null;
    }

    /**
     * Gives 0 when no level is loaded; nextComboIndex then compares against tick 0.
     */
    private long currentTick(Minecraft client) {
        return client.level == null ? 0 : client.level.getGameTime();
    }

    private boolean isSpear(ItemStack stack) {
        return isSpearStack(stack);
    }
}
