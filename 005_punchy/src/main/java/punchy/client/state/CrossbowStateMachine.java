package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class CrossbowStateMachine {

    private boolean wasUsing;
    /** Last clip we successfully started via POSE_HANDLER.play in this use-sequence. */
    private AnimationClip activeClip;
    /** Hand that was driving the previous use state (tracks swaps). */
    private InteractionHand lastUsedHand;
    /** Whether the crossbow in each hand was charged last tick; charged then uncharged means it fired. */
    private boolean mainWasCharged;
    private boolean offWasCharged;
    /** The stacks seen last tick; a different stack (slot swap) is not a shot. */
    private ItemStack lastMain = ItemStack.EMPTY;
    private ItemStack lastOff = ItemStack.EMPTY;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        ItemStack usingStack = client.player.getUseItem();
        boolean isCrossbow = usingStack.getItem() instanceof CrossbowItem;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingCrossbow = client.player.isUsingItem() && isCrossbow && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();

        InteractionHand firedHand = detectShot(client);

        if (usingCrossbow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        if (usingCrossbow && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
            return;
        }

        if (usingCrossbow) {
            ItemAnimationManager.setPersistentType(usedHand, "useItem", Boolean.TRUE, true);
            // If the using hand swapped mid-load, stop the stale clip so a new one starts.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Start whenever we aren't already playing a crossbow clip for this hand and sequence.
            if (!(wasUsing && lastUsedHand == usedHand)
                    || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || activeClip == null) {
                playLoad(client, usedHand, usingStack);
            }
        } else if (wasUsing) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUsedHand = null;
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        }

        if (!usingCrossbow && firedHand != null && !PunchyAnimationManager.isHandBlacklisted(client, firedHand)) {
            playShot(client, firedHand, client.player.getItemInHand(firedHand));
        }

        wasUsing = usingCrossbow;
        lastUsedHand = usingCrossbow ? usedHand : null;
    }

    /** Returns the hand whose crossbow (the same stack) went from charged to uncharged since last tick, or null. */
    private InteractionHand detectShot(Minecraft client) {
        ItemStack main = client.player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack off = client.player.getItemInHand(InteractionHand.OFF_HAND);
        boolean mainCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
        boolean offCharged = off.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(off);
        InteractionHand fired = null;
        if (mainWasCharged && !mainCharged && main == lastMain && main.getItem() instanceof CrossbowItem) {
            fired = InteractionHand.MAIN_HAND;
        } else if (offWasCharged && !offCharged && off == lastOff && off.getItem() instanceof CrossbowItem) {
            fired = InteractionHand.OFF_HAND;
        }
        mainWasCharged = mainCharged;
        offWasCharged = offCharged;
        lastMain = main;
        lastOff = off;
        return fired;
    }

    private void playLoad(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        AnimationClip clip = resolveClip(client, hand, usingStack, "use_crossbow");
        if (clip == null) {
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            // Loop unless the clip holds its last frame.
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            activeClip = clip;
        });
    }

    private void playShot(Minecraft client, InteractionHand hand, ItemStack stack) {
        AnimationClip clip = resolveClip(client, hand, stack, "use_crossbow_shot");
        if (clip == null) {
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            // The shot plays once.
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
            activeClip = null;
        });
    }

    /**
     * Named custom animation first, then item-type fallback.
     */
    private AnimationClip resolveClip(Minecraft client, InteractionHand hand, ItemStack stack, String name) {
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, name);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack, name, entry, client, hand);
        if (lookup.clip() != null) {
            return lookup.clip();
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        return PunchyAnimationManager.resolveHandedClip(
                name, client, hand, preferredOption);
    }
}
