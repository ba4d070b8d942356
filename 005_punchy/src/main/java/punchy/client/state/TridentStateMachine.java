/*
 * Follows a trident use from charge to throw and, for loyalty tridents, to the trident's return.
 * While the use key holds a charging trident, the use_trident clip plays. On release, a throw clip
 * is chosen by enchantment, with riptide ahead of loyalty. The throw is abandoned if the charge
 * was shorter than 10 ticks, the key is still down, or the main-hand hotbar slot changed. After a
 * loyalty throw, the hand is watched until it empties and then holds a trident again, which
 * triggers a pickup equip cycle. The static last-action tick lets other code ask, through
 * isRecentActionBlockingEquip, whether a trident action happened within the last 12 ticks.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class TridentStateMachine {
    private static final int THROW_MIN_CHARGE_TICKS = 10;
    private static final int RECENT_ACTION_BLOCK_TICKS = 12;
    /**
     * Player tickCount of the last charge or throw, or -1 when nothing should block equipping. It
     * is static, so all instances share it.
     */
    private static int lastRecentActionPlayerTick = -1;

    private boolean wasUsing;
    private InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private AnimationClip activeClip;

    private boolean lastWasRiptide = false;
    private boolean lastWasLoyalty = false;
    private int lastUseTicks = 0;
    private InteractionHand lastUsedHand = null;
    private boolean waitingLoyaltyReturn = false;
    private boolean loyaltyHandBecameEmpty = false;
    private int loyaltyThrowStartTick = -1;
    private int loyaltyThrowStartHotbarSlot = -1;
    private InteractionHand loyaltyReturnHand = InteractionHand.MAIN_HAND;
    private String lastPreferredOption = null;
    /**
     * Hotbar slot selected when main-hand charging began, or -1 for an off-hand charge. On release
     * it tells a real throw apart from a slot swap.
     */
    private int chargedHotbarSlot = -1;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;

        ItemStack usingStack = client.player.getUseItem();
        boolean isTrident = usingStack.getItem() instanceof TridentItem;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        // All three are required, so charging only counts while the use key is physically held.
        boolean usingTrident = client.player.isUsingItem() && isTrident && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();

        // A blacklisted hand gets no trident animation. Any clip this class started is dropped,
        // and wasUsing is cleared so that release handling does not run.
        if (usingTrident && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // If an equip animation is running and cannot be aborted for this hand, the whole tick is
        // skipped. wasUsing and lastUsedHand then keep their previous values.
        if (usingTrident && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                return;
            }
        }

        if (usingTrident) {
            lastRecentActionPlayerTick = client.player.tickCount;
            // Elapsed use ticks. On the first use tick the remaining ticks equal the duration
            // minus 1, giving 0. Ten ticks later the value is 10, which meets
            // THROW_MIN_CHARGE_TICKS.
            lastUseTicks = usingStack.getUseDuration(client.player) - (client.player.getUseItemRemainingTicks() + 1);
            lastPreferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
            // Registry lookups can throw. Any failure is treated as an unenchanted trident, so the
            // plain throw clip is used.
            try {
                if (client.level != null) {
                    Registry<Enchantment> registry = client.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                    Holder<Enchantment> riptide = registry.getOrThrow(Enchantments.RIPTIDE);
                    Holder<Enchantment> loyalty = registry.getOrThrow(Enchantments.LOYALTY);
                    lastWasRiptide = EnchantmentHelper.getItemEnchantmentLevel(riptide, usingStack) > 0;
                    lastWasLoyalty = EnchantmentHelper.getItemEnchantmentLevel(loyalty, usingStack) > 0;
                }
            } catch (Throwable ignored) {
                lastWasRiptide = false;
                lastWasLoyalty = false;
            }

            // Switching hands mid-charge stops the old hand's pose at once and asks for a
            // rendered-item resync before the new hand's clip starts below.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }

            if (!wasUsing || lastUsedHand != usedHand) {
                chargedHotbarSlot = usedHand == InteractionHand.MAIN_HAND
                    ? client.player.getInventory().getSelectedSlot()
                    : -1;
            }

            // The use clip is also restarted when the pose handler has stopped or no clip was
            // recorded, so an interrupted charge animation resumes.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                lastHand = client.player.getUsedItemHand();
                playUse(client, lastHand);
            }
        } else if (wasUsing) {
            boolean releasedUseKey = !useDown;
            boolean sameMainHandSlot = lastHand != InteractionHand.MAIN_HAND
                || chargedHotbarSlot < 0
                || client.player.getInventory().getSelectedSlot() == chargedHotbarSlot;
            boolean cancelledByHotbarSwap = lastHand == InteractionHand.MAIN_HAND
                && chargedHotbarSlot >= 0
                && client.player.getInventory().getSelectedSlot() != chargedHotbarSlot;

            // A throw clip plays only when the key was released, the same slot is still selected,
            // and the charge reached 10 ticks. Otherwise the pose blends out. A hotbar swap also
            // clears the recent-action tick, so the immediate equip cycle is not blocked by this
            // action.
            if (!releasedUseKey || !sameMainHandSlot || lastUseTicks < THROW_MIN_CHARGE_TICKS) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                if (cancelledByHotbarSwap) {
                    lastRecentActionPlayerTick = -1;
                    HandEquipStateMachine.triggerImmediateEquipCycle(client, lastHand);
                }
            } else {
                playThrow(client, lastHand);
                lastRecentActionPlayerTick = client.player.tickCount;
            }
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUseTicks = 0;
            lastUsedHand = null;
            lastPreferredOption = null;
            chargedHotbarSlot = -1;
        }

        // Runs every tick, charging or not. A cancel for an equip swap also clears
        // waitingLoyaltyReturn, so monitorLoyaltyReturn then does nothing beyond its null and
        // using checks.
        if (waitingLoyaltyReturn) {
            if (shouldCancelLoyaltyThrowOnEquipSwap(client)) {
                cancelLoyaltyThrowForEquipSwap();
            }
            monitorLoyaltyReturn(client);
        }

        // Saved last, so the next tick's release check compares against this tick's use state.
        wasUsing = usingTrident;
        lastUsedHand = usingTrident ? usedHand : null;
    }

    private void playUse(Minecraft client, InteractionHand hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident", client, hand, lastPreferredOption);
        if (clip == null) return;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Pose setup is deferred to the coordinator callback. activeClip is set only when that
        // callback runs.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            CustomAnimationResolver.playConfiguredClip(clip, null, speedMultiplier, true, hold);
            activeClip = clip;
        });
    }

    private void playThrow(Minecraft client, InteractionHand hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand, lastPreferredOption);
        // Riptide is checked before loyalty. If the enchanted variant resolves to null, the plain
        // throw clip is tried again.
        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", client, hand, lastPreferredOption);
        } else if (lastWasLoyalty) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_loyalty", client, hand, lastPreferredOption);
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand, lastPreferredOption);
        }
        if (clip == null) return;
        AnimationClip requestedClip = clip;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Riptide takes priority, so a trident with both enchantments is not tracked for return.
        boolean loyaltyThrow = lastWasLoyalty && !lastWasRiptide;
        int playerTick = client.player != null ? client.player.tickCount : -1;
        int hotbarSlot = client.player != null ? client.player.getInventory().getSelectedSlot() : -1;
        // Tick and slot are captured now but written inside the callback. Loyalty tracking
        // therefore starts only when the coordinator runs it, and a non-loyalty throw clears any
        // earlier tracking.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, null, speedMultiplier, true, false);
            if (loyaltyThrow) {
                waitingLoyaltyReturn = true;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = playerTick;
                loyaltyThrowStartHotbarSlot = hotbarSlot;
                loyaltyReturnHand = hand;
            } else {
                waitingLoyaltyReturn = false;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = -1;
                loyaltyThrowStartHotbarSlot = -1;
            }
        });
    }

    // Waits for the throwing hand to empty, then for the loyalty trident to come back into it
    private void monitorLoyaltyReturn(Minecraft client) {
        if (client == null || client.player == null) {
            clearLoyaltyReturnTracking();
            return;
        }
        // Waiting is paused while any item is in use. The 200-tick timeout is still measured from
        // the throw tick.
        if (client.player.isUsingItem()) return;

        int nowTick = client.player.tickCount;
        // Tracking gives up 200 player ticks after the throw if the trident never came back.
        if (loyaltyThrowStartTick >= 0 && nowTick - loyaltyThrowStartTick > 200) {
            clearLoyaltyReturnTracking();
            return;
        }

        ItemStack stack = client.player.getItemInHand(loyaltyReturnHand);
        boolean handEmpty = stack == null || stack.isEmpty();
        // Phase one: wait until the throwing hand is seen empty. The return is only accepted after
        // that, so the trident still in hand on the throw tick is not mistaken for a returned one.
        if (!loyaltyHandBecameEmpty) {
            if (handEmpty) {
                loyaltyHandBecameEmpty = true;
            }
            return;
        }

        if (!handEmpty && (stack.getItem() instanceof TridentItem)) {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            // Only a throw clip is cut short. Any other clip playing by now is left running.
            if (isThrowClip(current)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
            PunchyAnimationManager.clearSourceHand();
            activeClip = null;
            lastRecentActionPlayerTick = -1;
            HandEquipStateMachine.triggerPickupEquipCycle(client, loyaltyReturnHand);
            clearLoyaltyReturnTracking();
        }
    }

    private void clearLoyaltyReturnTracking() {
        waitingLoyaltyReturn = false;
        loyaltyHandBecameEmpty = false;
        loyaltyThrowStartTick = -1;
        loyaltyThrowStartHotbarSlot = -1;
    }

    /**
     * Only applies after the hand has emptied. A non-trident item appearing in that hand, or a
     * different main-hand slot being selected, means the player moved on, so waiting for the
     * return is abandoned.
     */
    private boolean shouldCancelLoyaltyThrowOnEquipSwap(Minecraft client) {
        if (client == null || client.player == null || !waitingLoyaltyReturn) {
            return false;
        }

        ItemStack handStack = client.player.getItemInHand(loyaltyReturnHand);
        boolean handEmpty = handStack == null || handStack.isEmpty();
        if (!loyaltyHandBecameEmpty) {
            return false;
        }
        if (!handEmpty) {
            if (!(handStack.getItem() instanceof TridentItem)) {
                return true;
            }
        }

        if (loyaltyReturnHand == InteractionHand.MAIN_HAND && loyaltyThrowStartHotbarSlot >= 0) {
            int selectedNow = client.player.getInventory().getSelectedSlot();
            if (selectedNow != loyaltyThrowStartHotbarSlot) {
                return true;
            }
        }
        return false;
    }

    private void cancelLoyaltyThrowForEquipSwap() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isThrowClip(current)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        PunchyAnimationManager.clearSourceHand();
        activeClip = null;
        lastRecentActionPlayerTick = -1;
        clearLoyaltyReturnTracking();
    }

    private static boolean isThrowClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide");
    }

    /**
     * Returns true for 12 ticks after the recorded action, inclusive. An action at tick 100 blocks
     * through tick 112. A current tick below the recorded one, as after tickCount restarts,
     * returns false.
     */
    public static boolean isRecentActionBlockingEquip(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        int tick = lastRecentActionPlayerTick;
        if (tick < 0) {
            return false;
        }
        int now = client.player.tickCount;
        return now >= tick && (now - tick) <= RECENT_ACTION_BLOCK_TICKS;
    }
}
