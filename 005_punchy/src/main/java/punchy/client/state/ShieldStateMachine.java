/*
 * Drives the shield-block pose on the client by being ticked each frame: tick reads whether the
 * player is using a shield, may keep the pose while the use key stays held, and defers to
 * HandEquipStateMachine while an equip animation runs. Playback goes through
 * AnimationIntentCoordinator as a sustained-use request. The active clip, arm and hand fields
 * record what this machine started, so it only stops the shared pose handler when that clip is
 * still the one playing. clearState wipes all of it after a stop or a blacklisted hand.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class ShieldStateMachine {

    /**
     * Result of the previous tick, compared with the current one to detect when shield use starts
     * and stops.
     */
    private boolean wasUsing = false;
    private AnimationClip activeClip;
    private HumanoidArm activeArm;
    private InteractionHand activeHand;
    private InteractionHand lastShieldHand;

    public void tick(Minecraft client) {
        if (client == null || client.player == null)
            return;

        ItemStack usingStack = client.player.getUseItem();
        boolean isShield = usingStack.getItem() instanceof ShieldItem;
        // When no item is in use this falls back to the last shield hand, which may still be null.
        InteractionHand usedHand = client.player.isUsingItem()
            ? client.player.getUsedItemHand()
            : this.lastShieldHand;
        boolean visualHold = false;

        boolean usingShield = client.player.isUsingItem() && isShield;
        if (usingShield) {
            // Remembered so a visual hold can keep using this hand after the game reports the use
            // has ended.
            this.lastShieldHand = usedHand;
        } else if (this.wasUsing && shouldKeepShieldVisualHold(client)) {
            // Keep the shield pose while the use key is still held on the same hand.
            usedHand = this.lastShieldHand;
            usingShield = true;
            visualHold = true;
        }

        // A blacklisted hand stops the pose and resets every field, so if the hand is later
        // allowed the shield is treated as freshly raised.
        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            stopOwnedShield();
            clearState();
            return;
        }

        // Visual holds skip this step. If none of the three equip calls succeed, tick returns
        // before wasUsing is updated, so the next tick tries again.
        if (usingShield && !visualHold && HandEquipStateMachine.isEquipInProgress()) {
            boolean preparedOppositeEquip = HandEquipStateMachine.prepareOppositeEquipForShieldUse(client, usedHand);
            if (!preparedOppositeEquip
                && !HandEquipStateMachine.isOppositeShieldEquipInProgress(usedHand)
                && !HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                return;
            }
        }

        if (usingShield) {
            // The clip is replayed when use starts, when the hand changes, or when another source
            // has taken over the pose handler.
            if (!this.wasUsing || this.activeHand != usedHand || !ownsActiveShieldClip()) {
                playShield(client, usedHand);
            }
        } else if (this.wasUsing) {
            stopOwnedShield();
            clearState();
        }

        this.wasUsing = usingShield;
    }

    private boolean shouldKeepShieldVisualHold(Minecraft client) {
        if (client == null || client.player == null || client.options == null || this.lastShieldHand == null)
            return false;
        if (!client.options.keyUse.isDown())
            return false;

        var stack = client.player.getItemInHand(this.lastShieldHand);
        return stack != null && stack.getItem() instanceof ShieldItem;
    }

    private void playShield(Minecraft client, InteractionHand hand) {
        AnimationClip clip = resolveShieldClip(client, hand);
        if (clip == null) {
            return;
        }

        // A dual-handed clip leaves the arm null instead of binding it to one side.
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // The fields are set inside the callback, so they only describe a clip once the
        // coordinator has run the request.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
            this.activeClip = clip;
            this.activeArm = arm;
            this.activeHand = hand;
        });
    }

    /**
     * Ownership is matched on both clip and arm, so the same clip started by another source does
     * not count.
     */
    private boolean ownsActiveShieldClip() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(this.activeClip, this.activeArm);
    }

    /**
     * Does nothing if another source owns the pose handler, which leaves that source's animation
     * untouched.
     */
    private void stopOwnedShield() {
        if (!ownsActiveShieldClip())
            return;
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    private void clearState() {
        this.wasUsing = false;
        this.activeClip = null;
        this.activeArm = null;
        this.activeHand = null;
        this.lastShieldHand = null;
    }

    /**
     * A custom entry for the held stack is tried first, by name and then by type.
     */
    private AnimationClip resolveShieldClip(Minecraft client, InteractionHand hand) {
        if (client != null && client.player != null) {
            ItemStack stack = client.player.getItemInHand(hand);
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "use_shield");
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver
                .resolveNamedOrTypeFallback(stack, "use_shield", entry, client, hand);
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        // Fall back to the default handed clip when no custom clip matches.
        return PunchyAnimationManager.resolveHandedClip("use_shield", client, hand);
    }
}
