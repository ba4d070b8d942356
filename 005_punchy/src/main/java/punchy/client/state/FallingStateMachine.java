/*
 * Drives a looping "falling" pose animation for the local player on each client tick. tick decides
 * whether the player counts as falling from ground contact, water, vertical velocity, fall
 * distance and a downward raycast to the ground. While falling, it marks both hands' item
 * animations as persistent "falling" and picks a configured clip, main hand first and then off
 * hand, using the entry with the highest min_blocks the projected fall reaches. The clip loops on
 * the shared pose handler, with a speed boost that ramps down over one second. Leaving the falling
 * state clears the hand types and stops only the clip this instance started.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class FallingStateMachine {
    private static final float MIN_FALL_DISTANCE_BLOCKS = 0.5f;
    private static final float FALLING_ENTRY_EPSILON = 0.0001f;
    private static final double FALLING_GROUND_DISTANCE_TRIGGER = 2.0d;
    private static final double GROUND_SCAN_DEPTH = 12.0d;
    private static final double EARLY_TRIGGER_FALL_VELOCITY = -0.04d;
    private static final float FALLING_SPEED_START_BOOST = 15.0f;
    private static final float FALLING_SPEED_END_BOOST = 8.0f;
    private static final long FALLING_SPEED_RAMP_NANOS = 1_000_000_000L;
    /**
     * Static, so it is shared by all instances and readable through getActiveType; it is set while
     * falling and cleared by stopIfActive.
     */
    private static String activeType;

    private AnimationClip activeClip;
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    /**
     * A value of -1 means the speed ramp has not started; stopIfActive resets it so the next fall
     * begins at the start boost again.
     */
    private long fallingStartNanos = -1L;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // During an equip, only the persistent hand types are cleared; a running falling clip and
        // activeClip are left as they are.
        if (HandEquipStateMachine.isEquipInProgress()) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "falling");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "falling");
            return;
        }

        boolean onGround = client.player.onGround();
        boolean inWater = client.player.isInWater() || client.player.isUnderWater();
        double deltaY = client.player.getDeltaMovement().y;
        // Counts as descending when moving down this tick or when any fall distance has built up.
        boolean descending = deltaY < 0.0d || client.player.fallDistance > 0.0;
        boolean largeFall = client.player.fallDistance >= MIN_FALL_DISTANCE_BLOCKS
                || deltaY <= EARLY_TRIGGER_FALL_VELOCITY;
        double groundDistance = distanceToGround(client.player);
        // The fall distance so far plus the remaining drop, e.g. 1.5 fallen with ground 3.2 below
        // gives 4.7; a missing ground (-1) counts as 0.
        float triggerFallBlocks = resolveTriggerFallBlocks(client.player, groundDistance);
        boolean twoBlocksAboveGround = groundDistance >= FALLING_GROUND_DISTANCE_TRIGGER;
        // distanceToGround returns -1 when no ground lies within 12 blocks, so falling then
        // depends only on descending together with largeFall.
        boolean falling = !onGround
                && !inWater
                && (twoBlocksAboveGround || (descending && largeFall));

        if (!falling) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "falling");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "falling");
            stopIfActive();
            return;
        }

        ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "falling", true, true);
        ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "falling", true, true);
        activeType = "falling";

        String desiredType = "falling";
        ClipSelection selection = resolveCustomClip(client, desiredType, triggerFallBlocks);
        // With no configured clip, stopIfActive runs only if this instance had started one.
        if (selection.clip == null) {
            if (activeClip != null) {
                stopIfActive();
            }
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        // An attack or critical clip keeps priority; falling neither interrupts it nor starts
        // until it ends.
        if (playing && isAttackLikeClip(current)) {
            return;
        }
        // stopIfActive only halts the handler when it is playing this instance's clip, so the
        // state is read again before deciding whether to start.
        if (playing && current != selection.clip) {
            stopIfActive();
            playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
            current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        }

        // Recomputed every tick, so an already running clip follows the speed ramp.
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(selection.clip) * resolveFallingSpeedBoost();
        if (current == selection.clip && playing) {
            PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(speedMultiplier);
        } else {
            // The arm comes from the hand whose item supplied the clip, and is cleared when the
            // clip is active as dual-handed.
            HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
            if (PunchyAnimationManager.isDualHandedActive(client, selection.clip, 0f)) {
                arm = null;
            }
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            boolean skipBlendIn = true;
            PunchyAnimationManager.POSE_HANDLER.play(selection.clip, speedMultiplier, skipBlendIn, false);
            activeClip = selection.clip;
            activeEntry = selection.entry;
            activeType = desiredType;
        }
    }

    /**
     * Turns looping off and stops with blend-out, or a zero-length blend-out when the entry asks
     * to skip it, but only if the handler still plays this instance's clip; the tracked state and
     * the ramp are always reset.
     */
    private void stopIfActive() {
        if (activeClip != null) {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (current == activeClip) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (CustomAnimationResolver.shouldSkipBlendOut(activeEntry)) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        activeClip = null;
        activeType = null;
        activeEntry = null;
        fallingStartNanos = -1L;
    }

    public static String getActiveType() {
        return activeType;
    }

    private ClipSelection resolveCustomClip(Minecraft client, String type, float triggerFallBlocks) {
        if (client == null || client.player == null) {
            return new ClipSelection(null, null, null);
        }

        ItemStack main = client.player.getMainHandItem();
        // The main hand wins; the off hand is consulted only when the main hand yields no clip.
        ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, triggerFallBlocks);
        if (selection.clip != null) {
            return selection;
        }

        ItemStack off = client.player.getOffhandItem();
        return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, triggerFallBlocks);
    }

    private ClipSelection resolveFromStack(
            Minecraft client,
            ItemStack stack,
            InteractionHand hand,
            String type,
            float triggerFallBlocks
    ) {
        if (stack == null) {
            return new ClipSelection(null, null, null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveBestEntryForFalling(stack, type, triggerFallBlocks);
        // The entry may be null here; the resolver is still asked, so a named or type fallback
        // clip can be found without a matching entry.
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
        if (lookup.clip() == null) {
            return new ClipSelection(null, null, null);
        }
        return new ClipSelection(lookup.clip(), hand, entry);
    }

    /**
     * Picks the entry with the greatest min_blocks that triggerFallBlocks reaches, e.g. entries 0,
     * 3 and 6 with a trigger of 4.7 give the 3 entry; on equal values the first entry is kept, and
     * null is returned when every entry needs more.
     */
    private PunchyTuningConfig.CustomAnimationEntry resolveBestEntryForFalling(
            ItemStack stack,
            String type,
            float triggerFallBlocks
    ) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = CustomAnimationResolver.findEntries(stack, type);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry best = null;
        float bestMinBlocks = -1.0f;
        for (PunchyTuningConfig.CustomAnimationEntry candidate : entries) {
            if (candidate == null) {
                continue;
            }
            float minBlocks = resolveMinBlocks(candidate);
            // The epsilon lets a trigger equal to min_blocks qualify despite float rounding.
            if (triggerFallBlocks + FALLING_ENTRY_EPSILON < minBlocks) {
                continue;
            }
            if (best == null || minBlocks > bestMinBlocks) {
                best = candidate;
                bestMinBlocks = minBlocks;
            }
        }
        return best;
    }

    /**
     * A missing or negative min_blocks counts as 0, so such an entry matches any fall.
     */
    private static float resolveMinBlocks(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.min_blocks == null) {
            return 0.0f;
        }
        return Math.max(0.0f, entry.min_blocks.floatValue());
    }

    private static float resolveTriggerFallBlocks(LocalPlayer player, double groundDistance) {
        if (player == null) {
            return 0.0f;
        }
        float current = (float) Math.max(0.0d, player.fallDistance);
        float distanceToGround = (float) Math.max(0.0d, groundDistance);
        return current + distanceToGround;
    }

    /**
     * Casts five rays straight down 12 blocks against block colliders, ignoring fluids, from the
     * box center and four points inset 35% of its width from each corner. It returns the largest
     * hit distance, or -1 when no ray hits. For a width of 0.6, the inset is 0.21, so the corner
     * probes sit 0.09 from the center.
     */
    private static double distanceToGround(LocalPlayer player) {
        if (player == null || player.level() == null) {
            return -1.0d;
        }

        AABB box = player.getBoundingBox();
        // Starting slightly above the box bottom keeps the surface under the feet within the ray's
        // reach.
        double feetY = box.minY + 0.01d;
        double insetX = Math.max(0.01d, (box.maxX - box.minX) * 0.35d);
        double insetZ = Math.max(0.01d, (box.maxZ - box.minZ) * 0.35d);
        double centerX = (box.minX + box.maxX) * 0.5d;
        double centerZ = (box.minZ + box.maxZ) * 0.5d;
        double[] xs = new double[]{
                centerX, box.minX + insetX, box.maxX - insetX, box.minX + insetX, box.maxX - insetX
        };
        double[] zs = new double[]{
                centerZ, box.minZ + insetZ, box.minZ + insetZ, box.maxZ - insetZ, box.maxZ - insetZ
        };

        double best = -1.0d;
        for (int i = 0; i < xs.length; i++) {
            Vec3 start = new Vec3(xs[i], feetY, zs[i]);
            Vec3 end = start.subtract(0.0d, GROUND_SCAN_DEPTH, 0.0d);
            BlockHitResult hit = player.level().clip(
                    new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
            );
            if (hit.getType() != HitResult.Type.BLOCK) {
                continue;
            }
            double distance = Math.max(0.0d, start.y - hit.getLocation().y);
            if (distance > best) {
                best = distance;
            }
        }
        return best;
    }

    /**
     * The first call records the start time and returns 15. Later calls interpolate linearly
     * toward 8 over one second, e.g. 11.5 after half a second, and stay at 8 afterwards.
     */
    private float resolveFallingSpeedBoost() {
        long now = System.nanoTime();
        if (fallingStartNanos < 0L) {
            fallingStartNanos = now;
            return FALLING_SPEED_START_BOOST;
        }
        long elapsed = Math.max(0L, now - fallingStartNanos);
        float t = Math.min(1.0f, elapsed / (float) FALLING_SPEED_RAMP_NANOS);
        return Mth.lerp(t, FALLING_SPEED_START_BOOST, FALLING_SPEED_END_BOOST);
    }

    private record ClipSelection(
            AnimationClip clip,
            InteractionHand hand,
            PunchyTuningConfig.CustomAnimationEntry entry
    ) {
    }

    /**
     * A clip counts as attack-like when its trimmed, lower-cased name contains "attack" or
     * "critical"; null or blank names never do.
     */
    private static boolean isAttackLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.contains("critical");
    }
}
