/*
 * Drives procedural first-person arm motion from the local player's movement. A single shared
 * instance advances springs, blend weights and oscillator phases once per client tick, and render
 * code then asks it to add those motions to a JOML matrix. tick() snapshots the render-relevant
 * fields into a MotionFrame before and after updateSimulation and updateArmSwingTransforms. Each
 * public apply method interpolates between the two snapshots by partialTicks, writes the sample
 * into the live fields, applies its transform, and restores the tick-end values in a finally
 * block. The trigger methods only add spring velocity or set targets, which the next tick
 * integrates. A separate legacy jump spring advances per rendered frame on its own nanosecond
 * clock.
 */
package punchy.client.state;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Mutable singleton: all motion state lives in instance fields of INSTANCE. The public static
 * fields are tuning values that are read again on every tick or render call, so a change to them
 * takes effect on the next call without rebuilding any state.
 */
public class MovementStateMachine {
    /**
     * The only instance, returned by get(); every caller shares the same springs, phases and
     * snapshots.
     */
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    public static boolean APPLY_TO_ARMS = true;
    /**
     * Multiplies both root-offset targets in updateSimulation. A value of 0.5 halves the
     * full-forward target from -1.6 to -0.8, and it also lowers the movement magnitude that pushes
     * idleWeight toward 0.
     */
    public static float WALK_SCALE = 1.0f;
    /**
     * Gates the three debugUnderwaterSinkPose methods; when false they return immediately.
     */
    private static final boolean LOG_UNDERWATER_SINK_POSE = true;

    /**
     * Root offset reached at full input. A strafe value of ±1 targets offsetX ±1.5, and a
     * forward/back value of ±1 targets offsetZ ∓1.6, so forward is negative. WALK_SCALE is applied
     * afterwards.
     */
    private static final float FORWARD_OFFSET = 1.6f;
    private static final float STRAFE_OFFSET = 1.5f;
    private static final float SMOOTH = 0.3f;
    /**
     * Constants shared by the ticked and the legacy jump spring. Takeoff adds JUMP_IMPULSE
     * (negative) to the velocity, or half of it when the jump key is not held, and landing adds
     * LAND_IMPULSE (positive). The spring then returns the value to 0 with stiffness 75 and
     * damping 16. That is a damping ratio of about 16 / (2·√75) ≈ 0.92, so it settles with a
     * slight overshoot. The rendered offset and pitch are the value times JUMP_OFFSET_SCALE and
     * JUMP_ROT_SCALE.
     */
    public static float JUMP_IMPULSE = -2.8f;
    public static float LAND_IMPULSE = 2.4f;
    public static float JUMP_STIFFNESS = 75.0f;
    public static float JUMP_DAMPING = 16.0f;
    public static float JUMP_OFFSET_SCALE = 0.85f;
    public static float JUMP_ROT_SCALE = 1.65f;
    /**
     * Per-tick smoothing fraction for the look tilts and idleWeight. camLerp = 1 - (1 -
     * 0.45)^(dt·20), which is exactly 0.45 at the 0.05 s tick and gives the same response per
     * second if dt changes.
     */
    public static float CAMERA_TILT_SMOOTH = 0.45f;
    /**
     * Scales applied to the normalized yaw delta in degrees. A 30° turn within one tick normalizes
     * to 10, which gives a Y tilt target of -10 × 0.018 = -0.18 rad, a Z tilt target of 10 × 0.005
     * = 0.05 rad, and an arm tilt target of -10 × 0.03264 ≈ -0.326 rad, still inside the ±48°
     * clamp.
     */
    public static float CAMERA_YAW_TILT_Y_SCALE = 0.0036f * 5.0f;
    public static float CAMERA_YAW_TILT_Z_SCALE = 0.0010f * 5.0f;
    public static float CAMERA_YAW_ARM_TILT_Y_SCALE = 0.0255f * 1.28f;
    /**
     * Arm yaw-lag spring. Both its target and its integrated value are clamped to ±48° (in
     * radians). With stiffness 64 and damping 15, the damping ratio is 15 / (2·8) ≈ 0.94.
     */
    public static float CAMERA_YAW_ARM_TILT_MAX = (float) Math.toRadians(48.0);
    public static float CAMERA_YAW_ARM_TILT_STIFFNESS = 64.0f;
    public static float CAMERA_YAW_ARM_TILT_DAMPING = 15.0f;
    /**
     * Look timing. Yaw and pitch deltas are rescaled as if they were measured over 1/60 s. The
     * arm-tilt spring is integrated in slices of at most 1/120 s, which is six slices per 0.05 s
     * tick. A dt below 1e-4 s is raised to that floor, so the rescale never divides by zero.
     */
    private static final float CAMERA_LOOK_REFERENCE_DT = 1.0f / 60.0f;
    private static final float CAMERA_LOOK_SPRING_STEP_DT = 1.0f / 120.0f;
    private static final float CAMERA_LOOK_MIN_DT = 1.0e-4f;
    /**
     * Pitch-driven root motion. The offset target is the raw pitch in degrees times 0.01105, so
     * looking straight down at 90° gives about 0.99. The tilt target is the normalized pitch delta
     * times -0.027625.
     */
    public static float CAMERA_PITCH_OFFSET_SCALE = 0.01105f;
    public static float CAMERA_PITCH_TILT_X_SCALE = 0.027625f;
    /**
     * Impact spring constants. triggerSpearImpact adds 0.5 × 40 = 20 to its velocity,
     * triggerShieldBlockImpact adds 0.5 × 20 = 10, and triggerActionAnimation adds 0.5 × 20 = 10
     * to the chosen arm. Every spring then decays with stiffness 60 and damping 15.5, a damping
     * ratio of about 1.0, so it returns with almost no overshoot.
     */
    public static float SPEAR_CHARGE_IMPACT_SCALE = 0.5f;
    public static float IMPACT_STIFFNESS = 60.0f;
    public static float IMPACT_DAMPING = 15.5f;
    public static float SHIELD_BLOCK_IMPACT_SCALE = 0.5f;
    public static float SHIELD_IMPACT_STIFFNESS = 60.0f;
    public static float SHIELD_IMPACT_DAMPING = 15.5f;
    public static float ACTION_ANIM_IMPULSE_SCALE = 0.5f;
    public static float ACTION_ANIM_STIFFNESS = 60.0f;
    public static float ACTION_ANIM_DAMPING = 15.5f;
    /**
     * Idle sway strength and speed. applyRootSpaceMotion multiplies the idle phase by IDLE_SPEED
     * and every idle amplitude by IDLE_INTENSITY, which is 2.6 here.
     */
    public static float IDLE_INTENSITY = 2.0f * 1.3f;
    public static float IDLE_SPEED = 2.0f;
    /**
     * Idle balance boost and jitter. A triggered boost target of 1 decays at 1 per second, so it
     * reaches 0 after one second, while the applied boost eases toward it by 0.55 per tick. A
     * boost of 1 multiplies idle intensity by 1 + 3.3 = 4.3; the speed bonus of 0 leaves the phase
     * speed unchanged. Jitter draws a new random target every 0.35 to 0.80 s and eases toward it
     * by 0.35 per tick.
     */
    private static final float IDLE_BALANCE_INTENSITY_SCALE = 3.3f;
    private static final float IDLE_BALANCE_SPEED_BONUS = 0.0f;
    private static final float IDLE_BALANCE_DECAY = 1.0f;
    private static final float IDLE_BALANCE_RAMP = 0.55f;
    private static final float IDLE_BALANCE_JITTER_SCALE = 0.006f * 1.3f;
    private static final float IDLE_BALANCE_JITTER_RAMP = 0.35f;
    private static final float IDLE_BALANCE_JITTER_MIN = 0.35f;
    private static final float IDLE_BALANCE_JITTER_MAX = 0.80f;
    /**
     * Sprint blend timing. Each tick the blend covers dt / time of the remaining gap: 0.05 / 0.07
     * ≈ 0.71 when rising and 0.05 / 0.35 ≈ 0.14 when falling. The falling step is also squared, to
     * about 0.02, so sprint swing appears almost at once and fades slowly.
     */
    private static final float SPRINT_BLEND_IN_TIME = 0.07f;
    private static final float SPRINT_BLEND_OUT_TIME = 0.35f;
    /**
     * Sprint phase speed in radians per second, interpolated from 6.63 to 9.69 by
     * sprintSpeedFactor. Its target is walkAnimation speed × 1.6, clamped to 1, so a walk speed of
     * 0.625 already reaches the maximum. The 1.5-scaled amplitudes below shape the pitch, yaw,
     * roll, forward and up terms of computeSprintSwing.
     */
    private static final float SPRINT_SPEED_SCALE = 1.6f;
    private static final float SPRINT_PHASE_SPEED = 6.63f;
    private static final float SPRINT_PHASE_SPEED_MAX = 9.69f;
    private static final float SPRINT_PITCH_AMP = 0.090f * 1.5f;
    private static final float SPRINT_PITCH_AMP_2 = 0.040f * 1.5f;
    private static final float SPRINT_YAW_AMP = 0.025f * 1.5f;
    private static final float SPRINT_YAW_AMP_2 = 0.010f * 1.5f;
    private static final float SPRINT_ROLL_AMP = 0.035f * 1.5f;
    private static final float SPRINT_ROLL_AMP_2 = 0.015f * 1.5f;
    private static final float SPRINT_FWD_AMP = 2.4f * 1.5f;
    private static final float SPRINT_FWD_AMP_2 = 1.04f * 1.5f;
    private static final float SPRINT_FWD_PITCH_UP = 0.280f;
    private static final float SPRINT_INWARD_YAW = 0.030f * 1.5f;
    private static final float SPRINT_INWARD_ROLL = 0.020f * 1.5f;
    // Steady inward yaw while sprinting, in radians, independent of the swing oscillation.
    private static final float SPRINT_INWARD_YAW_STATIC = (float) Math.toRadians(25.0);
    private static final float SPRINT_UP_AMP = 0.080f * 1.5f;
    private static final float SPRINT_TILT_BOOST = 1.28f;
    /**
     * Walk blend timing. The blend rises by 0.05 / 0.35 ≈ 0.14 of the remaining gap per tick and
     * falls by (0.05 / 0.60)² ≈ 0.0069, so walk swing lingers well after movement stops. The phase
     * speed runs from 5.31 to 8.13 rad/s with walkSpeedFactor.
     */
    private static final float WALK_BLEND_IN_TIME = 0.35f;
    private static final float WALK_BLEND_OUT_TIME = 0.60f;
    private static final float WALK_PHASE_SPEED = 5.31f;
    private static final float WALK_PHASE_SPEED_MAX = 8.13f;
    private static final float WALK_PITCH_AMP = 0.085f;
    private static final float WALK_PITCH_AMP_2 = 0.035f;
    private static final float WALK_YAW_AMP = 0.030f;
    private static final float WALK_YAW_AMP_2 = 0.012f;
    private static final float WALK_ROLL_AMP = 0.038f;
    private static final float WALK_ROLL_AMP_2 = 0.016f;
    private static final float WALK_SIDE_AMP = 1.85f;
    private static final float WALK_SIDE_UP_AMP = 0.110f;
    private static final float WALK_UP_AMP = 0.060f;
    private static final float WALK_INWARD_YAW = 0.022f;
    private static final float WALK_INWARD_ROLL = 0.018f;
    private static final float WALK_TILT_BOOST = 1.22f;
    /**
     * Fall orbit timing. The blend step is 0.05 / 0.16 ≈ 0.31 when rising and 0.25 when falling.
     * The negative phase speeds make the phase decrease, so the orbit turns the opposite way from
     * the walk and sprint cycles.
     */
    private static final float FALL_ORBIT_BLEND_IN_TIME = 0.16f;
    private static final float FALL_ORBIT_BLEND_OUT_TIME = 0.20f;
    private static final float FALL_ORBIT_PHASE_SPEED = -5.4f;
    private static final float FALL_ORBIT_PHASE_SPEED_MAX = -8.8f;
    private static final float FALL_ORBIT_FWD_AMP = 1.17f;
    private static final float FALL_ORBIT_UP_AMP = 0.680f;
    private static final float FALL_ORBIT_PITCH_AMP = 0.140f;
    private static final float FALL_ORBIT_ROLL_AMP = 0.100f;
    /**
     * Flight pose layout. A speed below the MIN value gives no sway and a speed above MAX gives
     * full sway; for example, an elytra speed of 1.15 maps to (1.15 - 0.55) / 1.2 = 0.5. The pose
     * reaches full weight at blend 1 / 1.12 ≈ 0.89.
     */
    private static final float FLIGHT_POSE_BLEND_IN_TIME = 0.52f;
    private static final float FLIGHT_POSE_BLEND_OUT_TIME = 0.24f;
    private static final float ELYTRA_POSE_SPEED_MIN = 0.55f;
    private static final float ELYTRA_POSE_SPEED_MAX = 1.75f;
    private static final float CREATIVE_POSE_SPEED_MIN = 0.16f;
    private static final float CREATIVE_POSE_SPEED_MAX = 0.85f;
    private static final float FLIGHT_POSE_BACK_HIGH_SCALE = 1.12f;
    private static final float FLIGHT_POSE_INWARD_DEGREES = 35.0f;
    private static final float FLIGHT_POSE_SIDE = 0.0f;
    private static final float FLIGHT_POSE_FORWARD = 5.8f;
    private static final float FLIGHT_POSE_UP = -0.55f;
    private static final float FLIGHT_POSE_LIFT = 0.0f;
    private static final float FLIGHT_POSE_SWAY_SPEED = 1.15f;
    private static final float FLIGHT_POSE_SWAY_SIDE_AMP = 0.12f;
    private static final float FLIGHT_POSE_SWAY_UP_AMP = 0.012f;
    /**
     * Underwater sink pose. The blend moves linearly through approach by dt / time per tick:
     * rising takes 2.25 s (45 ticks of about 0.022), and falling takes 0.26 s (about 6 ticks of
     * about 0.19). The descend range maps a downward speed of 0 to 0.08 onto a 0 to 1 ramp.
     */
    private static final float UNDERWATER_SINK_POSE_BLEND_OUT_TIME = 0.26f;
    private static final float UNDERWATER_SINK_POSE_BLEND_IN_TIME = 2.25f;
    private static final float UNDERWATER_SINK_POSE_DESCEND_MIN = 0.0f;
    private static final float UNDERWATER_SINK_POSE_DESCEND_MAX = 0.08f;
    private static final float UNDERWATER_SINK_POSE_FORWARD = 4.6400003f;
    private static final float UNDERWATER_SINK_POSE_UP = 3.168f;
    private static final float UNDERWATER_SINK_POSE_SIDE = 0.6f;
    private static final float UNDERWATER_SINK_POSE_INWARD_YAW = (float) Math.toRadians(20.0);
    private static final float UNDERWATER_SINK_POSE_PITCH = -0.09f;
    private static final float UNDERWATER_SINK_POSE_ROLL = 0.03f;
    /**
     * Sync mode holds when a playing clip carries this effect name or another source in
     * isWalkArmSyncActive applies. Both arms then read slot 0 of every swing array and share one
     * phase. The scales damp swing and root motion, shrink walk rotations to 38%, and widen side
     * and up offsets.
     */
    private static final String SYNC_WALK_ARMS_EFFECT = "sync_walk_arms";
    private static final float SYNC_WALK_MOTION_SCALE = 0.70f;
    private static final float SYNC_ROOT_MOTION_SCALE = 0.75f;
    private static final float SYNC_WALK_ROTATION_SCALE = 0.38f;
    private static final float SYNC_WALK_SIDE_SCALE = 1.35f;
    private static final float SYNC_WALK_UP_SCALE = 1.12f;
    /**
     * Root offset eased toward the input-driven targets: offsetX comes from strafe input and
     * offsetZ from forward/back input.
     */
    private float offsetX;
    private float offsetZ;
    /**
     * Ticked jump spring, integrated in updateSimulation at 20 Hz and captured in MotionFrame.
     */
    private float jumpValue;
    private float jumpVelocity;
    /**
     * Legacy jump spring and its own takeoff/landing tracking, advanced by
     * updateLegacyJumpLandingFrame every rendered frame. applyRootSpaceMotion uses it only when
     * the new keyframe moves are disabled. These fields are not in MotionFrame, so render sampling
     * neither interpolates nor restores them.
     */
    private float legacyJumpValue;
    private float legacyJumpVelocity;
    private boolean legacyPrevOnGround = true;
    private int legacyAirborneTicks;
    private float legacyAirborneMaxFallDistance;
    private double legacyAirborneMinVy;
    private float legacyJumpLandTransitionCooldown;
    /**
     * Set at construction, so the first legacy frame measures a small dt instead of the time since
     * the epoch of nanoTime.
     */
    private long legacyJumpLastUpdateTime = System.nanoTime();
    /**
     * Legacy camera up vector, which stays world up (0, 1, 0) until the first legacy frame
     * computes it.
     */
    private float legacyCameraUpX;
    private float legacyCameraUpY = 1f;
    private float legacyCameraUpZ;
    /**
     * Spear impact spring and the arm it hits. The arm is cleared when the spring comes to rest,
     * and that turns applyImpactRootMotion off for unsynced arms.
     */
    private float impactValue;
    private float impactVelocity;
    private HumanoidArm impactArm;
    /**
     * Shield block spring and the arm that blocked; it is cleared the same way when the spring
     * comes to rest.
     */
    private float shieldImpactValue;
    private float shieldImpactVelocity;
    private HumanoidArm shieldImpactArm;
    /**
     * Per-arm action springs, with index 0 for LEFT and 1 for RIGHT. actionAnimKick counts the
     * triggers made since the last consumeActionAnimKick call for that arm.
     */
    private final float[] actionAnimValue = new float[2];
    private final float[] actionAnimVelocity = new float[2];
    private final float[] actionAnimKick = new float[2];
    /**
     * Ticked takeoff/landing tracking. prevOnGround holds the previous tick's grounded result. The
     * airborne fields collect the tick count, the largest fallDistance and the lowest vertical
     * velocity of the current air phase, and airborneJumped records whether the phase began with a
     * jump or an upward push.
     */
    private boolean prevOnGround = true;
    private int airborneTicks;
    private float airborneMaxFallDistance;
    private double airborneMinVy = 0.0D;
    private boolean airborneJumped;
    /**
     * True while grounded or during a short unjumped drop; walk and sprint targets and arrays only
     * advance while it is true.
     */
    private boolean animGrounded;
    /**
     * Fixed tick length passed by tick(). The swing integrators also fall back to it when sprintDt
     * is not positive.
     */
    private static final float TICK_DELTA_SECONDS = 0.05f;
    /**
     * Previous yaw and pitch. They are NaN until the first tick, which seeds them so that its
     * delta is zero rather than a jump from 0°.
     */
    private float lastCameraYaw = Float.NaN;
    private float lastCameraPitch = Float.NaN;
    /**
     * Smoothed look tilts. cameraArmTiltY is driven by its own spring velocity and is applied only
     * by applyCameraYawLagToArm.
     */
    private float cameraTiltY;
    private float cameraTiltZ;
    private float cameraArmTiltY;
    private float cameraArmTiltYVelocity;
    private float cameraPitchOffset;
    private float cameraPitchTiltX;
    /**
     * Orthonormal camera basis built each tick from yaw and clamped pitch; the root-space methods
     * translate and rotate along these axes.
     */
    private float cameraForwardX;
    private float cameraForwardY;
    private float cameraForwardZ;
    private float cameraRightX;
    private float cameraRightY;
    private float cameraRightZ;
    private float cameraUpX;
    private float cameraUpY;
    private float cameraUpZ;
    /**
     * Idle state. idleTime accumulates seconds, idleWeight eases toward 1 when standing still and
     * toward 0 when moving, and each arm has a boost and a jitter value plus their targets and
     * jitter timers.
     */
    private float idleTime;
    private float idleWeight;
    private float idleBoostLeft;
    private float idleBoostRight;
    private float idleBoostLeftTarget;
    private float idleBoostRightTarget;
    private float idleJitterLeft;
    private float idleJitterRight;
    private float idleJitterLeftTarget;
    private float idleJitterRightTarget;
    private float idleJitterLeftTimer;
    private float idleJitterRightTimer;
    /**
     * Separate random source for the jitter targets and timers.
     */
    private final RandomSource idleJitterRandom = RandomSource.create();
    /**
     * Sneak dip spring; updateSimulation sets its mode, ticks it, and applyRootSpaceMotion reads
     * its offset.
     */
    private final SneakSpringState sneakSpring = new SneakSpringState();
    /**
     * Set each tick while the player rides an AbstractBoat. applyToMatrix, applyRootSpaceMotion
     * and applyCameraLookToRoot then add nothing, and the walk, sprint, flight and sink targets
     * resolve to zero.
     */
    private boolean suppressWalkSway;
    /**
     * sprintTarget is the raw 0/1 goal and sprintBlend eases toward it. sprintPhase accumulates
     * radians without wrapping, so consecutive snapshots interpolate monotonically.
     */
    private float sprintBlend;
    private float sprintPhase;
    private float sprintPhaseVelocity;
    private float sprintTarget;
    /**
     * Per-arm sprint swing results, eased in computeSprintSwing during the tick and read back
     * unchanged at render time.
     */
    private final float[] sprintRotX = new float[2];
    private final float[] sprintRotY = new float[2];
    private final float[] sprintRotZ = new float[2];
    private final float[] sprintOffFwd = new float[2];
    private final float[] sprintOffUp = new float[2];
    /**
     * Per-arm gate for sprint lateral tilt. It starts open at 1 and eases toward 0 on arms whose
     * held item disables the tilt.
     */
    private final float[] sprintLateralGate = new float[]{1.0f, 1.0f};
    private float sprintSpeedFactor;
    /**
     * Last simulation dt, stored so the swing integrators, which run after updateSimulation, can
     * use it.
     */
    private float sprintDt;
    private float walkBlend;
    private float walkPhase;
    private float walkPhaseVelocity;
    /**
     * Per-arm walk swing results, eased in computeWalkSwing during the tick and read back at
     * render time.
     */
    private final float[] walkRotX = new float[2];
    private final float[] walkRotY = new float[2];
    private final float[] walkRotZ = new float[2];
    private final float[] walkOffSide = new float[2];
    private final float[] walkOffUp = new float[2];
    private float walkSpeedFactor;
    /**
     * Grounded result for the current tick, including the slime-block allowance.
     */
    private boolean isGrounded;
    /**
     * Fall orbit weight, phase and phase velocity; the phase only advances while the blend is
     * visible.
     */
    private float fallOrbitBlend;
    private float fallOrbitPhase;
    private float fallOrbitPhaseVelocity;
    private float fallOrbitSpeedFactor;
    private float flightPoseBlend;
    private float underwaterSinkPoseBlend;
    /**
     * Last values recorded by the underwater sink debug helpers, used to skip repeated records.
     */
    private float lastLoggedUnderwaterSinkTarget = Float.NaN;
    private float lastLoggedUnderwaterSinkBlend = Float.NaN;
    private String lastLoggedUnderwaterSinkReason;
    /**
     * Snapshots from the start and end of the latest tick; render calls interpolate from previous
     * to current.
     */
    private MotionFrame previousMotionFrame;
    private MotionFrame currentMotionFrame;
    /**
     * Reused interpolation target, so a render call allocates no frame. Its arrays are pre-sized
     * by MotionFrame.empty because interpolateInto writes into them.
     */
    private final MotionFrame renderSampleScratch = MotionFrame.empty();
    /**
     * Thresholds for telling a real jump or fall from a brief ground flicker. An air phase counts
     * as real when it lasts more than 1 tick, falls more than 0.05 blocks, or reaches a vertical
     * speed below -0.1. At takeoff, a vertical speed above 0.1 counts as a jump even without the
     * key. A fall of 3 or more blocks ends allowAirAdvance.
     */
    private static final double MICRO_AIR_VEL_EPS = 0.10;
    private static final double VEL_IMPULSE_THRESHOLD = 0.1;
    private static final int MICRO_AIR_TICKS_MAX = 1;
    private static final float LAND_FALLDIST_THRESHOLD = 0.05f;
    private static final float AIR_FREEZE_FALLDIST_THRESHOLD = 3.0f;
    private static final float JUMP_LAND_TRANSITION_COOLDOWN_S = 0.08f;

