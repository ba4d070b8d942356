/*
 * Keeps an idle clip running on the pose handler's secondary slot for the player's main arm while
 * nothing more important plays, and removes it once something does. Each tick first checks for a
 * block reason such as a non-equip primary clip, swimming, walk-on-water, mining or item use. It
 * then resolves the idle clip from the item in the main arm, deals with any other secondary clip
 * on the opposite arm, and applies the idle with a blend unless the same clip and arm are already
 * in place. The two fields, together with the handler's compat-idle flag, record whether the
 * secondary slot holds this class's idle, so it can be skipped, replaced or cleared.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class IdlePoseStateMachine {
    /**
     * Blend time in seconds used when the idle is started from whatever pose is currently shown.
     */
    private static final float IDLE_RETURN_BLEND_SECONDS = 0.27f;
    /**
     * Flags are null when no tuning entry matched the stack, even if a clip was still found
     * through the type fallback.
     */
    private record IdleSelection(AnimationClip clip, HumanoidArm arm, PunchyTuningConfig.CustomFlags flags) {}
    /**
     * Name and arm of the idle this class last applied, both null when none;
     * isDesiredIdleAlreadyApplied compares against them to avoid restarting the idle every tick.
     */
    private String activeIdleClipName = null;
    private HumanoidArm activeIdleArm = null;

    public void tick(Minecraft client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.player == null) {
            clearActiveIdle(handler);
            return;
        }
        // Any non-null reason, whatever its text, removes an idle this class applied.
        String blockReason = resolveBlockReason(handler);
        if (blockReason != null) {
            clearActiveIdle(handler);
            return;
        }

        IdleSelection desired = resolveDesiredIdle(client, handler);
        if (desired == null || desired.clip == null || desired.arm == null) {
            clearActiveIdle(handler);
            return;
        }
        // Another secondary clip on the other arm that this class did not set is either treated as
        // stale and cleared, or left alone while this class backs off.
        if (isForeignSecondaryActive(handler, desired.arm)) {
            if (shouldIgnoreForeignSecondary(handler)) {
                handler.clearSecondaryClip();
            } else {
                // Only the local record is reset here; the handler is not touched, so the other
                // clip keeps playing and the idle is tried again next tick.
                activeIdleClipName = null;
                activeIdleArm = null;
                return;
            }
        }
        String desiredClipName = clipName(desired.clip);
        // Without this check the idle would restart from time 0 with a fresh blend on every tick.
        if (isDesiredIdleAlreadyApplied(handler, desired, desiredClipName)) {
            return;
        }
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired.clip);
        handler.setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
                desired.clip,
                desired.arm,
                speedMultiplier,
                0f,
                true,
                IDLE_RETURN_BLEND_SECONDS,
                desired.flags
        );
        // Marks the secondary clip as this class's idle, which clearActiveIdle,
        // isForeignSecondaryActive and the walk-on-water checks all depend on.
        handler.setSecondaryCompatIdle(true);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm;
    }

    private IdleSelection resolveDesiredIdle(Minecraft client, PoseHandler handler) {
        HumanoidArm mainArm = client.player.getMainArm();
        // Only the main arm is ever considered; the handler argument is not used.
        return resolveIdleForArm(client, mainArm);
    }

    private IdleSelection resolveIdleForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        // Returns null when the arm maps to no hand or that hand is blacklisted for the player.
        if (hand == null || PunchyConfig.isHandBlacklisted(client.player, hand)) {
            return null;
        }
        ItemStack stack = resolveStack(client, arm);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // The three-argument lookup is tried first and the two-argument one is the fallback; the
        // entry found decides the flags, and a clip may still come from the type fallback when
        // both return null.
        PunchyTuningConfig.CustomAnimationEntry entry =
                CustomAnimationResolver.findEntry(stack, "idle", false);
        if (entry == null) {
            entry = CustomAnimationResolver.findEntry(stack, "idle");
        }
        CustomAnimationResolver.ClipLookup lookup =
                CustomAnimationResolver.resolveNamedOrTypeFallback(
                        stack,
                        "idle",
                        entry,
                        client,
                        hand
                );
        if (lookup == null || lookup.clip() == null) {
            return null;
        }
        return new IdleSelection(
                lookup.clip(),
                arm,
                entry != null ? entry.customFlags : null
        );
    }

    /**
     * The secondary clip is blended out only when the compat-idle flag is set, so clips started by
     * other code stay; the local fields are reset either way.
     */
    private void clearActiveIdle(PoseHandler handler) {
        if (handler == null) {
            activeIdleClipName = null;
            activeIdleArm = null;
            return;
        }
        if (handler.isSecondaryCompatIdle()) {
            handler.clearSecondaryClipWithBlendOut();
            handler.setSecondaryCompatIdle(false);
        }
        activeIdleClipName = null;
        activeIdleArm = null;
    }

    /**
     * True only for a secondary clip without the compat-idle flag on an arm other than the desired
     * one; a foreign clip on the same arm returns false and is later replaced by the idle.
     */
    private boolean isForeignSecondaryActive(PoseHandler handler, HumanoidArm desiredArm) {
        if (handler == null || desiredArm == null) {
            return false;
        }
        if (handler.isSecondaryCompatIdle()) {
            return false;
        }
        return handler.getSecondaryClip() != null
                && handler.getSecondaryArm() != null
                && handler.getSecondaryArm() != desiredArm;
    }

    /**
     * A foreign secondary counts as stale only when it is not an equip clip and the primary slot
     * is empty, not playing and not blending out.
     */
    private boolean shouldIgnoreForeignSecondary(PoseHandler handler) {
        if (handler == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return false;
        }
        // Never override stale equip clips with idle; equip state must win.
        if (isEquipClip(secondary)) {
            return false;
        }
        // If we are not currently in a main activity, stale compat clips can linger and
        // should not permanently block recovery to the requested idle.
        return handler.getCurrentClip() == null && !handler.isPlaying() && !handler.isBlendOutActive();
    }

    /**
     * All five conditions must hold: same name and arm as last applied, compat-idle flag set, and
     * the handler's secondary clip has that name and arm; any mismatch re-applies the idle.
     */
    private boolean isDesiredIdleAlreadyApplied(PoseHandler handler, IdleSelection desired, String desiredClipName) {
        if (handler == null || desired == null || desiredClipName == null) {
            return false;
        }
        if (!desiredClipName.equals(activeIdleClipName)) {
            return false;
        }
        if (desired.arm != activeIdleArm) {
            return false;
        }
        if (!handler.isSecondaryCompatIdle()) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null
                && desiredClipName.equals(clipName(secondary))
                && handler.getSecondaryArm() == desired.arm;
    }

    /**
     * Maps a body side to the held item: for a left-handed player (main arm LEFT), LEFT gives the
     * main-hand item and RIGHT gives the offhand item.
     */
    private ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
                ? (mainRight ? client.player.getMainHandItem() : client.player.getOffhandItem())
                : (mainRight ? client.player.getOffhandItem() : client.player.getMainHandItem());
    }

    /**
     * Returns a short reason when the idle must yield, or null when it may play.
     */
    private String resolveBlockReason(PoseHandler handler) {
        if (handler == null) {
            return "no_handler";
        }
        // Equip overlays are allowed to run alongside continuous state animations.
        // Idle only yields to active "real-action" overlays/clips.
        AnimationClip primary = handler.getCurrentClip();
        if (primary != null && !isEquipClip(primary) && handler.isPlaying()) {
            return "pose_playing";
        }
        // Walk-on-water only counts once its render entry has finished blending.
        boolean walkOnWaterActive = ItemAnimationManager.isTypeActive("walk_on_water_v2")
                && !PunchyClient.getWalkOnWaterStateMachine().isRenderEntryBlending();
        boolean compatIdleActive = handler.isSecondaryCompatIdle();
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            // While walking on water, an idle already applied survives the swim states, but a new
            // one cannot start because the compat-idle flag is still false.
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_playing";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_blend_out";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            if (walkOnWaterActive && compatIdleActive) {
                return null;
            }
            return "swim_clip_lingering";
        }
        // Without any swim state, walk-on-water blocks the idle even when one is applied, so it is
        // cleared.
        if (walkOnWaterActive) {
            return "item_walk_on_water";
        }
        if (ItemAnimationManager.isTypeActive("mining")) {
            return "item_mining";
        }
        if (ItemAnimationManager.isTypeActive("useItem")) {
            return "item_use";
        }
        return null;
    }

    /**
     * Case-insensitive after trimming: " Hand_In_Sword " matches, "hand_inner" does not.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
                || normalized.equals("hand_out")
                || normalized.startsWith("hand_in_")
                || normalized.startsWith("hand_out_");
    }

    private String clipName(AnimationClip clip) {
        // A null clip yields the literal "null", so callers can compare names with equals.
        return clip == null ? "null" : clip.getName();
    }
}
