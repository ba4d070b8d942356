/*
 * Plays the draw clip on the shared pose handler while the local player uses an item of the
 * configured type with the use key held. Each tick compares the current use state with wasUsing
 * and lastUsedHand from the previous tick. From that it starts the clip, restarts it after a hand
 * swap, or stops it with a blend-out. The "useItem" persistent type stays set on the using hand
 * only while the draw lasts. The clip comes from a named custom animation when one resolves, and
 * from the handed default otherwise.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class BowStateMachine {

    /**
     * Holds, with lastUsedHand, the previous tick's result; tick rewrites both at its end, the
     * blacklist path clears only this flag, and the equip-abort return leaves both untouched.
     */
    private boolean wasUsing;
    /** Last clip we successfully started via POSE_HANDLER.play in this use-sequence. */
    AnimationClip activeClip;
    /** Hand that was driving the previous use state (tracks swaps). */
    private InteractionHand lastUsedHand;
    /** The item whose use plays the draw, and its clip; CrossbowStateMachine sets the crossbow's. */
    Class<?> itemType = BowItem.class;
    String clipName = "use_bow";

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        ItemStack usingStack = client.player.getUseItem();
        // usingBow needs all three: an active use, an item of itemType and the use key held, so
        // releasing the key ends the draw even while the player still reports using the item.
        boolean isBow = itemType.isInstance(usingStack.getItem());
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingBow = client.player.isUsingItem() && isBow && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();

        // A blacklisted hand gets no draw; a running clip is stopped once, and clearing wasUsing
        // makes a later non-blacklisted use start a fresh clip.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // While an equip animation runs, the draw waits unless the equip can be aborted for this
        // hand; returning here keeps the previous state so the next tick decides again.
        if (usingBow && HandEquipStateMachine.isEquipInProgress()
                && !HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
            return;
        }

        if (usingBow) {
            ItemAnimationManager.setPersistentType(usedHand, "useItem", Boolean.TRUE, true);
            // If the using hand swapped mid-draw, stop the stale clip so a new one starts.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Start whenever we aren't already playing a bow clip for this hand and sequence.
            if (!(wasUsing && lastUsedHand == usedHand)
                    || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || activeClip == null) {
                playBow(client, usedHand, usingStack);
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

        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
    }

    /**
     * activeClip is assigned only inside the coordinator callback, so while that callback has not
     * run it stays null and tick calls playBow again on the next tick. A dual-handed clip is
     * played with a null active arm, otherwise the arm comes from the using hand.
     */
    private void playBow(Minecraft client, InteractionHand hand, ItemStack usingStack) {
        AnimationClip clip = resolveBowClip(client, hand, usingStack, clipName);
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

    /**
     * Named custom animation first, then item-type fallback.
     */
    AnimationClip resolveBowClip(Minecraft client, InteractionHand hand, ItemStack usingStack, String name) {
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(usingStack, name);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                usingStack, name, entry, client, hand);
        if (lookup.clip() != null) {
            return lookup.clip();
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
        return PunchyAnimationManager.resolveHandedClip(
                name, client, hand, preferredOption);
    }
}