    /**
     * Set to 0.08 s after any ticked jump or land impulse. While it runs, both edges add nothing,
     * so a takeoff and landing less than two ticks apart do not stack impulses.
     */
    private float jumpLandTransitionCooldown;

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /**
     * Velocity accumulates, so repeated calls before the spring settles stack. The arm from the
     * latest call replaces any earlier one.
     */
    public void triggerSpearImpact(HumanoidArm arm) {
        this.impactArm = arm;
        this.impactVelocity += SPEAR_CHARGE_IMPACT_SCALE * 40.0f;
    }

    /**
     * Same pattern as the spear impact, with half the velocity per call (10 instead of 20).
     */
    public void triggerShieldBlockImpact(HumanoidArm arm) {
        this.shieldImpactArm = arm;
        this.shieldImpactVelocity += SHIELD_BLOCK_IMPACT_SCALE * 20.0f;
    }

    /**
     * Adds velocity to that arm's action spring and bumps its kick counter for
     * consumeActionAnimKick; a null arm is ignored.
     */
    public void triggerActionAnimation(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        int idx = arm == HumanoidArm.LEFT ? 0 : 1;
        this.actionAnimVelocity[idx] += ACTION_ANIM_IMPULSE_SCALE * 20.0f;
        this.actionAnimKick[idx] += 1.0f;
    }

