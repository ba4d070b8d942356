/*
 * Simulates a damped two-axis pendulum sway for held items and turns it into a matrix that is
 * multiplied onto a render pose. updateFrame samples the player's view angles, walk animation,
 * vertical velocity, ground contact and shader status once per frame into shared frame fields and
 * bumps frameId. computeAppliedMatrix then advances one State per (arm, channel) at most once per
 * frameId, interpolates its angles with partialTicks and builds a rotation about a pivot. applyTo
 * multiplies the result into a PoseStack and records it so getLastAppliedMatrix can return it for
 * the same frame. updateFrame must run first each frame, because frameValid gates all output.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.render.ToolTuning.PhysicsMode;
import punchy.client.render.ToolTuning.PhysicsSettings;
import punchy.client.state.MovementStateMachine;

/**
 * All state lives on the single INSTANCE returned by get(), in plain mutable fields read and
 * written with no synchronization.
 */
public class PendulumPhysics {
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();

    /**
     * Mutable global defaults; resolveSettings copies them on every computeAppliedMatrix call, so
     * a change takes effect on the next call.
     */
    public static float PENDULUM_LIMIT_DEG = 55.0f;
    public static float PENDULUM_FORCE = 0.75f;
    public static float PENDULUM_SPEED = 16.0f;
    public static float PENDULUM_CAMERA_SENS = 0.30f;
    public static float PENDULUM_GRAVITY = 25.0f;
    public static float PENDULUM_MOTION_SENS = 0.20f;

    /**
     * NaN means no previous sample; updateFrame then seeds them from the current reading, so the
     * first frame has zero look delta.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    private long lastUpdateTime = System.nanoTime();

    /**
     * Per-frame snapshot written by updateFrame and read by every State.update in that frame, so
     * all arms and channels integrate identical inputs.
     */
    private float frameDt;
    private float frameYawDelta;
    private float framePitchDelta;
    private float framePitch;
    private float frameWalkSpeed;
    private float frameWalkPos;
    private float frameVelY;
    private boolean frameOnGround;
    private boolean frameShaderActive;
    private boolean frameValid;
    /**
     * Incremented by each successful updateFrame; States compare their lastFrameId with it so they
     * step once per frame however many times computeAppliedMatrix is called.
     */
    private long frameId = 0L;
    private Boolean lastLoggedShaderState;

    /**
     * Both maps use the same key, but lastApplied is only written by applyTo under the "default"
     * channel.
     */
    private final HashMap<StateKey, State> states = new HashMap<>();
    private final HashMap<StateKey, Matrix4f> lastApplied = new HashMap<>();

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * A null player clears all simulation state and invalidates the frame, so computeAppliedMatrix
     * returns null until a player is seen again.
     */
    public void updateFrame(LocalPlayer player, float partialTicks) {
        if (player == null) {
            reset();
            return;
        }

        long now = System.nanoTime();
        // Seconds elapsed since the previous call, from the monotonic nanosecond clock.
        float dt = (now - lastUpdateTime) / 1_000_000_000f;
        lastUpdateTime = now;
        // A zero or negative interval leaves frameId unchanged, so no State steps twice on the
        // same inputs.
        if (dt <= 0f) {
            return;
        }
        // Caps the step at one thirtieth of a second so a stall is integrated as one short step: a
        // 0.5 s pause becomes dt 0.0333.
        if (dt > 0.033333335f) {
            dt = 0.033333335f;
        }

        float yaw = player.getViewYRot(partialTicks);
        float pitch = player.getViewXRot(partialTicks);

        if (Float.isNaN(lastYaw)) {
            lastYaw = yaw;
        }
        if (Float.isNaN(lastPitch)) {
            lastPitch = pitch;
        }

        // Yaw wraps so crossing the ±180 seam gives a small delta: yaw going from 179 to -179
        // yields 2, not -358. Pitch is not wrapped.
        float yawDelta = Mth.wrapDegrees(yaw - lastYaw);
        float pitchDelta = pitch - lastPitch;

        lastYaw = yaw;
        lastPitch = pitch;

        frameWalkSpeed = player.walkAnimation.speed();
        frameWalkPos = player.walkAnimation.position();
        frameVelY = (float) player.getDeltaMovement().y;
        frameOnGround = player.onGround();

        // Sampled every frame; in computeAppliedMatrix it flips the roll sign and selects fixed
        // axes instead of camera-derived ones.
        frameShaderActive = detectShaderStateStable();
        if (lastLoggedShaderState == null || lastLoggedShaderState != frameShaderActive) {
            lastLoggedShaderState = frameShaderActive;
        }

        frameDt = dt;
        frameYawDelta = yawDelta;
        framePitchDelta = pitchDelta;
        framePitch = pitch;
        frameValid = true;
        frameId++;
    }

