/*
 * Plays skeletal clips on named model parts: one primary clip, an optional secondary clip confined
 * to one arm, and blend, rebase and hold states that smooth every switch between them. tick must
 * run once per game tick to advance clip times, blend counters and suppression alphas.
 * applyTransformations then interpolates those values by partialTicks, samples each bone into a
 * Sample, blends it, and writes it to the ModelPart, either as an explicit matrix or, for
 * keyframes-v2 clips, as additive part fields. Arm fields decide which left_ and right_ bones each
 * clip may drive, unless the clip is dual-handed at that time. Values staged by the Next setters
 * are consumed by the following play or blend-out.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyTuningConfig;

/**
 * Another instance reads these fields directly in playAtTimeRebasedFromHandlerReturnToOrigin, so
 * one handler's visible pose can seed another handler's rebase.
 */
public class PoseHandler {
    private static final boolean DEBUG_COMPAT_IDLE = false;

    /**
     * Blend-in easing is chosen per play. applyBlendInEasing maps linear progress through the
     * matching Easing function, and playInternal falls back to SMOOTH when nothing was staged.
     */
    public enum BlendInEasing { BACK, SMOOTH, STRONG_OUT_BACK }

    private AnimationClip currentClip;
    /**
     * Clip time in seconds. It is wrapped into the clip length when the clip loops and held at the
     * length while holding. prevTime keeps last tick's value so rendering can lerp between the two
     * by partialTicks.
     */
    private float currentTime;
    private float prevTime;
    /**
     * expressionTime advances together with currentTime but is never wrapped when the clip loops.
     * Keyframe expressions and rebase-return progress are evaluated against it, so they see total
     * elapsed time. playAtTime sets it to the raw, unwrapped start time.
     */
    private float expressionTime;
    private float prevExpressionTime;
    private boolean isPlaying;
    /**
     * Seconds of primary blend-out left. While it is above 0 and isPlaying is false, the frozen
     * blendFrom pose fades to identity. Each tick it drops by deltaSeconds divided by
     * blendOutSlow.
     */
    private float blendRemaining;
    private float prevBlendRemaining;

    /**
     * Seconds of blend-in left, starting at blendInDuration. tick lowers it by the clip-time
     * delta, so a speed multiplier of 2 finishes a 0.2 s blend-in in 0.1 s of real time.
     */
    private float blendInRemaining;
    private float prevBlendInRemaining;
    /**
     * Bone poses frozen by beginBlendOut. During blend-out each is faded to identity instead of
     * sampling the clip.
     */
    private final Map<String, Sample> blendFrom = new HashMap<>();
    /**
     * Poses visible just before a play, captured by playWithBlendFromCurrent or from the compat
     * idle secondary clip. The new clip fades in from them, or from identity for bones missing
     * here.
     */
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    /**
     * Rebase pair per bone. rebaseFrom holds the pose that was visible before the play, and
     * rebaseOrigin holds the new clip's own pose at its start time. rebaseSample applies the
     * clip's motion relative to the origin on top of the visible pose.
     */
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    /**
     * When set, the rebase offset fades out over the rest of the clip so that the clip ends on its
     * authored pose.
     */
    private boolean rebaseReturnToOrigin;
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = 1.7F;
    /**
     * Staged rebase settings consumed by the next rebased play. The arm limits which bones take a
     * rebase source, and the both-arms flag removes that limit.
     */
    private java.lang.Float nextRebaseReturnSpeedMultiplier;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    /**
     * When set, the blend-in source is the previous clip, still advancing at blendInTime with its
     * own speed, instead of a frozen snapshot.
     */
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;

    private float blendInPrevTime;

    private float blendInSpeedMultiplier = 1.0f;

    /**
     * activeArm is the arm the caller requested. clipArm latches it at play, so a later
     * setActiveArm does not move the running clip. blendArm latches the outgoing arm for
     * blend-out. Each Filter flag tells whether its arm restricts which bones are driven.
     */
    private HumanoidArm activeArm;
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    private HumanoidArm blendArm;
    private boolean blendArmFilter;

    /**
     * Per-play blend parameters. playInternal and beginBlendOut overwrite them from the staged
     * next values or from the constants below.
     */
    private float blendOutDuration = 0.28f;
    private float blendInDuration = 0.2f;
    private float blendOutSlow = 1.8f;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    /**
     * Staged values. null means the default is used at the next play or blend-out.
     */
    private java.lang.Float nextBlendInDuration;
    private java.lang.Float nextBlendOutDuration;
    private java.lang.Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    /**
     * Ends looping the next time the clip passes its end, where tick begins the blend-out.
     */
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    /**
     * True during a blend-in started without immediate. Clip time is held at 0 until the blend-in
     * finishes, so the new clip only starts moving once fully visible.
     */
    private boolean preBlendInActive;
    /**
     * With holdOnLastFrame the clip stops at its length and stays there. releaseHold sets
     * holdReleasePending, so the next time the end is reached the clip loops or blends out
     * normally.
     */
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    /**
     * Set by handoffToLoopAtCurrentTick because the carried overflow already includes this tick's
     * advance. The following tick moves no time and clears the flag.
     */
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    /**
     * Set by stopWithoutClear so that the deferred cleanup in applyTransformations leaves the last
     * transforms on the parts.
     */
    private boolean skipClearOnStop;
    /**
     * One-tick arm requests. Each remembers the tickCounter it was made in, and
     * applyTransformations drops it once the counter has moved on, so a request must be renewed
     * every tick. forcedSkipArm instead lasts for a whole play.
     */
    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;

    /**
     * Per-arm fade-in counters started by requestBlendInArm and advanced by tickArmBlend in clip
     * time.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;

    /**
     * Incremented at the start of each tick. It only dates the one-tick arm requests.
     */
    private int tickCounter;
    private boolean frozen;
    /**
     * Output flags read by matrixFromSample and quatFromEuler to remap translation axes, pick the
     * rotation order and mirror along X.
     */
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;

    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = 2.0f;
    private float loopSpeedRamp = 0.6f;
    private boolean ignoreDualHanded;
    private boolean suppressArmTracks;

    private boolean paused;
    private HumanoidArm pendingOverlapSourceArm;

    /**
     * Default blend timings in seconds. The SLOW values divide the per-tick decrement, so a 0.28
     * blend-out with slow factor 1.8 lasts about 0.504 s.
     */
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    private static final float BLEND_OUT_SLOW = 1.8f;
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;

