/*
 * Drives procedural first-person arm and camera poses while the local player rides a horse,
 * blending authored idle, loop and mount clips. The per-tick tick call saves every current value
 * into its previous twin before it advances motion weight, loop phase, mount time and per-arm base
 * weights, so render-time callers can interpolate with partialTicks. Render code then calls
 * applyToMatrix for each arm and applyMountCameraToPart for the camera bone, and both read that
 * shared state. The base weight for an arm drops toward zero while a foreground clip that takes
 * over that arm plays, which hands the arm back to that clip. Leaving the horse, or having neither
 * idle nor loop clip, resets everything through deactivate.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public final class HorseRidingStateMachine {
    /**
     * Squared horizontal speed in blocks per tick; 0.0004 is 0.02 blocks per tick.
     */
    private static final double MOVING_SPEED_SQUARED = 0.0004D;
    /**
     * One game tick at 20 ticks per second; every timer here advances by this step.
     */
    private static final float TICK_SECONDS = 1.0F / 20.0F;
    private static final float MOTION_BLEND_IN_SECONDS = 0.16F;
    private static final float MOTION_BLEND_OUT_SECONDS = 0.22F;
    private static final String EFFECT_ABSOLUTE_RIDING_POSE = "absolute_riding_pose";
    private static final float ABSOLUTE_ACTION_BASE_BLEND_SECONDS = 0.12F;
    private static final String IDLE_CLIP_NAME = "newhorse_riding_idle";
    private static final String LOOP_CLIP_NAME = "newhorse_riding_loop";
    private static final String MOUNT_CLIP_NAME = "newhorse_riding_mount";
    private static final float MOUNT_BLEND_IN_SECONDS = 0.14F;
    private static final float MOUNT_BLEND_OUT_SECONDS = 0.18F;

    /**
     * Paired current and previous fields hold the values at the latest and prior tick, and render
     * methods lerp between them.
     */
    private boolean active;
    private float motionWeight;
    private float previousMotionWeight;
    private float phaseSeconds;
    private float previousPhaseSeconds;
    private float leftRidingBaseWeight = 1.0F;
    private float previousLeftRidingBaseWeight = 1.0F;
    private float rightRidingBaseWeight = 1.0F;
    private float previousRightRidingBaseWeight = 1.0F;
    private float mountSeconds;
    private float previousMountSeconds;
    private boolean mountTransitionActive;
    /**
     * Trace buckets start at Integer.MIN_VALUE so the first computed bucket never matches.
     */
    private int lastMountArmTraceBucket = Integer.MIN_VALUE;
    private int lastMountCameraTraceBucket = Integer.MIN_VALUE;
    private int lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
    private String lastTraceSignature;

    private AnimationClip idleClip;
    private AnimationClip loopClip;
    private AnimationClip mountClip;
    /**
     * Separate sampler so riding clips are sampled without touching the manager's shared
     * POSE_HANDLER.
     */
    private final PoseHandler clipSampler = new PoseHandler();

    public void tick(Minecraft client) {
        // Snapshot before any early return so interpolation stays consistent on the tick that
        // deactivates.
        previousMotionWeight = motionWeight;
        previousPhaseSeconds = phaseSeconds;
        previousLeftRidingBaseWeight = leftRidingBaseWeight;
        previousRightRidingBaseWeight = rightRidingBaseWeight;
        previousMountSeconds = mountSeconds;
        if (client == null || client.player == null || !(client.player.getVehicle() instanceof AbstractHorse horse)) {
            deactivate();
            return;
        }
        // Clips are re-resolved every tick, so a clip that becomes available mid-ride is picked up
        // on the next tick.
        idleClip = PunchyAnimationManager.resolveCustomClip(IDLE_CLIP_NAME);
        loopClip = PunchyAnimationManager.resolveCustomClip(LOOP_CLIP_NAME);
        mountClip = PunchyAnimationManager.resolveCustomClip(MOUNT_CLIP_NAME);
        if (idleClip == null && loopClip == null) {
            deactivate();
            return;
        }
        // Read before active is set; true only on the first riding tick after a deactivate.
        boolean justMounted = !active;
        MotionState motion = sampleMotion(client, horse);
        active = true;
        // Mount timing restarts at zero only on mount, and only if a mount clip exists.
        if (justMounted && mountClip != null) {
            mountSeconds = 0.0F;
            previousMountSeconds = 0.0F;
            mountTransitionActive = true;
        }
        if (mountTransitionActive) {
            if (mountClip == null) {
                mountTransitionActive = false;
            } else {
                mountSeconds += TICK_SECONDS;
                // Compares the previous time so the transition ends one tick after the blend-out
                // window closes; with a 1.0 s clip it ends once previousMountSeconds passes 1.18.
                if (previousMountSeconds > mountClip.getLength() + MOUNT_BLEND_OUT_SECONDS) mountTransitionActive = false;
            }
        }
        float target = motion.moving ? 1.0F : 0.0F;
        float duration = target > motionWeight ? MOTION_BLEND_IN_SECONDS : MOTION_BLEND_OUT_SECONDS;
        // Frame-rate independent exponential approach; blend-in gives alpha = 1 - exp(-0.05 /
        // 0.16) ≈ 0.27 per tick, blend-out ≈ 0.20.
        float alpha = 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, duration));
        motionWeight = Mth.lerp(alpha, motionWeight, target);
        // Phase grows without bound; clip sampling applies authored speed to it and wraps where
        // needed.
        phaseSeconds += TICK_SECONDS;
        updateAbsoluteActionBaseWeights();
        HumanoidArm foreground = foregroundArm();
        trace(horse, motion, foreground);
    }

    /**
     * Restores every field to its initial value, including base weights of 1 and sentinel trace
     * buckets, so the next mount starts fresh.
     */
    private void deactivate() {
        if (active) {
        }
        active = false;
        motionWeight = 0.0F; previousMotionWeight = 0.0F;
        phaseSeconds = 0.0F; previousPhaseSeconds = 0.0F;
        leftRidingBaseWeight = 1.0F; previousLeftRidingBaseWeight = 1.0F; rightRidingBaseWeight = 1.0F; previousRightRidingBaseWeight = 1.0F;
        mountSeconds = 0.0F; previousMountSeconds = 0.0F; mountTransitionActive = false; lastMountArmTraceBucket = Integer.MIN_VALUE; lastMountCameraTraceBucket = Integer.MIN_VALUE; lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
        idleClip = null; loopClip = null; mountClip = null; lastTraceSignature = null;
    }

    /**
     * Counts as moving when the horse's horizontal speed passes the threshold or any movement key
     * is held, so the loop clip starts as soon as a key is held.
     */
    private MotionState sampleMotion(Minecraft client, AbstractHorse horse) {
        Vec3 velocity = horse.getDeltaMovement();
        double speedSq = velocity == null ? 0.0D : velocity.horizontalDistanceSqr();
        boolean byVelocity = speedSq > MOVING_SPEED_SQUARED;
        boolean byInput = client.options != null
                && (client.options.keyUp.isDown()
                || client.options.keyDown.isDown()
                || client.options.keyLeft.isDown()
                || client.options.keyRight.isDown());
        boolean moving = byVelocity || byInput;
        return new MotionState(moving, byVelocity, byInput, speedSq);
    }

    public boolean isActive() { return active; }

    /**
     * Does nothing unless riding is active. The pose rotates Z, then Y, then X, about the arm
     * pivot, with the clip offset added to that pivot. The result is post-multiplied into the
     * caller's matrix. A null pivot means the origin.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm, Vector3f armPivot) {
        if (!active || matrix == null || arm == null) return;
        ArmPose pose = sampleArm(arm, partialTicks);
        Vector3f pivot = armPivot != null ? armPivot : new Vector3f();
        matrix.mul(new Matrix4f()
                .translate(pivot.x + pose.position.x, pivot.y + pose.position.y, pivot.z + pose.position.z)
                .rotateZ(radians(pose.rotation.z))
                .rotateY(radians(pose.rotation.y))
                .rotateX(radians(pose.rotation.x))
                .scale(pose.scale)
                .translate(-pivot.x, -pivot.y, -pivot.z));
    }

    private ArmPose sampleArm(HumanoidArm arm, float partialTicks) {
        // The weight is smoothstepped after interpolation, so the idle to loop crossfade eases at
        // both ends.
        float phase = Mth.lerp(partialTicks, previousPhaseSeconds, phaseSeconds);
        float weight = smoothStep(Mth.lerp(partialTicks, previousMotionWeight, motionWeight));
        String boneName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        PoseHandler.ExternalPose idle = sampleAuthoredPose(idleClip, boneName, phase);
        PoseHandler.ExternalPose loop = sampleAuthoredPose(loopClip, boneName, phase);
        // A missing clip or bone falls back to the identity pose: zero offset and rotation, unit
        // scale.
        Vector3f idlePosition = idle != null ? idle.position() : new Vector3f();
        Vector3f idleRotation = idle != null ? idle.rotationDegrees() : new Vector3f();
        Vector3f idleScale = idle != null ? idle.scale() : new Vector3f(1.0F, 1.0F, 1.0F);
        Vector3f loopPosition = loop != null ? loop.position() : new Vector3f();
        Vector3f loopRotation = loop != null ? loop.rotationDegrees() : new Vector3f();
        Vector3f loopScale = loop != null ? loop.scale() : new Vector3f(1.0F, 1.0F, 1.0F);
        ArmPose riding = new ArmPose(
                new Vector3f(idlePosition).lerp(loopPosition, weight),
                lerpRotation(idleRotation, loopRotation, weight),
                new Vector3f(idleScale).lerp(loopScale, weight));
        // During a mount transition the mount clip overrides the riding pose; afterwards the
        // riding pose passes through unchanged.
        ArmPose mountedPose = sampleMountArm(boneName, riding, partialTicks);
        // A base weight of 0 yields the identity pose, which leaves the arm to the foreground
        // action; 1 yields the full riding pose.
        return blendArmPose(ArmPose.identity(), mountedPose, ridingBaseWeight(arm, partialTicks));
    }

    private void updateAbsoluteActionBaseWeights() {
        // Eases each base weight toward its target with alpha = 1 - exp(-0.05 / 0.12) ≈ 0.34 per
        // tick.
        float alpha = 1.0F - (float) Math.exp(-TICK_SECONDS / ABSOLUTE_ACTION_BASE_BLEND_SECONDS);
        leftRidingBaseWeight = Mth.lerp(alpha, leftRidingBaseWeight, desiredRidingBaseWeight(HumanoidArm.LEFT));
        rightRidingBaseWeight = Mth.lerp(alpha, rightRidingBaseWeight, desiredRidingBaseWeight(HumanoidArm.RIGHT));
    }

    private float ridingBaseWeight(HumanoidArm arm, float partialTicks) {
        if (arm == HumanoidArm.LEFT) return Mth.lerp(partialTicks, previousLeftRidingBaseWeight, leftRidingBaseWeight);
        return Mth.lerp(partialTicks, previousRightRidingBaseWeight, rightRidingBaseWeight);
    }

    /**
     * Target is 1 unless the current clip is an absolute riding clip that has a track for this arm
     * and is not bound to the other arm. Then it is 0 while the clip plays, or the handler's
     * blend-out progress while it blends out, so the riding pose returns gradually.
     */
    private float desiredRidingBaseWeight(HumanoidArm arm) {
        var handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (!isAbsoluteRidingClip(clip) || !clipTargetsArm(clip, arm)) return 1.0F;
        HumanoidArm actionArm = handler.getActiveArm();
        if (actionArm != null && actionArm != arm) return 1.0F;
        return handler.isBlendOutActive() ? handler.getBlendOutProgress(1.0F) : 0.0F;
    }

    /**
     * A clip qualifies by the absolute_riding_pose effect or by having "shield" anywhere in its
     * name, matched case-insensitively.
     */
    private static boolean isAbsoluteRidingClip(AnimationClip clip) {
        if (clip == null) return false;
        return clip.hasEffectAny(EFFECT_ABSOLUTE_RIDING_POSE)
                || (clip.getName() != null && clip.getName().toLowerCase(Locale.ROOT).contains("shield"));
    }

    /**
     * Three stages: blend from identity into the mount pose over the first 0.14 s, hold the mount
     * pose until the clip length, then blend into the riding pose over 0.18 s. At time 0.07 the
     * blend-in progress is smoothStep(0.5) = 0.5.
     */
    private ArmPose sampleMountArm(String boneName, ArmPose riding, float partialTicks) {
        if (!mountTransitionActive || mountClip == null) return riding;
        float time = Mth.lerp(partialTicks, previousMountSeconds, mountSeconds);
        float length = Math.max(0.0F, mountClip.getLength());
        // Sampling time is capped at the clip length, so the last mount frame holds during the
        // blend-out.
        PoseHandler.ExternalPose sampled = sampleMountPose(boneName, Math.min(time, length));
        ArmPose mount = sampled == null ? riding : armPose(sampled);
        traceMountSample("arm", boneName, time, length, sampled, mount, riding);
        ArmPose identity = ArmPose.identity();
        if (time < MOUNT_BLEND_IN_SECONDS) return blendArmPose(identity, mount, smoothStep(time / MOUNT_BLEND_IN_SECONDS));
        if (time <= length) return mount;
        return blendArmPose(mount, riding, smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS));
    }

    /**
     * Affects the camera only during a mount transition and only when the part implements
     * TransformablePart. The weight follows the arm timing but fades back to zero instead of into
     * a riding pose.
     */
    public void applyMountCameraToPart(ModelPart cameraPart, float partialTicks) {
        if (cameraPart == null) return;
        if (!mountTransitionActive || mountClip == null) return;
        float time = Mth.lerp(partialTicks, previousMountSeconds, mountSeconds);
        float length = Math.max(0.0F, mountClip.getLength());
        PoseHandler.ExternalPose sampled = sampleMountPose("camera", Math.min(time, length));
        if (sampled == null) {
            traceMountSample("camera-missing", "camera", time, length, null, null, null);
            return;
        }
        traceMountSample("camera", "camera", time, length, sampled, null, null);
        float weight;
        if (time < MOUNT_BLEND_IN_SECONDS) weight = smoothStep(time / MOUNT_BLEND_IN_SECONDS);
        else if (time <= length) weight = 1.0F;
        else weight = 1.0F - smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS);
        if (sampled.isLegacy()) {
            // Rebuilds the part's own transform and appends the legacy clip matrix, scaled from
            // identity by the weight.
            Matrix4f base = new Matrix4f().translate(cameraPart.x, cameraPart.y, cameraPart.z)
                    .rotateZ(cameraPart.zRot)
                    .rotateY(cameraPart.yRot)
                    .rotateX(cameraPart.xRot)
                    .scale(cameraPart.xScale, cameraPart.yScale, cameraPart.zScale);
            if (cameraPart instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(base.mul(blendLegacyMatrixFromIdentity(sampled.legacyTransform(), weight)));
                transformable.punchy$clearDirectPoseBase();
            }
            return;
        }
        // Offsets and rotations are scaled by weight and added to the part's own values; the
        // clip's rotations are in degrees, the part's in radians.
        Vector3f position = new Vector3f(sampled.position()).mul(weight);
        Vector3f rotation = new Vector3f(sampled.rotationDegrees()).mul(weight);
        Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F).lerp(sampled.scale(), weight);
        if (cameraPart instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(new Matrix4f()
                    .translate(cameraPart.x + position.x, cameraPart.y + position.y, cameraPart.z + position.z)
                    .rotateZ(cameraPart.zRot + radians(rotation.z))
                    .rotateY(cameraPart.yRot + radians(rotation.y))
                    .rotateX(cameraPart.xRot + radians(rotation.x))
                    .scale(cameraPart.xScale * scale.x, cameraPart.yScale * scale.y, cameraPart.zScale * scale.z));
            transformable.punchy$clearDirectPoseBase();
        }
    }

    public boolean isMountTransitionActive() { return mountTransitionActive && mountClip != null; }

    public float getMountRenderTime(float partialTicks) { return Mth.lerp(partialTicks, previousMountSeconds, mountSeconds); }

    /**
     * Returns true at most once per 1/20 s bucket of mount time, and only from bucket 18 (0.9 s)
     * onward.
     */
    public boolean shouldTraceMountCameraPipeline(float partialTicks) {
        if (!isMountTransitionActive()) return false;
        int bucket = (int) Math.floor(getMountRenderTime(partialTicks) * 20.0F);
        if (bucket == lastMountCameraPipelineTraceBucket || bucket < 18) return false;
        lastMountCameraPipelineTraceBucket = bucket;
        return true;
    }

    private PoseHandler.ExternalPose sampleAuthoredPose(AnimationClip clip, String boneName, float phase) {
        // Zero-length clips yield null, so sampleArm uses the identity pose for them.
        if (clip == null || clip.getLength() <= 0.0F) return null;
        float time = authoredClipTime(clip, phase);
        return clipSampler.sampleClipPose(clip, boneName, time);
    }

    private PoseHandler.ExternalPose sampleMountPose(String boneName, float time) {
        return mountClip == null ? null : clipSampler.sampleClipPoseClamped(mountClip, boneName, time);
    }

    /**
     * Returns null when the foreground owns both arms, when nothing is playing or blending out, or
     * when the clip is named "interact"; otherwise the handler's active arm, falling back to the
     * manager's source arm.
     */
    private HumanoidArm foregroundArm() {
        if (foregroundOwnsBothArms()) return null;
        if (!(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) return null;
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || "interact".equals(clip.getName())) return null;
        HumanoidArm arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        return arm != null ? arm : PunchyAnimationManager.getSourceArm();
    }

    private boolean foregroundOwnsBothArms() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) return false;
        String name = clip.getName();
        // Clips named hand_in or hand_out, or starting with those names plus an underscore, count
        // as two-handed while they play.
        if (name != null && (name.equals("hand_in") || name.equals("hand_out") || name.startsWith("hand_in_") || name.startsWith("hand_out_"))) {
            return true;
        }
        return PunchyAnimationManager.isDualHandedActive();
    }

    private static boolean clipTargetsArm(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || arm == null) return false;
        String token = arm == HumanoidArm.LEFT ? "leftarm" : "rightarm";
        // Track names are compared with underscores removed and in lower case, so "left_arm" and
        // "LeftArm" both match "leftarm".
        return clip.getTracks().keySet().stream()
                .filter(name -> name != null)
                .map(name -> name.replace("_", "").toLowerCase(Locale.ROOT))
                .anyMatch(name -> name.contains(token));
    }

    public boolean isTimelineEffectActive(String effect, float partialTicks) {
        // Uses the un-interpolated motion weight, so the loop clip is consulted once the weight
        // passes 0.5.
        AnimationClip clip = motionWeight > 0.5F && loopClip != null ? loopClip : idleClip;
        if (clip == null || effect == null || !clip.hasEffectAny(effect)) return false;
        float phase = Mth.lerp(partialTicks, previousPhaseSeconds, phaseSeconds);
        float time = authoredClipTime(clip, phase);
        float length = clip.getLength();
        if (length > 0.0F) {
            // Wraps into [0, length); with length 2.0 a time of 5.0 becomes 1.0, and -0.5 becomes
            // 1.5.
            time %= length;
            if (time < 0.0F) time += length;
        }
        return clip.isEffectActive(effect, time);
    }

    public boolean isDualHandedActive(float partialTicks) {
        return isTimelineEffectActive("dual_handed", partialTicks)
                || isTimelineEffectActive("dual_handed_if_has_off_item", partialTicks);
    }

    private static float authoredClipTime(AnimationClip clip, float phase) {
        if (clip == null) return phase;
        // The speed is looked up at the unscaled phase and then multiplies the whole phase.
        return phase * authoredSpeed(clip, phase);
    }

    // The last "anim_speed_<n>" timeline effect reached wins; otherwise the clip's own speed multiplier applies.
    private static float authoredSpeed(AnimationClip clip, float phase) {
        if (clip == null) return 1.0F;
        // Effects are read at the phase wrapped into the clip, so speed changes repeat each cycle.
        float localPhase = phase;
        if (clip.getLength() > 0.0F) {
            localPhase %= clip.getLength();
            if (localPhase < 0.0F) localPhase += clip.getLength();
        }
        float resolvedSpeed = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
            for (String effect : entry.getValue()) {
                if (effect == null) continue;
                String token = effect.trim().toLowerCase(Locale.ROOT);
                if (!token.startsWith("anim_speed_")) continue;
                try {
                    // Accepts a comma as the decimal mark: "anim_speed_1,5" parses to 1.5, and
                    // "anim_speed_8" is clamped to 5.5; tokens that fail to parse are skipped.
                    float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
                    if (Float.isFinite(parsed)) resolvedSpeed = Mth.clamp(parsed, 0.5F, 5.5F);
                } catch (NumberFormatException ignored) {}
            }
        }
        return Float.isNaN(resolvedSpeed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : resolvedSpeed;
    }

    private static float smoothStep(float value) {
        // Input is clamped to [0, 1]; 0.25 maps to 0.15625 and 0.5 stays 0.5.
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
    private static float radians(float degrees) { return (float) Math.toRadians(degrees); }

    private void traceMountSample(String phase, String boneName, float time, float length,
                                  PoseHandler.ExternalPose sampled, ArmPose mount, ArmPose riding) {
        // Only left_arm and camera samples update their bucket, once per tenth of a second of
        // mount time.
        if (!"left_arm".equals(boneName) && !"camera".equals(boneName)) return;
        int bucket = (int) Math.floor(time * 10.0F);
        boolean camera = "camera".equals(boneName);
        int previousBucket = camera ? lastMountCameraTraceBucket : lastMountArmTraceBucket;
        if (bucket == previousBucket) return;
        if (camera) lastMountCameraTraceBucket = bucket;
        else lastMountArmTraceBucket = bucket;
    }

    private static String vector(Vector3f vector) {
        return vector == null ? "null" : String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]", vector.x, vector.y, vector.z);
    }

    /**
     * Legacy poses are broken into translation, ZYX Euler angles converted to degrees, and scale,
     * so they blend like authored poses.
     */
    private static ArmPose armPose(PoseHandler.ExternalPose pose) {
        if (pose.isLegacy()) {
            Matrix4f transform = pose.legacyTransform();
            Vector3f position = transform.getTranslation(new Vector3f());
            Vector3f radians = transform.getUnnormalizedRotation(new Quaternionf()).normalize().getEulerAnglesZYX(new Vector3f());
            return new ArmPose(position, radians.mul(Mth.RAD_TO_DEG), transform.getScale(new Vector3f()));
        }
        return new ArmPose(pose.position(), pose.rotationDegrees(), pose.scale());
    }

    /**
     * Interpolates from identity: translation scaled by t, rotation slerped from the unit
     * quaternion, and scale lerped from 1. A null source gives identity.
     */
    private static Matrix4f blendLegacyMatrixFromIdentity(Matrix4f source, float progress) {
        if (source == null) return new Matrix4f();
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        Vector3f position = source.getTranslation(new Vector3f()).mul(t);
        Quaternionf rotation = new Quaternionf().slerp(source.getUnnormalizedRotation(new Quaternionf()).normalize(), t);
        Vector3f scale = new Vector3f(1.0F, 1.0F, 1.0F).lerp(source.getScale(new Vector3f()), t);
        return new Matrix4f().translate(position).rotate(rotation).scale(scale);
    }
    private static ArmPose blendArmPose(ArmPose from, ArmPose to, float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        return new ArmPose(
                new Vector3f(from.position).lerp(to.position, t),
                lerpRotation(from.rotation, to.rotation, t),
                new Vector3f(from.scale).lerp(to.scale, t));
    }
    private static Vector3f lerpRotation(Vector3f from, Vector3f to, float progress) { return new Vector3f(lerpDegrees(from.x, to.x, progress), lerpDegrees(from.y, to.y, progress), lerpDegrees(from.z, to.z, progress)); }
    /**
     * Takes the shortest way round: from 170 to -170 the delta -340 becomes +20, so t = 1 gives
     * 190 instead of sweeping 340 degrees.
     */
    private static float lerpDegrees(float from, float to, float progress) { float delta = (to - from) % 360.0F; if (delta > 180.0F) delta -= 360.0F; else if (delta < -180.0F) delta += 360.0F; return from + delta * Mth.clamp(progress, 0.0F, 1.0F); }

    /**
     * Builds a signature from motion, foreground arm, mount flag, clip speeds and riding effects,
     * and stores it only when it differs from the last one.
     */
    private void trace(AbstractHorse horse, MotionState motion, HumanoidArm foregroundArm) {
        float phase = phaseSeconds;
        float idleSpeed = authoredSpeed(idleClip, phase);
        float loopSpeed = authoredSpeed(loopClip, phase);
        boolean ridingDual = isDualHandedActive(1.0F);
        boolean ridingTuningDisabled = isTimelineEffectActive("disable_arm_tuning", 1.0F);
        String signature = motion.moving + "|" + foregroundArm + "|" + foregroundOwnsBothArms()
                + "|mount=" + mountTransitionActive
                + "|" + idleSpeed + "|" + loopSpeed
                + "|" + ridingDual + "|" + ridingTuningDisabled;
        if (signature.equals(lastTraceSignature)) return;
        lastTraceSignature = signature;
    }

    /**
     * Besides the moving flag, holds which test fired and the measured squared speed.
     */
    private record MotionState(boolean moving, boolean byVelocity, boolean byInput, double speedSq) {}
    /**
     * Rotation is in degrees; identity has zero offset and rotation and unit scale.
     */
    private record ArmPose(Vector3f position, Vector3f rotation, Vector3f scale) { private static ArmPose identity() { return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1)); } }
}