    /**
     * Order matters. The previous snapshot must be taken before the simulation mutates state, and
     * the current one after the arm swing arrays are integrated; otherwise render interpolation
     * would mix data from two ticks. Without a player nothing runs, so the last two snapshots stay
     * as they were.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        this.previousMotionFrame = MotionFrame.capture(this);
        this.updateSimulation(client.player, TICK_DELTA_SECONDS);
        this.updateArmSwingTransforms();
        this.currentMotionFrame = MotionFrame.capture(this);
    }

    public void updateFrame(LocalPlayer player, float partialTicks) {
    }

    /**
     * Per-frame legacy jump spring. While the feature is off, or there is no player, it only
     * refreshes the timestamp, so the first active frame does not integrate the whole idle
     * interval.
     */
    public void updateLegacyJumpLandingFrame(LocalPlayer player) {
        if (!PunchyConfig.disableNewKeyframeMoves() || player == null) {
            this.legacyJumpLastUpdateTime = System.nanoTime();
            return;
        }
        // Wall-clock dt for this frame. A non-positive value, such as a repeated nanoTime reading,
        // skips the update without integrating.
        long now = System.nanoTime();
        float dt = (now - this.legacyJumpLastUpdateTime) / 1_000_000_000.0F;
        this.legacyJumpLastUpdateTime = now;
        if (dt <= 0.0F) {
            return;
        }
        dt = Math.min(dt, 1.0f / 30.0f); // cap to ~30fps

        // The legacy cooldown counts down in real frame time, independent of the ticked cooldown.
        if (this.legacyJumpLandTransitionCooldown > 0.0F) {
            this.legacyJumpLandTransitionCooldown = Math.max(0.0F, this.legacyJumpLandTransitionCooldown - dt);
        }

        // Pitch is clamped to ±89.5° so forward never becomes parallel to world up. The fallbacks
        // to +X and world up still guard the degenerate cross products, and up = right × forward
        // completes the basis.
        float pitch = Mth.clamp(player.getXRot(), -89.5F, 89.5F);
        Vec3 forward = Vec3.directionFromRotation(pitch, player.getYRot());
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0e-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        Vec3 up = right.cross(forward);
        if (up.lengthSqr() < 1.0e-6D) {
            up = new Vec3(0.0D, 1.0D, 0.0D);
        } else {
            up = up.normalize();
        }
        this.legacyCameraUpX = (float) up.x;
        this.legacyCameraUpY = (float) up.y;
        this.legacyCameraUpZ = (float) up.z;

        // On a slime block, a bounce can briefly clear onGround; the player still counts as
        // grounded while vertical speed stays within ±0.1 and no fall distance has built up.
        boolean slimeBelow = isStandingOnSlime(player);
        boolean onGround = player.onGround();
        if (!onGround && slimeBelow) {
            double vy = player.getDeltaMovement().y;
            if (Math.abs(vy) <= VEL_IMPULSE_THRESHOLD && player.fallDistance <= 0.0F) {
                onGround = true;
            }
        }

        // Takeoff edge: the air trackers are reset, then the full impulse is added if the jump key
        // is held, or half of it if the player merely rose faster than 0.1. Unlike the ticked
        // path, no takeoff impulse is added over a slime block, even with the key held.
        if (this.legacyPrevOnGround && !onGround) {
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0F;
            this.legacyAirborneMinVy = player.getDeltaMovement().y;
            boolean jumped = Minecraft.getInstance().options.keyJump.isDown();
            float jumpImpulse = jumped ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5F;
            if (!slimeBelow) {
                if (this.legacyJumpLandTransitionCooldown <= 0.0F && (jumped || player.getDeltaMovement().y > VEL_IMPULSE_THRESHOLD)) {
                    this.legacyJumpVelocity += jumpImpulse;
                    this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
            }
        } else if (!this.legacyPrevOnGround && onGround) {
            // Landing only kicks the spring after a real air phase. For example, stepping off a
            // ledge for a single tick with a 0.02-block fall and vy of -0.05 fails all three
            // tests, so no land impulse is added.
            boolean realAir = this.legacyAirborneTicks > MICRO_AIR_TICKS_MAX
                    || this.legacyAirborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                    || this.legacyAirborneMinVy < -VEL_IMPULSE_THRESHOLD;
            if (realAir && this.legacyJumpLandTransitionCooldown <= 0.0F) {
                float landImpulse = LAND_IMPULSE;
                if (slimeBelow) {
                    // On slime, the landing impulse scales with the fall: 0.35 of it at no fall,
                    // rising to full at 1 block. A 0.5-block fall gives 2.4 × (0.35 + 0.65 × 0.5)
                    // = 1.62.
                    float fallScale = Mth.clamp(this.legacyAirborneMaxFallDistance / 1.0F, 0.0F, 1.0F);
                    landImpulse *= 0.35F + 0.65F * fallScale;
                }
                this.legacyJumpVelocity += landImpulse;
                this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
            }
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0F;
            this.legacyAirborneMinVy = 0.0D;
        }

        // Records this frame's grounded result and, while airborne, extends the air-phase
        // statistics that the next landing edge checks.
        this.legacyPrevOnGround = onGround;
        if (!onGround) {
            this.legacyAirborneTicks++;
            this.legacyAirborneMaxFallDistance = Math.max(this.legacyAirborneMaxFallDistance, (float) player.fallDistance);
            this.legacyAirborneMinVy = Math.min(this.legacyAirborneMinVy, player.getDeltaMovement().y);
        }

        // Semi-implicit Euler: the velocity is updated first and the new velocity moves the value.
        // Both snap to zero once under 1e-4, so the spring reports an exact 0 at rest and
        // applyRootSpaceMotion skips its transform.
        float accel = -JUMP_STIFFNESS * this.legacyJumpValue - JUMP_DAMPING * this.legacyJumpVelocity;
        this.legacyJumpVelocity += accel * dt;
        this.legacyJumpValue += this.legacyJumpVelocity * dt;
        if (Math.abs(this.legacyJumpValue) < 1.0e-4F && Math.abs(this.legacyJumpVelocity) < 1.0e-4F) {
            this.legacyJumpValue = 0.0F;
            this.legacyJumpVelocity = 0.0F;
        }
    }

    /**
     * Before the first tick there is no snapshot, so the live state is captured and used as both
     * ends; the sample then equals the current values. The returned frame holds the tick-end
     * values that endRenderSample writes back.
     */
    private MotionFrame beginRenderSample(float partialTicks) {
        MotionFrame live = this.currentMotionFrame == null ? MotionFrame.capture(this) : this.currentMotionFrame;
        MotionFrame from = this.previousMotionFrame == null ? live : this.previousMotionFrame;
        MotionFrame.interpolateInto(from, live, partialTicks, this.renderSampleScratch);
        this.renderSampleScratch.applyTo(this);
        return live;
    }

    /**
     * Restores the tick-end values, arrays included, so the interpolated sample never becomes the
     * starting state of the next tick.
     */
    private void endRenderSample(MotionFrame live) {
        if (live != null) {
            live.applyTo(this);
        }
    }

    /**
     * Advances every ticked spring, blend and phase by dt from the player's state. It must run
     * before updateArmSwingTransforms in the same tick, because the swing integrators read
     * sprintDt, animGrounded and the blends it writes.
     */
    private void updateSimulation(LocalPlayer player, float dt) {
        // The root offset eases 1 - 0.7^(dt·20) of the way to its target each tick, which is 0.3
        // at dt 0.05. Expressing it as a power of dt keeps the response per second the same if dt
        // changes.
        float lerpBase = 0.70f;
        float lerpFactor = 1f - (float) Math.pow(lerpBase, dt * 20f);
        float camLerp = 1f - (float) Math.pow(1f - CAMERA_TILT_SMOOTH, dt * 20f);
        this.sprintDt = dt;
        float targetX = 0f;
        float targetZ = 0f;

        // Full forward input (1) gives targetZ -1.6, and full right-side strafe input (1) gives
        // targetX 1.5. Riding a boat turns on suppressWalkSway for the rest of the tick and the
        // render calls.
        if (player != null) {
            float forwardBack = Mth.clamp(player.zza, -1f, 1f);
            float strafe = Mth.clamp(player.xxa, -1f, 1f);
            targetX = strafe * STRAFE_OFFSET;
            targetZ = -forwardBack * FORWARD_OFFSET;
            this.suppressWalkSway = player.getVehicle() instanceof AbstractBoat;
        } else {
            this.suppressWalkSway = false;
        }

        targetX *= WALK_SCALE;
        targetZ *= WALK_SCALE;

        this.offsetX = Mth.lerp(lerpFactor, this.offsetX, targetX);
        this.offsetZ = Mth.lerp(lerpFactor, this.offsetZ, targetZ);

        float camLerpForCam = camLerp;
        if (player != null) {
            // The ticked cooldown runs down here, before this tick's takeoff and landing checks.
            if (this.jumpLandTransitionCooldown > 0.0F) {
                this.jumpLandTransitionCooldown = Math.max(0.0F, this.jumpLandTransitionCooldown - dt);
            }
            // Same basis construction as the legacy path. It is stored in fields because the fall
            // orbit, swing, impact, idle and look methods all move along these axes.
            float pitch = Mth.clamp(player.getXRot(), -89.5f, 89.5f);
            Vec3 forward = Vec3.directionFromRotation(pitch, player.getYRot());
            this.cameraForwardX = (float) forward.x;
            this.cameraForwardY = (float) forward.y;
            this.cameraForwardZ = (float) forward.z;
            Vec3 worldUp = new Vec3(0, 1, 0);
            Vec3 right = forward.cross(worldUp);
            if (right.lengthSqr() < 1.0e-6) {
                right = new Vec3(1, 0, 0);
            } else {
                right = right.normalize();
            }
            Vec3 up = right.cross(forward);
            if (up.lengthSqr() < 1.0e-6) {
                up = worldUp;
            } else {
                up = up.normalize();
            }
            this.cameraRightX = (float) right.x;
            this.cameraRightY = (float) right.y;
            this.cameraRightZ = (float) right.z;
            this.cameraUpX = (float) up.x;
            this.cameraUpY = (float) up.y;
            this.cameraUpZ = (float) up.z;
            // Grounded test with the same slime allowance as the legacy path; isGrounded is set
            // before any helper that reads it in this tick.
            boolean slimeBelow = isStandingOnSlime(player);
            boolean onGround = player.onGround();
            if (!onGround && slimeBelow) {
                double vy = player.getDeltaMovement().y;
                if (Math.abs(vy) <= VEL_IMPULSE_THRESHOLD && player.fallDistance <= 0.0F) {
                    onGround = true;
                }
            }
            this.isGrounded = onGround;

            // Takeoff edge. A slime block below only blocks the impulse when the jump key is not
            // held. airborneJumped marks the phase so that allowAirAdvance does not keep walk and
            // sprint running during a jump.
            if (this.prevOnGround && !onGround) {
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0F;
                this.airborneMinVy = player.getDeltaMovement().y;
                boolean jumped = Minecraft.getInstance().options.keyJump.isDown();
                this.airborneJumped = jumped || player.getDeltaMovement().y > VEL_IMPULSE_THRESHOLD;
                float jumpImpulse = jumped ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5f;
                if (!slimeBelow || jumped) {
                    if (this.jumpLandTransitionCooldown <= 0.0F && (jumped || player.getDeltaMovement().y > VEL_IMPULSE_THRESHOLD)) {
                        this.jumpVelocity += jumpImpulse;
                        this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                    }
                }
            } else if (!this.prevOnGround && onGround) {
                // Landing edge. The same real-air test and slime scaling apply as in the legacy
                // path, and the air trackers and airborneJumped reset for the next phase.
                boolean realAir = this.airborneTicks > MICRO_AIR_TICKS_MAX
                        || this.airborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                        || this.airborneMinVy < -VEL_IMPULSE_THRESHOLD;
                if (realAir && this.jumpLandTransitionCooldown <= 0.0F) {
                    float landImpulse = LAND_IMPULSE;
                    if (slimeBelow) {
                        float f = Mth.clamp(this.airborneMaxFallDistance / 1.0F, 0.0F, 1.0F);
                        landImpulse *= 0.35F + 0.65F * f;
                    }
                    this.jumpVelocity += landImpulse;
                    this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0F;
                this.airborneMinVy = 0.0D;
                this.airborneJumped = false;
            }

            this.prevOnGround = onGround;
            if (!onGround) {
                this.airborneTicks++;
                this.airborneMaxFallDistance = Math.max(this.airborneMaxFallDistance, (float) player.fallDistance);
                this.airborneMinVy = Math.min(this.airborneMinVy, player.getDeltaMovement().y);
            }

            // Walking off a ledge without jumping keeps animGrounded true until the fall reaches 3
            // blocks, so walk and sprint continue through small drops. A jump, or a longer fall,
            // freezes their arrays until landing.
            boolean allowAirAdvance = !this.isGrounded && !this.airborneJumped && this.airborneMaxFallDistance < AIR_FREEZE_FALLDIST_THRESHOLD;
            this.animGrounded = this.isGrounded || allowAirAdvance;

            // Underwater and not grounded; this branch fades walk and sprint out and keeps the
            // fall orbit target at 0.
            boolean submergedAirborne = isSubmergedWithoutGround(player);

            float fallOrbitTargetBlend = 0.0f;
            // The fall orbit target comes from downward speed, 0 at 0.04 and 1 at 0.89, with
            // fallDistance / 3 as a floor once it passes 0.15. A vertical velocity of -0.465 and a
            // fall of 1.5 blocks both give 0.5.
            if (PunchyConfig.enableFallArmAnimation()
                    && !onGround
                    && !submergedAirborne
                    && !player.isFallFlying()
                    && !this.suppressWalkSway) {
                float downwardSpeed = (float) Math.max(0.0D, -player.getDeltaMovement().y);
                fallOrbitTargetBlend = Mth.clamp((downwardSpeed - 0.04f) / 0.85f, 0.0f, 1.0f);
                if (player.fallDistance > 0.15f) {
                    fallOrbitTargetBlend = Math.max(
                            fallOrbitTargetBlend,
                            (float) Mth.clamp(player.fallDistance / 3.0D, 0.0D, 1.0D)
                    );
                }
            }
            // The step is dt / blendTime of the remaining gap. The speed factor follows the target
            // with the same step, so the orbit speeds up as the fall grows.
            float fallBlendTime = fallOrbitTargetBlend > this.fallOrbitBlend
                    ? FALL_ORBIT_BLEND_IN_TIME
                    : FALL_ORBIT_BLEND_OUT_TIME;
            float fallBlendStep = fallBlendTime <= 0.0f ? 1.0f : (dt / fallBlendTime);
            this.fallOrbitBlend = Mth.clamp(
                    this.fallOrbitBlend + (fallOrbitTargetBlend - this.fallOrbitBlend) * fallBlendStep,
                    0.0f,
                    1.0f
            );
            this.fallOrbitSpeedFactor = Mth.lerp(fallBlendStep, this.fallOrbitSpeedFactor, fallOrbitTargetBlend);
            // The phase only advances while the orbit is visible. Its velocity eases 1 -
            // 0.74^(dt·20), about 0.26 per tick, toward the target speed and is reset to 0 once
            // faded, so each fall starts the orbit from rest.
            if (this.fallOrbitBlend > 0.001f) {
                float targetFallPhase = Mth.lerp(this.fallOrbitSpeedFactor, FALL_ORBIT_PHASE_SPEED, FALL_ORBIT_PHASE_SPEED_MAX);
                float fallPhaseLerp = 1f - (float) Math.pow(0.74f, dt * 20f);
                this.fallOrbitPhaseVelocity = Mth.lerp(fallPhaseLerp, this.fallOrbitPhaseVelocity, targetFallPhase);
                this.fallOrbitPhase += this.fallOrbitPhaseVelocity * dt;
            } else {
                this.fallOrbitPhaseVelocity = 0f;
            }

            // The flight pose blend uses the same proportional step scheme, and the clamp keeps it
            // within 0 to 1.
            float flightPoseTargetBlend = resolveFlightPoseTargetBlend(player);
            float flightBlendTime = flightPoseTargetBlend > this.flightPoseBlend
                    ? FLIGHT_POSE_BLEND_IN_TIME
                    : FLIGHT_POSE_BLEND_OUT_TIME;
            float flightBlendStep = flightBlendTime <= 0.0f ? 1.0f : (dt / flightBlendTime);
            this.flightPoseBlend = Mth.clamp(
                    this.flightPoseBlend + (flightPoseTargetBlend - this.flightPoseBlend) * flightBlendStep,
                    0.0f,
                    1.0f
            );

            // The sink pose uses approach instead, a fixed step per tick, so it rises linearly
            // rather than slowing as it nears its target.
            float underwaterSinkTargetBlend = resolveUnderwaterSinkPoseTargetBlend(player);
            float underwaterSinkBlendTime = underwaterSinkTargetBlend > this.underwaterSinkPoseBlend
                    ? UNDERWATER_SINK_POSE_BLEND_IN_TIME
                    : UNDERWATER_SINK_POSE_BLEND_OUT_TIME;
            float underwaterSinkBlendStep = underwaterSinkBlendTime <= 0.0f ? 1.0f : (dt / underwaterSinkBlendTime);
            this.underwaterSinkPoseBlend = approach(
                    this.underwaterSinkPoseBlend,
                    underwaterSinkTargetBlend,
                    underwaterSinkBlendStep
            );
            debugUnderwaterSinkPoseBlend(player, underwaterSinkTargetBlend);

            // The first tick seeds the previous yaw so its delta is zero. wrapDegrees turns a
            // crossing from 359° to 1° into +2° rather than -358°.
            float yaw = player.getYRot();
            if (Float.isNaN(this.lastCameraYaw)) {
                this.lastCameraYaw = yaw;
            }
            float yawDelta = normalizeLookDelta(Mth.wrapDegrees(yaw - this.lastCameraYaw), dt);
            this.lastCameraYaw = yaw;
            float targetTiltY = -yawDelta * CAMERA_YAW_TILT_Y_SCALE;
            this.cameraTiltY = Mth.lerp(camLerpForCam, this.cameraTiltY, targetTiltY);
            float targetTiltZ = yawDelta * CAMERA_YAW_TILT_Z_SCALE;
            this.cameraTiltZ = Mth.lerp(camLerpForCam, this.cameraTiltZ, targetTiltZ);
            // The arm-lag target is clamped before the spring, and the spring clamps its own value
            // again in every substep.
            float targetArmTiltY = Mth.clamp(-yawDelta * CAMERA_YAW_ARM_TILT_Y_SCALE, -CAMERA_YAW_ARM_TILT_MAX, CAMERA_YAW_ARM_TILT_MAX);
            this.stepCameraArmTiltSpring(targetArmTiltY, dt);
            // Pitch is read unclamped here. No wrapping is needed because pitch stays within ±90°.
            pitch = player.getXRot();
            if (Float.isNaN(this.lastCameraPitch)) {
                this.lastCameraPitch = pitch;
            }
            float pitchDelta = normalizeLookDelta(pitch - this.lastCameraPitch, dt);
            this.lastCameraPitch = pitch;
            float targetPitchTiltX = -pitchDelta * CAMERA_PITCH_TILT_X_SCALE;
            this.cameraPitchTiltX = Mth.lerp(camLerpForCam, this.cameraPitchTiltX, targetPitchTiltX);
            float targetPitchOffset = pitch * CAMERA_PITCH_OFFSET_SCALE;
            this.cameraPitchOffset = Mth.lerp(camLerpForCam, this.cameraPitchOffset, targetPitchOffset);
            // The magnitude uses the offset targets after WALK_SCALE. Idle weight is 1 at rest and
            // falls to 0 at magnitude 0.2, so full forward input (magnitude 1.6) gives an idle
            // target of 0.
            float moveMag = Mth.sqrt(targetZ * targetZ + targetX * targetX);
            float idleTarget = 1f - Mth.clamp(moveMag / 0.2f, 0f, 1f);
            this.idleWeight = Mth.lerp(camLerpForCam, this.idleWeight, idleTarget);
            // Sneak: spring-based postura (mergulha e sobe com leve overshoot).
            boolean sneaking = player.isCrouching() || player.isShiftKeyDown();
            this.sneakSpring.setSneaking(sneaking);

            // Grounded branch: sprint and walk blends, speed factors and phases advance.
            // Underwater without ground they fade out instead, and in a jump or long fall none of
            // them change.
            if (this.animGrounded && !submergedAirborne) {
                boolean sprintAllowed = shouldApplySprintSwing(player);
                float walkSpeed = player.walkAnimation.speed();
                float targetSprint = sprintAllowed ? 1f : 0f;
                this.sprintTarget = targetSprint;
                // The falling step is squared, so with dt 0.05 the sprint blend drops by about 2%
                // of its remaining gap per tick but rises by 71%.
                float blendTime = targetSprint > this.sprintBlend ? SPRINT_BLEND_IN_TIME : SPRINT_BLEND_OUT_TIME;
                float blendStep = blendTime <= 0.0f ? 1.0f : (dt / blendTime);
                if (targetSprint < this.sprintBlend) {
                    blendStep *= blendStep;
                }
                this.sprintBlend = Mth.clamp(this.sprintBlend + (targetSprint - this.sprintBlend) * blendStep, 0f, 1f);
                // The sprint speed factor eases toward walkAnimation speed × 1.6, clamped to 1, at
                // the same step rate as the blend, and sets the phase speed between 6.63 and 9.69
                // rad/s.
                float targetSprintSpeed = sprintAllowed ? Mth.clamp(walkSpeed * SPRINT_SPEED_SCALE, 0f, 1f) : 0f;
                float sprintSpeedLerp = blendTime <= 0.0f ? 1.0f : (dt / blendTime);
                this.sprintSpeedFactor = Mth.lerp(sprintSpeedLerp, this.sprintSpeedFactor, targetSprintSpeed);
                float targetPhaseSpeed = Mth.lerp(this.sprintSpeedFactor, SPRINT_PHASE_SPEED, SPRINT_PHASE_SPEED_MAX);
                // The config adjustment is added to 1 and floored at 0, so an adjustment of -1 or
                // lower freezes the sprint phase and 0.5 runs it 1.5 times faster.
                float sprintSpeedAdjust = PunchyConfig.getSprintArmSwingSpeed();
                float speedScale = 1.0f + sprintSpeedAdjust;
                if (speedScale < 0.0f) {
                    speedScale = 0.0f;
                }
                targetPhaseSpeed *= speedScale;
                // The phase velocity eases 1 - 0.75^(dt·20), 0.25 per tick, toward its target, so
                // speed changes do not make the phase jump.
                float phaseLerp = 1f - (float) Math.pow(0.75, dt * 20f);
                this.sprintPhaseVelocity = Mth.lerp(phaseLerp, this.sprintPhaseVelocity, targetPhaseSpeed);
                this.sprintPhase += this.sprintPhaseVelocity * dt;

                // The walk drive uses whichever is larger, input magnitude or walk animation
                // speed, so the swing continues while the player is carried by momentum after
                // releasing the keys.
                float inputMag = Mth.sqrt(player.zza * player.zza + player.xxa * player.xxa);
                float walkAnim = player.walkAnimation.speed();
                float moveFactor = Mth.clamp(Math.max(inputMag, walkAnim), 0f, 1f);
                boolean walkAllowed = shouldApplyWalkSwing(player, moveFactor);
                float targetWalk = walkAllowed ? 1f : 0f;
                float walkBlendTime = targetWalk > this.walkBlend ? WALK_BLEND_IN_TIME : WALK_BLEND_OUT_TIME;
                float walkBlendStep = walkBlendTime <= 0.0f ? 1.0f : (dt / walkBlendTime);
                if (targetWalk < this.walkBlend) {
                    walkBlendStep *= walkBlendStep;
                }
                this.walkBlend = Mth.clamp(this.walkBlend + (targetWalk - this.walkBlend) * walkBlendStep, 0f, 1f);
                float walkSpeedLerp = walkBlendTime <= 0.0f ? 1.0f : (dt / walkBlendTime);
                float targetWalkSpeedFactor = walkAllowed ? moveFactor : 0f;
                this.walkSpeedFactor = Mth.lerp(walkSpeedLerp, this.walkSpeedFactor, targetWalkSpeedFactor);
                float walkTargetPhase = Mth.lerp(this.walkSpeedFactor, WALK_PHASE_SPEED, WALK_PHASE_SPEED_MAX);
                float walkPhaseLerp = 1f - (float) Math.pow(0.75, dt * 20f);
                this.walkPhaseVelocity = Mth.lerp(walkPhaseLerp, this.walkPhaseVelocity, walkTargetPhase);
                this.walkPhase += this.walkPhaseVelocity * dt;

                // Once the walk blend has faded and walking is not allowed, the whole walk state
                // is zeroed, so the next walk starts its arrays and phase velocity from rest.
                if (this.walkBlend <= 0.001f && !walkAllowed) {
                    this.walkBlend = 0f;
                    this.walkPhaseVelocity = 0f;
                    this.walkRotX[0] = 0f;
                    this.walkRotX[1] = 0f;
                    this.walkRotY[0] = 0f;
                    this.walkRotY[1] = 0f;
                    this.walkRotZ[0] = 0f;
                    this.walkRotZ[1] = 0f;
                    this.walkOffSide[0] = 0f;
                    this.walkOffSide[1] = 0f;
                    this.walkOffUp[0] = 0f;
                    this.walkOffUp[1] = 0f;
                }
            } else if (submergedAirborne) {
                float frozenBlend = 0f;
                float frozenSpeed = 0f;
                float fadeStep = Mth.clamp(dt / 0.22f, 0f, 1f);
                this.sprintTarget = 0f;
                this.sprintBlend = Mth.lerp(fadeStep, this.sprintBlend, frozenBlend);
                this.sprintSpeedFactor = Mth.lerp(fadeStep, this.sprintSpeedFactor, frozenSpeed);
                this.walkBlend = Mth.lerp(fadeStep, this.walkBlend, frozenBlend);
                this.walkSpeedFactor = Mth.lerp(fadeStep, this.walkSpeedFactor, frozenSpeed);
                if (this.sprintBlend <= 0.001f) {
                    this.sprintBlend = 0f;
                    this.sprintPhaseVelocity = 0f;
                }
                if (this.walkBlend <= 0.001f) {
                    this.walkBlend = 0f;
                    this.walkPhaseVelocity = 0f;
                }
            }
        } else {
            this.underwaterSinkPoseBlend = 0f;
        }

        // Idle time always accumulates. The boost targets decay linearly, and the applied boosts
        // chase them by 1 - 0.45^(dt·20), 0.55 per tick.
        this.idleTime += dt;
        if (this.idleBoostLeftTarget > 0f) {
            this.idleBoostLeftTarget = Math.max(0f, this.idleBoostLeftTarget - dt * IDLE_BALANCE_DECAY);
        }
        if (this.idleBoostRightTarget > 0f) {
            this.idleBoostRightTarget = Math.max(0f, this.idleBoostRightTarget - dt * IDLE_BALANCE_DECAY);
        }
        float boostLerp = 1f - (float) Math.pow(1f - IDLE_BALANCE_RAMP, dt * 20f);
        this.idleBoostLeft = Mth.lerp(boostLerp, this.idleBoostLeft, this.idleBoostLeftTarget);
        this.idleBoostRight = Mth.lerp(boostLerp, this.idleBoostRight, this.idleBoostRightTarget);
        updateIdleJitter(dt);

        // Ticked jump spring, integrated the same way as the legacy one but at the fixed tick dt.
        float accel = -JUMP_STIFFNESS * this.jumpValue - JUMP_DAMPING * this.jumpVelocity;
        this.jumpVelocity += accel * dt;
        this.jumpValue += this.jumpVelocity * dt;
        if (Math.abs(this.jumpValue) < 1.0e-4F && Math.abs(this.jumpVelocity) < 1.0e-4F) {
            this.jumpValue = 0.0F;
            this.jumpVelocity = 0.0F;
        }

        // When the spear impact spring settles, its arm is cleared too, so a later impact must
        // name its arm again.
        float impactAccel = -IMPACT_STIFFNESS * this.impactValue - IMPACT_DAMPING * this.impactVelocity;
        this.impactVelocity += impactAccel * dt;
        this.impactValue += this.impactVelocity * dt;
        if (Math.abs(this.impactValue) < 1.0e-4F && Math.abs(this.impactVelocity) < 1.0e-4F) {
            this.impactValue = 0.0F;
            this.impactVelocity = 0.0F;
            this.impactArm = null;
        }

        float shieldImpactAccel = -SHIELD_IMPACT_STIFFNESS * this.shieldImpactValue - SHIELD_IMPACT_DAMPING * this.shieldImpactVelocity;
        this.shieldImpactVelocity += shieldImpactAccel * dt;
        this.shieldImpactValue += this.shieldImpactVelocity * dt;
        if (Math.abs(this.shieldImpactValue) < 1.0e-4F && Math.abs(this.shieldImpactVelocity) < 1.0e-4F) {
            this.shieldImpactValue = 0.0F;
            this.shieldImpactVelocity = 0.0F;
            this.shieldImpactArm = null;
        }

        // Each arm's action spring settles independently; the kick counter is left for
        // consumeActionAnimKick to clear.
        for (int i = 0; i < 2; i++) {
            float actionAccel = -ACTION_ANIM_STIFFNESS * this.actionAnimValue[i] - ACTION_ANIM_DAMPING * this.actionAnimVelocity[i];
            this.actionAnimVelocity[i] += actionAccel * dt;
            this.actionAnimValue[i] += this.actionAnimVelocity[i] * dt;
            if (Math.abs(this.actionAnimValue[i]) < 1.0e-4F && Math.abs(this.actionAnimVelocity[i]) < 1.0e-4F) {
                this.actionAnimValue[i] = 0.0F;
                this.actionAnimVelocity[i] = 0.0F;
            }
        }

        // Ticked last, so a sneak change set earlier in this tick already affects this step.
        this.sneakSpring.tick(dt);
    }

    /**
     * Integrates both arms' walk and sprint swing arrays once per tick; render calls only read
     * them back.
     */
    private void updateArmSwingTransforms() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            computeWalkSwing(arm, true);
            computeSprintSwing(arm, true);

            int armIndex = arm == HumanoidArm.LEFT ? 0 : 1;
            // The gate smoothing is a fixed 0.28 per tick, not scaled by dt, so the lateral tilt
            // takes a few ticks to open or close after an item change.
            float smooth = 1f - (float) Math.pow(0.72f, 1f);
            float targetGate = isSprintLateralTiltEnabled(arm) ? 1f : 0f;
            this.sprintLateralGate[armIndex] = Mth.lerp(smooth, this.sprintLateralGate[armIndex], targetGate);
        }
    }