    /**
     * Effects of type {@code anim_speed_X} change the timeline playback speed while the clip is running.
     * X is a numeric value (e.g. {@code anim_speed_0.25}, {@code anim_speed_1.8}).
     * Values are clamped to {@link #MIN_TIMELINE_SPEED}..{@link #MAX_TIMELINE_SPEED}.
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";
    /**
     * Supports {@code anim_speed_1.5} and {@code anim_speed_1,5} (comma is treated as decimal point).
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile(
            "^[-+]?\\d+(?:[\\.,]\\d+)?"
    );
    /**
     * For example, anim_speed_0.25 parses as 0.25 and is raised to 0.5, while anim_speed_9 is
     * lowered to 5.5.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0f;
    /**
     * Arm tuning suppression approaches its target by deltaSeconds over these durations each tick.
     * It moves faster toward suppressed and slower back to full tuning.
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.18f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    /**
     * Timeline effect names. The last hide or show mark before the clip time decides whether the
     * offhand is hidden. Start and stop marks gate the dual-handed window while the real offhand
     * holds an item.
     */
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * Secondary clip state, with its own time, speed, blend-in and blend-out. It drives only bones
     * of overlapArm unless it is dual-handed at its current time.
     */
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    private boolean overlapPaused;
    /**
     * Compat idle marks the secondary clip as the pose to use when no primary clip is active: as a
     * rebase source, as a blend-in source and for arm tuning. Pinned protects the secondary clip
     * from being cleared or replaced when the primary is stopped or switched.
     */
    private boolean overlapCompatIdle;
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = 0.2f;
    /**
     * 0 means full arm tuning and 1 means fully suppressed. The value is ticked toward a target,
     * and prev is kept for the partial-tick lerp.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Trigger arm latched at play when its tool profile keeps trigger-arm tuning. It keeps that
     * arm exempt during the following blend-out.
     */
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private HumanoidArm latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return overlapCustomFlags;
    }

    /**
     * The flags are set after the clip is installed and stay until clearSecondaryClip resets them
     * to null.
     */
    public void setSecondaryClipAtTimeWithFlags(AnimationClip clip, HumanoidArm arm, float speedMultiplier,
                                                float startTimeSeconds, PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTimeSeconds);
        this.overlapCustomFlags = flags;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(AnimationClip clip, HumanoidArm arm,
                                                                   float speedMultiplier, float startTimeSeconds,
                                                                   boolean armPoseOnly, float blendDurationSeconds,
                                                                   PunchyTuningConfig.CustomFlags flags) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTimeSeconds, armPoseOnly,
                blendDurationSeconds);
        this.overlapCustomFlags = flags;
    }

    /**
     * These overloads default to speed 1, a blended start and no hold. Every path ends in
     * playInternal.
     */
    public void play(AnimationClip clip) {
        play(clip, 1.0f);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean immediate) {
        play(clip, speedMultiplier, immediate, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean immediate, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, immediate, holdOnLastFrame, false);
    }

    /**
     * Starts the clip, then moves its time to startTime. Looping clips wrap and others clamp: with
     * length 2, a start of -0.5 loops to 1.5, while a start of 3 on a one-shot clamps to 2. The
     * raw value goes to expressionTime, and the prev values match so rendering shows no sweep.
     * preBlendInActive is cleared so time runs during the blend-in.
     */
    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean immediate, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, immediate, holdOnLastFrame, false);
        // playInternal accepts null, so the time setup is skipped here.
        if (clip == null) {
            return;
        }
        float raw = startTime;
        float t = raw;
        float length = clip.getLength();
        if (length > 0.0f) {
            if (clip.isLoop()) {
                t = t % length;
                if (t < 0.0f) {
                    t += length;
                }
            } else {
                t = Mth.clamp(t, 0.0f, length);
            }
        } else {
            t = 0.0f;
        }
        this.currentTime = t;
        this.prevTime = t;
        this.expressionTime = raw;
        this.prevExpressionTime = raw;
        this.preBlendInActive = false;
    }

    /**
     * Switches to loopClip on the tick where the current clip would pass its end, carrying the
     * overflow so the loop does not restart from 0. For a clip of length 1.0 at 0.95 with delta
     * 0.1, the overflow is 0.05. The loop then starts at 0.05 with prevTime 0, so this frame's
     * lerp covers 0 to 0.05. Returns false and changes nothing if the end would not be reached
     * this tick.
     */
    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float speedMultiplier, float deltaSeconds, float animationSpeed) {
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float currentLength = currentClip.getLength();
        if (currentLength <= 0.0f) {
            return false;
        }
        float delta = computeCurrentClipAnimDelta(deltaSeconds, animationSpeed);
        float overflow = currentTime + delta - currentLength;
        // A tolerance of 1e-4 lets a tick that lands just short of the end still hand off.
        if (overflow < -1.0e-4f) {
            return false;
        }

        // The loop is played immediate, so it takes over at full weight without a blend-in.
        playInternal(loopClip, speedMultiplier, true, false, false);
        float loopLength = loopClip.getLength();
        if (loopLength > 0.0f) {
            overflow = overflow % loopLength;
            if (overflow < 0.0f) {
                overflow += loopLength;
            }
        } else {
            overflow = 0.0f;
        }
        this.currentTime = overflow;
        this.prevTime = 0.0f;
        this.expressionTime = overflow;
        this.prevExpressionTime = 0.0f;
        this.preBlendInActive = false;
        // The overflow already counts this tick's advance, so the next tick must add none.
        this.exactLoopHandoffConsumesTick = true;
        return true;
    }

    /**
     * Uses the same start-time mapping as playAtTime, but the previous clip keeps running as the
     * blend-in source.
     */
    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
        float raw = startTime;
        float t = raw;
        float length = clip.getLength();
        if (length > 0.0f) {
            if (clip.isLoop()) {
                t = t % length;
                if (t < 0.0f) {
                    t += length;
                }
            } else {
                t = Mth.clamp(t, 0.0f, length);
            }
        } else {
            t = 0.0f;
        }
        this.currentTime = t;
        this.prevTime = t;
        this.expressionTime = raw;
        this.prevExpressionTime = raw;
        this.preBlendInActive = false;
    }

    /**
     * Starts the clip with a rebase. Every bone begins from the pose the previous clip was showing
     * and follows the new clip's motion relative to its pose at startTime. The ReturnToOrigin
     * variant fades that offset out over the rest of the clip.
     */
    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    /**
     * Works like playAtTimeRebasedFromCurrentReturnToOrigin, but the visible pose comes from
     * another handler, sampled through that handler's own overlap and rebase state. A null source
     * or this handler falls back to the current-handler version. Unlike that version, the rebase
     * is built even when the source clip equals the new clip.
     */
    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler, AnimationClip clip, float speedMultiplier,
                                                           boolean holdOnLastFrame, float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }

        AnimationClip fromClip = sourceHandler.currentClip;
        // Source state is read and copied up front, and the sampling below runs on the source
        // handler with these values.
        Map<String, Sample> fromRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> fromRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean fromRebaseActive = sourceHandler.rebaseActive;
        boolean fromRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float fromRebaseStartTime = sourceHandler.rebaseStartTime;
        float fromRebaseReturnSpeed = sourceHandler.rebaseReturnSpeedMultiplier;
        // The source's latched clip arm limits which bones are rebased. Bones of the other arm
        // keep the new clip's plain pose.
        HumanoidArm fromArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float fromTime = sourceHandler.currentTime;
        float fromExpressionTime = sourceHandler.expressionTime;
        // A source that is neither playing nor blending out gives no rebase.
        boolean fromActive = fromClip != null && (sourceHandler.isPlaying || sourceHandler.blendRemaining > 0.0f);

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);

        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        // The staged return speed is consumed here, and 1.7 is used otherwise. The 0.01 floor
        // keeps progress moving.
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : 1.7f;
        nextRebaseReturnSpeedMultiplier = null;

        if (!fromActive || clip == null) {
            return;
        }

        // At startTime, rebaseSample returns exactly the from pose for each bone, because the
        // target equals the origin there.
        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String bone = entry.getKey();
            BoneTrack target = entry.getValue();
            if (target == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(bone);
            if (fromArm != null && boneArm != null && boneArm != fromArm) {
                continue;
            }

            Sample from = sourceHandler.sampleVisibleSourceForRebase(
                    bone,
                    boneArm,
                    fromClip,
                    fromTime,
                    fromExpressionTime,
                    fromRebaseFrom,
                    fromRebaseOrigin,
                    fromRebaseActive,
                    fromRebaseReturnToOrigin,
                    fromRebaseStartTime,
                    fromRebaseReturnSpeed
            );
            Sample to = sampleTrack(target, startTime, startTime, clip);
            rebaseFrom.put(bone, from);
            rebaseOrigin.put(bone, to);
        }
        // Return-to-origin is always on in this variant whenever a rebase exists.
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive;
    }

    /**
     * Everything the rebase needs from the old clip is copied first, because playAtTime clears the
     * rebase maps and replaces currentClip.
     */
    private void playAtTimeRebasedFromCurrentInternal(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame,
                                                      float startTime, boolean returnToOrigin) {
        AnimationClip fromClip = currentClip;
        Map<String, Sample> fromRebaseFrom = new HashMap<>(rebaseFrom);
        Map<String, Sample> fromRebaseOrigin = new HashMap<>(rebaseOrigin);
        boolean fromRebaseActive = rebaseActive;
        boolean fromRebaseReturnToOrigin = rebaseReturnToOrigin;
        float fromRebaseStartTime = rebaseStartTime;
        float fromRebaseReturnSpeed = rebaseReturnSpeedMultiplier;

        // The staged source arm and both-arms flag are consumed whether or not a rebase is built.
        HumanoidArm fromArm = nextRebaseSourceArm;
        boolean forceBoth = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBoth) {
            fromArm = null;
        }
        // Without a staged arm, the running clip's latched arm is the source. With no clip, the
        // requested arm is used, then the latched one.
        if (fromArm == null) {
            if (fromClip != null) {
                fromArm = clipArmFilter ? clipArm : activeArm;
            } else {
                fromArm = (activeArm != null) ? activeArm : (clipArmFilter ? clipArm : null);
            }
            if (forceBoth) {
                fromArm = null;
            }
        }
        float fromTime = this.currentTime;
        float fromExpressionTime = this.expressionTime;
        boolean fromActive = fromClip != null && (isPlaying || blendRemaining > 0.0f);
        // When no primary clip is active, a compat idle secondary clip becomes the source. It has
        // no rebase of its own, and its time is also used for expressions.
        if (!fromActive && overlapCompatIdle && overlapClip != null && overlapArm != null) {
            fromClip = overlapClip;
            fromArm = overlapArm;
            fromTime = overlapTime;
            fromExpressionTime = overlapTime;
            fromRebaseFrom.clear();
            fromRebaseOrigin.clear();
            fromRebaseActive = false;
            fromRebaseReturnToOrigin = false;
            fromRebaseStartTime = 0.0f;
            fromRebaseReturnSpeed = 1.7f;
            fromActive = true;
        }

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);

        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = startTime;
        rebaseReturnSpeedMultiplier = nextRebaseReturnSpeedMultiplier != null
                ? Math.max(0.01f, nextRebaseReturnSpeedMultiplier)
                : 1.7f;
        nextRebaseReturnSpeedMultiplier = null;

        // Replaying the same clip builds no rebase, so it starts from its own authored pose.
        if (!fromActive || clip == null || fromClip == clip) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String bone = entry.getKey();
            BoneTrack target = entry.getValue();
            if (target == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(bone);
            if (fromArm != null && boneArm != null && boneArm != fromArm) {
                continue;
            }

            Sample from = sampleVisibleSourceForRebase(
                    bone,
                    boneArm,
                    fromClip,
                    fromTime,
                    fromExpressionTime,
                    fromRebaseFrom,
                    fromRebaseOrigin,
                    fromRebaseActive,
                    fromRebaseReturnToOrigin,
                    fromRebaseStartTime,
                    fromRebaseReturnSpeed
            );
            Sample to = sampleTrack(target, startTime, startTime, clip);
            rebaseFrom.put(bone, from);
            rebaseOrigin.put(bone, to);
        }
        rebaseActive = !rebaseFrom.isEmpty();
        // Return-to-origin only applies when a rebase exists.
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * Returns the pose a bone shows right now, in this priority. First comes the compat idle
     * secondary clip, when it owns the bone's arm and the bone is not an item bone. Next comes the
     * fallback clip's track with that clip's own rebase applied. Otherwise the result is identity.
     * Item bones skip the idle clip and use the fallback.
     */
    private Sample sampleVisibleSourceForRebase(String bone,
                                                HumanoidArm boneArm,
                                                AnimationClip fallbackClip,
                                                float fallbackTime,
                                                float fallbackExpressionTime,
                                                Map<String, Sample> fromRebaseFrom,
                                                Map<String, Sample> fromRebaseOrigin,
                                                boolean fromRebaseActive,
                                                boolean fromRebaseReturnToOrigin,
                                                float fromRebaseStartTime,
                                                float fromRebaseReturnSpeed) {
        if (overlapCompatIdle
                && overlapClip != null
                && overlapArm != null
                && boneArm != null
                && boneArm == overlapArm
                && !isItemGripOrHeldItemBone(bone)) {
            BoneTrack visibleTrack = overlapClip.getTracks().get(bone);
            if (visibleTrack != null) {
                return sampleTrack(visibleTrack, overlapTime, overlapTime, overlapClip);
            }
        }

        if (fallbackClip == null) {
            return Sample.identity();
        }
        BoneTrack fallbackTrack = fallbackClip.getTracks().get(bone);
        if (fallbackTrack == null) {
            return Sample.identity();
        }
        return samplePreviousVisibleTrack(
                fallbackTrack,
                bone,
                fallbackTime,
                fallbackExpressionTime,
                fallbackClip,
                fromRebaseFrom,
                fromRebaseOrigin,
                fromRebaseActive,
                fromRebaseReturnToOrigin,
                fromRebaseStartTime,
                fromRebaseReturnSpeed
        );
    }

    /**
     * Reproduces what the previous clip displayed: its plain sample, its rebase if that bone had
     * one, and its partial return toward origin at the captured progress.
     */
    private Sample samplePreviousVisibleTrack(BoneTrack fromTrack, String bone, float time, float expressionTime, AnimationClip clip,
                                              Map<String, Sample> fromRebaseFrom, Map<String, Sample> fromRebaseOrigin,
                                              boolean fromRebaseActive, boolean fromRebaseReturnToOrigin,
                                              float fromRebaseStartTime, float fromRebaseReturnSpeed) {
        Sample from = sampleTrack(fromTrack, time, expressionTime, clip);
        if (!fromRebaseActive) {
            return from;
        }
        Sample rebaseSource = fromRebaseFrom.get(bone);
        Sample rebaseOrigin = fromRebaseOrigin.get(bone);
        if (rebaseSource == null || rebaseOrigin == null) {
            return from;
        }

        Sample rebased = rebaseSample(rebaseSource, rebaseOrigin, from);
        if (fromRebaseReturnToOrigin && clip != null) {
            float progress = resolveCapturedRebaseReturnProgress(clip, expressionTime, fromRebaseStartTime, fromRebaseReturnSpeed);
            if (progress <= 0.0f) {
                return rebased;
            }
            if (progress >= 1.0f) {
                return from;
            }
            return blendBetweenSamples(rebased, from, progress);
        }
        return rebased;
    }

    /**
     * Same curve as resolveRebaseReturnProgress, but with captured parameters. For length 2, start
     * 0.5, time 1.0 and speed 1.7, the base is 0.5 / 1.5 * 1.7 = 0.567, and easeOutCubic gives
     * about 0.919. A zero-length clip counts as fully returned.
     */
    private float resolveCapturedRebaseReturnProgress(AnimationClip clip, float time, float startTime, float speed) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }
        float clampedStart = Math.max(0.0f, Math.min(startTime, length));
        if (time <= clampedStart) {
            return 0.0f;
        }
        float duration = Math.max(1.0e-4f, length - clampedStart);
        float base = Mth.clamp((time - clampedStart) / duration * Math.max(0.01f, speed), 0.0f, 1.0f);
        return easeOutCubic(base);
    }

    /**
     * Blends in from the previous clip while it keeps advancing, so the source pose is live rather
     * than frozen. The previous clip's state is read before playInternal replaces it. The dynamic
     * fields are set afterwards because playInternal resets them.
     */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeed = this.speedMultiplier;
        boolean previousPlaying = previousClip != null && (isPlaying || blendRemaining > 0.0f);
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        blendInFrom.clear();
        blendInFromActive = false;
        // The dynamic source is kept only when the previous clip was active and the new clip is
        // now current. With a zero blend-in duration there is nothing to blend, so the source is
        // dropped.
        if (previousPlaying && currentClip == clip) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeed;
            if (blendInRemaining <= 0.0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0.0f;
            blendInPrevTime = 0.0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    /**
     * Freezes the current clip's pose at currentTime as the blend-in source before the switch.
     * When nothing is playing but a compat idle clip is visible, that clip's arm pose is captured
     * instead. The snapshot has no rebase applied.
     */
    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        if (shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm());
        } else if (currentClip != null && (isPlaying || blendRemaining > 0.0f)) {
            blendInFrom.clear();
            for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                Sample from = sampleTrack(entry.getValue(), currentTime, currentClip);
                blendInFrom.put(entry.getKey(), from);
            }
            blendInFromActive = !blendInFrom.isEmpty();
        } else {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    /**
     * Core of every play. It may keep the old clip on the other arm as the secondary clip, then
     * installs the new clip, consumes staged settings and resets blend, rebase and arm state. A
     * blocked clip leaves everything as it was.
     */
    private void playInternal(AnimationClip clip, float speedMultiplier, boolean immediate, boolean holdOnLastFrame, boolean blendFromCurrent) {
        // Any play cancels a pending loop handoff, so the next tick advances normally.
        exactLoopHandoffConsumesTick = false;
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            return;
        }
        // When idle with only a compat idle clip visible, the new clip blends in from that pose.
        // blendFromCurrent becomes true only if something was captured.
        if (!blendFromCurrent && shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm());
            blendFromCurrent = blendInFromActive;
        }
        boolean preserveOverlap = false;
        HumanoidArm preserveArm = null;
        // A pinned secondary clip is never replaced by the outgoing primary.
        if (!secondaryClipPinned) {
            HumanoidArm fromArm = (pendingOverlapSourceArm != null)
                    ? pendingOverlapSourceArm
                    : (clipArmFilter ? clipArm : activeArm);
            HumanoidArm toArm = activeArm;
            boolean previousDualHanded = isPlaying && currentClip != null && isDualHandedActive(currentClip, currentTime);
            boolean nextDualHanded = clip != null && isDualHandedActive(clip, 0.0f);

            // Leaving a dual-handed clip for a one-handed one keeps the old clip on the other arm.
            if (previousDualHanded && !nextDualHanded && toArm != null) {
                preserveOverlap = true;
                preserveArm = (toArm == HumanoidArm.LEFT) ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }
            // A one-handed clip on arm A that is replaced by a clip on arm B keeps playing on A as
            // the secondary clip.
            if (!preserveOverlap) {
                preserveOverlap = isPlaying && currentClip != null && fromArm != null && toArm != null && clip != null
                        && fromArm != toArm && !isDualHandedActive(currentClip, currentTime);
                if (preserveOverlap) {
                    preserveArm = fromArm;
                }
            }
            if (preserveOverlap && preserveArm != null) {
                preserveOverlapClip(preserveArm);
            }
        }
        pendingOverlapSourceArm = null;
        // Without a captured source the fade would run from identity. Blend-in is therefore
        // skipped for immediate plays and for switches from a clip that is still playing or
        // blending out.
        boolean skipBlendIn = immediate || (!blendFromCurrent && (isPlaying || blendRemaining > 0.0f));
        currentClip = clip;
        // A staged forced skip arm applies to this play only. Without one, the previous forced
        // skip arm is cleared.
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        // When the real offhand holds an item, play starts at the first offhand start mark, as
        // resolved by resolveConditionalDualStartTime.
        float initialTime = resolveConditionalDualStartTime(clip);
        currentTime = initialTime;
        prevTime = initialTime;
        expressionTime = initialTime;
        prevExpressionTime = initialTime;
        isPlaying = true;
        hasLooped = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        // The staged blend-in duration and easing are consumed here, with defaults otherwise. They
        // must therefore be staged before the play they target.
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        blendInRemaining = skipBlendIn ? 0.0f : blendInDuration;
        prevBlendInRemaining = skipBlendIn ? 0.0f : blendInDuration;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        // A source captured by the caller survives. Otherwise it is discarded so an old snapshot
        // is not reused.
        if (!blendFromCurrent) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        // The rebase is reset here, and rebased plays rebuild it right after this returns.
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        // A speed below 0.01 is raised to 0.01, so a zero or negative multiplier still advances
        // slowly.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        preBlendInActive = !skipBlendIn && blendInRemaining > 0.0f;
        this.holdOnLastFrame = holdOnLastFrame;
        holdReleasePending = false;
        paused = false;
        // The arm is latched now. setActiveArm during play changes activeArm but not clipArm.
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // This needs isPlaying and currentClip already set, since the latch checks both.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // A one-handed, non-equip clip makes the opposite arm play its idle balance.
        if (clip != null && activeArm != null && !isDualHandedActive(clip, 0.0f) && !isEquipClip(clip)) {
            HumanoidArm opposite = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            MovementStateMachine.get().triggerIdleBalance(opposite);
        }
        if (clip != null && activeArm != null && !isEquipClip(clip) && !isIdleLikeClip(clip)) {
            MovementStateMachine.get().triggerActionAnimation(activeArm);
        }
    }

    /**
     * Sets the arm this handler drives. If a one-handed clip is playing on another arm,
     * that arm is remembered as the overlap source for the next play.
     */
    public void setActiveArm(HumanoidArm arm) {
        // clipArm follows the new arm only while idle, so a running clip stays on its latched arm.
        if (isPlaying && currentClip != null && arm != null && activeArm != null &&
                arm != activeArm && !isDualHandedActive(currentClip, currentTime)) {
            pendingOverlapSourceArm = clipArmFilter ? clipArm : activeArm;
        }
        this.activeArm = arm;
        if (!isPlaying) {
            this.clipArm = arm;
            this.clipArmFilter = arm != null;
        }
    }

    /**
     * Remembers the arm of the current one-handed clip as overlap source when the next clip uses the other arm.
     */
    public void prepareOverlapBlendOut(HumanoidArm nextArm, AnimationClip nextClip) {
        if (!isPlaying || currentClip == null || nextArm == null || nextClip == null) {
            return;
        }
        if (isDualHandedActive(currentClip, currentTime)) {
            return;
        }
        HumanoidArm fromArm = clipArmFilter ? clipArm : activeArm;
        if (fromArm != null && fromArm != nextArm) {
            pendingOverlapSourceArm = fromArm;
        }
    }

    /**
     * The request is valid only for the current tick. applyTransformations drops it once
     * tickCounter moves on.
     */
    public void requestClearArm(HumanoidArm arm) {
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    public void requestSkipArm(HumanoidArm arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    /**
     * Cancels both one-tick requests and the forced skip arm of the current play.
     */
    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    /**
     * Consumed by the next playInternal. Passing null stages an explicit clear.
     */
    public void setForcedSkipArmForNextPlay(HumanoidArm arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /**
     * Fades the arm's bones in from identity over 0.2 s of clip time. Ignored when nothing is
     * playing.
     */
    public void requestBlendInArm(HumanoidArm arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return;
        }
        setArmBlendRemaining(arm, 0.2f);
        setArmBlendPrevRemaining(arm, 0.2f);
    }

    /**
     * While set, the primary clip's left and right bones are not written at all.
     */
    public void setSuppressArmTracks(boolean suppress) {
        this.suppressArmTracks = suppress;
    }

    public void setSecondaryClip(AnimationClip clip, HumanoidArm arm, float speedMultiplier) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, 0.0f);
    }

    /**
     * Replaces any secondary clip without blending and clears compat idle. The start time is
     * clamped, not wrapped, so 1.5 on a 1.0 s loop starts at 1.0 and wraps on the first tick. A
     * null clip or arm clears the secondary clip.
     */
    public void setSecondaryClipAtTime(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTimeSeconds) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        this.overlapClip = clip;
        this.overlapArm = arm;
        float clampedStart = net.minecraft.util.Mth.clamp(startTimeSeconds, 0.0f, clip.getLength());
        this.overlapTime = clampedStart;
        this.overlapPrevTime = clampedStart;
        this.overlapSpeedMultiplier = Math.max(0.01f, speedMultiplier);
        this.overlapBlendRemaining = 0.0f;
        this.overlapPrevBlendRemaining = 0.0f;
        this.overlapPaused = false;
        this.overlapCompatIdle = false;
        this.overlapBlendFrom.clear();
        this.overlapBlendInRemaining = 0.0f;
        this.overlapPrevBlendInRemaining = 0.0f;
        this.overlapBlendInDuration = BLEND_IN_SECONDS;
        debugCompatIdle("setSecondary",
                "clip=" + clipName(clip) +
                " arm=" + arm +
                " start=" + clampedStart +
                " compat=" + overlapCompatIdle);
    }

    public void setSecondaryClipPinned(boolean pinned) {
        this.secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTimeSeconds) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTimeSeconds, false, BLEND_IN_SECONDS);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTimeSeconds,
                                                           boolean armPoseOnly) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTimeSeconds, armPoseOnly, BLEND_IN_SECONDS);
    }

    /**
     * Installs the secondary clip and blends it in from the pose currently visible on that arm's
     * bones. The fade runs only when something was captured. The duration is floored at 1e-4 so
     * the progress division is defined. armPoseOnly leaves item bones out of the captured pose.
     */
    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTimeSeconds,
                                                           boolean armPoseOnly, float blendDurationSeconds) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTimeSeconds);
        if (clip == null || arm == null) {
            return;
        }
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnly);
        if (!overlapBlendFrom.isEmpty()) {
            float duration = Math.max(1.0e-4f, blendDurationSeconds);
            overlapBlendInDuration = duration;
            overlapBlendInRemaining = duration;
            overlapPrevBlendInRemaining = duration;
        } else {
            overlapBlendInDuration = BLEND_IN_SECONDS;
        }
        debugCompatIdle("setSecondaryBlendFromCurrent",
                "clip=" + clipName(clip) +
                " arm=" + arm +
                " armOnly=" + armPoseOnly +
                " blendFromSize=" + overlapBlendFrom.size());
    }

    /**
     * Freezes the secondary clip and fades it out over the standard blend-out time.
     */
    public void clearSecondaryClipWithBlendOut() {
        // Without a clip or arm there is nothing to fade, so the secondary state is simply
        // cleared.
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }
        // Pausing holds the pose that fades. tick removes the clip when the counter reaches 0,
        // about 0.504 s later with the slow factor 1.8.
        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        overlapPrevBlendRemaining = BLEND_OUT_SECONDS;
        overlapBlendRemaining = BLEND_OUT_SECONDS;
        debugCompatIdle("clearSecondaryBlendOut",
                "clip=" + clipName(overlapClip) +
                " arm=" + overlapArm +
                " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        this.overlapPaused = paused;
    }

    /**
     * Compat idle can only be set while a secondary clip and arm exist.
     */
    public void setSecondaryCompatIdle(boolean compatIdle) {
        overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle("setCompatIdle",
                "clip=" + clipName(overlapClip) +
                " arm=" + overlapArm +
                " compat=" + overlapCompatIdle);
    }

    public boolean isSecondaryCompatIdle() {
        return overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    public void clearSecondaryClip() {
        debugCompatIdle("clearSecondary",
                "clip=" + clipName(overlapClip) +
                " arm=" + overlapArm +
                " compat=" + overlapCompatIdle);
        this.overlapClip = null;
        this.secondaryClipPinned = false;
        this.overlapTime = 0.0f;
        this.overlapPrevTime = 0.0f;
        this.overlapSpeedMultiplier = 1.0f;
        this.overlapBlendRemaining = 0.0f;
        this.overlapPrevBlendRemaining = 0.0f;
        this.overlapArm = null;
        this.overlapPaused = false;
        this.overlapCompatIdle = false;
        this.overlapBlendFrom.clear();
        this.overlapBlendInRemaining = 0.0f;
        this.overlapPrevBlendInRemaining = 0.0f;
        this.overlapBlendInDuration = BLEND_IN_SECONDS;
        this.pendingOverlapSourceArm = null;
        this.latchedKeepTriggerArmTuning = false;
        this.latchedTriggerArm = null;
        this.overlapCustomFlags = null;
    }

    private void clearSecondaryClipForPrimaryInterrupt() {
        // A pinned secondary clip survives interrupts of the primary clip.
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    /**
     * Freezing pins both times at 0, and tick keeps them there while frozen.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            this.currentTime = 0.0f;
            this.prevTime = 0.0f;
            this.expressionTime = 0.0f;
            this.prevExpressionTime = 0.0f;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return blendRemaining > 0.0f;
    }

    /**
     * Eased blend-out progress from 0 to 1, and 1 when no blend-out runs. The remaining time is
     * lerped by partialTicks, and the clamp keeps the eased value inside 0..1.
     */
    public float getBlendOutProgress(float partialTicks) {
        if (blendRemaining <= 0.0f) {
            return 1.0f;
        }
        float prev = prevBlendRemaining;
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, blendRemaining);
        float t = 1.0f - (rem / Math.max(0.0001f, blendOutDuration));
        return net.minecraft.util.Mth.clamp(Easing.easeOutBack(t), 0.0f, 1.0f);
    }

    /**
     * Weight of the primary clip: the eased blend-in fraction times one minus the blend-out
     * progress. A clip that is not blending in but is part way through blend-out weighs one minus
     * its blend-out progress.
     */
    public float getCurrentClipBlendWeight(float partialTicks) {
        if (currentClip == null) {
            return 0.0f;
        }
        float weight = 1.0f;
        if (isPlaying && blendInRemaining > 0.0f) {
            float prev = prevBlendInRemaining;
            float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, blendInRemaining);
            float t = 1.0f - (rem / Math.max(0.0001f, blendInDuration));
            weight *= net.minecraft.util.Mth.clamp(applyBlendInEasing(t), 0.0f, 1.0f);
        }
        if (blendRemaining > 0.0f) {
            weight *= (1.0f - getBlendOutProgress(partialTicks));
        }
        return net.minecraft.util.Mth.clamp(weight, 0.0f, 1.0f);
    }

    public void setRebaseSourceArmForNextPlay(HumanoidArm arm) {
        nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBoth) {
        nextRebaseUseBothArms = useBoth;
    }

    public boolean isRebaseReturnToOriginActive() {
        return rebaseActive && rebaseReturnToOrigin;
    }

    /**
     * Uses the unwrapped expression time, so progress keeps rising across loops.
     */
    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0f;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, time);
    }

    /**
     * stop keeps currentClip for a deferred clear. Clearing it here means the next
     * applyTransformations takes the no-clip path at once and clears every part, unless a compat
     * idle clip remains.
     */
    public void resetImmediate() {
        stop();
        currentClip = null;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
    }

    public boolean isForceLooping() {
        return forceLoop;
    }

    public void setSwapTranslationYZ(boolean swapTranslationYZ) {
        this.swapTranslationYZ = swapTranslationYZ;
    }

    public void setJavaBlock(boolean javaBlock) {
        this.javaBlock = javaBlock;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setLooping(boolean looping) {
        this.forceLoop = looping;
    }

    public void setSpeedMultiplier(float multiplier) {
        this.speedMultiplier = Math.max(0.01f, multiplier);
    }

    /**
     * Scales only speeds that come from anim_speed effects. beginBlendOut resets it to 1.
     */
    public void setTimelineSpeedScale(float multiplier) {
        this.timelineSpeedScale = Math.max(0.01f, multiplier);
    }

    /**
     * While set, every dual-handed check is false, so each clip stays on its own arm.
     */
    public void setIgnoreDualHanded(boolean ignore) {
        this.ignoreDualHanded = ignore;
    }

    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    public void setLoopSpeedParams(java.lang.Float max, java.lang.Float ramp) {
        float nextMax = max == null ? DEFAULT_LOOP_SPEED_MAX : max;
        float nextRamp = ramp == null ? DEFAULT_LOOP_SPEED_RAMP : ramp;
        this.loopSpeedMax = Mth.clamp(nextMax, LOOP_SPEED_MAX_LIMIT, LOOP_SPEED_MAX_LIMIT);
        this.loopSpeedRamp = Mth.clamp(nextRamp, 0.0f, LOOP_SPEED_RAMP_LIMIT);
    }

    /**
     * The Next setters stage one-shot values. Blend-in duration and easing are consumed by the
     * next play, blend-out duration and slow factor by the next blend-out, and return speed by the
     * next rebased play. stop also consumes a staged blend-in duration.
     */
    public void setBlendInDurationNext(float seconds) {
        nextBlendInDuration = Math.max(0.0f, seconds);
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        nextBlendOutDuration = Math.max(0.0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        nextBlendOutSlow = Math.max(0.01f, slow);
    }

    public void setRebaseReturnSpeedNext(float speed) {
        nextRebaseReturnSpeedMultiplier = Math.max(0.01f, speed);
    }

    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    /**
     * A looping clip finishes its current pass, then tick starts the blend-out at the end.
     */
    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
    }

    /**
     * True whenever clip is the playing clip, whether or not it loops.
     */
    public boolean isLooping(AnimationClip clip) {
        return isPlaying && currentClip == clip;
    }

    public boolean hasLooped() {
        return hasLooped;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    public AnimationClip getCurrentClip() {
        return this.currentClip;
    }

    /**
     * A null arm accepts any owner. With no latched or active arm, the clip counts as owned only
     * while dual-handed.
     */
    public boolean isCurrentClipOwnedBy(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || currentClip != clip) {
            return false;
        }
        if (arm == null) {
            return true;
        }
        HumanoidArm owner = clipArmFilter ? clipArm : activeArm;
        if (owner == null) {
            return isDualHandedActive(currentClip, currentTime);
        }
        return owner == arm;
    }


    public float getCurrentTime() {
        return this.currentTime;
    }

    public AnimationClip getSecondaryClip() {
        return overlapClip;
    }

    public float getSecondaryTime() {
        return overlapTime;
    }

    public HumanoidArm getSecondaryArm() {
        return overlapArm;
    }

    /**
     * Returns 0 or 1. The secondary clip decides when it reaches renderArm and the primary does
     * not. Otherwise keyframes-v2, or an active disable_tuning on the playing primary, gives 0.
     * disable_tuning on a one-handed clip does not reach the other arm.
     */
    public float getTuningFactor(float partialTicks, HumanoidArm renderArm) {
        float overlapTime = net.minecraft.util.Mth.lerp(partialTicks, overlapPrevTime, this.overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapTime, renderArm);
        if (overlapAffectsArm && !primaryVisiblyAffectsArm(renderArm, overlapAffectsArm)) {
            boolean keyframesV2 = overlapClip.isEffectActive("use_keyframes_v2", overlapTime);
            if (keyframesV2) {
                return 0.0f;
            }
            boolean overlapDisable = overlapClip.hasEffectAny("disable_tuning")
                    && overlapClip.isEffectActive("disable_tuning", overlapTime);
            return overlapDisable ? 0.0f : 1.0f;
        }
        if (currentClip == null) {
            return 1.0f;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, this.currentTime);
        float exprTime = net.minecraft.util.Mth.lerp(partialTicks, prevExpressionTime, this.expressionTime);
        if (preBlendInActive) {
            time = 0.0f;
        }
        boolean keyframesV2 = currentClip.isEffectActive("use_keyframes_v2", time);
        if (keyframesV2) {
            return 0.0f;
        }
        boolean disable = currentClip.hasEffectAny("disable_tuning")
                && isPlaying
                && currentClip.isEffectActive("disable_tuning", time);
        if (disable && activeArm != null && renderArm != null && renderArm != activeArm) {
            boolean dual = isDualHandedActive(time);
            if (!dual) {
                disable = false;
            }
        }
        if (disable) {
            return 0.0f;
        }
        if (isPlaying) {
            return 1.0f;
        }
        if (blendRemaining > 0.0f) {
            return 1.0f;
        }
        return 1.0f;
    }

    /**
     * Arm tuning multiplier: 0 when disabled, otherwise one minus the eased suppression alpha.
     * walk_on_water clips never disable it, and neither do playing equip clips. Trigger-arm keep
     * rules clear both the disable and the suppression for their arm. A one-handed clip suppresses
     * nothing on the other arm.
     */
    public float getArmTuningFactor(float partialTicks, HumanoidArm renderArm) {
        float overlapTime = net.minecraft.util.Mth.lerp(partialTicks, overlapPrevTime, this.overlapTime);
        boolean overlapAffectsArm = clipAffectsArm(overlapClip, overlapArm, overlapTime, renderArm);
        if (overlapAffectsArm && !primaryVisiblyAffectsArm(renderArm, overlapAffectsArm)) {
            boolean overlapDisableArm = overlapClip.hasEffectAny("disable_arm_tuning")
                    && overlapClip.isEffectActive("disable_arm_tuning", overlapTime);
            if (isWalkOnWaterClip(overlapClip)) {
                overlapDisableArm = false;
            }
            if (overlapDisableArm) {
                return 0.0f;
            }
            return 1.0f;
        }
        if (currentClip == null && armTuningSuppressAlpha <= 0.0001f && prevArmTuningSuppressAlpha <= 0.0001f) {
            return 1.0f;
        }
        if (currentClip == null) {
            return 1.0f;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, this.currentTime);
        float exprTime = net.minecraft.util.Mth.lerp(partialTicks, prevExpressionTime, this.expressionTime);
        if (preBlendInActive) {
            time = 0.0f;
        }
        boolean keepArmTuning = isArmTuningKeepActive(time);
        boolean keyframesV2 = currentClip.isEffectActive("use_keyframes_v2", time);
        boolean keepTriggerArmTuning = isCompatKeepTriggerArmTuningActive(time, renderArm);
        // Keeps the latched trigger arm exempt while the primary fades out.
        boolean keepTriggerBlendWindow = latchedKeepTriggerArmTuning
                && latchedTriggerArm != null
                && renderArm != null
                && renderArm == latchedTriggerArm
                && (blendRemaining > 0.0f || prevBlendRemaining > 0.0f);
        boolean disableArm = currentClip != null
                && currentClip.hasEffectAny("disable_arm_tuning")
                && isPlaying
                && currentClip.isEffectActive("disable_arm_tuning", time);
        if (isWalkOnWaterClip(currentClip)) {
            disableArm = false;
        }
        if (isPlaying && isEquipClip(currentClip)) {
            disableArm = false;
        }
        if (keepArmTuning && !disableArm) {
            disableArm = false;
        }
        if (disableArm && activeArm != null && renderArm != null && renderArm != activeArm) {
            boolean dual = isDualHandedActive(time);
            if (!dual) {
                disableArm = false;
            }
        }
        // keyframes-v2 without keep_arm_tuning drops the disable and leaves suppression alone.
        if (keyframesV2 && !keepArmTuning) {
            disableArm = false;
        }
        float suppress = net.minecraft.util.Mth.lerp(partialTicks, prevArmTuningSuppressAlpha, armTuningSuppressAlpha);
        suppress = net.minecraft.util.Mth.clamp(suppress, 0.0f, 1.0f);
        boolean renderArmDualHandedActive = isDualHandedActive(time);
        if (!renderArmDualHandedActive && activeArm != null && renderArm != null && renderArm != activeArm) {
            suppress = 0.0f;
        }
        if (keepTriggerArmTuning) {
            disableArm = false;
            suppress = 0.0f;
        }
        if (keepTriggerBlendWindow) {
            disableArm = false;
            suppress = 0.0f;
        }
        // While playing, suppression follows easeOutBack. After the clip ends, the mirrored curve
        // is used, so the return to full tuning eases from the other side.
        float suppressEase;
        if (isPlaying && currentClip != null) {
            suppressEase = net.minecraft.util.Mth.clamp(Easing.easeOutBack(suppress), 0.0f, 1.0f);
        } else {
            suppressEase = 1.0f - net.minecraft.util.Mth.clamp(Easing.easeOutBack(1.0f - suppress), 0.0f, 1.0f);
        }
        float disableFactor = disableArm ? 0.0f : 1.0f;
        return disableFactor * (1.0f - suppressEase);
    }

    /**
     * Uses tick times without partialTicks. The secondary clip counts when the primary does not
     * visibly reach the arm.
     */
    public boolean hasVisiblePoseForArm(HumanoidArm arm) {
        float overlapTime = this.overlapTime;
        if (clipAffectsArm(overlapClip, overlapArm, overlapTime, arm) && !primaryVisiblyAffectsArm(arm, true)) {
            return true;
        }
        if (isPlaying) {
            return clipAffectsArm(currentClip, activeArm, currentTime, arm);
        }
        if (blendRemaining > 0.0f) {
            return primaryVisiblyAffectsArm(arm, false);
        }
        return false;
    }

    /**
     * True when the visible clip for renderArm is an equip secondary clip, or a clip with active
     * disable_arm_tuning other than walk_on_water.
     */
    public boolean shouldBypassArmTuning(float partialTicks, HumanoidArm renderArm) {
        float overlapTime = net.minecraft.util.Mth.lerp(partialTicks, overlapPrevTime, this.overlapTime);
        if (clipAffectsArm(overlapClip, overlapArm, overlapTime, renderArm) && !primaryVisiblyAffectsArm(renderArm, true)) {
            return isEquipClip(overlapClip)
                    || (overlapClip != null && !isWalkOnWaterClip(overlapClip) && overlapClip.hasEffectAny("disable_arm_tuning")
                    && overlapClip.isEffectActive("disable_arm_tuning", overlapTime));
        }
        if (currentClip == null) {
            return false;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, this.currentTime);
        if (preBlendInActive) {
            time = 0.0f;
        }
        if (!primaryVisiblyAffectsArm(renderArm, false)) {
            return false;
        }
        return !isWalkOnWaterClip(currentClip) && currentClip.hasEffectAny("disable_arm_tuning")
                && currentClip.isEffectActive("disable_arm_tuning", time);
    }

    /**
     * keyframes-v2 always disables the pendulum. The disable effects reach the other arm only
     * while the clip is dual-handed.
     */
    public boolean isPendulumDisabled(float partialTicks, HumanoidArm renderArm) {
        if (currentClip == null || !isPlaying) {
            return false;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, this.currentTime);
        if (preBlendInActive) {
            time = 0.0f;
        }
        if (currentClip.isEffectActive("use_keyframes_v2", time)) {
            return true;
        }
        boolean disablePendulum = (currentClip.hasEffectAny("disable_pendulum")
                && currentClip.isEffectActive("disable_pendulum", time))
                || (currentClip.hasEffectAny("disable_pendulum_physics")
                && currentClip.isEffectActive("disable_pendulum_physics", time));
        if (disablePendulum && activeArm != null && renderArm != null && renderArm != activeArm) {
            boolean dual = isDualHandedActive(time);
            if (!dual) {
                disablePendulum = false;
            }
        }
        return disablePendulum;
    }

    /**
     * Full reset to idle. currentClip is kept, so the next applyTransformations clears the clip's
     * bones and then forgets it. A staged blend-in duration is consumed, while staged easing and
     * blend-out values stay. A pinned secondary clip survives.
     */
    public void stop() {
        this.isPlaying = false;
        this.blendRemaining = 0.0f;
        this.prevBlendRemaining = 0.0f;
        this.blendInRemaining = 0.0f;
        this.prevBlendInRemaining = 0.0f;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = BLEND_OUT_SLOW;
        this.activeArm = null;
        this.clipArm = null;
        this.clipArmFilter = false;
        this.blendArm = null;
        this.blendArmFilter = false;
        this.blendOutDuration = BLEND_OUT_SECONDS;
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        // Resyncs the unwrapped time to the clip time.
        this.expressionTime = currentTime;
        this.prevExpressionTime = prevTime;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        this.forcedSkipArm = null;
        this.nextForcedSkipArm = null;
        this.nextForcedSkipArmSet = false;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * While playing, this only ends looping and hold, so the clip runs to its end and tick blends
     * it out. When not playing, the blend-out restarts from the current pose.
     */
    public void stopWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        this.holdOnLastFrame = false;
        if (isPlaying) {
            requestStopAfterCurrent();
            return;
        }
        beginBlendOut();
    }

    /**
     * Starts the blend-out now from the current pose, dropping holds, pauses, arm requests and any
     * blend-in source.
     */
    public void stopImmediateWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.skipClearOnStop = false;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = BLEND_OUT_SLOW;
        beginBlendOut();
        clearSecondaryClipForPrimaryInterrupt();
    }

    /**
     * Stops without any blend-out and sets skipClearOnStop, so the parts keep their last
     * transforms when applyTransformations drops the clip.
     */
    public void stopWithoutClear() {
        this.isPlaying = false;
        this.blendRemaining = 0.0f;
        this.prevBlendRemaining = 0.0f;
        this.blendInRemaining = 0.0f;
        this.prevBlendInRemaining = 0.0f;
        this.blendFrom.clear();
        this.blendInFrom.clear();
        this.blendInFromActive = false;
        this.blendInDynamic = false;
        this.blendInClip = null;
        this.blendInTime = 0.0f;
        this.blendInPrevTime = 0.0f;
        this.blendInSpeedMultiplier = 1.0f;
        this.blendOutSlow = BLEND_OUT_SLOW;
        this.stopAfterCurrent = false;
        this.forceLoop = false;
        this.speedMultiplier = 1.0f;
        this.preBlendInActive = false;
        this.holdOnLastFrame = false;
        this.holdReleasePending = false;
        this.expressionTime = currentTime;
        this.prevExpressionTime = prevTime;
        this.skipClearOnStop = true;
        this.pendingClearArm = null;
        this.pendingClearArmTick = -1;
        this.pendingSkipArm = null;
        this.pendingSkipArmTick = -1;
        clearArmBlend();
        this.frozen = false;
        this.paused = false;
        this.loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        // activeArm/currentClip stay set; the next render pass uses them on the skipClearOnStop path.
        overlapBlendInDuration = BLEND_IN_SECONDS;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * Advances one tick in this order: suppression alpha, the dynamic blend-in source, the
     * secondary clip, then the primary clip's blend-in, arm fades, time, end-of-clip handling and
     * rebase return. Times move by deltaSeconds times the effective speed.
     */
    public void tick(float deltaSeconds, float animationSpeed) {
        tickCounter++;
        // Runs before time advances, so it reads last tick's clip state.
        tickArmTuningSuppression(deltaSeconds);
        float effectiveAnimationSpeed = animationSpeed;
        float effectiveSpeedMultiplier = speedMultiplier;
        // Equip clips ignore both speeds. Eat, drink and falling_in_water clips ignore the
        // external animation speed but keep the multiplier.
        if (isEquipClip(currentClip)) {
            effectiveAnimationSpeed = 1.0f;
            effectiveSpeedMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            effectiveAnimationSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            effectiveAnimationSpeed = 1.0f;
        }
        // An anim_speed mark overrides both speeds: anim_speed_2 with scale 1 gives a delta of
        // twice deltaSeconds whatever the multiplier.
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveAnimationSpeed = timelineSpeed * timelineSpeedScale;
            effectiveSpeedMultiplier = 1.0f;
        }
        boolean isLooping = isPlaying && currentClip != null && (currentClip.isLoop() || forceLoop) && !stopAfterCurrent;
        loopSpeedBoost = 1.0f;
        float animDelta = deltaSeconds * effectiveAnimationSpeed * effectiveSpeedMultiplier * loopSpeedBoost;
        boolean consumedAsExactLoopHandoff = exactLoopHandoffConsumesTick;
        exactLoopHandoffConsumesTick = false;
        // The handoff already advanced time, so this tick's delta is zero for both blend-in and
        // time.
        if (consumedAsExactLoopHandoff) {
            animDelta = 0.0f;
        }

        // The outgoing clip keeps running under its own speed so the blend source stays live.
        if (blendInDynamic && blendInClip != null) {
            float blendInDelta = computeAnimDelta(blendInClip, blendInTime, deltaSeconds, animationSpeed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, blendInDelta);
        }

        if (overlapClip != null) {
            float overlapAnimationSpeed = animationSpeed;
            float overlapSpeed = overlapSpeedMultiplier;
            if (isEquipClip(overlapClip)) {
                overlapAnimationSpeed = 1.0f;
                overlapSpeed = 1.0f;
            } else if (isConsumeClip(overlapClip)) {
                overlapAnimationSpeed = 1.0f;
            } else if (isFixedSpeedClip(overlapClip)) {
                overlapAnimationSpeed = 1.0f;
            }
            float overlapTimelineSpeed = resolveTimelineSpeed(overlapClip, overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapAnimationSpeed = overlapTimelineSpeed * timelineSpeedScale;
                overlapSpeed = 1.0f;
            }
            float overlapDelta = overlapPaused ? 0.0f : deltaSeconds * overlapAnimationSpeed * overlapSpeed;
            overlapPrevTime = overlapTime;
            overlapTime += overlapDelta;
            // When looping, prev is reset to the wrapped time so the partial-tick lerp does not
            // sweep backwards. A one-shot holds its last frame and starts its fade once.
            if (overlapTime >= overlapClip.getLength()) {
                if (overlapClip.isLoop() && overlapClip.getLength() > 0.0f) {
                    overlapTime = overlapTime % overlapClip.getLength();
                    overlapPrevTime = overlapTime;
                } else {
                    overlapTime = overlapClip.getLength();
                    if (overlapBlendRemaining <= 0.0f) {
                        overlapBlendRemaining = BLEND_OUT_SECONDS;
                        overlapPrevBlendRemaining = overlapBlendRemaining;
                    }
                }
            }
            if (overlapBlendRemaining > 0.0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                // This blend-out uses real seconds slowed by 1.8, so 0.28 lasts about 0.504 s. At
                // 0 the secondary clip is removed.
                overlapBlendRemaining = Math.max(0.0f, overlapBlendRemaining - deltaSeconds / BLEND_OUT_SLOW);
                if (overlapBlendRemaining == 0.0f) {
                    overlapClip = null;
                    secondaryClipPinned = false;
                    overlapArm = null;
                    overlapBlendFrom.clear();
                    overlapBlendInRemaining = 0.0f;
                    overlapPrevBlendInRemaining = 0.0f;
                }
            }
            // The secondary blend-in counts down in real seconds.
            if (overlapBlendInRemaining > 0.0f) {
                overlapPrevBlendInRemaining = overlapBlendInRemaining;
                overlapBlendInRemaining = Math.max(0.0f, overlapBlendInRemaining - deltaSeconds / BLEND_IN_SLOW);
            }
        }

        // Without a playing clip, only the blend-out counter moves, using the per-blend slow
        // factor.
        if (!isPlaying || currentClip == null) {
            if (blendRemaining > 0.0f) {
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - deltaSeconds / blendOutSlow);
            }
            return;
        }

        // The blend-in counts down in clip time. At zero, the source and the time hold end.
        if (blendInRemaining > 0.0f) {
            prevBlendInRemaining = blendInRemaining;
            blendInRemaining = Math.max(0.0f, blendInRemaining - animDelta / BLEND_IN_SLOW);
            if (blendInRemaining == 0.0f) {
                preBlendInActive = false;
                blendInFrom.clear();
                blendInFromActive = false;
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        }
        tickArmBlend(animDelta);

        // Time stays still during a pre-blend-in hold and on the handoff tick. paused freezes
        // time, but the blend counters above still advance.
        if (!preBlendInActive && !consumedAsExactLoopHandoff) {
            if (frozen) {
                prevTime = 0.0f;
                currentTime = 0.0f;
                prevExpressionTime = 0.0f;
                expressionTime = 0.0f;
            } else {
                float timeAdvance = paused ? 0.0f : animDelta;
                prevTime = currentTime;
                currentTime += timeAdvance;
                prevExpressionTime = expressionTime;
                expressionTime += timeAdvance;
            }
        }

        // At the end, a hold keeps the last frame unless a release is pending. A loop wraps and
        // sets prevTime one delta back: length 1 at 0.95 plus 0.1 becomes 0.05 with prevTime
        // -0.05, so the lerp continues smoothly. A one-shot begins its blend-out and takes its
        // first step right away.
        if (currentTime >= currentClip.getLength()) {
            if (holdOnLastFrame) {
                if (!holdReleasePending) {
                    currentTime = currentClip.getLength();
                    prevTime = currentTime;
                    return;
                }
                holdOnLastFrame = false;
                holdReleasePending = false;
            }
            if ((currentClip.isLoop() || forceLoop) && !stopAfterCurrent) {
                currentTime = currentTime % currentClip.getLength();
                prevTime = currentTime - animDelta;
                hasLooped = true;
            } else {
                beginBlendOut();
                stopAfterCurrent = false;
                forceLoop = false;
                prevBlendRemaining = blendRemaining;
                blendRemaining = Math.max(0.0f, blendRemaining - deltaSeconds / BLEND_OUT_SLOW);
            }
        }

        // Once the clip has fully returned, the rebase is dropped so later samples skip it.
        if (rebaseActive && rebaseReturnToOrigin && currentClip != null) {
            float progress = resolveRebaseReturnProgress(currentClip, expressionTime);
            if (progress >= 1.0f) {
                rebaseFrom.clear();
                rebaseOrigin.clear();
                rebaseActive = false;
                rebaseReturnToOrigin = false;
                rebaseStartTime = 0.0f;
            }
        }

        // Each loop restart retriggers the opposite arm's idle balance for one-handed, non-equip
        // clips.
        if (hasLooped && currentClip != null && activeArm != null) {
            hasLooped = false;
            if (!isEquipClip(currentClip) && !isDualHandedActive(0.0f)) {
                HumanoidArm opposite = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                MovementStateMachine.get().triggerIdleBalance(opposite);
            }
        }
    }

    public boolean isOffhandHiddenIfEmptyActive() {
        if (currentClip == null) {
            return false;
        }
        return isOffhandHiddenIfEmptyActiveAtTime(currentTime);
    }

    public boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        if (currentClip == null) {
            return false;
        }
        float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            time = 0.0f;
        }
        return isOffhandHiddenIfEmptyActiveAtTime(time);
    }

    /**
     * The later of the last hide mark and the last show mark before time wins. With hide at 0.2
     * and show at 0.6, the offhand is hidden at 0.5 but not at 0.8. This only applies while the
     * real offhand is empty.
     */
    private boolean isOffhandHiddenIfEmptyActiveAtTime(float time) {
        if (currentClip == null || !isRealOffhandEmpty()) {
            return false;
        }
        float hideTime = currentClip.getLastEffectTime(HIDE_OFFHAND_IF_EMPTY_EFFECT, time);
        float showTime = currentClip.getLastEffectTime(SHOW_OFFHAND_IF_EMPTY_EFFECT, time);
        boolean hasHide = !Float.isNaN(hideTime);
        boolean hasShow = !Float.isNaN(showTime);
        return hasHide && (!hasShow || hideTime > showTime);
    }

    /**
     * An active hide mark makes the player's offhand the skipped arm for this frame.
     */
    private HumanoidArm resolveTimelineForcedSkipArm(float time, HumanoidArm fallbackForcedSkipArm) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return fallbackForcedSkipArm;
        }
        HumanoidArm offhand = resolvePlayerOffhandArm();
        return offhand != null ? offhand : fallbackForcedSkipArm;
    }

    /**
     * No client or no player counts as an empty offhand.
     */
    private boolean isRealOffhandEmpty() {
        Minecraft client = Minecraft.getInstance();
        return client == null || client.player == null || client.player.getOffhandItem().isEmpty();
    }

    /**
     * The offhand is the side opposite the main arm, or null without a player.
     */
    private HumanoidArm resolvePlayerOffhandArm() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return null;
        }
        HumanoidArm main = client.player.getMainArm();
        return main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    private boolean isPlayerOffhandArm(HumanoidArm arm) {
        return arm != null && arm == resolvePlayerOffhandArm();
    }

    /**
     * Pose handed to outside callers. Inputs are copied, and nulls become zero vectors, unit scale
     * and no legacy matrix. A legacy pose carries the full matrix because its rotation has no
     * keyframes-v2 Euler form.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        public ExternalPose {
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }

        public boolean isLegacy() {
            return legacyTransform != null;
        }
    }

    /**
     * Samples one bone of any clip without touching handler state. Time wraps: a clip of length 1
     * sampled at 2.25 gives 0.25, and at -0.25 gives 0.75. Returns null for a missing clip, bone
     * name or track.
     */
    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float t = length > 0.0f ? (time % length) : 0.0f;
        if (t < 0.0f) {
            t += length;
        }
        Sample sample = sampleTrack(track, t, t, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    /**
     * Like sampleClipPose, but time is clamped into the clip instead of wrapped.
     */
    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float t = length > 0.0f ? net.minecraft.util.Mth.clamp(time, 0.0f, length) : 0.0f;
        Sample sample = sampleTrack(track, t, t, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, matrixFromSample(sample, false));
    }

    /**
     * Applies tick's speed rules to an arbitrary clip. Unlike tick, it does not apply
     * timelineSpeedScale.
     */
    private float computeAnimDelta(AnimationClip clip, float time, float deltaSeconds, float animationSpeed, float baseMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float effectiveAnimationSpeed = animationSpeed;
        float effectiveSpeedMultiplier = baseMultiplier;
        if (isEquipClip(clip)) {
            effectiveAnimationSpeed = 1.0f;
            effectiveSpeedMultiplier = 1.0f;
        } else if (isConsumeClip(clip)) {
            effectiveAnimationSpeed = 1.0f;
        } else if (isFixedSpeedClip(clip)) {
            effectiveAnimationSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(clip, time);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveAnimationSpeed = timelineSpeed;
            effectiveSpeedMultiplier = 1.0f;
        }
        return deltaSeconds * effectiveAnimationSpeed * effectiveSpeedMultiplier;
    }

    /**
     * Delta the primary clip would advance this tick, with timelineSpeedScale applied on top of a
     * timeline speed as tick does.
     */
    private float computeCurrentClipAnimDelta(float deltaSeconds, float animationSpeed) {
        float baseDelta = computeAnimDelta(currentClip, currentTime, deltaSeconds, animationSpeed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            return deltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return baseDelta;
    }

    /**
     * Loops wrap into 0..length, and one-shots stop at length. A clip with no length always gives
     * 0.
     */
    private float advanceClipTime(AnimationClip clip, float time, float animDelta) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        float next = time + animDelta;
        if (clip.isLoop()) {
            next = next % length;
            if (next < 0.0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Equip clips are named hand_in or hand_out, optionally followed by an underscore and a
     * suffix.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return name != null && (name.equals("hand_in") || name.equals("hand_out")
                || name.startsWith("hand_in_") || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        return clip.getName().contains("walk_on_water");
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return name != null && ("idle".equals(name) || name.startsWith("idle_"));
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return "falling_in_water".equals(clip.getName());
    }

    /**
     * Speed from the anim_speed marks at or before time, clamped to 0.5..5.5. Later entries
     * override earlier ones, and NaN means no mark. Effects are lowercased and trimmed, and the
     * number only needs to start the token, so anim_speed_1,5x gives 1.5.
     */
    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float speed = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            Set<String> effects = entry.getValue();
            for (String effect : effects) {
                if (effect == null || effect.isBlank()) {
                    continue;
                }
                String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
                if (!normalized.startsWith(ANIM_SPEED_PREFIX)) {
                    continue;
                }
                String token = normalized.substring(ANIM_SPEED_PREFIX.length());
                if (token.isEmpty()) {
                    continue;
                }
                try {
                    Matcher valueMatcher = ANIM_SPEED_VALUE_PATTERN.matcher(token);
                    if (!valueMatcher.find()) {
                        continue;
                    }
                    String rawValue = valueMatcher.group()
                            .replace(',', '.');
                    float value = Float.parseFloat(rawValue);
                    if (!Float.isFinite(value)) {
                        continue;
                    }
                    speed = Mth.clamp(value, MIN_TIMELINE_SPEED, MAX_TIMELINE_SPEED);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return speed;
    }

    /**
     * If the clip is already at its end, the hold is dropped so the next tick loops or blends out.
     * Otherwise the release waits until the end is reached.
     */
    public void releaseHold() {
        if (!holdOnLastFrame || currentClip == null) {
            return;
        }
        if (currentTime >= currentClip.getLength()) {
            holdOnLastFrame = false;
            return;
        }
        holdReleasePending = true;
    }

    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }

    /**
     * Writes the current pose to the parts for this frame. Primary bones are sampled, rebased, and
     * blended in or faded out. Secondary bones are written where the primary does not cover them.
     * Outgoing-arm bones missing from the new clip fade. Then, if clearUnaffected, parts nothing
     * drove are cleared. Stopped clips are cleared and forgotten here, on the first pass after
     * they stop.
     */
    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks, boolean clearUnaffected) {
    // One-tick requests expire here once tickCounter has moved on.
    if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
        pendingClearArm = null;
        pendingClearArmTick = -1;
    }
    if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
    }
    HumanoidArm clearArm = pendingClearArm;
    HumanoidArm skipArm = pendingSkipArm;
    HumanoidArm fallbackForcedSkipArm = forcedSkipArm;
    // A compat idle secondary clip on its own still needs this pass.
    boolean hasCompatIdleOnly = overlapCompatIdle && overlapClip != null;
    if (currentClip == null && !hasCompatIdleOnly) {
        if (clearUnaffected) {
            clearTransforms(partsMap);
        }
        return;
    }

    // Deferred cleanup after stop or a finished blend-out. The clip's bones are cleared unless
    // stopWithoutClear asked to keep them or an idle clip is visible. Then the clip and arms are
    // forgotten.
    if (currentClip != null && !isPlaying && blendRemaining <= 0.0f) {
        boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
        if (!skipClearOnStop && !hasOverlapClip) {
            if (clearUnaffected) {
                clearTransforms(partsMap);
            } else {
                clearTransformsForClipArm(partsMap);
            }
        }
        skipClearOnStop = false;
        currentClip = null;
        activeArm = null;
        clipArm = null;
        clipArmFilter = false;
        blendArm = null;
        blendArmFilter = false;
        if (!hasCompatIdleOnly) {
            return;
        }
    }

    if (clearArm != null) {
        clearTransformsForArm(partsMap, clearArm);
    }

    // Times are interpolated between ticks, and a pre-blend-in hold renders at time 0.
    float time = net.minecraft.util.Mth.lerp(partialTicks, prevTime, currentTime);
    float expressionTime = net.minecraft.util.Mth.lerp(partialTicks, prevExpressionTime, this.expressionTime);
    if (preBlendInActive) {
        time = 0.0f;
    }
    HumanoidArm forcedSkipArm = resolveTimelineForcedSkipArm(time, fallbackForcedSkipArm);
    if (forcedSkipArm != null && forcedSkipArm != clearArm) {
        clearTransformsForArm(partsMap, forcedSkipArm);
    }
    // Eased blend-out fraction, 0 when no blend-out runs.
    float blendT = 0.0f;
    if (blendRemaining > 0.0f) {
        float prevBlend = prevBlendRemaining;
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prevBlend, blendRemaining);
        blendT = 1.0f - (rem / Math.max(0.0001f, blendOutDuration));
        blendT = Easing.easeOutBack(blendT);
    }
    float blendInT = 1.0f;
    if (isPlaying && blendInRemaining > 0.0f) {
        float prev = prevBlendInRemaining;
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, blendInRemaining);
        blendInT = 1.0f - (rem / Math.max(0.0001f, blendInDuration));
        blendInT = applyBlendInEasing(blendInT);
    }
    float blendInTime = net.minecraft.util.Mth.lerp(partialTicks, blendInPrevTime, this.blendInTime);

    boolean dualHandedActive = isDualHandedActive(time);
    float overlapTime = net.minecraft.util.Mth.lerp(partialTicks, overlapPrevTime, this.overlapTime);
    boolean overlapDualHandedActive = overlapClip != null && isDualHandedActive(overlapClip, overlapTime);
    float overlapBlendT = 0.0f;
    if (overlapBlendRemaining > 0.0f) {
        float prev = overlapPrevBlendRemaining;
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, overlapBlendRemaining);
        overlapBlendT = 1.0f - (rem / Math.max(0.0001f, BLEND_OUT_SECONDS));
        overlapBlendT = Easing.easeOutBack(overlapBlendT);
    }
    float overlapBlendInT = 1.0f;
    if (overlapBlendInRemaining > 0.0f) {
        float prev = overlapPrevBlendInRemaining;
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, overlapBlendInRemaining);
        overlapBlendInT = 1.0f - (rem / Math.max(0.0001f, overlapBlendInDuration));
        overlapBlendInT = applyBlendInEasing(overlapBlendInT);
    }
    // Captured before any write, so keyframes-v2 offsets build on the pose the model had before
    // this pass.
    Map<String, PartPoseSnapshot> basePoseSnapshots = capturePartSnapshots(partsMap);

    if (currentClip != null) {
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack track = entry.getValue();
            if (isArmTrackSuppressed(boneName)) {
                continue;
            }
            if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(boneName, forcedSkipArm)) {
                continue;
            }
            // allowArmBlend lets the outgoing arm keep fading while a new clip plays on the other
            // arm.
            boolean allowArmBlend = blendRemaining > 0.0f
                    && blendArmFilter
                    && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
            // One-handed clips only reach their own arm's bones and shared bones.
            if (!dualHandedActive) {
                if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm) && !allowArmBlend) {
                    continue;
                }
                if (!isPlaying && blendRemaining > 0.0f && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    continue;
                }
            }
            ModelPart part = partsMap.get(boneName);
            if (part == null) {
                continue;
            }
            Sample sample;
            // Blend-out bones fade their frozen pose, and bones with no snapshot are skipped.
            if (blendRemaining > 0.0f && (!isPlaying || allowArmBlend)) {
                Sample from = blendFrom.get(boneName);
                if (from == null) {
                    continue;
                }
                sample = blendToIdentity(from, blendT);
            } else {
                sample = sampleTrack(track, time, expressionTime, currentClip);
                if (rebaseActive) {
                    Sample from = rebaseFrom.get(boneName);
                    Sample origin = rebaseOrigin.get(boneName);
                    if (from != null && origin != null) {
                        sample = rebaseSampleForCurrentClip(boneName, from, origin, sample, expressionTime);
                    }
                }
                // The per-arm fade multiplies the clip's blend-in weight.
                float effectiveBlendInT = blendInT;
                if (isPlaying) {
                    HumanoidArm boneArm = resolveBoneArm(boneName);
                    if (boneArm != null) {
                        float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                        effectiveBlendInT *= armBlendT;
                    }
                }
                if (effectiveBlendInT < 1.0f) {
                    // Blends from the live previous clip or from the snapshot. Bones without a
                    // source fade in from identity.
                    if (blendInDynamic && blendInClip != null) {
                        BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                        Sample from = fromTrack != null ? sampleTrack(fromTrack, blendInTime, blendInTime, blendInClip) : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, effectiveBlendInT);
                        } else {
                            sample = blendFromIdentity(sample, effectiveBlendInT);
                        }
                    } else {
                        Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                        if (from != null) {
                            sample = blendBetweenSamples(from, sample, effectiveBlendInT);
                        } else {
                            sample = blendFromIdentity(sample, effectiveBlendInT);
                        }
                    }
                }
            }
            // keyframes-v2 writes additive values into the part fields. Otherwise the part gets an
            // explicit matrix: its current pose times the sample.
            boolean keyframesV2 = currentClip.isEffectActive("use_keyframes_v2", time);
            if (keyframesV2) {
                applyV2ToPart(part, basePoseSnapshots.get(boneName), sample);
            } else if (part instanceof TransformablePart transformable) {
                Matrix4f animMatrix = matrixFromSample(sample, false);
                // The base pose is built as translate, then Z, Y and X rotation, then scale, from
                // the part's current fields.
                Matrix4f basePose = new Matrix4f()
                        .translate(part.x, part.y, part.z)
                        .rotateZ(part.zRot)
                        .rotateY(part.yRot)
                        .rotateX(part.xRot)
                        .scale(part.xScale, part.yScale, part.zScale);
                animMatrix = basePose.mul(animMatrix);
                transformable.punchy$setExplicitTransform(animMatrix);
            }
        }
    }

    // Secondary pass. It touches only overlapArm bones unless the clip is dual-handed, and skips
    // bones the primary draws.
    if (overlapClip != null && overlapArm != null) {
        for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!overlapDualHandedActive && !isBoneForArm(boneName, overlapArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(boneName, forcedSkipArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            if (part == null) {
                continue;
            }
            // The primary covers the bone while playing on that bone's arm. While fading, it
            // covers the bone only if the secondary is not compat idle, the primary is not an
            // equip clip and the bone belongs to the blend arm. When stopped, it covers the bone
            // unless the primary is an equip clip.
            if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                boolean primaryCoversBone;
                if (isPlaying) {
                    primaryCoversBone = dualHandedActive || activeArm == null || isBoneForArm(boneName, activeArm);
                } else if (blendRemaining > 0.0f) {
                    primaryCoversBone = !overlapCompatIdle
                            && !isEquipClip(currentClip)
                            && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm));
                } else {
                    primaryCoversBone = !isEquipClip(currentClip);
                }
                if (primaryCoversBone) {
                    continue;
                }
            }
            // Order: blend in from the captured pose, apply the arm's fade-in, then fade the
            // result out.
            Sample sample = sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip);
            Sample blendFromSample = overlapBlendFrom.get(boneName);
            if (blendFromSample != null && overlapBlendInT < 1.0f) {
                sample = blendBetweenSamples(blendFromSample, sample, overlapBlendInT);
            }
            HumanoidArm overlapBoneArm = resolveBoneArm(boneName);
            HumanoidArm overlapTargetArm = overlapBoneArm != null ? overlapBoneArm : overlapArm;
            float armBlendT = resolveArmBlendInT(overlapTargetArm, partialTicks);
            if (armBlendT < 1.0f) {
                sample = blendFromIdentity(sample, armBlendT);
            }
            if (overlapBlendRemaining > 0.0f) {
                sample = blendToIdentity(sample, overlapBlendT);
            }
            boolean keyframesV2 = overlapClip != null && overlapClip.isEffectActive("use_keyframes_v2", overlapTime);
            if (keyframesV2) {
                applyV2ToPart(part, basePoseSnapshots.get(boneName), sample);
            } else if (part instanceof TransformablePart transformable) {
                Matrix4f animMatrix = matrixFromSample(sample, false);
                Matrix4f basePose = new Matrix4f()
                        .translate(part.x, part.y, part.z)
                        .rotateZ(part.zRot)
                        .rotateY(part.yRot)
                        .rotateX(part.xRot)
                        .scale(part.xScale, part.yScale, part.zScale);
                animMatrix = basePose.mul(animMatrix);
                transformable.punchy$setExplicitTransform(animMatrix);
            }
        }
    }

    // Outgoing-arm bones that the new clip has no track for keep fading their frozen pose.
    if (isPlaying && blendRemaining > 0.0f && blendArmFilter && blendArm != null) {
        for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, blendArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(boneName, forcedSkipArm)) {
                continue;
            }
            if (currentClip.getTracks().containsKey(boneName)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            if (part == null) {
                continue;
            }
            Sample sample = blendToIdentity(entry.getValue(), blendT);
            boolean keyframesV2 = currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time);
            if (keyframesV2) {
                applyV2ToPart(part, basePoseSnapshots.get(boneName), sample);
            } else if (part instanceof TransformablePart transformable) {
                Matrix4f animMatrix = matrixFromSample(sample, false);
                Matrix4f basePose = new Matrix4f()
                        .translate(part.x, part.y, part.z)
                        .rotateZ(part.zRot)
                        .rotateY(part.yRot)
                        .rotateX(part.xRot)
                        .scale(part.xScale, part.yScale, part.zScale);
                animMatrix = basePose.mul(animMatrix);
                transformable.punchy$setExplicitTransform(animMatrix);
            }
        }
    }

    // While playing, parts nothing drives are cleared so stale matrices do not remain. Secondary,
    // requested and fading arms are left alone.
    if (isPlaying && currentClip != null) {
        if (!clearUnaffected) {
            return;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            String name = entry.getKey();
            if (name == null) {
                continue;
            }
            if (overlapClip != null && overlapArm != null) {
                if (overlapDualHandedActive || isBoneForArm(name, overlapArm)) {
                    continue;
                }
            }
            if (clearArm != null && isBoneForArm(name, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(name, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(name, forcedSkipArm)) {
                continue;
            }
            if (blendRemaining > 0.0f && blendArmFilter && isBoneForArm(name, blendArm)) {
                continue;
            }
            if (!dualHandedActive && activeArm != null && !isBoneForArm(name, activeArm)) {
                clearPartTransform(entry.getValue());
                continue;
            }
            if (!currentClip.getTracks().containsKey(name)) {
                clearPartTransform(entry.getValue());
            }
        }
        return;
    }

    // During blend-out, only parts outside the blend arm or without a frozen pose are cleared.
    if (blendRemaining > 0.0f) {
        if (!clearUnaffected) {
            return;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            String name = entry.getKey();
            if (name == null) {
                continue;
            }
            if (overlapClip != null && overlapArm != null) {
                if (overlapDualHandedActive || isBoneForArm(name, overlapArm)) {
                    continue;
                }
            }
            if (clearArm != null && isBoneForArm(name, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(name, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(name, forcedSkipArm)) {
                continue;
            }
            if (!dualHandedActive && blendArmFilter && !isBoneForArm(name, blendArm)) {
                clearPartTransform(entry.getValue());
                continue;
            }
            if (!blendFrom.containsKey(name)) {
                clearPartTransform(entry.getValue());
            }
        }
        return;
    }

    // With only a compat idle clip, everything except that clip's own tracked bones is cleared.
    if (hasCompatIdleOnly && overlapArm != null) {
        if (!clearUnaffected) {
            return;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            String name = entry.getKey();
            if (name == null) {
                continue;
            }
            if (clearArm != null && isBoneForArm(name, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(name, skipArm)) {
                continue;
            }
            if (forcedSkipArm != null && isBoneForArm(name, forcedSkipArm)) {
                continue;
            }
            boolean belongsToCompatIdle = overlapDualHandedActive || isBoneForArm(name, overlapArm);
            if (belongsToCompatIdle && overlapClip.getTracks().containsKey(name)) {
                continue;
            }
            clearPartTransform(entry.getValue());
        }
        return;
    }

    }

    public HumanoidArm getActiveArm() {
        return activeArm;
    }

    /**
     * Starts the primary blend-out. It stops play, consumes the staged duration and slow factor,
     * and freezes every bone's visible pose, rebase included, into blendFrom. A one-handed clip
     * freezes only its arm, so the other arm stays free. Speed, timeline scale and hold are reset
     * for the next play.
     */
    private void beginBlendOut() {
        if (currentClip == null) {
            return;
        }
        isPlaying = false;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = BLEND_OUT_SECONDS;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = BLEND_OUT_SLOW;
        }
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        HumanoidArm outgoingArm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHanded = isDualHandedActive(currentTime);
        blendArm = outgoingArm;
        blendArmFilter = outgoingArm != null && !dualHanded;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
        speedMultiplier = 1.0f;
        timelineSpeedScale = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
    }

    /**
     * Like beginBlendOut for one outgoing arm, but without stopping the clip or reading staged
     * values.
     */
    private void beginOverlapBlendOut(HumanoidArm outgoingArm) {
        if (currentClip == null || outgoingArm == null) {
            return;
        }
        blendOutDuration = BLEND_OUT_SECONDS;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHanded = isDualHandedActive(currentTime);
        blendArm = outgoingArm;
        blendArmFilter = outgoingArm != null && !dualHanded;
        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(entry.getKey(), from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
    }

    /**
     * Moves the playing clip, its time and its speed over as the secondary clip on arm, with no
     * fade. The caller then installs the new primary.
     */
    private void preserveOverlapClip(HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = arm;
    }

    /**
     * Fills target with the arm's bones from the primary clip, rebase applied, or from the compat
     * idle clip when no primary exists. target is emptied first.
     */
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null) {
            return;
        }
        AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceExpressionTime = expressionTime;
        boolean fromCurrentOwnerArm = false;
        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceExpressionTime = overlapTime;
            fromCurrentOwnerArm = true;
        }
        if (sourceClip == null) {
            return;
        }
        for (Map.Entry<String, BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String bone = entry.getKey();
            if (!isBoneForArm(bone, arm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), sourceTime, sourceExpressionTime, sourceClip);
            if (!fromCurrentOwnerArm && rebaseActive) {
                Sample from = rebaseFrom.get(bone);
                Sample origin = rebaseOrigin.get(bone);
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(bone, from, origin, sample, expressionTime);
                }
            }
            target.put(bone, sample);
        }
    }

    private void captureVisibleArmSamplesForBlendIn(HumanoidArm arm) {
        blendInFrom.clear();
        blendInFromActive = false;
        if (arm == null) {
            return;
        }
        captureVisibleArmSamplesInto(blendInFrom, arm);
        blendInFromActive = !blendInFrom.isEmpty();
    }

    /**
     * Prefers the compat idle clip when it owns the arm and has bones for it, otherwise the
     * primary clip.
     */
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null) {
            return;
        }
        if (overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String bone = entry.getKey();
                if (!isBoneForArm(bone, arm)) {
                    continue;
                }
                target.put(bone, sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip));
            }
            if (!target.isEmpty()) {
                return;
            }
        }
        captureCurrentArmSamplesInto(target, arm);
    }

    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm, AnimationClip targetClip) {
        captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    /**
     * Visible pose for every bone of targetClip that is on arm or shared, through
     * sampleVisibleSourceForRebase. The source is the primary clip with its rebase, or the compat
     * idle clip without one when no primary exists.
     */
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm, AnimationClip targetClip,
                                                    boolean armPoseOnly) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null || targetClip == null) {
            return;
        }

        AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceExpressionTime = expressionTime;
        Map<String, Sample> sourceRebaseFrom = rebaseFrom;
        Map<String, Sample> sourceRebaseOrigin = rebaseOrigin;
        boolean sourceRebaseActive = rebaseActive;
        boolean sourceRebaseReturnToOrigin = rebaseReturnToOrigin;
        float sourceRebaseStartTime = rebaseStartTime;
        float sourceRebaseReturnSpeed = rebaseReturnSpeedMultiplier;
        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceExpressionTime = overlapTime;
            sourceRebaseFrom = java.util.Map.of();
            sourceRebaseOrigin = java.util.Map.of();
            sourceRebaseActive = false;
            sourceRebaseReturnToOrigin = false;
            sourceRebaseStartTime = 0.0f;
            sourceRebaseReturnSpeed = 1.7f;
        }

        for (Map.Entry<String, BoneTrack> entry : targetClip.getTracks().entrySet()) {
            String bone = entry.getKey();
            if (armPoseOnly && isItemGripOrHeldItemBone(bone)) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(bone);
            if (boneArm != null && boneArm != arm) {
                continue;
            }
            Sample from = sampleVisibleSourceForRebase(
                    bone,
                    boneArm,
                    sourceClip,
                    sourceTime,
                    sourceExpressionTime,
                    sourceRebaseFrom,
                    sourceRebaseOrigin,
                    sourceRebaseActive,
                    sourceRebaseReturnToOrigin,
                    sourceRebaseStartTime,
                    sourceRebaseReturnSpeed
            );
            target.put(bone, from);
        }
    }

    /**
     * Item bones are recognised by name: an item_ prefix, an _item suffix, or itemgrip anywhere,
     * case-insensitive after trimming.
     */
    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) {
            return false;
        }
        String lower = boneName.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("item_")
                || lower.endsWith("_item")
                || lower.startsWith("itemgrip_")
                || lower.endsWith("_itemgrip")
                || lower.contains("itemgrip");
    }

    /**
     * True when idle, with no blend-out and a compat idle clip on an arm.
     */
    private boolean shouldForceBlendInFromVisibleSource() {
        return !isPlaying && blendRemaining <= 0.0f && overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    private void debugCompatIdle(String phase, String details) {
    }

    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Picks the requested arm first, then the latched clip arm, then the compat idle arm.
     */
    private HumanoidArm resolveVisibleSourceArm() {
        if (activeArm != null) {
            return activeArm;
        }
        if (clipArmFilter && clipArm != null) {
            return clipArm;
        }
        if (overlapCompatIdle && overlapArm != null) {
            return overlapArm;
        }
        return null;
    }

    /**
     * Matrix of a track at time on the current clip, using keyframes-v2 rotation when that effect
     * is active there.
     */
    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample, currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    /**
     * Matrix of one keyframe at the expression time, using the current clip's rotation order.
     */
    private Matrix4f matrixFromKeyframe(Keyframe keyframe) {
        Vector3f pos = keyframe.sampledPosition(expressionTime);
        Vector3f rotEuler = keyframe.sampledRotationEuler(expressionTime);
        Vector3f scl = keyframe.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(rotEuler, currentClip, currentTime);
        return new Matrix4f().translate(pos).rotate(rot).scale(scl);
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    /**
     * Samples position, rotation and scale separately, since keyframes need not set every channel.
     * Each channel uses the nearest keyframes before and after time that carry it. Spline
     * neighbours are searched from 0.0001 s beyond those keyframes, because floor and ceiling
     * lookups include equal keys. A missing position is zero and a missing scale is one.
     */
    private Sample sampleTrack(BoneTrack track, float time, float expressionTime, AnimationClip clip) {
        java.util.TreeMap<Float, Keyframe> index = track.getTimeIndex();
        boolean keyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);

        Keyframe posPrev = findPrevWithPosition(index, time);
        Keyframe posNext = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(
                posPrev,
                posNext,
                posPrev == null ? null : findPrevWithPosition(index, posPrev.timeStamp() - 0.0001f),
                posNext == null ? null : findNextWithPosition(index, posNext.timeStamp() + 0.0001f),
                time,
            expressionTime,
                new Vector3f(0.0f, 0.0f, 0.0f),
                keyframesV2 ? ((kf, t) -> kf.sampledPositionV2(t)) : ((kf, t) -> kf.sampledPosition(t))
        );

        Keyframe rotPrev = findPrevWithRotation(index, time);
        Keyframe rotNext = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(index, rotPrev, rotNext, time, expressionTime, clip);
        // The V2 Euler angles are kept alongside the quaternion for additive part writes.
        Vector3f rotEulerV2 = keyframesV2
            ? sampleRotationEulerChannelV2(index, rotPrev, rotNext, time, expressionTime)
                : null;

        Keyframe sclPrev = findPrevWithScale(index, time);
        Keyframe sclNext = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(
                sclPrev,
                sclNext,
                sclPrev == null ? null : findPrevWithScale(index, sclPrev.timeStamp() - 0.0001f),
                sclNext == null ? null : findNextWithScale(index, sclNext.timeStamp() + 0.0001f),
                time,
            expressionTime,
                new Vector3f(1.0f, 1.0f, 1.0f),
                (kf, t) -> kf.sampledScale(t)
        );

        // Swap/mirror are applied later when building the matrix.
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * Fixed-decimal text with Locale.ROOT, so the separator does not depend on the system locale.
     */
    private static String fmt(Vector3f v) {
        if (v == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    private static String fmt(org.joml.Quaternionf q) {
        if (q == null) {
            return "null";
        }
        return String.format(Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    private static String fmt(float v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * A clip reaches renderArm if no arm filter applies, or, when its arm differs, if it is
     * dual-handed. A null renderArm means any arm.
     */
    private boolean clipAffectsArm(AnimationClip clip, HumanoidArm fallbackArm, float clipTime, HumanoidArm renderArm) {
        if (clip == null) {
            return false;
        }
        if (renderArm == null) {
            return true;
        }
        if (fallbackArm != null && fallbackArm != renderArm) {
            return isDualHandedActive(clip, clipTime);
        }
        return true;
    }

    /**
     * Whether the primary actually drives renderArm this frame. It does not when a request skips
     * that arm. While playing, the arm filter decides. While fading, it does so only on the blend
     * arm, not under a compat idle secondary and not for equip clips.
     */
    private boolean primaryVisiblyAffectsArm(HumanoidArm renderArm, boolean overlapAffectsArm) {
        if (currentClip == null) {
            return false;
        }
        if (renderArm != null && (pendingClearArm == renderArm || pendingSkipArm == renderArm || forcedSkipArm == renderArm)) {
            return false;
        }
        if (isPlaying) {
            return clipAffectsArm(currentClip, activeArm, currentTime, renderArm);
        }
        if (blendRemaining > 0.0f) {
            if (overlapAffectsArm && overlapCompatIdle) {
                return false;
            }
            if (blendArmFilter && blendArm != null) {
                return renderArm == null || blendArm == renderArm;
            }
            return !isEquipClip(currentClip);
        }
        return false;
    }

    /**
     * Walks back from the key at or before time to the first keyframe with a position value or
     * expression. Returns null if there is none.
     */
    private Keyframe findPrevWithPosition(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    /**
     * Forward counterpart. Rotation and scale below follow the same pattern.
     */
    private Keyframe findNextWithPosition(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithRotation(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithRotation(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithScale(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithScale(java.util.TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    /**
     * A keyframe on only one side holds its value. With both sides present, the value is
     * interpolated by progress clamped to 0..1: from (0,0,0) at 1.0 to (4,0,0) at 2.0, time 1.25
     * gives progress 0.25 and (1,0,0). Catmull-Rom uses the neighbours, falling back to the
     * segment ends. Equal timestamps give progress 0.
     */
    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next, Keyframe prevPrev, Keyframe nextNext,
                                         float time, float expressionTime, Vector3f fallback,
                                         java.util.function.BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        }
        if (prev == null) {
            Vector3f v = getter.apply(next, expressionTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, expressionTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        Vector3f p0 = getter.apply(prev, expressionTime);
        Vector3f p1 = getter.apply(next, expressionTime);
        if (p0 == null && p1 == null) {
            return new Vector3f(fallback);
        }
        if (p0 == null) {
            return new Vector3f(p1);
        }
        if (p1 == null) {
            return new Vector3f(p0);
        }
        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float denom = (t1 - t0);
        float progress = denom == 0.0f ? 0.0f : (time - t0) / denom;
        progress = net.minecraft.util.Mth.clamp(progress, 0.0f, 1.0f);
        if (usesCatmullRom(prev, next)) {
            Keyframe prevPrevKf = prevPrev != null ? prevPrev : prev;
            Keyframe nextNextKf = nextNext != null ? nextNext : next;
            Vector3f ppVec = getter.apply(prevPrevKf, expressionTime);
            Vector3f npVec = getter.apply(nextNextKf, expressionTime);
            if (ppVec != null && npVec != null) {
                return new Vector3f(
                        splineCurve(ppVec.x, p0.x, p1.x, npVec.x, progress),
                        splineCurve(ppVec.y, p0.y, p1.y, npVec.y, progress),
                        splineCurve(ppVec.z, p0.z, p1.z, npVec.z, progress)
                );
            }
        }
        return new Vector3f(p0).lerp(p1, progress);
    }

    /**
     * Legacy rotation interpolates Euler degrees per axis along the shorter path, then builds a
     * quaternion with the clip's rotation order.
     */
    private Quaternionf sampleRotationChannel(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                              float time, float expressionTime, AnimationClip clip) {
        boolean keyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if (keyframesV2) {
            return sampleRotationChannelV2(index, prev, next, time, expressionTime);
        }
        if (prev == null && next == null) {
            return new Quaternionf();
        }
        if (prev == null) {
            Vector3f v = next.sampledRotationEuler(expressionTime);
            return v == null ? new Quaternionf() : quatFromEuler(v, clip, time);
        }
        if (next == null) {
            Vector3f v = prev.sampledRotationEuler(expressionTime);
            return v == null ? new Quaternionf() : quatFromEuler(v, clip, time);
        }
        Vector3f r0 = prev.sampledRotationEuler(expressionTime);
        Vector3f r1 = next.sampledRotationEuler(expressionTime);
        if (r0 == null && r1 == null) {
            return new Quaternionf();
        }
        if (r0 == null) {
            return quatFromEuler(r1, clip, time);
        }
        if (r1 == null) {
            return quatFromEuler(r0, clip, time);
        }
        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float denom = (t1 - t0);
        float progress = denom == 0.0f ? 0.0f : (time - t0) / denom;
        progress = net.minecraft.util.Mth.clamp(progress, 0.0f, 1.0f);
        if (usesCatmullRom(prev, next)) {
            Keyframe prevPrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
            Keyframe nextNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
            Vector3f ppEuler = rotationValue(prevPrev != null ? prevPrev : prev, expressionTime);
            Vector3f npEuler = rotationValue(nextNext != null ? nextNext : next, expressionTime);
            if (ppEuler != null && npEuler != null) {
                Vector3f out = new Vector3f(
                        splineCurve(ppEuler.x, r0.x, r1.x, npEuler.x, progress),
                        splineCurve(ppEuler.y, r0.y, r1.y, npEuler.y, progress),
                        splineCurve(ppEuler.z, r0.z, r1.z, npEuler.z, progress)
                );
                return quatFromEuler(out, clip, time);
            }
        }
        Vector3f out = new Vector3f(
                lerpAngleDegrees(r0.x, r1.x, progress),
                lerpAngleDegrees(r0.y, r1.y, progress),
                lerpAngleDegrees(r0.z, r1.z, progress)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                float time, float expressionTime) {
        Vector3f eulerV2 = sampleRotationEulerChannelV2(index, prev, next, time, expressionTime);
        return eulerV2 == null ? new Quaternionf() : quatFromEulerV2(eulerV2);
    }

    /**
     * keyframes-v2 uses the previous keyframe's post value and the next keyframe's pre value.
     * Squad, slerp or Catmull-Rom is chosen if either side asks for it, otherwise a linear Euler
     * lerp. Returns null when no keyframe carries rotation.
     */
    private Vector3f sampleRotationEulerChannelV2(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                  float time, float expressionTime) {
        if (prev == null && next == null) {
            return null;
        }
        if (prev == null) {
            return next.sampledRotationPreEulerV2(expressionTime);
        }
        if (next == null) {
            return prev.sampledRotationPostEulerV2(expressionTime);
        }
        // Coincident keyframes give the pre value, avoiding a zero-length segment.
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) {
            return prev.sampledRotationPreEulerV2(expressionTime);
        }
        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float denom = (t1 - t0);
        float progress = denom == 0.0f ? 0.0f : (time - t0) / denom;
        progress = net.minecraft.util.Mth.clamp(progress, 0.0f, 1.0f);
        String startInterpolation = normalizeInterpolation(prev.interpolation());
        String endInterpolation = normalizeInterpolation(next.interpolation());
        if ("spherical_squad".equals(startInterpolation) || "spherical_squad".equals(endInterpolation)) {
            Quaternionf result = sampleRotationSphericalSquadV2(index, prev, next, expressionTime, progress);
            // The quaternion is turned back into XYZ Euler degrees.
            return result.getEulerAnglesXYZ(new Vector3f()).mul(Mth.RAD_TO_DEG);
        }
        if ("spherical_linear".equals(startInterpolation) || "spherical_linear".equals(endInterpolation)) {
            Quaternionf q0 = quatFromEulerV2(prev.sampledRotationPostEulerV2(expressionTime));
            Quaternionf q1 = quatFromEulerV2(next.sampledRotationPreEulerV2(expressionTime));
            Quaternionf result = q0.slerp(q1, progress);
            return result.getEulerAnglesXYZ(new Vector3f()).mul(Mth.RAD_TO_DEG);
        }
        if ("catmullrom".equals(startInterpolation) || "catmullrom".equals(endInterpolation)) {
            return sampleRotationCatmullRomEulerV2(index, prev, next, expressionTime, progress);
        }
        Vector3f e0 = prev.sampledRotationPostEulerV2(expressionTime);
        Vector3f e1 = next.sampledRotationPreEulerV2(expressionTime);
        if (e0 == null && e1 == null) {
            return null;
        }
        if (e0 == null) {
            return e1;
        }
        if (e1 == null) {
            return e0;
        }
        return new Vector3f(e0).lerp(e1, progress);
    }

    private Quaternionf sampleRotationCatmullRomV2(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                   float expressionTime, float progress) {
        Vector3f out = sampleRotationCatmullRomEulerV2(index, prev, next, expressionTime, progress);
        return out == null ? new Quaternionf() : quatFromEulerV2(out);
    }

    /**
     * Catmull-Rom over four V2 rotations. The first is the post value of the keyframe before prev,
     * or prev's own post value when there is none. The others are the pre values of prev, next and
     * the keyframe after next.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                     float expressionTime, float progress) {
        Keyframe prevPrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe nextNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Vector3f p0 = getRotationValueForSpline(prevPrev != null ? prevPrev : prev, true, expressionTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, expressionTime);
        Vector3f p2 = getRotationValueForSpline(next, false, expressionTime);
        Vector3f p3 = getRotationValueForSpline(nextNext != null ? nextNext : next, false, expressionTime);

        Vector3f out = new Vector3f(
            splineCurve(p0.x, p1.x, p2.x, p3.x, progress),
            splineCurve(p0.y, p1.y, p2.y, p3.y, progress),
            splineCurve(p0.z, p1.z, p2.z, p3.z, progress)
        );
        return out;
        }

        /**
         * Squad over four V2 rotations, picked the same way as in the Catmull-Rom version.
         */
        private Quaternionf sampleRotationSphericalSquadV2(java.util.TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                               float expressionTime, float progress) {
        Keyframe prevPrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe nextNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Keyframe q0Key = prevPrev != null ? prevPrev : prev;
        Keyframe q1Key = prev;
        Keyframe q2Key = next;
        Keyframe q3Key = nextNext != null ? nextNext : next;

        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(q0Key, true, expressionTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(q1Key, false, expressionTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(q2Key, false, expressionTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(q3Key, false, expressionTime));
        return squad(q0, q1, q2, q3, progress);
        }

        /**
         * A missing keyframe or value gives zero rotation.
         */
        private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean usePostOffset, float expressionTime) {
        if (keyframe == null) {
            return new Vector3f();
        }
        Vector3f value = usePostOffset
            ? keyframe.sampledRotationPostEulerV2(expressionTime)
            : keyframe.sampledRotationPreEulerV2(expressionTime);
        return value == null ? new Vector3f() : value;
        }

        /**
         * Blank or null means linear.
         */
        private static String normalizeInterpolation(String interpolation) {
        if (interpolation == null || interpolation.isBlank()) {
            return "linear";
        }
        return interpolation.trim().toLowerCase(Locale.ROOT);
        }

    /**
     * Catmull-Rom is used if either end asks for it.
     */
    private static boolean usesCatmullRom(Keyframe left, Keyframe right) {
        return "catmullrom".equals(normalizeInterpolation(left.interpolation()))
                || "catmullrom".equals(normalizeInterpolation(right.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float expressionTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(expressionTime);
    }

    /**
     * Cubic Hermite between p1 and p2, with Catmull-Rom tangents from p0 and p3. For 0, 0, 1, 1 at
     * progress 0.5, the tangents are 0.5 and 0.5, the weights 0.5, 0.5, 0.125 and -0.125, and the
     * result 0.5. Progress 0 gives p1 and progress 1 gives p2.
     */
    private static float splineCurve(float p0, float p1, float p2, float p3, float progress) {
        float m1 = (p2 - p0) * 0.5f;
        float m2 = (p3 - p1) * 0.5f;
        float t2 = progress * progress;
        float t3 = t2 * progress;
        float h00 = (2.0f * t3) - (3.0f * t2) + 1.0f;
        float h10 = (-2.0f * t3) + (3.0f * t2);
        float h01 = t3 - (2.0f * t2) + progress;
        float h11 = t3 - t2;
        return (h00 * p1) + (h10 * p2) + (h01 * m1) + (h11 * m2);
    }

    /**
     * Takes the short way for gaps over 180 degrees: from 170 to -170 the delta of -340 becomes
     * 20, so halfway is 180. A gap of nearly 360 is kept, so a full turn still spins.
     */
    private static float lerpAngleDegrees(float from, float to, float progress) {
        float delta = to - from;
        float absDelta = Math.abs(delta);
        if (absDelta > 180.0f && absDelta < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return from + (delta * progress);
    }

    /**
     * Fades a sample toward zero offset, no rotation and unit scale. t 0 keeps the sample and t 1
     * gives identity.
     */
    private Sample blendToIdentity(Sample from, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0.0f, 0.0f, 0.0f), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1.0f, 1.0f, 1.0f), t);
        Vector3f rotV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotV2);
    }

    /**
     * Builds a quaternion from Euler degrees. When javaBlock is set, the axes are remapped and XYZ
     * order is used. Otherwise clips whose names contain mace, trident or crossbow use XYZ and all
     * others ZYX. rotation_zyx or rot_zyx, then rotation_xyz or rot_xyz, override that default,
     * and zyx wins if both are active.
     */
    private Quaternionf quatFromEuler(Vector3f euler, AnimationClip clip, float time) {
        float rx = (float)Math.toRadians(euler.x);
        float ry = (float)Math.toRadians(euler.y);
        float rz = (float)Math.toRadians(euler.z);
        if (javaBlock) {
            // Java -> engine mapping: x=-x, y=-z, z=-y.
            float jx = (float)Math.toRadians(-euler.x);
            float jy = (float)Math.toRadians(-euler.z);
            float jz = (float)Math.toRadians(-euler.y);
            return new Quaternionf().rotationXYZ(jx, jy, jz);
        }
        boolean rotationXYZ = clip != null && (clip.isEffectActive("rotation_xyz", time) || clip.isEffectActive("rot_xyz", time));
        boolean rotationZYX = clip != null && (clip.isEffectActive("rotation_zyx", time) || clip.isEffectActive("rot_zyx", time));
        String clipName = clip != null && clip.getName() != null ? clip.getName() : "";
        boolean useXYZ = clip != null && (clipName.contains("mace") || clipName.contains("trident") || clipName.contains("crossbow"));
        if (rotationZYX) {
            useXYZ = false;
        } else if (rotationXYZ) {
            useXYZ = true;
        }
        if (useXYZ) {
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        }
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * keyframes-v2 rotations always use XYZ order.
     */
    private static Quaternionf quatFromEulerV2(Vector3f euler) {
        if (euler == null) {
            return new Quaternionf();
        }
        float rx = (float)Math.toRadians(euler.x);
        float ry = (float)Math.toRadians(euler.y);
        float rz = (float)Math.toRadians(euler.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    /**
     * Spherical quadrangle: a slerp between slerp(q1, q2, t) and slerp(a, b, t) with weight
     * 2t(1-t). That weight is 0 at both ends, so the curve passes through q1 and q2.
     */
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf ql = new Quaternionf(q1).slerp(q2, t);
        Quaternionf qr = new Quaternionf(a).slerp(b, t);
        return ql.slerp(qr, 2.0f * t * (1.0f - t));
    }

    /**
     * Control point for squad. The neighbours are first flipped into q1's hemisphere so the logs
     * follow the shorter rotation.
     */
    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf invQ1 = new Quaternionf(q1).conjugate();
        Quaternionf q0Aligned = new Quaternionf(q0);
        Quaternionf q2Aligned = new Quaternionf(q2);
        if (q1.dot(q0Aligned) < 0.0f) {
            q0Aligned.mul(-1.0f);
        }
        if (q1.dot(q2Aligned) < 0.0f) {
            q2Aligned.mul(-1.0f);
        }

        Quaternionf term0 = new Quaternionf(q0Aligned).conjugate().mul(new Quaternionf(q1));
        Quaternionf term1 = new Quaternionf(invQ1).mul(q2Aligned);
        Quaternionf log0 = quaternionLog(term0);
        Quaternionf log1 = quaternionLog(term1);
        Quaternionf sum = new Quaternionf(log0).sub(log1).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    /**
     * Log of a unit quaternion: the vector part is scaled by angle over length and w is set to
     * zero. Near identity that scale is close to 1, so the vector is left as it is.
     */
    private static Quaternionf quaternionLog(Quaternionf q) {
        double x = q.x;
        double y = q.y;
        double z = q.z;
        double vecLen = Math.sqrt(x * x + y * y + z * z);
        double theta = Math.atan2(vecLen, q.w);
        Quaternionf out = new Quaternionf(q);
        if (vecLen > 5.0e-4) {
            out.mul((float) (theta / vecLen));
        }
        out.w = 0.0f;
        return out;
    }

    /**
     * Exp of a pure quaternion: w is the cosine of the vector length, and the vector is scaled by
     * sine over length unless the length is tiny.
     */
    private static Quaternionf quaternionExp(Quaternionf q) {
        double vecLen = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double cosVal = Math.cos(vecLen);
        Quaternionf out = new Quaternionf(q);
        if (cosVal < 0.9995 && vecLen > 1.0e-7) {
            out.mul((float) (Math.sin(vecLen) / vecLen));
        }
        out.w = (float) cosVal;
        return out;
    }

    /**
     * Fades in from identity. V2 angles are scaled by t.
     */
    private Sample blendFromIdentity(Sample to, float t) {
        Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1.0f, 1.0f, 1.0f).lerp(to.scl, t);
        Vector3f rotV2 = to.rotEulerV2 == null ? null : new Vector3f(to.rotEulerV2).mul(t);
        return new Sample(pos, rot, scl, rotV2);
    }

    /**
     * Lerps and slerps from one sample to the other. A side missing V2 angles counts as zero.
     */
    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        Vector3f rotV2 = null;
        if (from.rotEulerV2 != null || to.rotEulerV2 != null) {
            Vector3f fromV2 = from.rotEulerV2 != null ? new Vector3f(from.rotEulerV2) : new Vector3f();
            Vector3f toV2 = to.rotEulerV2 != null ? new Vector3f(to.rotEulerV2) : new Vector3f();
            rotV2 = fromV2.lerp(toV2, t);
        }
        return new Sample(pos, rot, scl, rotV2);
    }

    /**
     * Applies the target's motion relative to rebaseOrigin on top of blendFrom: from (1,0,0),
     * origin (0,2,0) and target (0,3,0) give (1,1,0). Rotation is from times inv(origin) times
     * target. Scale and V2 angles come from the target.
     */
    private Sample rebaseSample(Sample blendFrom, Sample rebaseOrigin, Sample target) {
        Vector3f posDelta = new Vector3f(target.pos).sub(rebaseOrigin.pos);
        Vector3f pos = new Vector3f(blendFrom.pos).add(posDelta);
        // rot delta = inv(origin) * target
        Quaternionf invOrigin = new Quaternionf(rebaseOrigin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(blendFrom.rot).mul(rotDelta).normalize();
        Vector3f scl = new Vector3f(target.scl);
        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    /**
     * Eye and fin bones skip the rebase. With return-to-origin, the rebased pose blends toward the
     * plain sample by progress.
     */
    private Sample rebaseSampleForCurrentClip(String boneName, Sample blendFrom, Sample rebaseOrigin, Sample target, float expressionTime) {
        if (shouldBypassRebaseForBone(boneName)) {
            return target;
        }
        Sample rebased = rebaseSample(blendFrom, rebaseOrigin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }
        float progress = resolveRebaseReturnProgress(currentClip, expressionTime);
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    /**
     * Matches eyelid, pupil, eye and fin bone names, case-insensitive.
     */
    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        String validation = boneName.toLowerCase(Locale.ROOT);
        return validation.contains("eyelid")
                || validation.contains("pupil")
                || validation.startsWith("eye_")
                || validation.endsWith("_eye")
                || validation.equals("eye")
            || validation.contains("fin_")
            || validation.endsWith("_fin");
    }

    /**
     * Eased progress from rebaseStartTime to the clip end, sped up by the return speed. With the
     * default 1.7, length 1, start 0 and time 0.3, the base is 0.51 and the result about 0.882.
     * Full return comes after 1/1.7 of the remaining length.
     */
    private float resolveRebaseReturnProgress(AnimationClip clip, float expressionTime) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }
        float start = Math.max(0.0f, Math.min(rebaseStartTime, length));
        if (expressionTime <= start) {
            return 0.0f;
        }
        float duration = Math.max(1.0e-4f, length - start);
        float base = Mth.clamp(
                ((expressionTime - start) / duration) * rebaseReturnSpeedMultiplier,
                0.0f,
                1.0f
        );
        return easeOutCubic(base);
    }

    /**
     * For example, t 0.5 gives 0.875.
     */
    private float easeOutCubic(float t) {
        float clamped = Mth.clamp(t, 0.0f, 1.0f);
        float inv = 1.0f - clamped;
        return 1.0f - (inv * inv * inv);
    }

    /**
     * javaBlock remaps the translation axes with negation; otherwise swapTranslationYZ swaps Y and
     * Z. Both remaps and the X mirror apply only to non-V2 matrices. The mirror conjugates by an X
     * flip, which negates X translation and reverses Y and Z rotations.
     */
    private Matrix4f matrixFromSample(Sample sample, boolean useV2Rotation) {
        Vector3f pos = new Vector3f(sample.pos);
        if (!useV2Rotation && javaBlock) {
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useV2Rotation && swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += ANIM_POS_X_OFFSET;
        pos.z += ANIM_POS_Z_OFFSET;
        Matrix4f matrix = new Matrix4f().translate(pos);
        if (useV2Rotation && sample.rotEulerV2 != null) {
            float rx = (float) Math.toRadians(sample.rotEulerV2.x);
            float ry = (float) Math.toRadians(sample.rotEulerV2.y);
            float rz = (float) Math.toRadians(sample.rotEulerV2.z);
            matrix.rotateXYZ(rx, ry, rz);
        } else {
            matrix.rotate(sample.rot);
        }
        matrix.scale(sample.scl);
        if (!useV2Rotation && mirrorX) {
            Matrix4f flip = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            matrix = new Matrix4f(flip).mul(matrix).mul(flip);
        }
        return matrix;
    }

    /**
     * Sample of one bone. Only rotEulerV2 is copied. pos, rot and scl are kept by reference, so
     * vectors passed in must not be changed afterwards.
     */
    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 != null ? new Vector3f(rotEulerV2) : null;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1.0f, 1.0f, 1.0f), null);
        }
    }

    /**
     * Part pose from before this frame's writes, used as the base for keyframes-v2.
     */
    private static class PartPoseSnapshot {
        final float x;
        final float y;
        final float z;
        final float xRot;
        final float yRot;
        final float zRot;
        final float xScale;
        final float yScale;
        final float zScale;

        private PartPoseSnapshot(float x, float y, float z,
                                 float xRot, float yRot, float zRot,
                                 float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        private static PartPoseSnapshot of(ModelPart part) {
            return new PartPoseSnapshot(part.x, part.y, part.z,
                    part.xRot, part.yRot, part.zRot,
                    part.xScale, part.yScale, part.zScale);
        }
    }

    /**
     * With no clip, every part is cleared. Otherwise only the clip's bones are, limited to the
     * active arm while playing.
     */
    private void clearTransforms(Map<String, ModelPart> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return;
        }
        if (currentClip == null) {
            for (ModelPart part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Clears only the latched arm's bones when the clip had an arm.
     */
    private void clearTransformsForClipArm(Map<String, ModelPart> partsMap) {
        if (currentClip == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Clears the current clip's bones on that arm.
     */
    private void clearTransformsForArm(Map<String, ModelPart> partsMap, HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, ModelPart> partsMap) {
        Map<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) {
            return snapshots;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    /**
     * Writes base plus offset into the part fields, with degrees converted to radians and scale
     * multiplied. It then drops any explicit matrix and records the base. With a null snapshot,
     * the part's current fields act as the base.
     */
    private void applyV2ToPart(ModelPart part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) {
            return;
        }
        PartPoseSnapshot safeBase = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f posV2 = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotV2 = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        part.x = safeBase.x + posV2.x;
        part.y = safeBase.y + posV2.y;
        part.z = safeBase.z + posV2.z;
        part.xRot = safeBase.xRot + (float) Math.toRadians(rotV2.x);
        part.yRot = safeBase.yRot + (float) Math.toRadians(rotV2.y);
        part.zRot = safeBase.zRot + (float) Math.toRadians(rotV2.z);
        part.xScale = safeBase.xScale * sample.scl.x;
        part.yScale = safeBase.yScale * sample.scl.y;
        part.zScale = safeBase.zScale * sample.scl.z;
        clearPartTransform(part);
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(
                    safeBase.x,
                    safeBase.y,
                    safeBase.z,
                    safeBase.xRot,
                    safeBase.yRot,
                    safeBase.zRot,
                    safeBase.xScale,
                    safeBase.yScale,
                    safeBase.zScale
            );
        }
    }

    /**
     * Removes both the explicit matrix and the recorded base. Other part types are left as they
     * are.
     */
    private void clearPartTransform(ModelPart part) {
        if (part == null) {
            return;
        }
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }

    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0f;
        leftArmBlendPrevRemaining = 0.0f;
        rightArmBlendRemaining = 0.0f;
        rightArmBlendPrevRemaining = 0.0f;
    }

    /**
     * Counts down in clip time, like the main blend-in.
     */
    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) {
            return;
        }
        if (leftArmBlendRemaining > 0.0f) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0f, leftArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
        if (rightArmBlendRemaining > 0.0f) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0f, rightArmBlendRemaining - animDelta / BLEND_IN_SLOW);
        }
    }

    /**
     * Eased fade fraction for one arm, 1 when no fade runs. It divides by 0.2 to match the length
     * requestBlendInArm sets.
     */
    private float resolveArmBlendInT(HumanoidArm arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0f) {
            return 1.0f;
        }
        float prev = getArmBlendPrevRemaining(arm);
        float rem = net.minecraft.util.Mth.lerp(partialTicks, prev, remaining);
        float t = 1.0f - (rem / Math.max(0.0001f, BLEND_IN_SECONDS));
        return applyBlendInEasing(t);
    }

    /**
     * Uses this play's easing for both the main and the per-arm blend-in.
     */
    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case BACK -> Easing.easeInBack(t);
            case SMOOTH -> Easing.smoothStep(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
        };
    }

    /**
     * Moves suppression toward 1 while a non-equip clip plays or the idle clip disables arm
     * tuning, and toward 0 otherwise. Each tick it covers deltaSeconds over 0.18 s or 0.48 s: with
     * 0.05 s ticks, alpha goes 0, 0.278, 0.478 and only approaches 1. hand_in, or keep_arm_tuning
     * without a disable, resets it to 0 at once.
     */
    private void tickArmTuningSuppression(float deltaSeconds) {
        prevArmTuningSuppressAlpha = armTuningSuppressAlpha;
        boolean equipClipActive = isPlaying && isEquipClip(currentClip);
        if (equipClipActive) {
            String name = currentClip != null ? currentClip.getName() : "";
            String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (lower.equals("hand_in") || lower.startsWith("hand_in_")) {
                clearArmTuningSuppression();
                return;
            }
        }
        boolean disableArmTuning = isPlaying && currentClip != null
                && currentClip.hasEffectAny("disable_arm_tuning")
                && currentClip.isEffectActive("disable_arm_tuning", currentTime);
        boolean overlapDisableArmTuning = overlapCompatIdle && overlapClip != null
                && overlapClip.hasEffectAny("disable_arm_tuning")
                && overlapClip.isEffectActive("disable_arm_tuning", overlapTime);
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;
        boolean keepArmTuning = isArmTuningKeepActive(currentTime);
        if (keepArmTuning && !disableArmTuning) {
            clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = overlapDisableArmTuning || (isPlaying && currentClip != null && !equipClipActive);
        float target = shouldSuppress ? 1.0f : 0.0f;
        float duration = shouldSuppress ? 0.18f : 0.48f;
        float step = duration <= 0.0f ? 1.0f : (deltaSeconds / duration);
        step = net.minecraft.util.Mth.clamp(step, 0.0f, 1.0f);
        armTuningSuppressAlpha = net.minecraft.util.Mth.lerp(step, armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        armTuningSuppressAlpha = 0.0f;
        prevArmTuningSuppressAlpha = 0.0f;
    }

    /**
     * True for keep_arm_tuning on the primary or idle clip, or for a tool profile that keeps arm
     * tuning. Without play, only the idle clip counts.
     */
    private boolean isArmTuningKeepActive(float timeSeconds) {
        if (isPlaying && currentClip != null) {
            boolean keep = currentClip.hasEffectAny("keep_arm_tuning")
                    && currentClip.isEffectActive("keep_arm_tuning", timeSeconds);
            if (keep) {
                return true;
            }
            if (overlapCompatIdle
                    && overlapClip != null
                    && overlapClip.hasEffectAny("keep_arm_tuning")
                    && overlapClip.isEffectActive("keep_arm_tuning", overlapTime)) {
                return true;
            }
            return isCompatKeepArmTuningActive(timeSeconds);
        }
        return overlapCompatIdle && overlapClip != null
                && overlapClip.hasEffectAny("keep_arm_tuning")
                && overlapClip.isEffectActive("keep_arm_tuning", overlapTime);
    }

    /**
     * With no active arm, either hand counts. A dual-handed clip also checks the other hand.
     */
    private boolean isCompatKeepArmTuningActive(float timeSeconds) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;
        if (activeArm == null) {
            return hasCompatKeepArmTuning(player, HumanoidArm.LEFT)
                    || hasCompatKeepArmTuning(player, HumanoidArm.RIGHT);
        }
        if (hasCompatKeepArmTuning(player, activeArm)) {
            return true;
        }
        if (isDualHandedActive(timeSeconds)) {
            HumanoidArm other = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            return hasCompatKeepArmTuning(player, other);
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(LocalPlayer player, HumanoidArm arm) {
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A latched trigger arm answers directly. Otherwise the profile of arm must keep trigger
     * tuning, and arm must be the source arm.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float timeSeconds, HumanoidArm arm) {
        if (!isPlaying || currentClip == null || arm == null) {
            return false;
        }
        if (latchedKeepTriggerArmTuning && latchedTriggerArm != null) {
            return arm == latchedTriggerArm;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        LocalPlayer player = mc.player;
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        HumanoidArm source = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null
                && Boolean.TRUE.equals(profile.keepTriggerArmTuning)
                && source != null
                && arm == source;
    }

    /**
     * Runs at the end of each play and clears the latch first, so a previous play's arm does not
     * carry over.
     */
    private void latchCompatKeepTriggerArmState() {
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        if (!isPlaying || currentClip == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return;
        }
        HumanoidArm source = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        if (source == null) {
            return;
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(mc.player, source);
        if (profile == null || !Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            return;
        }
        latchedKeepTriggerArmTuning = true;
        latchedTriggerArm = source;
    }

    /**
     * Maps arm to the main or off hand through the player's main arm, takes the stack as it is
     * rendered, and resolves the profile by tool kind. Empty hands fall back to EMPTY_HAND and
     * others to INGREDIENT.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
            ItemStack baseStack = arm == HumanoidArm.RIGHT
                ? (mainRight ? player.getMainHandItem() : player.getOffhandItem())
                : (mainRight ? player.getOffhandItem() : player.getMainHandItem());
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        boolean left = arm == HumanoidArm.LEFT;
        VanillaFirstPersonItemLayer.ToolKind fallbackKind = stack == null || stack.isEmpty()
                ? VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND
                : VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, fallbackKind);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    /**
     * Anything but LEFT, null included, reads the right arm's counters.
     */
    private float getArmBlendRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendRemaining : rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendPrevRemaining : rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendRemaining = value;
        } else {
            rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendPrevRemaining = value;
        } else {
            rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * Bones without a left or right marker, and a null name, belong to every arm. A null arm
     * matches only right bones.
     */
    private boolean isBoneForArm(String boneName, HumanoidArm arm) {
        if (boneName == null) {
            return true;
        }
        boolean isLeft = isLeftBone(boneName);
        boolean isRight = isRightBone(boneName);
        if (!isLeft && !isRight) {
            return true;
        }
        return (arm == HumanoidArm.LEFT) ? isLeft : isRight;
    }

    /**
     * Applies only when suppression is on, and only to side bones.
     */
    private boolean isArmTrackSuppressed(String boneName) {
        return suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

    /**
     * null for shared bones and for names marked on both sides.
     */
    private HumanoidArm resolveBoneArm(String boneName) {
        if (boneName == null) {
            return null;
        }
        boolean left = isLeftBone(boneName);
        boolean right = isRightBone(boneName);
        if (left && !right) {
            return HumanoidArm.LEFT;
        }
        if (right && !left) {
            return HumanoidArm.RIGHT;
        }
        return null;
    }

    /**
     * A side marker is a left_ or right_ prefix or a _left or _right suffix.
     */
    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    /**
     * left_arm becomes right_arm and hand_right becomes hand_left. Other names stay as they are.
     */
    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    private boolean isDualHandedActive(float timeSeconds) {
        return isDualHandedActive(currentClip, timeSeconds);
    }

    /**
     * Dual-handed needs three things: dual-handed checks are not ignored, the manager reports
     * dual-handed at this time, and the offhand window is open.
     */
    private boolean isDualHandedActive(AnimationClip clip, float timeSeconds) {
        if (ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, timeSeconds)) {
            return false;
        }
        return isConditionalOffhandWindowActive(clip, timeSeconds);
    }

    /**
     * The start and stop marks before time decide: no marks leaves the window open, stop only
     * closes it, start only opens it, and with both it is open when start is later. With start
     * 0.4, stop 0.7 and time 0.8, the window is closed.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float timeSeconds) {
        if (clip == null) {
            return false;
        }
        // An empty real offhand slot never gates the dual-handed window.
        if (isRealOffhandEmpty()) {
            return true;
        }
        float startTime = resolveLastOffhandStartTime(clip, timeSeconds);
        float stopTime = clip.getLastEffectTime(STOP_WITH_OFFHAND_EFFECT, timeSeconds);
        boolean hasStart = !Float.isNaN(startTime);
        boolean hasStop = !Float.isNaN(stopTime);
        if (!hasStart && !hasStop) {
            return true;
        }
        if (!hasStart) {
            return !hasStop;
        }
        return !hasStop || startTime > stopTime;
    }

    /**
     * The later of the two start aliases, or NaN when neither appears.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float timeSeconds) {
        if (clip == null) {
            return Float.NaN;
        }
        float startHere = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT, timeSeconds);
        float startIf = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT_ALIAS, timeSeconds);
        if (Float.isNaN(startHere)) {
            return startIf;
        }
        if (Float.isNaN(startIf)) {
            return startHere;
        }
        return Math.max(startHere, startIf);
    }

    /**
     * Time of the first start mark in the timeline map's iteration order, or NaN if there is none.
     */
    private float resolveFirstOffhandStartTime(AnimationClip clip) {
        if (clip == null) {
            return Float.NaN;
        }
        float firstTime = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
                for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String normalized = effect.trim().toLowerCase(Locale.ROOT);
                    if (START_WITH_OFFHAND_EFFECT.equals(normalized)
                        || START_WITH_OFFHAND_EFFECT_ALIAS.equals(normalized)) {
                        firstTime = entry.getKey();
                        return firstTime;
                }
            }
        }
        return firstTime;
    }

    /**
     * With an item in the real offhand and a dual-handed clip, play begins at the first offhand
     * start mark. A mark at 0.3 starts a one-shot of length 1 at 0.3, and a loop of 0.25 at about
     * 0.05. Otherwise play starts at 0.
     */
    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null || isRealOffhandEmpty()) {
            return 0.0f;
        }
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) {
            return 0.0f;
        }
        float startTime = resolveFirstOffhandStartTime(clip);
        if (Float.isNaN(startTime) || startTime <= 0.0f) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        return clip.isLoop() ? (startTime % length) : Math.min(startTime, length);
    }
}
