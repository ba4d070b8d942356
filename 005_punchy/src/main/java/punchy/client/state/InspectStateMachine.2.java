/*
 * Plays an inspect clip once for each inspect action the tracker reports, skipping ticks while an
 * equip is in progress. It marks the "inspect" item type once on the main hand, resolves a clip
 * from the main-hand stack and then from the offhand, and submits playback to the intent
 * coordinator as a sustained-use request. The request's lambda configures the pose handler and
 * starts the clip.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class InspectStateMachine {
    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // This returns before consume is called, so any pending inspect action is not taken during
        // an equip.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (!InspectActionTracker.consume()) {
            return;
        }
        // The type is forced even when no custom clip is found below.
        ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "inspect");
        ClipSelection selection = resolveCustomClip(client, "inspect");
        if (selection.clip == null) {
            return;
        }
        playClip(client, selection);
    }

    private void playClip(Minecraft client, ClipSelection selection) {
        AnimationClip clip = selection.clip;
        if (clip == null) {
            return;
        }
        HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
        // When a dual-handed clip is active, the arm is cleared to null for the handler.
        if (PunchyAnimationManager.isDualHandedActive(client, clip, 0f)) {
            arm = null;
        }
        InteractionHand hand = selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand;
        // Copied to a local that is never reassigned, because arm itself is reassigned and a
        // lambda can only capture effectively final variables.
        HumanoidArm requestedArm = arm;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        // Setup order inside the request: loop speed from the entry, source hand, active arm,
        // looping off, then play.
        AnimationIntentCoordinator.request(
                AnimationIntentCoordinator.Source.SUSTAINED_USE,
                () -> {
                    CustomAnimationResolver.applyLoopSpeed(selection.entry);
                    PunchyAnimationManager.setSourceHand(client, hand);
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
                }
        );
    }

    /**
     * The offhand is checked only when the main hand gives no clip.
     */
    private ClipSelection resolveCustomClip(Minecraft client, String type) {
        if (client == null || client.player == null) {
            return new ClipSelection(null, null, null);
        }
        ItemStack main = client.player.getMainHandItem();
        ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type);
        if (selection.clip != null) {
            return selection;
        }
        ItemStack off = client.player.getOffhandItem();
        return resolveFromStack(client, off, InteractionHand.OFF_HAND, type);
    }

    /**
     * Blacklisted or null stacks return an all-null selection, which callers treat as no clip.
     */
    private ClipSelection resolveFromStack(Minecraft client, ItemStack stack, InteractionHand hand, String type) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        if (PunchyConfig.isItemBlacklisted(stack)) {
            return new ClipSelection(null, null, null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    private record ClipSelection(AnimationClip clip, InteractionHand hand, PunchyTuningConfig.CustomAnimationEntry entry) {
    }
}