    /**
     * True as soon as sprint is targeted, before the blend has risen, and still true during the
     * fade-out until the blend drops to 0.001.
     */
    public boolean isSprintSwingActive() {
        return this.sprintTarget > 0f || this.sprintBlend > 0.001f;
    }

    public boolean isWalkSwingActive() {
        return this.walkBlend > 0.001f;
    }

    /**
     * Both factors are smoothstepped. A blend of 0.5 and a speed factor of 0.5 each give 0.5, so
     * the alpha is 0.25.
     */
    public float getSprintBlendAlpha() {
        return smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
    }

    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        applyToMatrix(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Adds the root offset, the blended walk/sprint swing, the fall orbit, the flight pose and the
     * underwater sink pose, in that order. When the new keyframe moves are disabled, the keyframe
     * scale is 1; otherwise it is locomotionWeight times the current clip's movement influence,
     * clamped to 0 to 1.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm currentArm, float locomotionWeight) {
        if (matrix == null) {
            return;
        }
        // Early returns inside the try still run the finally block, so the sampled values never
        // leak into the next tick's state.
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }

        boolean syncWalkArms = isWalkArmSyncActive();
        float keyframeScale = PunchyConfig.disableNewKeyframeMoves()
                ? 1.0f
                : Mth.clamp(locomotionWeight * getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
        // Walk, sprint and root offset use the walk-and-sprint force percentage; the fall orbit
        // uses the remaining-procedural percentage. Both are multiplied by the keyframe scale.
        float walkSprintScale = getWalkAndSprintForceScale() * keyframeScale;
        float othersScale = getRemainingProceduralForceScale() * keyframeScale;
        float rootScale = (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * walkSprintScale;
        boolean skipWalkSway = false;
        // In sync mode, the offset is applied in world space along the camera right and forward
        // axes. Otherwise it is a local translation with offsetZ placed on the matrix's Y axis.
        if (!skipWalkSway && (this.offsetX != 0f || this.offsetZ != 0f)) {
            if (syncWalkArms) {
                matrix.translateLocal(
                        this.cameraRightX * (this.offsetX * rootScale) + this.cameraForwardX * (this.offsetZ * rootScale),
                        this.cameraRightY * (this.offsetX * rootScale) + this.cameraForwardY * (this.offsetZ * rootScale),
                        this.cameraRightZ * (this.offsetX * rootScale) + this.cameraForwardZ * (this.offsetZ * rootScale)
                );
            } else {
                matrix.translate(this.offsetX * rootScale, this.offsetZ * rootScale, 0f);
            }
        }

        // The transforms are read with integrate false, so these calls only return this sample's
        // arrays and never advance them.
        SwingTransform walk = this.computeWalkSwing(currentArm, false);
        SwingTransform sprint = this.computeSprintSwing(currentArm, false);
        // Sprint alpha mixes walk (alpha 0) and sprint (alpha 1); it may be reduced further while
        // a pose clip plays on this arm.
        float sprintAlpha = resolveSprintAlpha(currentArm, partialTicks);
        SwingTransform blended = SwingTransform.blend(walk, sprint, sprintAlpha);
        if (blended != null && currentArm != null) {
            int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
            // The lateral gate only matters as sprint takes over: at alpha 0 the walk transform is
            // unchanged, and at alpha 1 with a closed gate, yaw, roll and side offset are removed.
            float lateralScale = Mth.lerp(sprintAlpha, 1f, this.sprintLateralGate[armIndex]);
            blended = new SwingTransform(
                    blended.rotX,
                    blended.rotY * lateralScale,
                    blended.rotZ * lateralScale,
                    blended.offX * lateralScale,
                    blended.offY,
                    blended.offZ
            );
        }
        if (blended != null) {
            // scaled clamps the factor to 0 to 2, so a force above 200% is capped and a negative
            // one removes the swing.
            float swingScale = (syncWalkArms ? SYNC_WALK_MOTION_SCALE : 1.0f) * walkSprintScale;
            blended = blended.scaled(swingScale);
        }
        // In sync mode, both arms rotate and move around the shared camera axes; otherwise the
        // swing stays in the matrix's local axes.
        if (blended != null && blended.hasMotion()) {
            if (syncWalkArms) {
                this.applySwingRootSpace(matrix, blended);
            } else {
                matrix.rotateX(blended.rotX);
                matrix.rotateY(blended.rotY);
                matrix.rotateZ(blended.rotZ);
                matrix.translate(blended.offX, blended.offY, blended.offZ);
            }
        }

        this.applyFallOrbitMotion(matrix, currentArm, syncWalkArms, othersScale);

        this.applyFlightPoseMotion(matrix, currentArm);
        this.applyUnderwaterSinkPoseMotion(matrix, currentArm);
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * Adds the falling orbit. The right arm runs half a cycle (π) behind the left and has its roll
     * sign flipped, so the arms circle in alternation. In sync mode, both arms share one phase and
     * sign, and the pitch and roll are damped to 65%.
     */
    private void applyFallOrbitMotion(Matrix4f matrix, HumanoidArm currentArm, boolean syncWalkArms, float othersScale) {
        if (matrix == null || currentArm == null || this.fallOrbitBlend <= 0.001f) {
            return;
        }
        int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
        float armSign = syncWalkArms ? 1f : (armIndex == 0 ? 1f : -1f);
        float phase = this.fallOrbitPhase + (syncWalkArms ? 0f : (armSign < 0f ? (float) Math.PI : 0f));
        // The weight is the smoothstepped blend times the remaining-procedural scale. At full
        // weight the orbit spans ±1.17 forward, ±0.68 up, ±0.14 rad pitch and ±0.10 rad roll.
        float w = smoothStep(this.fallOrbitBlend) * othersScale;
        float forward = Mth.sin(phase) * FALL_ORBIT_FWD_AMP * w;
        float up = Mth.cos(phase) * FALL_ORBIT_UP_AMP * w;
        float pitch = Mth.sin(phase + 0.35f) * FALL_ORBIT_PITCH_AMP * w;
        float roll = Mth.cos(phase + 0.12f) * FALL_ORBIT_ROLL_AMP * w * armSign;

        // Sync mode rotates about the camera right and forward axes and translates in world space
        // along forward and up.
        if (syncWalkArms) {
            pitch *= 0.65f;
            roll *= 0.65f;
            forward *= SYNC_ROOT_MOTION_SCALE;
            up *= SYNC_ROOT_MOTION_SCALE;
            matrix.rotate(pitch, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
            matrix.rotate(roll, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
            matrix.translateLocal(
                    this.cameraForwardX * forward + this.cameraUpX * up,
                    this.cameraForwardY * forward + this.cameraUpY * up,
                    this.cameraForwardZ * forward + this.cameraUpZ * up
            );
        } else {
            // Unsynced, the forward term goes onto the local Y axis and the up term onto local Z,
            // matching how the swing offsets are laid out.
            matrix.rotateX(pitch);
            matrix.rotateZ(roll);
            matrix.translate(0f, forward, up);
        }
    }

    /**
     * Adds the elytra pose. The blend is scaled by 1.12 and passed through Easing.easeOutBack, and
     * the result is clamped to 0 to 1; a blend of 0.5 gives progress 0.56. Sway only appears at
     * speed: the smoothstepped speed ramp is cubed, so half speed yields 0.125 of the full sway.
     */
    private void applyFlightPoseMotion(Matrix4f matrix, HumanoidArm currentArm) {
        if (matrix == null || currentArm == null || this.flightPoseBlend <= 0.001f) {
            return;
        }
        float easedProgress = Mth.clamp(this.flightPoseBlend * FLIGHT_POSE_BACK_HIGH_SCALE, 0.0f, 1.0f);
        float w = Mth.clamp(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        LocalPlayer player = Minecraft.getInstance().player;
        Vec3 velocity = player == null ? null : player.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        float speedBlend = player != null && player.isFallFlying()
                ? Mth.clamp((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f)
                : Mth.clamp((speed - CREATIVE_POSE_SPEED_MIN) / (CREATIVE_POSE_SPEED_MAX - CREATIVE_POSE_SPEED_MIN), 0.0f, 1.0f);
        float smoothSpeedBlend = smoothStep(speedBlend);
        float swayWeight = w * smoothSpeedBlend * smoothSpeedBlend * smoothSpeedBlend;
        // The sway clock is the player's tick count, so the sway advances once per tick and is not
        // interpolated by partialTicks.
        float swayTime = player == null ? 0.0f : player.tickCount * FLIGHT_POSE_SWAY_SPEED;
        float armSign = currentArm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        // Both arms turn inward by up to 35°, the left by positive Y rotation and the right by
        // negative, then shift forward 5.8 and down 0.55 at full weight.
        float inwardRot = (float) Math.toRadians(FLIGHT_POSE_INWARD_DEGREES) * w;
        if (currentArm == HumanoidArm.LEFT) {
            matrix.rotateY(inwardRot);
        } else {
            matrix.rotateY(-inwardRot);
        }

        float side = (FLIGHT_POSE_SIDE + Mth.sin(swayTime) * FLIGHT_POSE_SWAY_SIDE_AMP * armSign) * swayWeight;
        float forward = FLIGHT_POSE_FORWARD * w;
        float up = FLIGHT_POSE_UP * w + Mth.sin(swayTime * 0.25f + 0.6f) * FLIGHT_POSE_SWAY_UP_AMP * swayWeight;
        float lift = FLIGHT_POSE_LIFT * w;
        matrix.translate(side, forward + lift, up);
    }

    /**
     * Adds the underwater sink pose linearly by its blend. Each arm turns inward up to 20°,
     * pitches by -0.09 rad, rolls and shifts sideways with a mirrored sign, and moves forward 4.64
     * and down 3.168.
     */
    private void applyUnderwaterSinkPoseMotion(Matrix4f matrix, HumanoidArm currentArm) {
        if (matrix == null || currentArm == null || this.underwaterSinkPoseBlend <= 0.001f) {
            return;
        }

        float w = this.underwaterSinkPoseBlend;
        float armSign = currentArm == HumanoidArm.LEFT ? -1.0f : 1.0f;

        float inwardYaw = UNDERWATER_SINK_POSE_INWARD_YAW * w;
        if (currentArm == HumanoidArm.LEFT) {
            matrix.rotateY(inwardYaw);
        } else {
            matrix.rotateY(-inwardYaw);
        }
        matrix.rotateX(UNDERWATER_SINK_POSE_PITCH * w);
        matrix.rotateZ(UNDERWATER_SINK_POSE_ROLL * w * armSign);
        matrix.translate(
                -UNDERWATER_SINK_POSE_SIDE * w * armSign,
                UNDERWATER_SINK_POSE_FORWARD * w,
                -UNDERWATER_SINK_POSE_UP * w
        );

        debugUnderwaterSinkPoseApply(currentArm, w);
    }

    /**
     * Resolves to a nonzero target only when fall-flying with elytra flight animation enabled, and
     * then from the speed ramp. The ground, water, swim-clip and boat checks all return 0 first.
     */
    private float resolveFlightPoseTargetBlend(LocalPlayer player) {
        if (player == null || this.suppressWalkSway) {
            return 0.0f;
        }
        if (player.onGround() || player.isSwimming() || player.isInWater()) {
            return 0.0f;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.SWIMING_CLIP) {
            return 0.0f;
        }
        // Flight animation requires explicit config opt-in.
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return 0.0f;
        }

        Vec3 velocity = player.getDeltaMovement();
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        if (player.isFallFlying()) {
            return Mth.clamp((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * The checks run in order and the first failing one returns 0: no player, client or options,
     * riding a boat, not submerged at feet or eyes, swimming or flying, jump held, a solid block
     * under the feet, or any movement input. Each exit records its reason through
     * debugUnderwaterSinkPoseState.
     */
    private float resolveUnderwaterSinkPoseTargetBlend(LocalPlayer player) {
        Minecraft client = Minecraft.getInstance();
        if (player == null || client == null || client.options == null || this.suppressWalkSway) {
            debugUnderwaterSinkPoseState("invalid_context", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        boolean submerged = player.isUnderWater() || player.isEyeInFluid(FluidTags.WATER);
        if (!submerged) {
            debugUnderwaterSinkPoseState("not_submerged", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        if (player.isSwimming() || player.getAbilities().flying || player.isFallFlying()) {
            debugUnderwaterSinkPoseState("swimming_or_flying", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (client.options.keyJump.isDown()) {
            debugUnderwaterSinkPoseState("jump_pressed", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (hasSolidSupportAtFeet(player)) {
            debugUnderwaterSinkPoseState("solid_support", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        // Input counts as active when either movement value exceeds 0.05 or any of the four
        // movement keys is held, so a single key press stops the sink pose.
        boolean inputActive = Math.abs(player.zza) > 0.05f
                || Math.abs(player.xxa) > 0.05f
                || client.options.keyUp.isDown()
                || client.options.keyDown.isDown()
                || client.options.keyLeft.isDown()
                || client.options.keyRight.isDown();
        if (inputActive) {
            debugUnderwaterSinkPoseState("wasd_active", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }

        Vec3 velocity = player.getDeltaMovement();
        float downwardSpeed = velocity == null ? 0.0f : (float) Math.max(0.0D, -velocity.y);
        float target = Mth.clamp(
                (downwardSpeed - UNDERWATER_SINK_POSE_DESCEND_MIN)
                        / (UNDERWATER_SINK_POSE_DESCEND_MAX - UNDERWATER_SINK_POSE_DESCEND_MIN),
                0.0f,
                1.0f);
        float resolved = Math.max(1.0F, target);
        debugUnderwaterSinkPoseState("active_idle_sink", player, resolved, submerged, false, downwardSpeed);
        return resolved;
    }

    /**
     * Samples a 3×3 grid 0.05 below the bounding box, inset by 25% of the width up to 0.2. For a
     * 0.6-wide box, the inset is 0.15. Any sampled block that blocks motion counts as support.
     */
    private boolean hasSolidSupportAtFeet(LocalPlayer player) {
        if (player == null || player.level() == null) {
            return false;
        }
        AABB bounds = player.getBoundingBox();
        double sampleY = bounds.minY - 0.05D;
        double insetX = Math.min(0.2D, bounds.getXsize() * 0.25D);
        double insetZ = Math.min(0.2D, bounds.getZsize() * 0.25D);
        double[] sampleXs = new double[] {
                bounds.minX + insetX,
                bounds.maxX - insetX,
                (bounds.minX + bounds.maxX) * 0.5D
        };
        double[] sampleZs = new double[] {
                bounds.minZ + insetZ,
                bounds.maxZ - insetZ,
                (bounds.minZ + bounds.maxZ) * 0.5D
        };
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.containing(sampleX, sampleY, sampleZ);
                if (player.level().getBlockState(supportPos).blocksMotion()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFlightPoseActive() {
        return this.flightPoseBlend > 0.001f;
    }

    public float getFlightPoseBlend() {
        return this.flightPoseBlend;
    }

    public boolean isUnderwaterSinkPoseActive() {
        return this.underwaterSinkPoseBlend > 0.001f;
    }

    public float getUnderwaterSinkPoseBlend() {
        return this.underwaterSinkPoseBlend;
    }

    /**
     * Records the latest reason and target. A call with the same reason and a target within 0.01
     * of the last one changes nothing.
     */
    private void debugUnderwaterSinkPoseState(String reason, LocalPlayer player, float target, boolean submerged, boolean moving, float downwardSpeed) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
        if (safeEquals(this.lastLoggedUnderwaterSinkReason, reason)
                && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) {
            return;
        }
        this.lastLoggedUnderwaterSinkReason = reason;
        this.lastLoggedUnderwaterSinkTarget = target;
    }

    /**
     * Records the blend once it has moved by at least 0.02, or when the target differs from the
     * last recorded one.
     */
    private void debugUnderwaterSinkPoseBlend(LocalPlayer player, float target) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
        if (Math.abs(this.lastLoggedUnderwaterSinkBlend - this.underwaterSinkPoseBlend) < 0.02f
                && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) {
            return;
        }
        this.lastLoggedUnderwaterSinkBlend = this.underwaterSinkPoseBlend;
    }

    private void debugUnderwaterSinkPoseApply(HumanoidArm arm, float easedBlend) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
    }

    /**
     * Null-aware string equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Moves by at most step toward the target and snaps exactly onto it once within reach. From
     * 0.3 toward 1 with step 0.0222, it returns 0.3222; from 0.99, it returns 1.
     */
    private static float approach(float current, float target, float step) {
        float delta = target - current;
        if (Math.abs(delta) <= step) {
            return target;
        }
        return current + Math.copySign(step, delta);
    }

    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Maps the swing onto camera axes: rotX about right, rotY about up, rotZ about forward. The
     * offsets go along right, forward and up for X, Y and Z. Zero components are skipped so that
     * idle arms add no operations.
     */
    private void applySwingRootSpace(Matrix4f matrix, SwingTransform swing) {
        if (matrix == null || swing == null) {
            return;
        }
        if (swing.rotX != 0f) {
            matrix.rotate(swing.rotX, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
        }
        if (swing.rotY != 0f) {
            matrix.rotate(swing.rotY, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
        }
        if (swing.rotZ != 0f) {
            matrix.rotate(swing.rotZ, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
        }
        if (swing.offX != 0f || swing.offY != 0f || swing.offZ != 0f) {
            matrix.translateLocal(
                    this.cameraRightX * swing.offX + this.cameraForwardX * swing.offY + this.cameraUpX * swing.offZ,
                    this.cameraRightY * swing.offX + this.cameraForwardY * swing.offY + this.cameraUpY * swing.offZ,
                    this.cameraRightZ * swing.offX + this.cameraForwardZ * swing.offY + this.cameraUpZ * swing.offZ
            );
        }
    }

    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        applyRootSpaceMotion(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Adds the jump spring, sneak dip, spear impact and idle sway along camera axes. Only the
     * remaining-procedural scale applies here, never the walk-and-sprint scale. The keyframe scale
     * affects jump, sneak and idle, but not the impact.
     */
    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm, float locomotionWeight) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }
        boolean syncWalkArms = isWalkArmSyncActive();
        float keyframeScale = PunchyConfig.disableNewKeyframeMoves()
                ? 1.0f
                : Mth.clamp(locomotionWeight * getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
        float othersScale = getRemainingProceduralForceScale();
        float rootScale = (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale * keyframeScale;

        // The jump spring value is already signed; apply it along cameraUp plus a rotation of the same sign.
        boolean legacyJumpFallback = PunchyConfig.disableNewKeyframeMoves();
        // Legacy mode renders the per-frame legacy spring along the legacy up vector. Both were
        // last written on a rendered frame, not interpolated from tick snapshots.
        float renderedJumpValue = legacyJumpFallback ? this.legacyJumpValue : this.jumpValue;
        float upX = legacyJumpFallback ? this.legacyCameraUpX : this.cameraUpX;
        float upY = legacyJumpFallback ? this.legacyCameraUpY : this.cameraUpY;
        float upZ = legacyJumpFallback ? this.legacyCameraUpZ : this.cameraUpZ;
        if (renderedJumpValue != 0f) {
            float offset = renderedJumpValue * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(upX * offset, upY * offset, upZ * offset);
            matrix.rotateX(renderedJumpValue * JUMP_ROT_SCALE * rootScale);
        }

        // Sneak (spring): mesmo eixo do salto, leve mergulho + overshoot ao levantar.
        float sneakOffset = this.sneakSpring.offset();
        // Uses the sampled sneak offset but always the ticked camera up, even in legacy mode. A
        // full dip of -0.12 at scale 1 moves the root by -0.102 along up and pitches it by -0.198
        // rad.
        if (sneakOffset != 0f) {
            float offset = sneakOffset * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(this.cameraUpX * offset, this.cameraUpY * offset, this.cameraUpZ * offset);
            matrix.rotateX(sneakOffset * JUMP_ROT_SCALE * rootScale);
        }

        // The impact uses its own scale without the keyframe factor, and in sync mode it reaches
        // both arms.
        this.applyImpactRootMotion(matrix, currentArm, (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale, syncWalkArms);
        if (!this.suppressWalkSway && this.idleWeight > 0f && IDLE_INTENSITY != 0f) {
            // In synced mode both arms share the averaged boost, which keeps the idle symmetric.
            float boost = syncWalkArms ? (this.idleBoostLeft + this.idleBoostRight) * 0.5f : getIdleBoost(currentArm);
            // In sync mode, both arms use the average of the two boosts and jitters, which keeps
            // the idle symmetric.
            float speed = IDLE_SPEED * (1f + boost * IDLE_BALANCE_SPEED_BONUS);
            float phase = this.idleTime * Math.max(0.01f, speed);
            // At rest with no boost and scale 1, the intensity is 2.6, so the bob peaks at 0.039,
            // the forward sway at 0.052 and the tilt at 0.031 rad. A full boost multiplies all
            // three by 4.3.
            float intensity = IDLE_INTENSITY * this.idleWeight * (1f + boost * IDLE_BALANCE_INTENSITY_SCALE) * rootScale;
            // The three waves run at 1.35, 0.9 and 0.75 times the phase, so their peaks rarely
            // line up and the motion does not visibly repeat.
            float bob = Mth.sin(phase * 1.35f) * 0.015f * intensity;
            float sway = Mth.sin(phase * 0.9f + 1.2f) * 0.020f * intensity;
            float tilt = Mth.sin(phase * 0.75f + 0.5f) * 0.012f * intensity;
            matrix.translateLocal(
                    this.cameraForwardX * sway + this.cameraUpX * bob,
                    this.cameraForwardY * sway + this.cameraUpY * bob,
                    this.cameraForwardZ * sway + this.cameraUpZ * bob
            );
            matrix.rotateX(tilt);
            // The lateral jitter only shows while a balance boost is active. It is scaled by the
            // remaining-procedural force but not by the keyframe scale: a jitter of 0.5 at full
            // boost shifts 0.5 × 0.0078 = 0.0039 along camera right.
            float jitter = syncWalkArms ? (this.idleJitterLeft + this.idleJitterRight) * 0.5f : getIdleJitter(currentArm);
            if (jitter != 0f && boost > 0f) {
                float lateral = jitter * IDLE_BALANCE_JITTER_SCALE * boost * othersScale;
                matrix.translateLocal(
                        this.cameraRightX * lateral,
                        this.cameraRightY * lateral,
                        this.cameraRightZ * lateral
                );
            }
        }
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * Applies only the spear impact, unsynced, so only the arm stored with the impact moves.
     */
    public void applyActionRootMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
            this.applyImpactRootMotion(matrix, currentArm, this.getRemainingProceduralForceScale(), false);
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * Pushes the hit arm back along forward by 2.5 times the impact value, lifts it by 0.5 times,
     * and pitches it by -0.6 times. Unless in sync mode, other arms return early, as does every
     * arm once the spring is at rest.
     */
    private void applyImpactRootMotion(Matrix4f matrix, HumanoidArm currentArm, float rootScale, boolean syncWalkArms) {
        if (this.impactValue == 0f || (!syncWalkArms && currentArm != this.impactArm)) {
            return;
        }
        float recoil = -this.impactValue * 2.5f * rootScale;
        float up = this.impactValue * 0.5f * rootScale;
        matrix.translateLocal(
                this.cameraForwardX * recoil + this.cameraUpX * up,
                this.cameraForwardY * recoil + this.cameraUpY * up,
                this.cameraForwardZ * recoil + this.cameraUpZ * up
        );
        matrix.rotateX(-this.impactValue * 0.6f * rootScale);
    }

    /**
     * Rotates the root by the smoothed yaw and pitch tilts about the camera up, forward and right
     * axes, then shifts it along up by the pitch offset. Every term is scaled by the
     * remaining-procedural force.
     */
    public void applyCameraLookToRoot(Matrix4f matrix, float partialTicks) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }
        float othersScale = getRemainingProceduralForceScale();
        if (this.cameraTiltY != 0f) {
            matrix.rotate(this.cameraTiltY * othersScale, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
        }
        if (this.cameraTiltZ != 0f) {
            matrix.rotate(this.cameraTiltZ * othersScale, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
        }
        if (this.cameraPitchTiltX != 0f) {
            matrix.rotate(this.cameraPitchTiltX * othersScale, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
        }
        if (this.cameraPitchOffset != 0f) {
            matrix.translate(this.cameraUpX * this.cameraPitchOffset * othersScale, this.cameraUpY * this.cameraPitchOffset * othersScale, this.cameraUpZ * this.cameraPitchOffset * othersScale);
        }
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * The arm-physics check comes before sampling, so when it returns early no state is
     * overwritten and nothing needs restoring.
     */
    public void applyCameraYawLagToArm(Matrix4f matrix, float partialTicks) {
        if (matrix == null) {
            return;
        }
        if (PunchyConfig.disableArmPhysics()) {
            return;
        }
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
        if (this.cameraArmTiltY != 0f) {
            float othersScale = getRemainingProceduralForceScale();
            matrix.rotateY(this.cameraArmTiltY * othersScale);
        }
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * Rescales a per-dt delta to the 1/60 s reference. At dt 0.05 the factor is 1/3, so a 30°
     * change in one tick becomes 10.
     */
    private static float normalizeLookDelta(float delta, float dt) {
        return delta * (CAMERA_LOOK_REFERENCE_DT / Math.max(dt, CAMERA_LOOK_MIN_DT));
    }

    /**
     * Integrates the arm-lag spring in slices of at most 1/120 s, which keeps the stiff spring
     * stable at any dt. Hitting the ±48° limit cancels only the velocity pushing further out, so
     * the arm can start back immediately.
     */
    private void stepCameraArmTiltSpring(float targetArmTiltY, float dt) {
        float remainingDt = Math.max(dt, 0f);
        while (remainingDt > 0f) {
            float stepDt = Math.min(remainingDt, CAMERA_LOOK_SPRING_STEP_DT);
            float armYawAccel = CAMERA_YAW_ARM_TILT_STIFFNESS * (targetArmTiltY - this.cameraArmTiltY)
                    - CAMERA_YAW_ARM_TILT_DAMPING * this.cameraArmTiltYVelocity;
            this.cameraArmTiltYVelocity += armYawAccel * stepDt;
            this.cameraArmTiltY += this.cameraArmTiltYVelocity * stepDt;
            if (this.cameraArmTiltY > CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity > 0f) {
                    this.cameraArmTiltYVelocity = 0f;
                }
            } else if (this.cameraArmTiltY < -CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = -CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity < 0f) {
                    this.cameraArmTiltYVelocity = 0f;
                }
            }
            remainingDt -= stepDt;
        }
    }

    /**
     * Outside a render sample, these accessors return the tick-end basis; the interpolated value
     * is only present during an apply call.
     */
    public float getCameraRightX() {
        return this.cameraRightX;
    }

    public float getCameraRightY() {
        return this.cameraRightY;
    }

    public float getCameraRightZ() {
        return this.cameraRightZ;
    }

    /**
     * A blocked hit pushes the root along forward by five times the spring value and pitches it by
     * -0.5 times. In sync mode, both arms get 0.85 of that; otherwise the blocking arm gets the
     * full amount and the other arm 0.6.
     */
    public void applyShieldImpactToRoot(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = this.beginRenderSample(partialTicks);
        try {
        boolean syncWalkArms = isWalkArmSyncActive();
        float othersScale = getRemainingProceduralForceScale();
        if (this.shieldImpactValue != 0f && this.shieldImpactArm != null && currentArm != null) {
            float multiplier = (syncWalkArms ? 0.85f : (currentArm == this.shieldImpactArm ? 1.0f : 0.6f)) * othersScale;
            float recuo = this.shieldImpactValue * 5.0f * multiplier;
            matrix.translateLocal(this.cameraForwardX * recuo, this.cameraForwardY * recuo, this.cameraForwardZ * recuo);
            matrix.rotateX(-this.shieldImpactValue * 0.5f * multiplier);
        }
        } finally {
            this.endRenderSample(live);
        }
    }

    /**
     * These getters return whatever the fields hold at the moment of the call, which is the
     * tick-end value unless called from inside an apply method's sample.
     */
    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getJumpValue() {
        return this.jumpValue;
    }

    public float getImpactValue() {
        return this.impactValue;
    }

    public float getShieldImpactValue() {
        return this.shieldImpactValue;
    }

    public float getActionAnimValue(HumanoidArm arm) {
        if (arm == null) {
            return 0f;
        }
        return this.actionAnimValue[arm == HumanoidArm.LEFT ? 0 : 1];
    }

    /**
     * Read-and-clear: it returns how many triggers reached this arm since the last call, possibly
     * several, and resets the count to 0.
     */
    public float consumeActionAnimKick(HumanoidArm arm) {
        if (arm == null) {
            return 0f;
        }
        int idx = arm == HumanoidArm.LEFT ? 0 : 1;
        float value = this.actionAnimKick[idx];
        this.actionAnimKick[idx] = 0f;
        return value;
    }

    public float getIdleTime() {
        return this.idleTime;
    }

    public float getIdleWeight() {
        return this.idleWeight;
    }

    /**
     * Raises the arm's boost target to 1 and zeroes its jitter timer, so the next tick draws a
     * fresh jitter target at once.
     */
    public void triggerIdleBalance(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        if (arm == HumanoidArm.LEFT) {
            this.idleBoostLeftTarget = 1f;
            this.idleJitterLeftTimer = 0f;
        } else {
            this.idleBoostRightTarget = 1f;
            this.idleJitterRightTimer = 0f;
        }
    }

    private float getIdleBoost(HumanoidArm arm) {
        if (arm == null) {
            return 0f;
        }
        return arm == HumanoidArm.LEFT ? this.idleBoostLeft : this.idleBoostRight;
    }

    private float getIdleJitter(HumanoidArm arm) {
        if (arm == null) {
            return 0f;
        }
        return arm == HumanoidArm.LEFT ? this.idleJitterLeft : this.idleJitterRight;
    }

    /**
     * When an arm's timer runs out, it draws a target in [-1, 1) and a new interval between 0.35
     * and 0.80 s. The applied jitter chases the target by 1 - 0.65^(dt·20), 0.35 per tick.
     */
    private void updateIdleJitter(float dt) {
        this.idleJitterLeftTimer -= dt;
        if (this.idleJitterLeftTimer <= 0f) {
            this.idleJitterLeftTarget = this.idleJitterRandom.nextFloat() * 2f - 1f;
            this.idleJitterLeftTimer = Mth.lerp(this.idleJitterRandom.nextFloat(),
                IDLE_BALANCE_JITTER_MIN,
                IDLE_BALANCE_JITTER_MAX);
        }
        this.idleJitterRightTimer -= dt;
        if (this.idleJitterRightTimer <= 0f) {
            this.idleJitterRightTarget = this.idleJitterRandom.nextFloat() * 2f - 1f;
            this.idleJitterRightTimer = Mth.lerp(this.idleJitterRandom.nextFloat(),
                IDLE_BALANCE_JITTER_MIN,
                IDLE_BALANCE_JITTER_MAX);
        }
        float jitterLerp;
        jitterLerp = 1f - (float) Math.pow(1f - IDLE_BALANCE_JITTER_RAMP, dt * 20f);

        this.idleJitterLeft = Mth.lerp(jitterLerp, this.idleJitterLeft, this.idleJitterLeftTarget);
        this.idleJitterRight = Mth.lerp(jitterLerp, this.idleJitterRight, this.idleJitterRightTarget);
    }

    /**
     * Checks only the block directly below the player's block position, not every block under the
     * bounding box.
     */
    private static boolean isStandingOnSlime(LocalPlayer player) {
        if (player == null || player.level() == null) {
            return false;
        }
        return player.level().getBlockState(player.blockPosition().below()).is(Blocks.SLIME_BLOCK);
    }

    /**
     * Sprint swing needs the config enabled with positive intensity, no boat, no underwater float,
     * actual sprinting, and no crouch, swim or fall-flying. It also needs either no item in use or
     * a sprint-compatible one, no swim clip playing, and forward input above 0.1 or walk animation
     * speed above 0.05.
     */
    private boolean shouldApplySprintSwing(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableSprintArmSwing() || PunchyConfig.getSprintArmSwingIntensity() <= 0.0f) {
            return false;
        }
        if (this.suppressWalkSway) {
            return false;
        }
        if (isSubmergedWithoutGround(player)) {
            return false;
        }
        if (!player.isSprinting()) {
            return false;
        }
        if (player.isCrouching() || player.isSwimming() || player.isFallFlying()) {
            return false;
        }
        if (player.isUsingItem() && !isSprintCompatibleUseItem(player)) {
            return false;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        return player.zza > 0.1f || player.walkAnimation.speed() > 0.05f;
    }

    /**
     * Returns the full alpha when the pose handler is dual-handed or the clip is an equip, attack,
     * mining or use clip. If no clip plays, a blend-out on this arm ramps sprint back in. While a
     * clip plays on this arm, sprint is suppressed unless a return-to-origin ramp is running; the
     * other arm keeps the full alpha.
     */
    private float resolveSprintAlpha(HumanoidArm currentArm, float partialTicks) {
        float sprintAlpha = smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
        if (sprintAlpha <= 1.0e-4f || currentArm == null) {
            return sprintAlpha;
        }
        if (PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return sprintAlpha;
        }
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isSprintBlendAllowedDuringPrimaryPose(currentClip)) {
            return sprintAlpha;
        }
        HumanoidArm activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            if (activeArm != null && activeArm == currentArm && PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getBlendOutProgress(partialTicks);
            }
            return sprintAlpha;
        }
        if (activeArm != null && activeArm == currentArm) {
            if (PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getRebaseReturnToOriginProgress(partialTicks);
            }
            return 0f;
        }
        return sprintAlpha;
    }

    private boolean isSprintBlendAllowedDuringPrimaryPose(AnimationClip clip) {
        return isSprintBlendAllowedDuringEquip(clip)
                || isSprintBlendAllowedDuringAttack(clip)
                || isSprintBlendAllowedDuringMining(clip)
                || isSprintBlendAllowedDuringUseItem(clip);
    }

    /**
     * Matches the exact names hand_in and hand_out and their underscore-suffixed variants. The
     * match is case-sensitive and untrimmed, unlike the other clip tests.
     */
    private boolean isSprintBlendAllowedDuringEquip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        return "hand_in".equals(name)
                || "hand_out".equals(name)
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_");
    }

    /**
     * After the named checks, any clip whose trimmed lowercase name contains attack or starts with
     * punch also counts, so Heavy_Attack qualifies.
     */
    private boolean isSprintBlendAllowedDuringAttack(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
                || PunchyAnimationManager.isClipNamed(clip, "attack_mace")
                || PunchyAnimationManager.isClipNamed(clip, "attack_trident")
                || PunchyAnimationManager.isClipNamed(clip, "attack_spear")
                || PunchyAnimationManager.isClipNamed(clip, "punch")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.startsWith("punch");
    }

    /**
     * After the named checks, any trimmed lowercase name containing mining or starting with
     * new_punch_ counts as a mining clip.
     */
    private boolean isSprintBlendAllowedDuringMining(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "mining")
                || PunchyAnimationManager.isClipNamed(clip, "mining_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_sideways")
                || PunchyAnimationManager.isClipNamed(clip, "mining_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("mining")
                || normalized.contains("mining")
                || normalized.startsWith("new_punch_");
    }

    /**
     * After the named and normalized checks, any clip at all qualifies while the player is using a
     * sprint-compatible item.
     */
    private boolean isSprintBlendAllowedDuringUseItem(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "interact")
                || PunchyAnimationManager.isClipNamed(clip, "use_eat")
                || PunchyAnimationManager.isClipNamed(clip, "use_drink")
                || PunchyAnimationManager.isClipNamed(clip, "use_item")
                || PunchyAnimationManager.isClipNamed(clip, "useitem")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("interact")
                || normalized.equals("interaction")
                || normalized.equals("use_item")
                || normalized.equals("useitem")
                || normalized.equals("use_eat")
                || normalized.equals("use_drink")
                || normalized.startsWith("mining_use_")) {
            return true;
        }

        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null && isSprintCompatibleUseItem(client.player);
    }

    /**
     * Walk swing uses the same gates as sprint, minus the sprint-specific ones. In or under water
     * it is allowed only while the walk-on-water state machine reports its trigger active or in
     * its gap. Finally the movement factor must exceed 0.02.
     */
    private boolean shouldApplyWalkSwing(LocalPlayer player, float moveFactor) {
        if (player == null) {
            return false;
        }
        if (!PunchyConfig.enableCustomWalk()) {
            return false;
        }
        if (this.suppressWalkSway) {
            return false;
        }
        if (isSubmergedWithoutGround(player)) {
            return false;
        }
        if (player.isCrouching() || player.isSwimming() || player.isFallFlying()) {
            return false;
        }
        if (player.isUsingItem() && !isSprintCompatibleUseItem(player)) {
            return false;
        }
        if (player.isInWater() || player.isUnderWater() || player.isEyeInFluid(FluidTags.WATER)) {
            Minecraft client = Minecraft.getInstance();
            if (!PunchyClient.getWalkOnWaterStateMachine().isTriggerActiveOrInGap(client)) {
                return false;
            }
        }
        return moveFactor > 0.02f;
    }

    /**
     * Depends on isGrounded from the current tick, which updateSimulation sets before any caller
     * reaches this check.
     */
    private boolean isSubmergedWithoutGround(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        return player.isUnderWater() && !this.isGrounded;
    }

    /**
     * The walk cycle. Targets are computed from the phase and weight, but only an integrating call
     * made while animGrounded eases the stored arrays toward them; every call returns the stored
     * arrays. The left arm uses the phase as is, and the right arm adds π with mirrored yaw, roll
     * and side signs.
     */
    private SwingTransform computeWalkSwing(HumanoidArm currentArm, boolean integrate) {
        if (currentArm == null) {
            return SwingTransform.empty();
        }

        boolean syncWalkArms = isWalkArmSyncActive();
        float walkEased = smoothStep(this.walkBlend);
        // When not animGrounded the weight is not reduced by speed, but the arrays are not
        // integrated there either, so in the air they hold their last values.
        float effectiveSpeed = this.animGrounded ? this.walkSpeedFactor : 1f;
        float weight = walkEased * effectiveSpeed;

        int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1f : (armIndex == 0 ? 1f : -1f);
        float phase = this.walkPhase + (syncWalkArms ? 0f : (armSign < 0f ? (float) Math.PI : 0f));

        float targetPitch = 0f;
        float targetYaw = 0f;
        float targetRoll = 0f;
        float targetSide = 0f;
        float targetUp = 0f;

        if (weight > 1.0e-4f) {
            float stride = Mth.sin(phase);
            float stride2 = Mth.sin(phase * 2f + 0.35f);
            float side = Mth.sin(phase + 0.40f);
            float contact = Math.abs(stride);

            targetPitch = (stride * WALK_PITCH_AMP + stride2 * WALK_PITCH_AMP_2 * 0.55f) * weight;
            targetYaw = (Mth.sin(phase + 1.10f) * WALK_YAW_AMP * 0.75f + Mth.sin(phase * 2.0f + 0.2f) * WALK_YAW_AMP_2 * 0.5f) * weight * armSign + WALK_INWARD_YAW * weight * armSign;
            targetRoll = (Mth.cos(phase + 0.35f) * WALK_ROLL_AMP * 0.8f + Mth.sin(phase * 1.4f + 0.3f) * WALK_ROLL_AMP_2 * 0.45f) * weight * armSign + WALK_INWARD_ROLL * weight * armSign;
            targetSide = side * WALK_SIDE_AMP * 0.7f * weight * armSign;
            // The squared stride adds a lift that peaks at both ends of the swing. The negative
            // contact term drops the arm as the stride passes its extremes.
            float uBias = stride * stride * WALK_SIDE_UP_AMP * 0.35f * weight;
            targetUp = (-contact * WALK_UP_AMP * 0.55f + Mth.cos(phase * 2f + 0.2f) * WALK_UP_AMP * 0.25f) * weight + uBias;

            targetPitch *= WALK_TILT_BOOST;
            targetYaw *= WALK_TILT_BOOST;
            targetRoll *= WALK_TILT_BOOST;

            if (syncWalkArms) {
                targetPitch *= SYNC_WALK_ROTATION_SCALE;
                targetYaw *= SYNC_WALK_ROTATION_SCALE;
                targetRoll *= SYNC_WALK_ROTATION_SCALE;
                targetSide *= SYNC_WALK_SIDE_SCALE;
                targetUp *= SYNC_WALK_UP_SCALE;
            }
        }

        // The arrays ease 1 - 0.6^(dt·20), 0.4 per tick. In sync mode, slot 0 is copied to slot 1,
        // so render calls for either arm read the same values.
        if (integrate && this.animGrounded) {
            float dt = this.sprintDt > 0f ? this.sprintDt : TICK_DELTA_SECONDS;
            float smooth = 1f - (float) Math.pow(0.60f, dt * 20f);
            this.walkRotX[sourceIndex] = Mth.lerp(smooth, this.walkRotX[sourceIndex], targetPitch);
            this.walkRotY[sourceIndex] = Mth.lerp(smooth, this.walkRotY[sourceIndex], targetYaw);
            this.walkRotZ[sourceIndex] = Mth.lerp(smooth, this.walkRotZ[sourceIndex], targetRoll);
            this.walkOffSide[sourceIndex] = Mth.lerp(smooth, this.walkOffSide[sourceIndex], targetSide);
            this.walkOffUp[sourceIndex] = Mth.lerp(smooth, this.walkOffUp[sourceIndex], targetUp);
            if (syncWalkArms) {
                this.walkRotX[1] = this.walkRotX[0];
                this.walkRotY[1] = this.walkRotY[0];
                this.walkRotZ[1] = this.walkRotZ[0];
                this.walkOffSide[1] = this.walkOffSide[0];
                this.walkOffUp[1] = this.walkOffUp[0];
            }
        }

        // The walk offset is laid out as X = side and Z = up, with no forward component.
        return new SwingTransform(
                this.walkRotX[sourceIndex],
                this.walkRotY[sourceIndex],
                this.walkRotZ[sourceIndex],
                this.walkOffSide[sourceIndex],
                0f,
                this.walkOffUp[sourceIndex]
        );
    }

    /**
     * Sync applies when any of these holds: the playing pose clip has the sync effect, overlap
     * flags request synced procedural arms, a dual-handed spear charge pose plays, or the playing
     * swim clip has the sync effect.
     */
    private boolean isWalkArmSyncActive() {
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && poseClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT)) {
            return true;
        }
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && Boolean.TRUE.equals(flags.syncProceduralArmAnimations)) {
            return true;
        }
        if (isDualHandedSpearChargeActive(poseClip)) {
            return true;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        return swimClip != null
                && PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && swimClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT);
    }

    /**
     * The overlap percentage becomes a fraction, so 50 gives 0.5; without flags or a value, the
     * scale is 1.
     */
    public float getWalkAndSprintForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && flags.walkAndSprintForce != null) {
            return flags.walkAndSprintForce / 100.0f;
        }
        return 1.0f;
    }

    public float getRemainingProceduralForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && flags.remainingProceduralAnimationsForce != null) {
            return flags.remainingProceduralAnimationsForce / 100.0f;
        }
        return 1.0f;
    }

    /**
     * The influence only differs from 1 for the arm that owns a named clip with configured flags.
     * A configured 20 at clip blend weight 0.5 gives lerp(0.5, 1, 0.2) = 0.6, so the full value
     * applies only once the clip is fully blended in.
     */
    public float getMovementInfluence(float partialTicks, HumanoidArm currentArm) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        HumanoidArm activeArm = handler.getActiveArm();
        if (clip == null || clip.getName() == null || clip.getName().isBlank() || currentArm == null || currentArm != activeArm) {
            return 1.0f;
        }

        PunchyTuningConfig.CustomFlags flags = findCurrentAnimationFlags(clip, activeArm);
        if (flags == null || flags.movementInfluence == null) {
            return 1.0f;
        }
        float configuredInfluence = Mth.clamp(flags.movementInfluence, 0, 100) / 100.0f;
        return Mth.lerp(handler.getCurrentClipBlendWeight(partialTicks), 1.0f, configuredInfluence);
    }

    /**
     * Looks up flags on the stack being rendered first, then on the hand's real stack if they
     * differ and the first lookup found nothing.
     */
    private static PunchyTuningConfig.CustomFlags findCurrentAnimationFlags(AnimationClip clip, HumanoidArm activeArm) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client == null ? null : client.player;
        if (player == null || activeArm == null) {
            return null;
        }

        ItemStack baseStack = getStackForArm(player, activeArm);
        ItemStack renderStack = PunchyAnimationManager.resolveRenderStack(player, activeArm, baseStack);
        PunchyTuningConfig.CustomFlags flags = findFlagsForClip(ToolTuning.getCustomAnimation(renderStack), clip.getName());
        if (flags == null && renderStack != baseStack) {
            return findFlagsForClip(ToolTuning.getCustomAnimation(baseStack), clip.getName());
        }
        return flags;
    }

    /**
     * The first entry whose clip fields match wins, so entry order decides between duplicates.
     */
    private static PunchyTuningConfig.CustomFlags findFlagsForClip(List<PunchyTuningConfig.CustomAnimationEntry> entries, String clipName) {
        if (entries == null || clipName == null) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry != null && matchesClip(entry, clipName)) {
                return entry.customFlags;
            }
        }
        return null;
    }

    /**
     * A clip matches an entry if any of its named clip fields equals the clip name ignoring case.
     * The configured names are trimmed; the clip name is not.
     */
    private static boolean matchesClip(PunchyTuningConfig.CustomAnimationEntry entry, String clipName) {
        return isClipName(clipName, entry.name)
                || isClipName(clipName, entry.animation)
                || isClipName(clipName, entry.start)
                || isClipName(clipName, entry.looping)
                || isClipName(clipName, entry.end)
                || isClipName(clipName, entry.throw_animation)
                || isClipName(clipName, entry.pull_animation)
                || isClipName(clipName, entry.var_1)
                || isClipName(clipName, entry.var_2)
                || isClipName(clipName, entry.var_3)
                || isClipName(clipName, entry.attack_1)
                || isClipName(clipName, entry.attack_2)
                || isClipName(clipName, entry.attack_3)
                || isClipName(clipName, entry.attack_4)
                || isClipName(clipName, entry.attack_5)
                || isClipName(clipName, entry.attack_6)
                || isClipName(clipName, entry.critical_hit)
                || isClipName(clipName, entry.stage_1)
                || isClipName(clipName, entry.stage_2)
                || isClipName(clipName, entry.stage_3)
                || isClipName(clipName, entry.keep_looping);
    }

    private static boolean isClipName(String clipName, String configuredName) {
        return configuredName != null && clipName.equalsIgnoreCase(configuredName.trim());
    }

    private boolean isSpearChargeUseActive(LocalPlayer player) {
        if (player == null || !player.isUsingItem()) {
            return false;
        }
        return SpearStateMachine.isSpearStack(player.getUseItem());
    }

    /**
     * Spear charging always counts as compatible. Otherwise, any used item except bows, crossbows
     * and tridents does, so eating or drinking keeps walk and sprint swing running.
     */
    private boolean isSprintCompatibleUseItem(LocalPlayer player) {
        if (player == null || !player.isUsingItem()) {
            return false;
        }
        if (isSpearChargeUseActive(player)) {
            return true;
        }
        ItemStack useStack = player.getUseItem();
        if (useStack == null || useStack.isEmpty()) {
            return false;
        }
        return !(useStack.getItem() instanceof BowItem)
                && !(useStack.getItem() instanceof CrossbowItem)
                && !(useStack.getItem() instanceof TridentItem);
    }

    /**
     * Requires a playing, dual-handed pose clip whose trimmed lowercase name starts with
     * use_spear_pose_.
     */
    private boolean isDualHandedSpearChargeActive(AnimationClip clip) {
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("use_spear_pose_");
    }

    /**
     * The sprint cycle, with the same integrate rules, arm phase offset and sync layout as
     * computeWalkSwing. The weight also includes the config intensity × 0.75 and, in sync mode,
     * the 0.70 motion scale. The return layout differs: the offset is Y = forward and Z = up, with
     * no side component.
     */
    private SwingTransform computeSprintSwing(HumanoidArm currentArm, boolean integrate) {
        if (currentArm == null) {
            return SwingTransform.empty();
        }

        boolean allowLateralTilt = isSprintLateralTiltEnabled(currentArm);
        boolean syncWalkArms = isWalkArmSyncActive();
        float eased = smoothStep(this.sprintBlend);
        float intensity = PunchyConfig.getSprintArmSwingIntensity() * 0.75f;
        float effectiveSpeed = this.animGrounded ? this.sprintSpeedFactor : 1f;
        float weight = eased * effectiveSpeed * intensity * (syncWalkArms ? SYNC_WALK_MOTION_SCALE : 1.0f);

        int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1f : (armIndex == 0 ? 1f : -1f);
        float phase = this.sprintPhase + (syncWalkArms ? 0f : (armSign < 0f ? (float) Math.PI : 0f));

        float targetPitch = 0f;
        float targetYaw = 0f;
        float targetRoll = 0f;
        float targetForward = 0f;
        float targetUp = 0f;

        if (weight > 1.0e-4f) {
            float stride = Mth.sin(phase);
            float stride2 = Mth.sin(phase * 2f + 0.2f);
            float contact = Math.abs(stride);

            targetPitch = (stride * SPRINT_PITCH_AMP * 1.2f + stride2 * SPRINT_PITCH_AMP_2 * 0.9f - contact * 0.035f) * weight;
            // The steady inward yaw scales with the eased blend and intensity but not with the
            // speed factor. At intensity 1 and a full blend, it adds 0.436 × 0.75 = 0.327 rad, or
            // about 0.42 rad after the 1.28 boost.
            targetYaw = (Mth.sin(phase + 1.10f) * SPRINT_YAW_AMP * 0.65f + Mth.sin(phase * 2.2f + 0.22f) * SPRINT_YAW_AMP_2 * 0.45f) * weight * armSign + SPRINT_INWARD_YAW * weight * armSign;
            // Direção estável de retorno para o eixo do corpo no sprint, com o mesmo sinal da caminhada.
            targetYaw += armSign * SPRINT_INWARD_YAW_STATIC * eased * intensity;
            // Roll stays 0 on arms whose item disables lateral tilt, before the gate in
            // applyToMatrix removes the rest of the lateral motion.
            if (allowLateralTilt) {
                targetRoll = (Mth.cos(phase + 0.35f) * SPRINT_ROLL_AMP * 0.85f + Mth.sin(phase * 1.6f + 0.35f) * SPRINT_ROLL_AMP_2 * 0.55f) * weight * armSign + SPRINT_INWARD_ROLL * weight * armSign;
            }
            targetForward = (Math.max(0f, stride) * SPRINT_FWD_AMP * 0.90f + stride2 * SPRINT_FWD_AMP_2 * 0.45f) * weight;
            // The forward reach tilts the arm up: the forward target, clamped to 1, times 0.28 ×
            // weight is subtracted from pitch. At weight 0.75 and full reach, that is 0.21 rad.
            float forwardUpBias = Mth.clamp(targetForward, 0f, 1f) * SPRINT_FWD_PITCH_UP * weight;
            targetPitch -= forwardUpBias;
            targetUp = (-contact * SPRINT_UP_AMP * 0.7f + Mth.cos(phase * 2f + 0.3f) * SPRINT_UP_AMP * 0.25f) * weight;

            targetPitch *= SPRINT_TILT_BOOST;
            targetYaw *= SPRINT_TILT_BOOST;
            targetRoll *= SPRINT_TILT_BOOST;
        }

        // The sprint arrays ease 1 - 0.52^(dt·20), 0.48 per tick, slightly faster than walk's 0.4.
        if (integrate && this.animGrounded) {
            float dt = this.sprintDt > 0f ? this.sprintDt : TICK_DELTA_SECONDS;
            float smooth = 1f - (float) Math.pow(0.52f, dt * 20f);
            this.sprintRotX[sourceIndex] = Mth.lerp(smooth, this.sprintRotX[sourceIndex], targetPitch);
            this.sprintRotY[sourceIndex] = Mth.lerp(smooth, this.sprintRotY[sourceIndex], targetYaw);
            this.sprintRotZ[sourceIndex] = Mth.lerp(smooth, this.sprintRotZ[sourceIndex], targetRoll);
            this.sprintOffFwd[sourceIndex] = Mth.lerp(smooth, this.sprintOffFwd[sourceIndex], targetForward);
            this.sprintOffUp[sourceIndex] = Mth.lerp(smooth, this.sprintOffUp[sourceIndex], targetUp);
            if (syncWalkArms) {
                this.sprintRotX[1] = this.sprintRotX[0];
                this.sprintRotY[1] = this.sprintRotY[0];
                this.sprintRotZ[1] = this.sprintRotZ[0];
                this.sprintOffFwd[1] = this.sprintOffFwd[0];
                this.sprintOffUp[1] = this.sprintOffUp[0];
            }
        }

        return new SwingTransform(
                this.sprintRotX[sourceIndex],
                this.sprintRotY[sourceIndex],
                this.sprintRotZ[sourceIndex],
                0f,
                this.sprintOffFwd[sourceIndex],
                this.sprintOffUp[sourceIndex]
        );
    }

    /**
     * Without a client, player or arm, the tilt stays enabled. Otherwise, either the rendered
     * stack or the hand's real stack can disable it.
     */
    private static boolean isSprintLateralTiltEnabled(HumanoidArm currentArm) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || currentArm == null) {
            return true;
        }
        LocalPlayer player = client.player;
        ItemStack baseStack = getStackForArm(player, currentArm);
        boolean left = currentArm == HumanoidArm.LEFT;
        ItemStack renderStack = PunchyAnimationManager.resolveRenderStack(player, currentArm, baseStack);

        if (isSprintLateralTiltDisabledForStack(renderStack, left)) {
            return false;
        }
        if (isSprintLateralTiltDisabledForStack(baseStack, left)) {
            return false;
        }
        return true;
    }

    /**
     * Candidate kinds are tried in insertion order: the resolved kind, then six block categories
     * for block items, then INGREDIENT. The set drops duplicates, and the first profile that
     * disables the tilt decides.
     */
    private static boolean isSprintLateralTiltDisabledForStack(ItemStack stack, boolean left) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        LinkedHashSet<VanillaFirstPersonItemLayer.ToolKind> candidates = new LinkedHashSet<>();
        VanillaFirstPersonItemLayer.ToolKind resolved = ToolKindResolver.resolveItemKind(
                stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
        if (resolved != null) {
            candidates.add(resolved);
        }
        if (stack.getItem() instanceof BlockItem) {
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS);
        }
        candidates.add(VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);

        for (VanillaFirstPersonItemLayer.ToolKind kind : candidates) {
            ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
            if (profile != null && Boolean.TRUE.equals(profile.disableSprintLateralTilt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a physical arm to a hand through the main-arm setting. For a left-handed player, LEFT
     * gives the main-hand item and RIGHT the offhand item.
     */
    private static ItemStack getStackForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        boolean armIsMain = (arm == HumanoidArm.RIGHT) == mainRight;
        return armIsMain ? player.getMainHandItem() : player.getOffhandItem();
    }

    /**
     * Cubic ease on a value clamped to 0 to 1: 0.5 stays 0.5, and 0.25 becomes 0.15625, so the
     * ramp starts and ends gently.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * atan2 of the sine and cosine folds any angle into (-π, π].
     */
    private static float wrapRadians(float value) {
        return (float) Math.atan2(Math.sin(value), Math.cos(value));
    }

    /**
     * Sneak dip spring. Entering sneak kicks the velocity by -0.4 and pulls the value toward
     * -0.12. Leaving kicks it by +1.0 and pulls it back to 0, so the rise overshoots before
     * settling. Stiffness and damping are the same both ways.
     */
    private static final class SneakSpringState {
        private static final float TARGET_DEPTH = -0.12f;
        private static final float DOWN_STIFFNESS = 22.0f;
        private static final float UP_STIFFNESS = 22.0f;
        private static final float DAMPING = 14.0f;
        private static final float DOWN_IMPULSE = -0.40f;
        private static final float UP_IMPULSE = 1.0f;

        private float value;
        private float velocity;
        private boolean sneaking;

        /**
         * Impulses fire only on a change of state; repeated calls with the same flag do nothing.
         */
        void setSneaking(boolean sneaking) {
            if (this.sneaking == sneaking) {
                return;
            }
            this.sneaking = sneaking;
            this.velocity += sneaking ? DOWN_IMPULSE : UP_IMPULSE;
        }

        /**
         * Snaps to exact rest only when not sneaking, so the standing offset returns to a true 0
         * and applyRootSpaceMotion can skip it.
         */
        void tick(float dt) {
            float target = this.sneaking ? TARGET_DEPTH : 0f;
            float stiffness = this.sneaking ? DOWN_STIFFNESS : UP_STIFFNESS;
            float accel = stiffness * (target - this.value) - DAMPING * this.velocity;
            this.velocity += accel * dt;
            this.value += this.velocity * dt;
            if (!this.sneaking && Math.abs(this.value) < 1.0e-4f && Math.abs(this.velocity) < 1.0e-4f) {
                this.value = 0f;
                this.velocity = 0f;
            }
        }

        float offset() {
            return this.value;
        }
    }

    /**
     * Immutable per-arm swing result: three rotations in radians and three offsets whose axes
     * depend on whether it is applied in local or camera space.
     */
    private static final class SwingTransform {
        private final float rotX;
        private final float rotY;
        private final float rotZ;
        private final float offX;
        private final float offY;
        private final float offZ;

        private SwingTransform(float rotX, float rotY, float rotZ, float offX, float offY, float offZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
        }

        static SwingTransform empty() {
            return new SwingTransform(0f, 0f, 0f, 0f, 0f, 0f);
        }

        /**
         * Components under 1e-5 count as still, so near-zero swings add no matrix operations.
         */
        boolean hasMotion() {
            return Math.abs(this.rotX) > 1.0e-5f
                    || Math.abs(this.rotY) > 1.0e-5f
                    || Math.abs(this.rotZ) > 1.0e-5f
                    || Math.abs(this.offX) > 1.0e-5f
                    || Math.abs(this.offY) > 1.0e-5f
                    || Math.abs(this.offZ) > 1.0e-5f;
        }

        /**
         * The factor is clamped to 0 to 2 before multiplying every component.
         */
        SwingTransform scaled(float scale) {
            float s = Mth.clamp(scale, 0f, 2f);
            return new SwingTransform(
                    this.rotX * s,
                    this.rotY * s,
                    this.rotZ * s,
                    this.offX * s,
                    this.offY * s,
                    this.offZ * s
            );
        }

        /**
         * A null side yields the other transform unchanged. Otherwise each component is mixed
         * linearly with alpha clamped to 0 to 1, so at 0.25 it is 75% a and 25% b.
         */
        static SwingTransform blend(SwingTransform a, SwingTransform b, float alpha) {
            if (a == null && b == null) {
                return null;
            }
            if (a == null) {
                return b;
            }
            if (b == null) {
                return a;
            }
            float t = Mth.clamp(alpha, 0f, 1f);
            float inv = 1f - t;
            return new SwingTransform(
                    a.rotX * inv + b.rotX * t,
                    a.rotY * inv + b.rotY * t,
                    a.rotZ * inv + b.rotZ * t,
                    a.offX * inv + b.offX * t,
                    a.offY * inv + b.offY * t,
                    a.offZ * inv + b.offZ * t
            );
        }
    }

    /**
     * Snapshot of every field the apply methods read. Spring velocities, idle targets and timers,
     * the action springs and the legacy spring are not captured, so render sampling neither
     * interpolates nor restores them.
     */
    private static final class MotionFrame {
        float offsetX;
        float offsetZ;
        float jumpValue;
        float impactValue;
        float shieldImpactValue;
        float cameraTiltY;
        float cameraTiltZ;
        float cameraArmTiltY;
        float cameraPitchOffset;
        float cameraPitchTiltX;
        float cameraForwardX;
        float cameraForwardY;
        float cameraForwardZ;
        float cameraRightX;
        float cameraRightY;
        float cameraRightZ;
        float cameraUpX;
        float cameraUpY;
        float cameraUpZ;
        float idleTime;
        float idleWeight;
        float idleBoostLeft;
        float idleBoostRight;
        float idleJitterLeft;
        float idleJitterRight;
        float sneakOffset;
        float sprintBlend;
        float sprintPhase;
        float sprintPhaseVelocity;
        float sprintTarget;
        float sprintSpeedFactor;
        float sprintDt;
        float walkBlend;
        float walkPhase;
        float walkPhaseVelocity;
        float walkSpeedFactor;
        float fallOrbitBlend;
        float fallOrbitPhase;
        float fallOrbitPhaseVelocity;
        float fallOrbitSpeedFactor;
        float flightPoseBlend;
        float underwaterSinkPoseBlend;
        float[] sprintRotX;
        float[] sprintRotY;
        float[] sprintRotZ;
        float[] sprintOffFwd;
        float[] sprintOffUp;
        float[] sprintLateralGate;
        float[] walkRotX;
        float[] walkRotY;
        float[] walkRotZ;
        float[] walkOffSide;
        float[] walkOffUp;
        boolean suppressWalkSway;
        boolean animGrounded;
        boolean isGrounded;
        HumanoidArm impactArm;
        HumanoidArm shieldImpactArm;

        private MotionFrame() {
        }

        /**
         * The no-arg constructor leaves the arrays null; this factory sizes them to two slots, one
         * per arm, so interpolateInto can write into them.
         */
        static MotionFrame empty() {
            MotionFrame frame = new MotionFrame();
            frame.sprintRotX = new float[2];
            frame.sprintRotY = new float[2];
            frame.sprintRotZ = new float[2];
            frame.sprintOffFwd = new float[2];
            frame.sprintOffUp = new float[2];
            frame.sprintLateralGate = new float[2];
            frame.walkRotX = new float[2];
            frame.walkRotY = new float[2];
            frame.walkRotZ = new float[2];
            frame.walkOffSide = new float[2];
            frame.walkOffUp = new float[2];
            return frame;
        }

        /**
         * The arrays are cloned so that later ticks, which mutate the state's arrays in place,
         * cannot change an existing snapshot.
         */
        private MotionFrame(MovementStateMachine state) {
            this.offsetX = state.offsetX;
            this.offsetZ = state.offsetZ;
            this.jumpValue = state.jumpValue;
            this.impactValue = state.impactValue;
            this.shieldImpactValue = state.shieldImpactValue;
            this.cameraTiltY = state.cameraTiltY;
            this.cameraTiltZ = state.cameraTiltZ;
            this.cameraArmTiltY = state.cameraArmTiltY;
            this.cameraPitchOffset = state.cameraPitchOffset;
            this.cameraPitchTiltX = state.cameraPitchTiltX;
            this.cameraForwardX = state.cameraForwardX;
            this.cameraForwardY = state.cameraForwardY;
            this.cameraForwardZ = state.cameraForwardZ;
            this.cameraRightX = state.cameraRightX;
            this.cameraRightY = state.cameraRightY;
            this.cameraRightZ = state.cameraRightZ;
            this.cameraUpX = state.cameraUpX;
            this.cameraUpY = state.cameraUpY;
            this.cameraUpZ = state.cameraUpZ;
            this.idleTime = state.idleTime;
            this.idleWeight = state.idleWeight;
            this.idleBoostLeft = state.idleBoostLeft;
            this.idleBoostRight = state.idleBoostRight;
            this.idleJitterLeft = state.idleJitterLeft;
            this.idleJitterRight = state.idleJitterRight;
            this.sneakOffset = state.sneakSpring.offset();
            this.sprintBlend = state.sprintBlend;
            this.sprintPhase = state.sprintPhase;
            this.sprintPhaseVelocity = state.sprintPhaseVelocity;
            this.sprintTarget = state.sprintTarget;
            this.sprintSpeedFactor = state.sprintSpeedFactor;
            this.sprintDt = state.sprintDt;
            this.walkBlend = state.walkBlend;
            this.walkPhase = state.walkPhase;
            this.walkPhaseVelocity = state.walkPhaseVelocity;
            this.walkSpeedFactor = state.walkSpeedFactor;
            this.fallOrbitBlend = state.fallOrbitBlend;
            this.fallOrbitPhase = state.fallOrbitPhase;
            this.fallOrbitPhaseVelocity = state.fallOrbitPhaseVelocity;
            this.fallOrbitSpeedFactor = state.fallOrbitSpeedFactor;
            this.flightPoseBlend = state.flightPoseBlend;
            this.underwaterSinkPoseBlend = state.underwaterSinkPoseBlend;
            this.sprintRotX = state.sprintRotX.clone();
            this.sprintRotY = state.sprintRotY.clone();
            this.sprintRotZ = state.sprintRotZ.clone();
            this.sprintOffFwd = state.sprintOffFwd.clone();
            this.sprintOffUp = state.sprintOffUp.clone();
            this.sprintLateralGate = state.sprintLateralGate.clone();
            this.walkRotX = state.walkRotX.clone();
            this.walkRotY = state.walkRotY.clone();
            this.walkRotZ = state.walkRotZ.clone();
            this.walkOffSide = state.walkOffSide.clone();
            this.walkOffUp = state.walkOffUp.clone();
            this.suppressWalkSway = state.suppressWalkSway;
            this.animGrounded = state.animGrounded;
            this.isGrounded = state.isGrounded;
            this.impactArm = state.impactArm;
            this.shieldImpactArm = state.shieldImpactArm;
        }

        static MotionFrame capture(MovementStateMachine state) {
            return new MotionFrame(state);
        }

        /**
         * Floats are mixed linearly with t clamped to 0 to 1. Phases accumulate without wrapping,
         * so mixing two consecutive ticks stays between them; for example, 10.0 and 10.33 at t 0.5
         * give 10.165.
         */
        static void interpolateInto(MotionFrame from, MotionFrame to, float partialTicks, MotionFrame sampled) {
            float t = Mth.clamp(partialTicks, 0.0F, 1.0F);
            sampled.offsetX = Mth.lerp(t, from.offsetX, to.offsetX);
            sampled.offsetZ = Mth.lerp(t, from.offsetZ, to.offsetZ);
            sampled.jumpValue = Mth.lerp(t, from.jumpValue, to.jumpValue);
            sampled.impactValue = Mth.lerp(t, from.impactValue, to.impactValue);
            sampled.shieldImpactValue = Mth.lerp(t, from.shieldImpactValue, to.shieldImpactValue);
            sampled.cameraTiltY = Mth.lerp(t, from.cameraTiltY, to.cameraTiltY);
            sampled.cameraTiltZ = Mth.lerp(t, from.cameraTiltZ, to.cameraTiltZ);
            sampled.cameraArmTiltY = Mth.lerp(t, from.cameraArmTiltY, to.cameraArmTiltY);
            sampled.cameraPitchOffset = Mth.lerp(t, from.cameraPitchOffset, to.cameraPitchOffset);
            sampled.cameraPitchTiltX = Mth.lerp(t, from.cameraPitchTiltX, to.cameraPitchTiltX);
            sampled.cameraForwardX = Mth.lerp(t, from.cameraForwardX, to.cameraForwardX);
            sampled.cameraForwardY = Mth.lerp(t, from.cameraForwardY, to.cameraForwardY);
            sampled.cameraForwardZ = Mth.lerp(t, from.cameraForwardZ, to.cameraForwardZ);
            sampled.cameraRightX = Mth.lerp(t, from.cameraRightX, to.cameraRightX);
            sampled.cameraRightY = Mth.lerp(t, from.cameraRightY, to.cameraRightY);
            sampled.cameraRightZ = Mth.lerp(t, from.cameraRightZ, to.cameraRightZ);
            sampled.cameraUpX = Mth.lerp(t, from.cameraUpX, to.cameraUpX);
            sampled.cameraUpY = Mth.lerp(t, from.cameraUpY, to.cameraUpY);
            sampled.cameraUpZ = Mth.lerp(t, from.cameraUpZ, to.cameraUpZ);
            sampled.idleTime = Mth.lerp(t, from.idleTime, to.idleTime);
            sampled.idleWeight = Mth.lerp(t, from.idleWeight, to.idleWeight);
            sampled.idleBoostLeft = Mth.lerp(t, from.idleBoostLeft, to.idleBoostLeft);
            sampled.idleBoostRight = Mth.lerp(t, from.idleBoostRight, to.idleBoostRight);
            sampled.idleJitterLeft = Mth.lerp(t, from.idleJitterLeft, to.idleJitterLeft);
            sampled.idleJitterRight = Mth.lerp(t, from.idleJitterRight, to.idleJitterRight);
            sampled.sneakOffset = Mth.lerp(t, from.sneakOffset, to.sneakOffset);
            sampled.sprintBlend = Mth.lerp(t, from.sprintBlend, to.sprintBlend);
            sampled.sprintPhase = Mth.lerp(t, from.sprintPhase, to.sprintPhase);
            sampled.sprintPhaseVelocity = Mth.lerp(t, from.sprintPhaseVelocity, to.sprintPhaseVelocity);
            // Values that cannot be mixed, such as the 0/1 sprint goal, flags and arms, take the
            // newer snapshot's value.
            sampled.sprintTarget = to.sprintTarget;
            sampled.sprintSpeedFactor = Mth.lerp(t, from.sprintSpeedFactor, to.sprintSpeedFactor);
            sampled.sprintDt = Mth.lerp(t, from.sprintDt, to.sprintDt);
            sampled.walkBlend = Mth.lerp(t, from.walkBlend, to.walkBlend);
            sampled.walkPhase = Mth.lerp(t, from.walkPhase, to.walkPhase);
            sampled.walkPhaseVelocity = Mth.lerp(t, from.walkPhaseVelocity, to.walkPhaseVelocity);
            sampled.walkSpeedFactor = Mth.lerp(t, from.walkSpeedFactor, to.walkSpeedFactor);
            sampled.fallOrbitBlend = Mth.lerp(t, from.fallOrbitBlend, to.fallOrbitBlend);
            sampled.fallOrbitPhase = Mth.lerp(t, from.fallOrbitPhase, to.fallOrbitPhase);
            sampled.fallOrbitPhaseVelocity = Mth.lerp(t, from.fallOrbitPhaseVelocity, to.fallOrbitPhaseVelocity);
            sampled.fallOrbitSpeedFactor = Mth.lerp(t, from.fallOrbitSpeedFactor, to.fallOrbitSpeedFactor);
            sampled.flightPoseBlend = Mth.lerp(t, from.flightPoseBlend, to.flightPoseBlend);
            sampled.underwaterSinkPoseBlend = Mth.lerp(t, from.underwaterSinkPoseBlend, to.underwaterSinkPoseBlend);
            lerpArray(t, from.sprintRotX, to.sprintRotX, sampled.sprintRotX);
            lerpArray(t, from.sprintRotY, to.sprintRotY, sampled.sprintRotY);
            lerpArray(t, from.sprintRotZ, to.sprintRotZ, sampled.sprintRotZ);
            lerpArray(t, from.sprintOffFwd, to.sprintOffFwd, sampled.sprintOffFwd);
            lerpArray(t, from.sprintOffUp, to.sprintOffUp, sampled.sprintOffUp);
            lerpArray(t, from.sprintLateralGate, to.sprintLateralGate, sampled.sprintLateralGate);
            lerpArray(t, from.walkRotX, to.walkRotX, sampled.walkRotX);
            lerpArray(t, from.walkRotY, to.walkRotY, sampled.walkRotY);
            lerpArray(t, from.walkRotZ, to.walkRotZ, sampled.walkRotZ);
            lerpArray(t, from.walkOffSide, to.walkOffSide, sampled.walkOffSide);
            lerpArray(t, from.walkOffUp, to.walkOffUp, sampled.walkOffUp);
            sampled.suppressWalkSway = to.suppressWalkSway;
            sampled.animGrounded = to.animGrounded;
            sampled.isGrounded = to.isGrounded;
            sampled.impactArm = to.impactArm;
            sampled.shieldImpactArm = to.shieldImpactArm;
        }

        /**
         * Iterates over the output length, which is 2 for every array in these frames.
         */
        private static void lerpArray(float t, float[] from, float[] to, float[] out) {
            for (int i = 0; i < out.length; i++) {
                out[i] = Mth.lerp(t, from[i], to[i]);
            }
        }

        /**
         * Writes the frame back into the state. The arrays are copied into the state's own final
         * arrays rather than swapped, so references held by the state stay valid.
         */
        void applyTo(MovementStateMachine state) {
            state.offsetX = this.offsetX;
            state.offsetZ = this.offsetZ;
            state.jumpValue = this.jumpValue;
            state.impactValue = this.impactValue;
            state.shieldImpactValue = this.shieldImpactValue;
            state.cameraTiltY = this.cameraTiltY;
            state.cameraTiltZ = this.cameraTiltZ;
            state.cameraArmTiltY = this.cameraArmTiltY;
            state.cameraPitchOffset = this.cameraPitchOffset;
            state.cameraPitchTiltX = this.cameraPitchTiltX;
            state.cameraForwardX = this.cameraForwardX;
            state.cameraForwardY = this.cameraForwardY;
            state.cameraForwardZ = this.cameraForwardZ;
            state.cameraRightX = this.cameraRightX;
            state.cameraRightY = this.cameraRightY;
            state.cameraRightZ = this.cameraRightZ;
            state.cameraUpX = this.cameraUpX;
            state.cameraUpY = this.cameraUpY;
            state.cameraUpZ = this.cameraUpZ;
            state.idleTime = this.idleTime;
            state.idleWeight = this.idleWeight;
            state.idleBoostLeft = this.idleBoostLeft;
            state.idleBoostRight = this.idleBoostRight;
            state.idleJitterLeft = this.idleJitterLeft;
            state.idleJitterRight = this.idleJitterRight;
            // Only the sneak value is restored; its velocity and mode were never sampled and stay
            // as ticked.
            state.sneakSpring.value = this.sneakOffset;
            state.sprintBlend = this.sprintBlend;
            state.sprintPhase = this.sprintPhase;
            state.sprintPhaseVelocity = this.sprintPhaseVelocity;
            state.sprintTarget = this.sprintTarget;
            state.sprintSpeedFactor = this.sprintSpeedFactor;
            state.sprintDt = this.sprintDt;
            state.walkBlend = this.walkBlend;
            state.walkPhase = this.walkPhase;
            state.walkPhaseVelocity = this.walkPhaseVelocity;
            state.walkSpeedFactor = this.walkSpeedFactor;
            state.fallOrbitBlend = this.fallOrbitBlend;
            state.fallOrbitPhase = this.fallOrbitPhase;
            state.fallOrbitPhaseVelocity = this.fallOrbitPhaseVelocity;
            state.fallOrbitSpeedFactor = this.fallOrbitSpeedFactor;
            state.flightPoseBlend = this.flightPoseBlend;
            state.underwaterSinkPoseBlend = this.underwaterSinkPoseBlend;
            copy(this.sprintRotX, state.sprintRotX);
            copy(this.sprintRotY, state.sprintRotY);
            copy(this.sprintRotZ, state.sprintRotZ);
            copy(this.sprintOffFwd, state.sprintOffFwd);
            copy(this.sprintOffUp, state.sprintOffUp);
            copy(this.sprintLateralGate, state.sprintLateralGate);
            copy(this.walkRotX, state.walkRotX);
            copy(this.walkRotY, state.walkRotY);
            copy(this.walkRotZ, state.walkRotZ);
            copy(this.walkOffSide, state.walkOffSide);
            copy(this.walkOffUp, state.walkOffUp);
            state.suppressWalkSway = this.suppressWalkSway;
            state.animGrounded = this.animGrounded;
            state.isGrounded = this.isGrounded;
            state.impactArm = this.impactArm;
            state.shieldImpactArm = this.shieldImpactArm;
        }

        private static void copy(float[] from, float[] to) {
            System.arraycopy(from, 0, to, 0, from.length);
        }
    }
}
