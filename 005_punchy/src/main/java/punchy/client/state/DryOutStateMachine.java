/*
 * Plays a dry_out pose clip in first person after the player has been in water for at least
 * MIN_WET_TICKS ticks, steps out, and stands on solid, dry ground. tick runs a chain of gates: a
 * missing client, a non-first-person camera or a dead player resets tracking, while contact with
 * water counts wet ticks and stops the clip. Leaving water sets pendingDryOut, which persists
 * across ticks until the player is grounded and walk-on-water is not holding the pose; the clip
 * then fires once. activeClip records the clip this class started, so it stops or forgets only a
 * clip it owns. Items that disable dry-out in either hand choose which arm animates, or suppress
 * the clip when both hands are blocked.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public final class DryOutStateMachine {
    /**
     * 40 ticks, which is two seconds at the standard 20 ticks per second; shorter dips never set
     * pendingDryOut.
     */
    private static final int MIN_WET_TICKS = 40;
    private static final float DRY_OUT_REBASE_SPEED = 3.4f;
    /**
     * Blend-in applied only when taking over from walk-on-water; a normal start uses a zero
     * blend-in.
     */
    private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.20f;
    /**
     * Timeline effect names are matched case-insensitively after trimming. The first two names,
     * tried in order, give a start time when an off-hand item is held. STOP_WITH_OFFHAND_EFFECT
     * gives the time after which a held off-hand item halts playback.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * Consecutive ticks in contact with water; reset whenever the player leaves water, whether or
     * not it reached the threshold.
     */
    private int wetTicks;
    private boolean wasTouchingWater;
    private boolean pendingDryOut;
    /**
     * Clip this class started; it is cleared once the handler plays something else or finishes, so
     * a clip started by another system is never stopped here.
     */
    private AnimationClip activeClip;

    public void tick(Minecraft client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.player == null || client.level == null || handler == null) {
            resetTracking();
            return;
        }
        if (!client.options.getCameraType().isFirstPerson()) {
            resetTracking();
            return;
        }
        if (client.player.isSpectator() || !client.player.isAlive()) {
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        HumanoidArm activeArm = resolveDryOutActiveArm(client);
        if (activeArm == null) {
            logDryOutState("suppressed", client, null);
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        // The clip is always resolved for the main hand; the arm that actually animates is chosen
        // separately in playDryOut.
        AnimationClip clip = PunchyAnimationManager.resolveNamedClip(
            "dry_out",
            client,
            InteractionHand.MAIN_HAND
        );
        if (clip == null) {
            stopIfOwned(handler);
            resetTracking();
            return;
        }

        // Past the stop marker with an off-hand item, the clip is stopped and the pending state is
        // dropped, so it will not replay until the player gets wet again.
        if (shouldStopForOffhand(handler)) {
            stopIfOwned(handler);
            this.pendingDryOut = false;
            this.wetTicks = 0;
            return;
        }

        boolean touchingWater = hasWaterContactAnyDepth(client);
        // Falling edge: true only on the first dry tick after one or more wet ticks.
        boolean leftWaterThisTick = wasTouchingWater && !touchingWater;
        this.wasTouchingWater = touchingWater;

        if (touchingWater) {
            this.wetTicks++;
            this.pendingDryOut = false;
            stopIfOwned(handler);
            return;
        }

        // Example: 50 wet ticks and then stepping out sets pendingDryOut; 30 wet ticks does not.
        // In both cases the counter restarts from zero.
        if (leftWaterThisTick) {
            this.pendingDryOut = wetTicks >= MIN_WET_TICKS;
            this.wetTicks = 0;
        } else if (!pendingDryOut) {
            this.wetTicks = 0;
        }

        if (!pendingDryOut) {
            clearFinishedClip(handler);
            return;
        }

        // pendingDryOut stays set, so the clip plays on a later tick once the player lands on dry,
        // solid ground.
        if (!isReadyToDryOut(client)) {
            clearFinishedClip(handler);
            return;
        }

        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // Waits while walk-on-water holds the pose without its render locomotion.
        if (walkOnWater != null && walkOnWater.isActiveOrHandingOff() && !walkOnWater.isRenderLocomotionActive()) {
            clearFinishedClip(handler);
            return;
        }

        playDryOut(client, handler, clip);
        this.pendingDryOut = false;
        this.wetTicks = 0;
    }

    private void playDryOut(Minecraft client, PoseHandler handler, AnimationClip clip) {
        // This clip is already playing or blending out, so ownership is claimed without restarting
        // it.
        if (handler.getCurrentClip() == clip && (handler.isPlaying() || handler.isBlendOutActive())) {
            this.activeClip = clip;
            return;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // A true result from beginDryOutHandoff means the clip blends from the current pose;
        // otherwise it plays rebased from the current pose and returns to the origin.
        boolean handoffFromWalkOnWater = walkOnWater != null && walkOnWater.beginDryOutHandoff();
        float startTime = resolveStartTime(client, clip);
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        // If either hand's item blocks dry-out, dual-handed playback is ignored, so only the arm
        // chosen by resolveDryOutActiveArm moves.
        handler.setIgnoreDualHanded(isAnyDryOutArmBlocked(client));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        HumanoidArm activeArm = resolveActiveArm(client, clip, startTime);
        handler.setActiveArm(activeArm);
        handler.setBlendInDurationNext(handoffFromWalkOnWater ? DRY_OUT_HANDOFF_BLEND_SECONDS : 0.0f);
        handler.setRebaseReturnSpeedNext(DRY_OUT_REBASE_SPEED);
        if (handoffFromWalkOnWater) {
            handler.playAtTimeWithBlendFromCurrent(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, startTime);
        } else {
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, startTime);
        }
        this.activeClip = clip;
        logDryOutState("play", client, activeArm);
    }

    /**
     * A null result means both arms animate. That happens only when no hand is blocked and the
     * clip is dual-handed at the given start time.
     */
    private HumanoidArm resolveActiveArm(Minecraft client, AnimationClip clip, float time) {
        HumanoidArm filteredArm = resolveDryOutActiveArm(client);
        if (filteredArm == null) {
            return null;
        }
        if (isAnyDryOutArmBlocked(client)) {
            return filteredArm;
        }
        return PunchyAnimationManager.isDualHandedActive(client, clip, time) ? null : filteredArm;
    }

    private boolean isAnyDryOutArmBlocked(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        return PunchyTuningConfig.isDryOutDisabledForStack(client.player.getMainHandItem())
            || PunchyTuningConfig.isDryOutDisabledForStack(client.player.getOffhandItem());
    }

    /**
     * Example: a right-handed player with a blocked main-hand item gets LEFT. Both hands blocked
     * gives null, which suppresses the clip. With neither blocked, the arm comes from getUseArm
     * for the main hand.
     */
    private HumanoidArm resolveDryOutActiveArm(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        boolean mainBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.player.getMainHandItem());
        boolean offBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.player.getOffhandItem());
        HumanoidArm mainArm = resolveArm(client.player, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(client.player, InteractionHand.OFF_HAND);
        if (mainBlocked && offBlocked) {
            logDryOutState("resolveArm", client, null);
            return null;
        }
        if (mainBlocked) {
            return offArm;
        }
        if (offBlocked) {
            return mainArm;
        }
        HumanoidArm resolved = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        logDryOutState("resolveArm", client, resolved);
        return resolved;
    }

    private void logDryOutState(String event, Minecraft client, HumanoidArm resolvedArm) {
    }

    private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
        if (player == null || hand == null) {
            return null;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (hand == InteractionHand.MAIN_HAND) {
            return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }
        return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * A start offset is used only while the off-hand is non-empty. The primary effect name is
     * preferred over the alias, and the result is 0 when neither marker exists.
     */
    private float resolveStartTime(Minecraft client, AnimationClip clip) {
        if (client == null || client.player == null || clip == null) {
            return 0.0f;
        }
        if (client.player.getOffhandItem() == null || client.player.getOffhandItem().isEmpty()) {
            return 0.0f;
        }
        Float startTime = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT);
        if (startTime != null) {
            return startTime;
        }
        Float alias = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT_ALIAS);
        return alias == null ? 0.0f : alias;
    }

    private boolean shouldStopForOffhand(PoseHandler handler) {
        if (handler == null || activeClip == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return false;
        }
        if (!handler.isPlaying() || handler.getCurrentClip() != activeClip) {
            return false;
        }
        if (client.player.getOffhandItem() == null || client.player.getOffhandItem().isEmpty()) {
            return false;
        }
        Float stopTime = findTimelineEffectTime(activeClip, STOP_WITH_OFFHAND_EFFECT);
        return stopTime != null && handler.getCurrentTime() >= stopTime;
    }

    /**
     * Returns the time key of the first timeline entry whose effect list contains the name. Null
     * entries and null effects are skipped, and null is returned if nothing matches.
     */
    private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
        if (clip == null || effectName == null || effectName.isBlank()) {
            return null;
        }
        for (var entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                if (effectName.equalsIgnoreCase(effect.trim())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Flying, elytra gliding and riding any vehicle all defer the dry-out.
     */
    private boolean isReadyToDryOut(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        if (client.player.getAbilities().flying || client.player.isFallFlying() || client.player.getVehicle() != null) {
            return false;
        }
        return hasDryGroundSupport(client);
    }

    /**
     * Samples a 3x3 grid 0.05 below the feet. Each sample is inset by the smaller of 0.2 and a
     * quarter of the box width; for a width of 0.6 that is 0.15 from each side, plus the centre.
     * Water at any sample fails the check, and at least one solid block is needed to pass.
     */
    private boolean hasDryGroundSupport(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        Level level = client.level;
        AABB bounds = client.player.getBoundingBox();
        double sampleY = bounds.minY - 0.05;
        double insetX = Math.min(0.2, bounds.getXsize() * 0.25);
        double insetZ = Math.min(0.2, bounds.getZsize() * 0.25);
        double[] sampleXs = new double[]{bounds.minX + insetX, bounds.maxX - insetX, (bounds.minX + bounds.maxX) * 0.5};
        double[] sampleZs = new double[]{bounds.minZ + insetZ, bounds.maxZ - insetZ, (bounds.minZ + bounds.maxZ) * 0.5};
        boolean solidSupport = false;
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.containing(sampleX, sampleY, sampleZ);
                if (level.getFluidState(supportPos).is(FluidTags.WATER)) {
                    return false;
                }
                if (level.getBlockState(supportPos).isSolid()) {
                    solidSupport = true;
                }
            }
        }
        return solidSupport;
    }

    /**
     * Tests 36 points: four heights, each on the same 3x3 grid used for the ground check. The top
     * height is 0.45 above the feet, but never higher than 0.05 below the top of the box. Water at
     * any point counts as contact.
     */
    private boolean hasWaterContactAnyDepth(Minecraft client) {
        if (client == null || client.player == null || client.level == null) {
            return false;
        }
        Level level = client.level;
        AABB bounds = client.player.getBoundingBox();
        double[] sampleYs = new double[]{
            bounds.minY + 0.01,
            bounds.minY + 0.08,
            bounds.minY + 0.16,
            Math.min(bounds.maxY - 0.05, bounds.minY + 0.45)
        };
        double insetX = Math.min(0.2, bounds.getXsize() * 0.25);
        double insetZ = Math.min(0.2, bounds.getZsize() * 0.25);
        double[] sampleXs = new double[]{bounds.minX + insetX, bounds.maxX - insetX, (bounds.minX + bounds.maxX) * 0.5};
        double[] sampleZs = new double[]{bounds.minZ + insetZ, bounds.maxZ - insetZ, (bounds.minZ + bounds.maxZ) * 0.5};
        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    FluidState fluidState = level.getFluidState(BlockPos.containing(sampleX, sampleY, sampleZ));
                    if (fluidState.is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stops with a blend-out only if the handler is still on this class's clip; ownership is
     * dropped either way.
     */
    private void stopIfOwned(PoseHandler handler) {
        if (handler != null && activeClip != null) {
            if (handler.getCurrentClip() == activeClip && (handler.isPlaying() || handler.isBlendOutActive())) {
                handler.stopImmediateWithBlendOut();
            }
            activeClip = null;
        }
    }

    /**
     * Forgets a clip that has finished or been replaced, without stopping anything the handler now
     * plays.
     */
    private void clearFinishedClip(PoseHandler handler) {
        if (handler != null && activeClip != null) {
            if (handler.getCurrentClip() != activeClip || (!handler.isPlaying() && !handler.isBlendOutActive())) {
                activeClip = null;
            }
        }
    }

    /**
     * Clearing wasTouchingWater means the next contact with water starts a fresh wet count, with
     * no stale falling edge.
     */
    private void resetTracking() {
        this.wetTicks = 0;
        this.wasTouchingWater = false;
        this.pendingDryOut = false;
        this.activeClip = null;
    }
}