    /**
     * Post-multiplies the current pose by the pendulum matrix; a NONE mode, a missing pose, no
     * valid frame or a null arm leave the stack untouched.
     */
    public void applyTo(PoseStack poseStack,
                        PhysicsMode mode,
                        Vector3f pivot,
                        PhysicsSettings overrides,
                        HumanoidArm arm,
                        float partialTicks) {
        if (poseStack == null || mode == null || mode == PhysicsMode.NONE) {
            return;
        }

        Matrix4f applied = computeAppliedMatrix(new Matrix4f(poseStack.last().pose()),
                mode,
                pivot,
                overrides,
                arm,
                partialTicks,
                "default");
        if (applied == null) {
            return;
        }
        poseStack.last().pose().mul(applied);
        // The normal matrix is rebuilt as the inverse-transpose of the new pose's 3x3 part so
        // lighting normals follow the swung geometry.
        poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());
        // Stamping the State with the current frameId is what lets getLastAppliedMatrix hand this
        // matrix out during this frame only.
        StateKey stateKey = new StateKey(arm, "default");
        lastApplied.put(stateKey, applied);
        State state = states.get(stateKey);
        if (state != null) {
            state.lastAppliedFrameId = frameId;
        }
    }

    /**
     * Uses the "default" channel and a reference pitch of 0.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose,
                                         PhysicsMode mode,
                                         Vector3f pivot,
                                         PhysicsSettings overrides,
                                         HumanoidArm arm,
                                         float partialTicks) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, "default", 0.0F);
    }

    /**
     * Uses a reference pitch of 0.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose,
                                         PhysicsMode mode,
                                         Vector3f pivot,
                                         PhysicsSettings overrides,
                                         HumanoidArm arm,
                                         float partialTicks,
                                         String stateChannel) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, stateChannel, 0.0F);
    }

    /**
     * Returns null when nothing should be applied, identity when the input pose, the simulation or
     * the output is non-finite or the swing is zero, and otherwise a rotation about the pivot
     * meant to be multiplied on the right of currentPose.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose,
                                         PhysicsMode mode,
                                         Vector3f pivot,
                                         PhysicsSettings overrides,
                                         HumanoidArm arm,
                                         float partialTicks,
                                         String stateChannel,
                                         float referencePitchDeg) {
        if (currentPose == null || mode == null || mode == PhysicsMode.NONE) {
            return null;
        }
        if (!frameValid || arm == null) {
            return null;
        }
        // A non-finite pose yields identity before the State is created or stepped.
        if (!isFiniteMatrix(currentPose)) {
            return new Matrix4f();
        }

        ResolvedSettings settings = resolveSettings(overrides);
        // Null or blank channels fold into "default", sharing the State that applyTo uses.
        StateKey stateKey = new StateKey(arm, stateChannel == null || stateChannel.isBlank() ? "default" : stateChannel);
        State state = states.computeIfAbsent(stateKey, k -> new State());

        // Steps once per frame; if several callers use the same key in one frame, only the first
        // caller's settings and referencePitchDeg drive the step.
        if (state.lastFrameId != frameId) {
            state.update(frameDt,
                    frameYawDelta,
                    framePitchDelta,
                    framePitch,
                    referencePitchDeg,
                    frameWalkSpeed,
                    frameWalkPos,
                    frameVelY,
                    frameOnGround,
                    settings,
                    arm);
            state.lastFrameId = frameId;
        }
        // NaN or infinity anywhere in the state zeroes it and marks the frame handled so it is not
        // stepped again this frame.
        if (!state.isFinite()) {
            state.resetDynamic();
            state.lastFrameId = frameId;
        }

        // Blends previous and current step angles: prev 2, current 6 and partialTicks 0.25 give 3
        // degrees.
        float rotX = Mth.lerp(partialTicks, state.prevAngleX, state.angleX);
        float rotZ = Mth.lerp(partialTicks, state.prevAngleZ, state.angleZ);

        // Forward mode drops the roll and keeps only the fore-aft swing.
        if (mode == PhysicsMode.FORWARD_PENDULUM) {
            rotZ = 0f;
        }

        // The shader flip and invert both negate roll, so with both active roll keeps its sign
        // while the X swing is negated.
        if (frameShaderActive) {
            rotZ = -rotZ;
        }

        if (settings.invert) {
            rotX = -rotX;
            rotZ = -rotZ;
        }

        if (!Float.isFinite(rotX)
                || !Float.isFinite(rotZ)
                || !Float.isFinite(state.angleX)
                || !Float.isFinite(state.angleZ)
                || !Float.isFinite(state.velocityX)
                || !Float.isFinite(state.velocityZ)) {
            state.resetDynamic();
            return new Matrix4f();
        }

        // No swing means identity and skips the matrix work below.
        if (rotX == 0 && rotZ == 0) {
            return new Matrix4f();
        }

        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;

        // The pivot is given in the pose's local space; transformPosition carries it into the
        // space the pose maps into.
        Vector3f pivotWorld = new Vector3f(pivotX, pivotY, pivotZ);
        currentPose.transformPosition(pivotWorld);

        // rigidPose keeps only translation and normalized rotation, dropping scale. When the pose
        // is rigid, pose times result equals worldPendulum times pose, so the swing happens in
        // output space around pivotWorld rather than about the local axes.
        Vector3f translation = currentPose.getTranslation(new Vector3f());
        Quaternionf rotation = currentPose.getUnnormalizedRotation(new Quaternionf());
        // A near-zero quaternion cannot be normalized, so it falls back to no rotation.
        if (rotation.lengthSquared() < 1e-8f) {
            rotation.identity();
        } else {
            rotation.normalize();
        }

        Matrix4f rigidPose = new Matrix4f().translationRotate(translation, rotation);
        Matrix4f worldPendulum = new Matrix4f();

        // Translate to the pivot, rotate, translate back: a rotation about pivotWorld. At the
        // origin both translations are skipped since they would do nothing.
        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(pivotWorld);
        }

        // With shaders active the swing uses the fixed Z and X axes of the output space.
        if (frameShaderActive) {
            if (rotZ != 0) {
                worldPendulum.rotateZ((float) Math.toRadians(rotZ));
            }
            if (rotX != 0) {
                worldPendulum.rotateX((float) Math.toRadians(rotX));
            }
        } else {
            // Otherwise the axes come from this frame's yaw and pitch. At yaw 0 and pitch 0,
            // forward is (0, 0, 1) and the horizontal axis is (-1, 0, 0).
            float yawRad = (float) Math.toRadians(lastYaw);
            float pitchRad = (float) Math.toRadians(framePitch);

            float cosPitch = Mth.cos(pitchRad);
            Vector3f cameraForward = new Vector3f(
                    -Mth.sin(yawRad) * cosPitch,
                    -Mth.sin(pitchRad),
                    Mth.cos(yawRad) * cosPitch);
            // Both vectors have length 1 for any finite yaw and pitch, so these fallbacks only
            // guard numerical collapse.
            if (cameraForward.lengthSquared() < 1e-6f) {
                cameraForward.set(0, 0, 1);
            } else {
                cameraForward.normalize();
            }

            Vector3f cameraRight = new Vector3f(-Mth.cos(yawRad), 0, -Mth.sin(yawRad));
            if (cameraRight.lengthSquared() < 1e-6f) {
                cameraRight.set(1, 0, 0);
            } else {
                cameraRight.normalize();
            }

            // JOML rotate post-multiplies, so the matrix is T·Rforward·Rright·T⁻¹ and the swing
            // about the horizontal axis acts on points before the roll.
            if (rotZ != 0) {
                worldPendulum.rotate((float) Math.toRadians(rotZ), cameraForward.x, cameraForward.y, cameraForward.z);
            }
            if (rotX != 0) {
                worldPendulum.rotate((float) Math.toRadians(rotX), cameraRight.x, cameraRight.y, cameraRight.z);
            }
        }

        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(-pivotWorld.x, -pivotWorld.y, -pivotWorld.z);
        }

        // Conjugating by the rigid pose re-expresses the output-space rotation in local
        // coordinates, ready to be post-multiplied onto the pose.
        Matrix4f result = new Matrix4f(rigidPose)
                .invert()
                .mul(worldPendulum)
                .mul(rigidPose);

        return isFiniteMatrix(result) ? result : new Matrix4f();
    }

    /**
     * Null or any NaN or infinite element among all sixteen fails.
     */
    private static boolean isFiniteMatrix(Matrix4f matrix) {
        if (matrix == null) {
            return false;
        }
        return Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01()) && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
                && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11()) && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
                && Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21()) && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
                && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31()) && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
    }

    /**
     * The Iris API answer wins when available; otherwise the vanilla shader-transparency flag is
     * used, and any throwable from it counts as no shader.
     */
    private static boolean detectShaderStateStable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }

        Boolean irisState = queryIrisShaderPackInUse();
        if (irisState != null) {
            return irisState;
        }

        try {
            return Minecraft.useShaderTransparency();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up the Iris API reflectively under two package names, each in turn. Returns null when
     * neither class loads, a call throws, or the value is not a Boolean, so the caller falls back.
     */
    private static Boolean queryIrisShaderPackInUse() {
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object value = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (value instanceof Boolean b) {
                return b;
            }
        } catch (Throwable ignored) {
        }

        try {
            Class<?> apiClass = Class.forName("net.coderbot.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object value = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (value instanceof Boolean b) {
                return b;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Returns a copy, so callers cannot alter the stored matrix, and only when applyTo ran for
     * this arm's "default" channel in the current frame; otherwise null.
     */
    public Matrix4f getLastAppliedMatrix(HumanoidArm arm) {
        if (arm == null) {
            return null;
        }
        StateKey stateKey = new StateKey(arm, "default");
        State state = states.get(stateKey);
        if (state == null || state.lastAppliedFrameId != frameId) {
            return null;
        }
        Matrix4f m = lastApplied.get(stateKey);
        return m == null ? null : new Matrix4f(m);
    }

    private static float clampAngle(float value, float limit) {
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    /**
     * lastApplied is not cleared, but with the States gone getLastAppliedMatrix returns null for
     * every arm until applyTo runs again.
     */
    private void reset() {
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
        frameValid = false;
        frameId = 0L;
        states.clear();
    }

    /**
     * Starts from the static defaults and replaces each field whose override is non-null. Example:
     * only limitDegUp = 10 gives up 10, down 55 and limitDeg 55 under the stock defaults.
     */
    private static ResolvedSettings resolveSettings(PhysicsSettings overrides) {
        ResolvedSettings settings = new ResolvedSettings();
        settings.limitDeg = PENDULUM_LIMIT_DEG;
        settings.limitDegUp = PENDULUM_LIMIT_DEG;
        settings.limitDegDown = PENDULUM_LIMIT_DEG;
        settings.force = PENDULUM_FORCE;
        settings.speed = PENDULUM_SPEED;
        settings.cameraSens = PENDULUM_CAMERA_SENS;
        settings.gravity = PENDULUM_GRAVITY;
        settings.motionSens = PENDULUM_MOTION_SENS;
        settings.invert = false;

        boolean hasUpDown = false;
        boolean hasLimitDeg = false;
        if (overrides != null) {
            if (overrides.limitDeg != null) {
                settings.limitDeg = overrides.limitDeg;
                hasLimitDeg = true;
            }
            if (overrides.limitDegUp != null) {
                settings.limitDegUp = overrides.limitDegUp;
                hasUpDown = true;
            }
            if (overrides.limitDegDown != null) {
                settings.limitDegDown = overrides.limitDegDown;
                hasUpDown = true;
            }
            if (overrides.force != null) settings.force = overrides.force;
            if (overrides.speed != null) settings.speed = overrides.speed;
            if (overrides.cameraSens != null) settings.cameraSens = overrides.cameraSens;
            if (overrides.gravity != null) settings.gravity = overrides.gravity;
            if (overrides.motionSens != null) settings.motionSens = overrides.motionSens;
            if (overrides.invert != null) settings.invert = overrides.invert;
        }

        // Explicit scalar limitDeg must keep enforcing zero-limit locks.
        // Apply it to both directions only when up/down overrides were not provided.
        if (hasLimitDeg && !hasUpDown) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        } else if (!hasUpDown && settings.limitDeg > 0.0f) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        }
        // Any limit override makes zero limits meaningful as locks in State.update; without one,
        // zero limits disable clamping entirely.
        settings.hasExplicitAngularLimits = hasLimitDeg || hasUpDown;

        return settings;
    }

    /**
     * Built fresh on each resolveSettings call, so no settings persist between calls.
     */
    private static final class ResolvedSettings {
        float limitDeg;
        float limitDegUp;
        float limitDegDown;
        float force;
        float speed;
        float cameraSens;
        float gravity;
        float motionSens;
        boolean invert;
        boolean hasExplicitAngularLimits;
    }

    /**
     * Record equality compares the arm and the channel string, so equal channel names from
     * different callers share one State.
     */
    private record StateKey(HumanoidArm arm, String channel) { }

    /**
     * One pendulum per arm and channel: angles in degrees, velocities in degrees per second, with
     * prev angles kept for partialTicks interpolation.
     */
    private static final class State {
        private static final float WALK_TO_YAW = 18.0f;
        private static final float WALK_TO_PITCH = 16.0f;
        private static final float WALK_BOB_TO_YAW = 12.0f;
        private static final float WALK_MOTION_REFERENCE_RATE = 60.0f;
        private static final float JUMP_TO_PITCH = 36.0f;
        private static final float IMPACT_TO_PITCH = 42.0f;
        private static final float SHIELD_TO_PITCH = 30.0f;
        private static final float ACTION_ANIM_TO_PITCH = 34.0f;
        private static final float ACTION_ANIM_KICK_TO_PITCH = 220.0f;
        private static final float ACTION_ANIM_KICK_ANGLE = 1.8f;
        private static final float VERTICAL_DV_TO_PITCH = 460.0f;
        private static final float VERTICAL_IMPULSE_MAX = 120.0f;
        private static final float TAKEOFF_IMPULSE = 180.0f;
        private static final float LANDING_IMPULSE = 240.0f;
        private static final float TAKEOFF_ANGLE_KICK = 4.5f;
        private static final float LANDING_ANGLE_KICK = 6.0f;
        private static final float VERTICAL_VEL_TO_TARGET = 28.0f;
        private static final float VERTICAL_TARGET_MAX = 18.0f;
        private static final float VERTICAL_REFERENCE_DT = 1.0f / 60.0f;
        private static final float GROUND_TRANSITION_COOLDOWN_S = 0.08f;
        float angleX;
        float angleZ;
        float prevAngleX;
        float prevAngleZ;
        float velocityX;
        float velocityZ;
        /**
         * Previous samples of movement-state values; forces come from how much each changed since
         * the last step, not from their absolute values.
         */
        float lastOffsetX;
        float lastOffsetZ;
        float lastJumpValue;
        float lastImpactValue;
        float lastShieldImpactValue;
        float lastActionAnimValue;
        float lastVelY;
        boolean motionInitialized;
        boolean verticalInitialized;
        boolean prevOnGround = true;
        float groundTransitionCooldown;
        boolean hitLimitX;
        boolean hitLimitZ;
        /**
         * Starts at -1 so a new State never matches the current frameId and steps on first use.
         */
        long lastFrameId = -1L;
        long lastAppliedFrameId = -1L;

        /**
         * Covers every float that feeds the integration; the booleans cannot be non-finite.
         */
        boolean isFinite() {
            return Float.isFinite(angleX)
                    && Float.isFinite(angleZ)
                    && Float.isFinite(prevAngleX)
                    && Float.isFinite(prevAngleZ)
                    && Float.isFinite(velocityX)
                    && Float.isFinite(velocityZ)
                    && Float.isFinite(lastOffsetX)
                    && Float.isFinite(lastOffsetZ)
                    && Float.isFinite(lastJumpValue)
                    && Float.isFinite(lastImpactValue)
                    && Float.isFinite(lastShieldImpactValue)
                    && Float.isFinite(lastActionAnimValue)
                    && Float.isFinite(lastVelY)
                    && Float.isFinite(groundTransitionCooldown);
        }

        /**
         * Clearing the initialized flags makes the next update re-seed its previous samples
         * instead of reading the current values as one large jump. lastFrameId is left alone.
         */
        void resetDynamic() {
            angleX = 0f;
            angleZ = 0f;
            prevAngleX = 0f;
            prevAngleZ = 0f;
            velocityX = 0f;
            velocityZ = 0f;
            lastOffsetX = 0f;
            lastOffsetZ = 0f;
            lastJumpValue = 0f;
            lastImpactValue = 0f;
            lastShieldImpactValue = 0f;
            lastActionAnimValue = 0f;
            lastVelY = 0f;
            motionInitialized = false;
            verticalInitialized = false;
            prevOnGround = true;
            groundTransitionCooldown = 0f;
            hitLimitX = false;
            hitLimitZ = false;
            lastAppliedFrameId = -1L;
        }

        void update(float dt,
                    float yawDeltaDeg,
                    float pitchDeltaDeg,
                    float playerPitchDeg,
                    float referencePitchDeg,
                    float walkSpeed,
                    float walkPos,
                    float velY,
                    boolean onGround,
                    ResolvedSettings settings,
                    HumanoidArm arm) {
            // A non-finite reference pitch falls back to 0, so the target becomes the raw player
            // pitch.
            if (!Float.isFinite(referencePitchDeg)) {
                referencePitchDeg = 0.0f;
            }
            // At a limit, velocity is reversed to 10% and then quartered: 200 becomes -5.
            float rebound = 0.1f;
            float limitDamp = 0.25f;
            float dampingBase = 2.2f;
            float settleEps = 0.00025f;

            // Saved before any kick or integration so interpolation spans this whole step.
            prevAngleX = angleX;
            prevAngleZ = angleZ;

            MovementStateMachine machine = MovementStateMachine.get();
            float walkSprintForceScale = machine.getWalkAndSprintForceScale();
            float othersForceScale = machine.getRemainingProceduralForceScale();

            // Left/right look swings the pendulum as a z-roll, up/down look as an x-swing.
            // Walk/sprint scale applies only to walk and sprint motion;
            // the other scale applies to every remaining force.
            float yawForce = -yawDeltaDeg * settings.cameraSens * othersForceScale;
            // Example: a yaw delta of 2 with cameraSens 0.3 and scale 1 gives yawForce -0.6; with
            // force 0.75, inertia is 15 and velocityZ rises by 45. Pitch lacks the extra factor of
            // 5.
            float pitchForce = -pitchDeltaDeg * settings.cameraSens * othersForceScale;
            float inertia = settings.force * 20.0f;
            velocityZ -= yawForce * inertia * 5.0f;
            velocityX += pitchForce * inertia;

            MovementStateMachine moveState = MovementStateMachine.get();
            if (moveState != null) {
                float offsetX = moveState.getOffsetX();
                float offsetZ = moveState.getOffsetZ();
                float jumpValue = moveState.getJumpValue();
                float impactValue = moveState.getImpactValue();
                float shieldImpactValue = moveState.getShieldImpactValue();
                float actionAnimValue = moveState.getActionAnimValue(arm);
                float actionAnimKick = moveState.consumeActionAnimKick(arm);

                // The first sample seeds the previous values, so offsets already present produce
                // no kick.
                if (!motionInitialized) {
                    lastOffsetX = offsetX;
                    lastOffsetZ = offsetZ;
                    lastJumpValue = jumpValue;
                    lastImpactValue = impactValue;
                    lastShieldImpactValue = shieldImpactValue;
                    lastActionAnimValue = actionAnimValue;
                    motionInitialized = true;
                }

                float dOffsetX = offsetX - lastOffsetX;
                float dOffsetZ = offsetZ - lastOffsetZ;
                float dJump = (jumpValue - lastJumpValue) * othersForceScale;
                float dImpact = (impactValue - lastImpactValue) * othersForceScale;
                float dShield = (shieldImpactValue - lastShieldImpactValue) * othersForceScale;
                float dActionAnim = (actionAnimValue - lastActionAnimValue) * othersForceScale;
                lastOffsetX = offsetX;
                lastOffsetZ = offsetZ;
                lastJumpValue = jumpValue;
                lastImpactValue = impactValue;
                lastShieldImpactValue = shieldImpactValue;
                lastActionAnimValue = actionAnimValue;

                // Per-step offset changes are multiplied by a fixed 60, not divided by dt, to read
                // them as rates at a 60 fps reference.
                float walkYawVelocity = dOffsetX * WALK_MOTION_REFERENCE_RATE;
                float walkPitchVelocity = dOffsetZ * WALK_MOTION_REFERENCE_RATE;

                // A motionSens of zero disables walk, bob, jump, impact and shield forces; the
                // action-animation terms below still apply.
                if (settings.motionSens != 0.0f) {
                    float motionYaw = walkYawVelocity * WALK_TO_YAW * walkSprintForceScale;
                    float motionPitch = walkPitchVelocity * WALK_TO_PITCH * walkSprintForceScale
                            + dJump * JUMP_TO_PITCH
                            + dImpact * IMPACT_TO_PITCH
                            + dShield * SHIELD_TO_PITCH;

                    if (walkSpeed > 0.01f) {
                        // Bob follows the sine of the walk position, scaled by walk speed, and
                        // only counts once speed exceeds 0.01.
                        float walkBob = (float) Math.sin(walkPos * 1.1f) * walkSpeed * walkSprintForceScale;
                        motionYaw += walkBob * WALK_BOB_TO_YAW;
                    }

                    velocityZ -= motionYaw * settings.motionSens;
                    velocityX += motionPitch * settings.motionSens;
                }

                velocityX += dActionAnim * ACTION_ANIM_TO_PITCH;
                // The kick is consumed from the movement state and pushes both velocity and angle:
                // a kick of 1 adds 220 deg/s and 1.8 degrees.
                if (actionAnimKick != 0.0f) {
                    float scaledKick = actionAnimKick * othersForceScale;
                    velocityX += scaledKick * ACTION_ANIM_KICK_TO_PITCH;
                    angleX += scaledKick * ACTION_ANIM_KICK_ANGLE;
                }
            }

            // Vertical target weight never drops below 0.55, even when motionSens is zero or
            // small.
            float motionWeight = Math.max(0.55f, Math.abs(settings.motionSens));

            // The cooldown blocks another takeoff or landing kick for 0.08 s, so rapid ground
            // flicker does not stack kicks.
            if (groundTransitionCooldown > 0.0f) {
                groundTransitionCooldown = Math.max(0.0f, groundTransitionCooldown - dt);
            }

            // The first vertical sample only seeds state, so the initial velocity does not
            // register as a change.
            if (!verticalInitialized) {
                lastVelY = velY;
                prevOnGround = onGround;
                verticalInitialized = true;
            } else {
                float dVelY = velY - lastVelY;
                lastVelY = velY;

                // dtScale is 1 at 1/60 s, 0.5 at 1/30 s, and 1.25 at 1/240 s (clamped from 4). A
                // velocity drop of 0.08 at 60 fps gives an impulse of 36.8.
                float dtScale = Mth.clamp(VERTICAL_REFERENCE_DT / Math.max(dt, 0.0001f), 0.35f, 1.25f);
                // Vertical velocity changes push the pendulum, scaled by frame time
                // relative to a 60 fps reference.
                float verticalImpulse = Mth.clamp(-dVelY * VERTICAL_DV_TO_PITCH * dtScale, -VERTICAL_IMPULSE_MAX, VERTICAL_IMPULSE_MAX) * othersForceScale;
                velocityX += verticalImpulse;

                // Takeoff requires leaving the ground while moving up faster than 0.08; landing
                // needs only the ground transition.
                if (groundTransitionCooldown <= 0.0f && prevOnGround && !onGround && velY > 0.08f) {
                    // Takeoff kick.
                    angleX -= TAKEOFF_ANGLE_KICK * othersForceScale;
                    velocityX -= TAKEOFF_IMPULSE * othersForceScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                } else if (groundTransitionCooldown <= 0.0f && !prevOnGround && onGround) {
                    // Landing kick.
                    angleX += LANDING_ANGLE_KICK * othersForceScale;
                    velocityX += LANDING_IMPULSE * othersForceScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                }

                prevOnGround = onGround;
            }

            // Target pitch tracks the player's pitch relative to the reference, plus a lean from
            // vertical velocity: velY -0.5 gives 14, times 0.55 weight adds 7.7.
            float targetPitch = (playerPitchDeg - referencePitchDeg) * othersForceScale;

            float verticalTargetPitch = Mth.clamp(-velY * VERTICAL_VEL_TO_TARGET, -VERTICAL_TARGET_MAX, VERTICAL_TARGET_MAX) * othersForceScale;
            targetPitch += verticalTargetPitch * motionWeight;

            // A zero limit in one direction borrows the other: up 0 with down 20 clamps the target
            // to [-20, 20].
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float up = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                targetPitch = Mth.clamp(targetPitch, -down, up);
            }

            // Spring toward the target with gravity as stiffness; the roll springs back to zero at
            // 60% of that stiffness.
            float accelX = (targetPitch - angleX) * settings.gravity;
            float accelZ = (-angleZ) * (settings.gravity * 0.6f);

            // Higher speed means less damping: the default 16 gives 2.2 / 16 = 0.1375. The floor
            // avoids division by zero.
            float damping = dampingBase / Math.max(settings.speed, 0.001f);

            // Damping acts twice, as a linear term here and as the exponential decay below; angles
            // then use the already-updated velocity.
            velocityX += (accelX - velocityX * damping) * dt;
            velocityZ += (accelZ - velocityZ * damping) * dt;

            float decay = (float) Math.exp(-damping * dt);
            velocityX *= decay;
            velocityZ *= decay;

            angleX += velocityX * dt;
            angleZ += velocityZ * dt;

            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float limitUp = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float limitDown = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                // Roll uses the larger of the two pitch limits in both directions.
                float limitZ = Math.max(limitUp, limitDown);

                // Zero limits lock an axis only when they were set explicitly.
                if (settings.hasExplicitAngularLimits && limitUp == 0.0f && limitDown == 0.0f) {
                    angleX = 0.0f;
                    velocityX = 0.0f;
                }
                if (settings.hasExplicitAngularLimits && limitZ == 0.0f) {
                    angleZ = 0.0f;
                    velocityZ = 0.0f;
                }

                // Rebound only happens when the previous angle was strictly inside the range; an
                // angle that was already pinned stays clamped with its velocity unchanged.
                boolean crossedLimitX = prevAngleX > -limitDown && prevAngleX < limitUp;
                boolean crossedLimitZ = Math.abs(prevAngleZ) < limitZ;

                if (angleX > limitUp) {
                    angleX = limitUp;
                    if (crossedLimitX && velocityX > 0) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                } else if (angleX < -limitDown) {
                    angleX = -limitDown;
                    if (crossedLimitX && velocityX < 0) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                }

                if (angleZ > limitZ) {
                    angleZ = limitZ;
                    if (crossedLimitZ && velocityZ > 0) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                } else if (angleZ < -limitZ) {
                    angleZ = -limitZ;
                    if (crossedLimitZ && velocityZ < 0) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                }
            }

            // Snaps tiny residual motion to exact zero, so the zero check in computeAppliedMatrix
            // can return identity.
            if (Math.abs(angleX) < settleEps && Math.abs(velocityX) < settleEps) {
                angleX = 0f;
                velocityX = 0f;
            }
            if (Math.abs(angleZ) < settleEps && Math.abs(velocityZ) < settleEps) {
                angleZ = 0f;
                velocityZ = 0f;
            }
        }
    }
}
