/*
 * Drives keyframed arm animation for the local player's walking, sprinting, jumping, falling and
 * landing, layered over or in place of procedural arm motion. tick is called once per game tick:
 * it reloads the named clips, decides whether the player is grounded and moving, eases directional
 * walk and sprint weights toward their targets, and keeps a stack of air-state layers that
 * cross-fade between jump, fall and land clips. Every tick-updated value keeps a previous copy, so
 * applyToMatrix and getProceduralWeight can interpolate with partialTicks at render time. Until
 * tick has run with usable clips and a usable player, applyToMatrix does nothing and
 * getProceduralWeight returns 1.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public final class KeyframeLocomotionStateMachine {

    /**
     * Clip names are looked up through PunchyAnimationManager.resolveCustomClip on every tick;
     * WALK_CLIP and SPRINT_CLIP only stand in for the forward directional clips when those have no
     * length.
     */
    public static final String IDLE_CLIP = "punchy_moves_idle";
    public static final String WALK_CLIP = "punchy_moves_walk";
    public static final String WALK_FORWARD_CLIP = "punchy_moves_walk_forward";
    public static final String WALK_BACKWARD_CLIP = "punchy_moves_walk_backward";
    public static final String WALK_LEFT_CLIP = "punchy_moves_walk_left";
    public static final String WALK_RIGHT_CLIP = "punchy_moves_walk_right";
    public static final String SPRINT_CLIP = "punchy_moves_sprint";
    public static final String SPRINT_FORWARD_CLIP = "punchy_moves_sprint_forward";
    public static final String SPRINT_LEFT_CLIP = "punchy_moves_sprint_left";
    public static final String SPRINT_RIGHT_CLIP = "punchy_moves_sprint_right";
    public static final String JUMP_CLIP = "punchy_moves_jump";
    public static final String FALL_CLIP = "punchy_moves_fall";
    public static final String LAND_CLIP = "punchy_moves_land";

    /**
     * Fixed step added to clip time and layer ages on every tick call, so animation speed follows
     * the tick rate, not measured frame time.
     */
    private static final float TICK_SECONDS = 0.05F;
    /**
     * Squared horizontal speed threshold; 0.0004 corresponds to 0.02 blocks per tick.
     */
    private static final double MOVING_SPEED_SQUARED = 0.0004D;
    /**
     * The fall clip takes over once the player is more than this many blocks below the highest Y
     * reached since leaving the ground.
     */
    private static final double FALL_ACTIVATION_DISTANCE_BLOCKS = 3.0D;
    /**
     * airborneTicks is incremented at the end of tick, so a landing only counts as justLanded when
     * the player was airborne for at least two earlier ticks; a one-tick hop does not.
     */
    private static final int MIN_AIR_TICKS_FOR_LANDING = 2;
    /**
     * Vertical velocity that, on the tick the player leaves the ground, marks the airtime as a
     * jump rather than stepping off an edge.
     */
    private static final double JUMP_LAUNCH_VERTICAL_VELOCITY = 0.08D;
    /**
     * Time constants in seconds; the first two feed smoothingAlpha, the transition ones set how
     * long a new air layer takes to reach full weight.
     */
    private static final float BASE_BLEND_SECONDS = 0.20F;
    private static final float DIRECTION_BLEND_SECONDS = 0.18F;
    private static final float JUMP_TRANSITION_SECONDS = 0.18F;
    private static final float FALL_TRANSITION_SECONDS = 0.24F;
    /**
     * While a land layer is younger than this, going airborne again keeps LAND instead of
     * switching back to JUMP.
     */
    private static final float LAND_REENTRY_GUARD_SECONDS = 0.12F;
    private static final float LAND_TRANSITION_SECONDS = 0.05F;
    private static final float GROUND_TO_LAND_TRANSITION_SECONDS = 0.18F;
    /**
     * Fraction of the land clip's length after which the ground pose starts fading back in.
     */
    private static final float LAND_GROUND_REVEAL_START = 0.55F;

    /**
     * Single sampler shared by all clip lookups in this class.
     */
    private final PoseHandler sampler = new PoseHandler();
    /**
     * Stack of air layers: the last entry is the current state, and earlier ones stay only while a
     * newer layer is still fading in over them.
     */
    private final List<AirLayer> airLayers = new ArrayList<>();

    private AnimationClip idleClip;
    private AnimationClip walkClip;
    private AnimationClip walkForwardClip;
    private AnimationClip walkBackwardClip;
    private AnimationClip walkLeftClip;
    private AnimationClip walkRightClip;
    private AnimationClip sprintClip;
    private AnimationClip sprintForwardClip;
    private AnimationClip sprintLeftClip;
    private AnimationClip sprintRightClip;
    private AnimationClip jumpClip;
    private AnimationClip fallClip;
    private AnimationClip landClip;

    /**
     * True only between a successful tick and the next deactivate; render-time methods check it
     * first.
     */
    private boolean active;
    private boolean previousGrounded;
    private int airborneTicks;
    /**
     * Highest Y since the player last left the ground, used to measure fall distance.
     */
    private double airbornePeakY;
    private boolean airborneStartedWithJump;
    /**
     * Running clip time shared by idle, walk and sprint loops, so switching direction keeps the
     * same point in the cycle.
     */
    private float phaseSeconds;
    private float previousPhaseSeconds;
    private float groundMotionWeight;
    private float previousGroundMotionWeight;
    /**
     * How much the ground pose shows through air states: 1 on the ground, 0 during JUMP or FALL,
     * and ramped during LAND.
     */
    private float groundVisualWeight = 1.0F;
    private float previousGroundVisualWeight = 1.0F;
    private float sprintWeight;
    private float previousSprintWeight;
    private float walkForwardWeight;
    private float previousWalkForwardWeight;
    private float walkBackwardWeight;
    private float previousWalkBackwardWeight;
    private float walkLeftWeight;
    private float previousWalkLeftWeight;
    private float walkRightWeight;
    private float previousWalkRightWeight;
    private float sprintForwardWeight;
    private float previousSprintForwardWeight;
    private float sprintLeftWeight;
    private float previousSprintLeftWeight;
    private float sprintRightWeight;
    private float previousSprintRightWeight;
    /**
     * Last availability summary; the continuity step in logClipAvailabilityIfChanged runs only
     * when this text changes.
     */
    private String loggedClipAvailability = "";

    /**
     * Per-tick update; must run before render calls so previous and current values bracket the
     * frame being drawn.
     */
    public void tick(Minecraft client) {
        // loadAvailableClips runs first on every tick, so clips added or removed take effect
        // without restarting; it returns false when no clip has a positive length.
        if (PunchyConfig.disableNewKeyframeMoves() || !loadAvailableClips() || !canUseLocomotion(client)) {
            deactivate();
            return;
        }

        LocalPlayer player = client.player;
        boolean grounded = player.onGround();
        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeedSquared = velocity == null ? 0.0D : velocity.horizontalDistanceSqr();
        // Movement input counts as well as measured speed, so pressing a key while blocked still
        // selects the moving pose.
        boolean moving = horizontalSpeedSquared > MOVING_SPEED_SQUARED
                || Math.abs(player.zza) > 0.01F
                || Math.abs(player.xxa) > 0.01F;

        // The first active tick snaps all ground weights to their targets instead of easing up
        // from zero.
        if (!active) {
            initialize(player, grounded, moving);
        } else {
            updateGroundBlend(player, moving);
        }

        // The old phase is saved before advancing so sampleGroundPose can interpolate within the
        // tick.
        previousPhaseSeconds = phaseSeconds;
        // At rest phaseSpeed clamps to 0.75, so the phase advances 0.0375 s per tick; phaseSpeed
        // reads sprintWeight after updateGroundBlend has already updated it.
        phaseSeconds += TICK_SECONDS * phaseSpeed(horizontalSpeedSquared);

        // Both edge flags compare with previousGrounded, which is overwritten only at the end of
        // tick.
        boolean justLeftGround = previousGrounded && !grounded;
        boolean justLanded = !previousGrounded && grounded && airborneTicks >= MIN_AIR_TICKS_FOR_LANDING;
        if (justLeftGround) {
            // Decided once at takeoff and cleared whenever grounded, so a jump stays a jump for
            // the whole airtime.
            airborneStartedWithJump = velocity != null && velocity.y > JUMP_LAUNCH_VERTICAL_VELOCITY;
        }

        updateAirbornePeak(player, grounded, justLeftGround);
        boolean fallenFarEnough = !grounded && airbornePeakY - player.getY() > FALL_ACTIVATION_DISTANCE_BLOCKS;
        // Order matters: the desired state may push a new layer, the layers then age (a new layer
        // gets its first step this same tick), and only then is the ground visual weight read from
        // the top layer.
        AirState desiredAirState = resolveAirState(grounded, justLanded, fallenFarEnough);
        transitionAirState(desiredAirState);
        tickAirLayers();
        updateGroundVisualWeight();

        previousGrounded = grounded;
        airborneTicks = grounded ? 0 : airborneTicks + 1;
        if (grounded) {
            airborneStartedWithJump = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Composes a pose for one arm and post-multiplies it onto matrix. The ground pose is faded in
     * from identity by key-frame coverage, the visual weight and MovementStateMachine's influence;
     * the air delta, scaled by the same influence, is then added on top (positions and rotations
     * summed, scales multiplied).
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm, Vector3f armPivot) {
        if (!active || matrix == null || arm == null) {
            return;
        }

        String boneName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        float movementInfluence = MovementStateMachine.get().getMovementInfluence(partialTicks, arm);
        ArmPose base = blend(
                ArmPose.identity(),
                sampleGroundPose(boneName, partialTicks),
                groundKeyframeWeight(partialTicks) * movementInfluence
        );
        ArmPose pose = applyAdditive(base, blend(ArmPose.identity(), sampleAirDelta(boneName, partialTicks), movementInfluence));
        // A pose with no visible offset leaves matrix untouched.
        if (pose.isIdentity()) {
            return;
        }

        Vector3f pivot = armPivot == null ? new Vector3f() : armPivot;
        // Applied to a point, this shifts by -pivot, scales, rotates about X, then Y, then Z, and
        // moves back to the pivot plus the pose offset, so the arm turns about its pivot.
        matrix.mul(new Matrix4f()
                .translate(pivot.x + pose.position.x, pivot.y + pose.position.y, pivot.z + pose.position.z)
                .rotateZ(radians(pose.rotationDegrees.z))
                .rotateY(radians(pose.rotationDegrees.y))
                .rotateX(radians(pose.rotationDegrees.x))
                .scale(pose.scale)
                .translate(-pivot.x, -pivot.y, -pivot.z));
    }

    /**
     * Share of arm motion left for procedural animation: the part not covered by key-frame clips,
     * times the ground visual weight. With coverage 0.25 on the ground this gives 0.75; during
     * JUMP or FALL it is 0; when inactive it is 1.
     */
    public float getProceduralWeight(float partialTicks) {
        return active ? (1.0F - groundKeyframeCoverage(partialTicks)) * interpolatedGroundVisualWeight(partialTicks) : 1.0F;
    }

    /**
     * Starts from a clean state; a player already in the air counts one airborne tick so a quick
     * landing can still register.
     */
    private void initialize(LocalPlayer player, boolean grounded, boolean moving) {
        active = true;
        previousGrounded = grounded;
        airborneTicks = grounded ? 0 : 1;
        airbornePeakY = player.getY();
        airborneStartedWithJump = false;
        previousPhaseSeconds = 0.0F;
        phaseSeconds = 0.0F;
        setGroundBlendImmediately(player, moving);
        airLayers.clear();
        previousGroundVisualWeight = 1.0F;
        groundVisualWeight = 1.0F;
    }

    /**
     * Sets current and previous weights to the same value so the first rendered frame has nothing
     * to interpolate across; sprint weights are the walk direction weights gated by sprinting,
     * with no backward sprint component.
     */
    private void setGroundBlendImmediately(LocalPlayer player, boolean moving) {
        DirectionWeights targets = directionTargets(player);
        walkForwardWeight = previousWalkForwardWeight = targets.forward;
        walkBackwardWeight = previousWalkBackwardWeight = targets.backward;
        walkLeftWeight = previousWalkLeftWeight = targets.left;
        walkRightWeight = previousWalkRightWeight = targets.right;
        float sprint = player.isSprinting() && moving ? 1.0F : 0.0F;
        sprintForwardWeight = previousSprintForwardWeight = targets.forward * sprint;
        sprintLeftWeight = previousSprintLeftWeight = targets.left * sprint;
        sprintRightWeight = previousSprintRightWeight = targets.right * sprint;
        groundMotionWeight = previousGroundMotionWeight = moving ? 1.0F : 0.0F;
        previousSprintWeight = sprintWeight = sprint;
    }

    /**
     * Previous values are copied before any update so render interpolation spans exactly one tick.
     * The directional alpha from 0.18 s is about 0.24 and the base alpha from 0.20 s about 0.22,
     * so each weight closes that fraction of its remaining gap per tick.
     */
    private void updateGroundBlend(LocalPlayer player, boolean moving) {
        previousGroundMotionWeight = groundMotionWeight;
        previousSprintWeight = sprintWeight;
        previousWalkForwardWeight = walkForwardWeight;
        previousWalkBackwardWeight = walkBackwardWeight;
        previousWalkLeftWeight = walkLeftWeight;
        previousWalkRightWeight = walkRightWeight;
        previousSprintForwardWeight = sprintForwardWeight;
        previousSprintLeftWeight = sprintLeftWeight;
        previousSprintRightWeight = sprintRightWeight;

        DirectionWeights targets = directionTargets(player);
        float alpha = smoothingAlpha(DIRECTION_BLEND_SECONDS);
        walkForwardWeight = Mth.lerp(alpha, walkForwardWeight, targets.forward);
        walkBackwardWeight = Mth.lerp(alpha, walkBackwardWeight, targets.backward);
        walkLeftWeight = Mth.lerp(alpha, walkLeftWeight, targets.left);
        walkRightWeight = Mth.lerp(alpha, walkRightWeight, targets.right);
        float sprintTarget = player.isSprinting() && moving ? 1.0F : 0.0F;
        sprintForwardWeight = Mth.lerp(alpha, sprintForwardWeight, targets.forward * sprintTarget);
        sprintLeftWeight = Mth.lerp(alpha, sprintLeftWeight, targets.left * sprintTarget);
        sprintRightWeight = Mth.lerp(alpha, sprintRightWeight, targets.right * sprintTarget);

        float baseAlpha = smoothingAlpha(BASE_BLEND_SECONDS);
        groundMotionWeight = Mth.lerp(baseAlpha, groundMotionWeight, moving ? 1.0F : 0.0F);
        sprintWeight = Mth.lerp(baseAlpha, sprintWeight, sprintTarget);
    }

    /**
     * Only one direction is ever non-zero and sideways input wins over forward: zza 1 with xxa -1
     * yields right 1 and forward 0. Positive xxa fills the left weight, negative fills right; with
     * no sideways input, negative zza fills backward and anything else fills forward.
     */
    private static DirectionWeights directionTargets(LocalPlayer player) {
        float forward = Mth.clamp(player.zza, -1.0F, 1.0F);
        float sideways = Mth.clamp(player.xxa, -1.0F, 1.0F);
        if (sideways > 0.01F) {
            return new DirectionWeights(0.0F, 0.0F, Math.max(0.0F, sideways), 0.0F);
        }
        if (sideways < -0.01F) {
            return new DirectionWeights(0.0F, 0.0F, 0.0F, Math.max(0.0F, -sideways));
        }
        return forward < -0.01F
                ? new DirectionWeights(0.0F, Math.max(0.0F, -forward), 0.0F, 0.0F)
                : new DirectionWeights(Math.max(0.0F, forward), 0.0F, 0.0F, 0.0F);
    }

    /**
     * On the ground: LAND after landing or when the current state is JUMP or FALL, LAND again
     * until the land layer's age reaches the clip length, otherwise NONE. In the air: FALL once
     * far enough below the peak, LAND during the re-entry guard, JUMP if already jumping or the
     * takeoff was a jump, else the current state is kept, so stepping off a ledge stays NONE until
     * the fall distance is reached.
     */
    private AirState resolveAirState(boolean grounded, boolean justLanded, boolean fallenFarEnough) {
        AirState current = currentAirState();
        if (grounded) {
            return justLanded || current == AirState.JUMP || current == AirState.FALL
                    ? AirState.LAND
                    : current == AirState.LAND && !topAirLayer().isFinished(landClip) ? AirState.LAND : AirState.NONE;
        }
        if (fallenFarEnough) {
            return AirState.FALL;
        }
        return current == AirState.LAND && topAirLayer().ageSeconds < LAND_REENTRY_GUARD_SECONDS
                ? AirState.LAND
                : current == AirState.JUMP || airborneStartedWithJump ? AirState.JUMP : current;
    }

    /**
     * A layer is pushed only when the state actually changes, so repeated ticks in one state add
     * nothing.
     */
    private void transitionAirState(AirState target) {
        AirState current = currentAirState();
        if (current == target) {
            return;
        }
        float duration = airTransitionDuration(current, target);
        airLayers.add(new AirLayer(current, target, duration));
    }

    /**
     * Every layer ages each tick. Once the top layer has been at full weight on two consecutive
     * ticks, the layers under it are hidden and removed. A NONE layer has zero duration and starts
     * at full weight, so switching to NONE empties the stack on the same tick and the air delta
     * drops to identity at once.
     */
    private void tickAirLayers() {
        for (AirLayer layer : airLayers) {
            layer.tick();
        }
        if (airLayers.isEmpty()) {
            return;
        }
        AirLayer top = topAirLayer();
        if (top.isFullyActive()) {
            while (airLayers.size() > 1) {
                airLayers.remove(0);
            }
        }
        if (top.state == AirState.NONE && top.isFullyActive()) {
            airLayers.clear();
        }
    }

    /**
     * When LAND follows straight from the ground, the reveal is mixed with 1 by the layer's linear
     * weight, so the ground pose does not vanish while the land layer is still fading in.
     */
    private void updateGroundVisualWeight() {
        previousGroundVisualWeight = groundVisualWeight;
        AirLayer activeLayer = topAirLayer();
        groundVisualWeight = switch (activeLayer.state) {
            case NONE -> 1.0F;
            case JUMP, FALL -> 0.0F;
            case LAND -> {
                float landingReveal = activeLayer.revealGroundDuringEntry
                        ? Mth.lerp(activeLayer.weight, 1.0F, landingGroundReveal(activeLayer.ageSeconds))
                        : landingGroundReveal(activeLayer.ageSeconds);
                yield landingReveal;
            }
        };
    }

    /**
     * Example with a 0.5 s land clip at age 0.4 s: progress 0.8, normalised (0.8 - 0.55) / 0.45 ≈
     * 0.556, smoothstep ≈ 0.58. Below 55 % progress it is 0 and at the end 1; with no land clip
     * the ground shows fully.
     */
    private float landingGroundReveal(float landingAgeSeconds) {
        if (!hasLength(landClip)) {
            return 1.0F;
        }
        float progress = landingAgeSeconds / landClip.getLength();
        return smoothStep((progress - LAND_GROUND_REVEAL_START) / (1.0F - LAND_GROUND_REVEAL_START));
    }

    /**
     * With no layers, a shared NONE sentinel at full weight stands for the ground state; it is
     * never ticked because it is never in the list.
     */
    private AirLayer topAirLayer() {
        return airLayers.isEmpty() ? AirLayer.NONE : airLayers.get(airLayers.size() - 1);
    }

    private AirState currentAirState() {
        return topAirLayer().state;
    }

    /**
     * Transitions into NONE get zero duration, which AirLayer treats as instantly at full weight.
     */
    private static float airTransitionDuration(AirState from, AirState to) {
        if (to == AirState.JUMP) {
            return JUMP_TRANSITION_SECONDS;
        }
        if (to == AirState.FALL) {
            return FALL_TRANSITION_SECONDS;
        }
        if (to == AirState.LAND) {
            // Entering LAND from the ground fades in over 0.18 s; arriving from JUMP or FALL takes
            // only 0.05 s.
            return from == AirState.NONE ? GROUND_TO_LAND_TRANSITION_SECONDS : LAND_TRANSITION_SECONDS;
        }
        return 0.0F;
    }

    /**
     * The peak is reset to the current Y while grounded and at takeoff, then only rises; with a
     * peak of 70 and Y 66.5 the drop is 3.5, which activates FALL.
     */
    private void updateAirbornePeak(LocalPlayer player, boolean grounded, boolean justLeftGround) {
        if (grounded) {
            airbornePeakY = player.getY();
        } else if (justLeftGround) {
            airbornePeakY = player.getY();
        } else {
            airbornePeakY = Math.max(airbornePeakY, player.getY());
        }
    }

    /**
     * Idle, walk and sprint are sampled at one shared phase; walk and sprint are mixed by the
     * sprint weight, then idle and that mix by the motion weight.
     */
    private ArmPose sampleGroundPose(String boneName, float partialTicks) {
        float phase = Mth.lerp(partialTicks, previousPhaseSeconds, phaseSeconds);
        ArmPose idle = sampleLoopPose(idleClip, boneName, phase);
        ArmPose walk = sampleDirectionalPose(false, boneName, phase, partialTicks);
        ArmPose sprint = sampleDirectionalPose(true, boneName, phase, partialTicks);
        float moving = Mth.lerp(partialTicks, previousGroundMotionWeight, groundMotionWeight);
        float sprintBlend = Mth.lerp(partialTicks, previousSprintWeight, sprintWeight);
        ArmPose movement = blend(walk, sprint, sprintBlend);
        return blend(idle, movement, moving);
    }

    private float groundKeyframeWeight(float partialTicks) {
        return groundKeyframeCoverage(partialTicks) * interpolatedGroundVisualWeight(partialTicks);
    }

    /**
     * Fraction of the current ground blend that real clips back. Example: motion weight 0.5, idle
     * clip present, no walk or sprint clips gives lerp(0.5, 1, 0) = 0.5, so half the arm motion is
     * left to procedural animation.
     */
    private float groundKeyframeCoverage(float partialTicks) {
        float moving = Mth.lerp(partialTicks, previousGroundMotionWeight, groundMotionWeight);
        float sprintBlend = Mth.lerp(partialTicks, previousSprintWeight, sprintWeight);
        float idleCoverage = hasLength(idleClip) ? 1.0F : 0.0F;
        float walkCoverage = directionalCoverage(false, partialTicks);
        float sprintCoverage = directionalCoverage(true, partialTicks);
        float motionCoverage = Mth.lerp(sprintBlend, walkCoverage, sprintCoverage);
        return Mth.clamp(Mth.lerp(moving, idleCoverage, motionCoverage), 0.0F, 1.0F);
    }

    private float interpolatedGroundVisualWeight(float partialTicks) {
        return Mth.lerp(partialTicks, previousGroundVisualWeight, groundVisualWeight);
    }

    /**
     * Divides the direction weight whose clips exist by the total direction weight; walk forward
     * 0.6 and left 0.4 with only a forward clip gives 0.6. Near-zero total weight yields 0, and
     * sprint has no backward term.
     */
    private float directionalCoverage(boolean sprint, float partialTicks) {
        float forward = sprint ? Mth.lerp(partialTicks, previousSprintForwardWeight, sprintForwardWeight)
                : Mth.lerp(partialTicks, previousWalkForwardWeight, walkForwardWeight);
        float left = sprint ? Mth.lerp(partialTicks, previousSprintLeftWeight, sprintLeftWeight)
                : Mth.lerp(partialTicks, previousWalkLeftWeight, walkLeftWeight);
        float right = sprint ? Mth.lerp(partialTicks, previousSprintRightWeight, sprintRightWeight)
                : Mth.lerp(partialTicks, previousWalkRightWeight, walkRightWeight);
        float backward = sprint ? 0.0F : Mth.lerp(partialTicks, previousWalkBackwardWeight, walkBackwardWeight);
        float total = forward + backward + left + right;
        if (total <= 0.0001F) {
            return 0.0F;
        }
        float available = (hasLength(sprint ? sprintForwardClip() : walkForwardClip()) ? forward : 0.0F)
                + (hasLength(sprint ? sprintLeftClip : walkLeftClip) ? left : 0.0F)
                + (hasLength(sprint ? sprintRightClip : walkRightClip) ? right : 0.0F)
                + (!sprint && hasLength(walkBackwardClip) ? backward : 0.0F);
        return available / total;
    }

    /**
     * Each direction with a clip and weight adds to a running weighted average; if nothing was
     * added the pose is identity.
     */
    private ArmPose sampleDirectionalPose(boolean sprint, String boneName, float phase, float partialTicks) {
        WeightedArmPose blend = new WeightedArmPose();
        if (sprint) {
            blend.add(sprintForwardClip(), Mth.lerp(partialTicks, previousSprintForwardWeight, sprintForwardWeight), boneName, phase);
            blend.add(sprintLeftClip, Mth.lerp(partialTicks, previousSprintLeftWeight, sprintLeftWeight), boneName, phase);
            blend.add(sprintRightClip, Mth.lerp(partialTicks, previousSprintRightWeight, sprintRightWeight), boneName, phase);
        } else {
            blend.add(walkForwardClip(), Mth.lerp(partialTicks, previousWalkForwardWeight, walkForwardWeight), boneName, phase);
            blend.add(walkBackwardClip, Mth.lerp(partialTicks, previousWalkBackwardWeight, walkBackwardWeight), boneName, phase);
            blend.add(walkLeftClip, Mth.lerp(partialTicks, previousWalkLeftWeight, walkLeftWeight), boneName, phase);
            blend.add(walkRightClip, Mth.lerp(partialTicks, previousWalkRightWeight, walkRightWeight), boneName, phase);
        }
        return blend.pose == null ? ArmPose.identity() : blend.pose;
    }

    /**
     * Starts from the oldest layer and blends each newer layer over it by its eased weight, so the
     * newest state fades in over whatever was showing.
     */
    private ArmPose sampleAirDelta(String boneName, float partialTicks) {
        if (airLayers.isEmpty()) {
            return ArmPose.identity();
        }
        ArmPose result = sampleAirDelta(topOrFirst(0), boneName, partialTicks);
        for (int index = 1; index < airLayers.size(); index++) {
            AirLayer layer = topOrFirst(index);
            result = blend(result, sampleAirDelta(layer, boneName, partialTicks), layer.interpolatedWeight(partialTicks));
        }
        return result;
    }

    /**
     * Index 0 is the oldest layer and the last index the current one.
     */
    private AirLayer topOrFirst(int index) {
        return airLayers.get(index);
    }

    /**
     * Each layer plays its clip from time zero at its creation; FALL loops, while JUMP and LAND
     * play once and hold their final frame.
     */
    private ArmPose sampleAirDelta(AirLayer layer, String boneName, float partialTicks) {
        AnimationClip clip = clipFor(layer.state);
        if (!hasLength(clip)) {
            return ArmPose.identity();
        }
        float time = layer.interpolatedAge(partialTicks);
        return layer.state == AirState.FALL ? sampleLoopPose(clip, boneName, time) : sampleOneShotPose(clip, boneName, time);
    }

    /**
     * Example at 0.2 blocks per tick: walk rate 0.65 + 0.72 = 1.37, sprint rate 0.95 + 0.76 =
     * 1.71, and with sprint weight 0.5 the phase advances at 1.54.
     */
    private float phaseSpeed(double horizontalSpeedSquared) {
        float speed = (float) Math.sqrt(Math.max(0.0D, horizontalSpeedSquared));
        float sprint = sprintWeight;
        float walkSpeed = Mth.clamp(0.65F + speed * 3.6F, 0.75F, 1.45F);
        float sprintSpeed = Mth.clamp(0.95F + speed * 3.8F, 1.10F, 1.90F);
        return Mth.lerp(sprint, walkSpeed, sprintSpeed);
    }

    /**
     * Any single clip with a positive length, including the plain walk or sprint fallbacks, keeps
     * the state machine active.
     */
    private boolean loadAvailableClips() {
        idleClip = PunchyAnimationManager.resolveCustomClip(IDLE_CLIP);
        walkClip = PunchyAnimationManager.resolveCustomClip(WALK_CLIP);
        walkForwardClip = PunchyAnimationManager.resolveCustomClip(WALK_FORWARD_CLIP);
        walkBackwardClip = PunchyAnimationManager.resolveCustomClip(WALK_BACKWARD_CLIP);
        walkLeftClip = PunchyAnimationManager.resolveCustomClip(WALK_LEFT_CLIP);
        walkRightClip = PunchyAnimationManager.resolveCustomClip(WALK_RIGHT_CLIP);
        sprintClip = PunchyAnimationManager.resolveCustomClip(SPRINT_CLIP);
        sprintForwardClip = PunchyAnimationManager.resolveCustomClip(SPRINT_FORWARD_CLIP);
        sprintLeftClip = PunchyAnimationManager.resolveCustomClip(SPRINT_LEFT_CLIP);
        sprintRightClip = PunchyAnimationManager.resolveCustomClip(SPRINT_RIGHT_CLIP);
        jumpClip = PunchyAnimationManager.resolveCustomClip(JUMP_CLIP);
        fallClip = PunchyAnimationManager.resolveCustomClip(FALL_CLIP);
        landClip = PunchyAnimationManager.resolveCustomClip(LAND_CLIP);
        logClipAvailabilityIfChanged();
        return hasLength(idleClip) || hasLength(walkClip) || hasLength(walkForwardClip) || hasLength(walkBackwardClip)
                || hasLength(walkLeftClip) || hasLength(walkRightClip) || hasLength(sprintClip)
                || hasLength(sprintForwardClip) || hasLength(sprintLeftClip) || hasLength(sprintRightClip)
                || hasLength(jumpClip) || hasLength(fallClip) || hasLength(landClip);
    }

    /**
     * Forward entries report the resolved clip after fallback, so a plain walk or sprint clip
     * shows as forward being available.
     */
    private void logClipAvailabilityIfChanged() {
        String availability = "idle=" + hasLength(idleClip)
                + " walk=[forward=" + hasLength(walkForwardClip()) + ",backward=" + hasLength(walkBackwardClip)
                + ",left=" + hasLength(walkLeftClip) + ",right=" + hasLength(walkRightClip) + "]"
                + " sprint=[forward=" + hasLength(sprintForwardClip()) + ",left=" + hasLength(sprintLeftClip)
                + ",right=" + hasLength(sprintRightClip) + "]"
                + " jump=" + hasLength(jumpClip)
                + " fall=" + hasLength(fallClip)
                + " land=" + hasLength(landClip);
        if (!availability.equals(loggedClipAvailability)) {
            loggedClipAvailability = availability;
            logAirClipContinuity();
        }
    }

    /**
     * Runs only when jump, fall and land clips all have length; it compares the jump clip's last
     * frame with the first frames of fall and land.
     */
    private void logAirClipContinuity() {
        if (!hasLength(jumpClip) || !hasLength(fallClip) || !hasLength(landClip)) {
            return;
        }
        airEndpointDistance(jumpClip, jumpClip.getLength(), fallClip, 0.0F);
        airEndpointDistance(jumpClip, jumpClip.getLength(), landClip, 0.0F);
    }

    /**
     * Sums both arms' pose distances between from at fromTime and to at toTime, sampled as
     * one-shot poses so times past the end are clamped.
     */
    private float airEndpointDistance(AnimationClip from, float fromTime, AnimationClip to, float toTime) {
        ArmPose leftFrom = sampleOneShotPose(from, "left_arm", fromTime);
        ArmPose rightFrom = sampleOneShotPose(from, "right_arm", fromTime);
        ArmPose leftTo = sampleOneShotPose(to, "left_arm", toTime);
        ArmPose rightTo = sampleOneShotPose(to, "right_arm", toTime);
        return poseDistance(leftFrom, leftTo) + poseDistance(rightFrom, rightTo);
    }

    /**
     * Riding, elytra gliding, water and climbables all fall back to deactivate, as does a missing
     * client or player.
     */
    private static boolean canUseLocomotion(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        LocalPlayer player = client.player;
        return !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && !player.isUnderWater()
                && !player.onClimbable();
    }

    /**
     * NONE maps to no clip, which sampleAirDelta turns into an identity delta.
     */
    private AnimationClip clipFor(AirState state) {
        return switch (state) {
            case NONE -> null;
            case JUMP -> jumpClip;
            case FALL -> fallClip;
            case LAND -> landClip;
        };
    }

    private AnimationClip walkForwardClip() {
        return hasLength(walkForwardClip) ? walkForwardClip : walkClip;
    }

    private AnimationClip sprintForwardClip() {
        return hasLength(sprintForwardClip) ? sprintForwardClip : sprintClip;
    }

    /**
     * Time is phase times the clip's authored speed, wrapped into the clip length; phase 2.5 at
     * speed 1 on a 1 s clip samples 0.5 s.
     */
    private ArmPose sampleLoopPose(AnimationClip clip, String boneName, float phase) {
        if (!hasLength(clip)) {
            return ArmPose.identity();
        }
        float length = clip.getLength();
        float time = (phase * authoredSpeed(clip, phase)) % length;
        if (time < 0.0F) {
            time += length;
        }
        return armPose(sampler.sampleClipPose(clip, boneName, time));
    }

    /**
     * The speed comes from timeline effects up to the phase wrapped into the clip length (before
     * any speed is applied). Tokens of the form anim_speed_<number> are read, a comma is accepted
     * as the decimal point and the value is clamped to 0.25..5.5; the last valid token in the
     * returned order wins, and with none the manager's clip multiplier is used.
     */
    private static float authoredSpeed(AnimationClip clip, float phase) {
        float localPhase = phase;
        if (clip.getLength() > 0.0F) {
            localPhase %= clip.getLength();
            if (localPhase < 0.0F) {
                localPhase += clip.getLength();
            }
        }
        float speed = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String token = effect.trim().toLowerCase(Locale.ROOT);
                if (!token.startsWith("anim_speed_")) {
                    continue;
                }
                try {
                    // "anim_speed_1,5" parses as 1.5; tokens that fail to parse or are not finite
                    // are skipped.
                    float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
                    if (Float.isFinite(parsed)) {
                        speed = Mth.clamp(parsed, 0.25F, 5.5F);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return Float.isNaN(speed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : speed;
    }

    /**
     * Time is capped at the clip length, so a finished one-shot holds its last frame.
     */
    private ArmPose sampleOneShotPose(AnimationClip clip, String boneName, float time) {
        if (!hasLength(clip)) {
            return ArmPose.identity();
        }
        return armPose(sampler.sampleClipPoseClamped(clip, boneName, Math.min(time, clip.getLength())));
    }

    /**
     * Clears every weight, layer and timer; visual weight goes back to 1 so nothing stale is
     * blended if the machine is reactivated.
     */
    private void deactivate() {
        active = false;
        previousGrounded = false;
        airborneTicks = 0;
        airbornePeakY = 0.0D;
        airborneStartedWithJump = false;
        previousPhaseSeconds = 0.0F;
        phaseSeconds = 0.0F;
        previousGroundMotionWeight = groundMotionWeight = 0.0F;
        previousGroundVisualWeight = groundVisualWeight = 1.0F;
        previousSprintWeight = sprintWeight = 0.0F;
        previousWalkForwardWeight = walkForwardWeight = 0.0F;
        previousWalkBackwardWeight = walkBackwardWeight = 0.0F;
        previousWalkLeftWeight = walkLeftWeight = 0.0F;
        previousWalkRightWeight = walkRightWeight = 0.0F;
        previousSprintForwardWeight = sprintForwardWeight = 0.0F;
        previousSprintLeftWeight = sprintLeftWeight = 0.0F;
        previousSprintRightWeight = sprintRightWeight = 0.0F;
        airLayers.clear();
    }

    /**
     * Null clips and clips of zero or negative length are treated as absent everywhere.
     */
    private static boolean hasLength(AnimationClip clip) {
        return clip != null && clip.getLength() > 0.0F;
    }

    /**
     * Per-tick factor for exponential easing toward a target with the given time constant; the
     * floor of 0.001 s avoids dividing by zero.
     */
    private static float smoothingAlpha(float seconds) {
        return 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, seconds));
    }

    /**
     * Clamps to 0..1 first, so inputs outside the range yield 0 or 1.
     */
    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * A missing sampled pose becomes identity, so absent bones add no offset.
     */
    private static ArmPose armPose(PoseHandler.ExternalPose pose) {
        return pose == null ? ArmPose.identity() : ArmPose.from(pose);
    }

    private static ArmPose applyAdditive(ArmPose base, ArmPose additive) {
        return new ArmPose(
                new Vector3f(base.position).add(additive.position),
                new Vector3f(base.rotationDegrees).add(additive.rotationDegrees),
                new Vector3f(base.scale).mul(additive.scale)
        );
    }

    /**
     * Squared position difference plus squared shortest rotation difference scaled by 0.015, so a
     * 10° turn on one axis counts as 1.5.
     */
    private static float poseDistance(ArmPose from, ArmPose to) {
        Vector3f position = new Vector3f(from.position).sub(to.position);
        Vector3f rotation = new Vector3f(
                shortestDegrees(from.rotationDegrees.x, to.rotationDegrees.x),
                shortestDegrees(from.rotationDegrees.y, to.rotationDegrees.y),
                shortestDegrees(from.rotationDegrees.z, to.rotationDegrees.z)
        );
        return position.lengthSquared() + rotation.lengthSquared() * 0.015F;
    }

    /**
     * Progress is clamped to 0..1 and rotations take the shortest way round each axis.
     */
    private static ArmPose blend(ArmPose from, ArmPose to, float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        return new ArmPose(
                new Vector3f(from.position).lerp(to.position, t),
                lerpRotation(from.rotationDegrees, to.rotationDegrees, t),
                new Vector3f(from.scale).lerp(to.scale, t)
        );
    }

    private static Vector3f lerpRotation(Vector3f from, Vector3f to, float t) {
        return new Vector3f(lerpDegrees(from.x, to.x, t), lerpDegrees(from.y, to.y, t), lerpDegrees(from.z, to.z, t));
    }

    private static float lerpDegrees(float from, float to, float progress) {
        return from + shortestDegrees(from, to) * Mth.clamp(progress, 0.0F, 1.0F);
    }

    /**
     * Java's remainder keeps the sign, so both corrections are needed: from 350 to 10 gives -340,
     * corrected to +20.
     */
    private static float shortestDegrees(float from, float to) {
        float delta = (to - from) % 360.0F;
        if (delta > 180.0F) {
            delta -= 360.0F;
        }
        if (delta < -180.0F) {
            delta += 360.0F;
        }
        return delta;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * At most one field is non-zero, as built by directionTargets.
     */
    private record DirectionWeights(float forward, float backward, float left, float right) {
    }

    private enum AirState {
        NONE,
        JUMP,
        FALL,
        LAND
    }

    /**
     * One air state fading in linearly over its transition duration; its age also serves as the
     * clip time for that state.
     */
    private static final class AirLayer {
        /**
         * Shared empty-stack sentinel returned by topAirLayer; it is never ticked.
         */
        private static final AirLayer NONE = new AirLayer(AirState.NONE, AirState.NONE, 0.0F);

        private final AirState state;
        private final boolean revealGroundDuringEntry;
        private final float transitionDuration;
        private float ageSeconds;
        private float previousAgeSeconds;
        private float weight;
        private float previousWeight;

        private AirLayer(AirState previousState, AirState state, float transitionDuration) {
            this.state = state;
            // Set only for LAND entered directly from NONE, which lets updateGroundVisualWeight
            // keep the ground pose visible during the fade.
            this.revealGroundDuringEntry = state == AirState.LAND && previousState == AirState.NONE;
            this.transitionDuration = transitionDuration;
            // Zero duration means the layer is at full weight from the start.
            this.previousWeight = this.weight = transitionDuration <= 0.0F ? 1.0F : 0.0F;
        }

        private void tick() {
            previousAgeSeconds = ageSeconds;
            ageSeconds += TICK_SECONDS;
            previousWeight = weight;
            // With 0.18 s, weight rises about 0.278 per tick and reaches 1 on the fourth tick; the
            // new layer takes its first step on the tick it is pushed.
            weight = transitionDuration <= 0.0F ? 1.0F : Math.min(1.0F, weight + TICK_SECONDS / transitionDuration);
        }

        /**
         * Interpolates the linear weight within the tick, then eases it with smoothstep for the
         * visual blend.
         */
        private float interpolatedWeight(float partialTicks) {
            float linear = Mth.lerp(partialTicks, previousWeight, weight);
            return linear * linear * (3.0F - 2.0F * linear);
        }

        private float interpolatedAge(float partialTicks) {
            return Mth.lerp(partialTicks, previousAgeSeconds, ageSeconds);
        }

        /**
         * Requires full weight on both the current and the previous tick, so interpolation inside
         * the current tick is also at full weight before older layers are dropped.
         */
        private boolean isFullyActive() {
            return weight >= 1.0F && previousWeight >= 1.0F;
        }

        /**
         * A null clip counts as finished, so LAND does not persist without a clip.
         */
        private boolean isFinished(AnimationClip landClip) {
            return landClip == null || ageSeconds >= landClip.getLength();
        }
    }

    /**
     * Inner class so it can call sampleLoopPose; the weights need not sum to 1, because each new
     * sample is blended in by its share of the running total.
     */
    private final class WeightedArmPose {
        private ArmPose pose;
        private float totalWeight;

        private void add(AnimationClip clip, float weight, String boneName, float phase) {
            if (!hasLength(clip) || weight <= 0.0001F) {
                return;
            }
            ArmPose next = sampleLoopPose(clip, boneName, phase);
            if (pose == null) {
                pose = next;
                totalWeight = weight;
                return;
            }
            float nextTotal = totalWeight + weight;
            // Forward 0.6 then left 0.4 blends left in at 0.4 / 1.0 = 0.4, giving the correct
            // 60/40 mix.
            pose = blend(pose, next, weight / nextTotal);
            totalWeight = nextTotal;
        }
    }

    /**
     * Arm offset as translation, Euler rotation in degrees and per-axis scale; identity is zero
     * offset, zero rotation and unit scale.
     */
    private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        private static ArmPose identity() {
            return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
        }

        /**
         * Small tolerances let poses that are nearly unchanged skip the matrix multiply.
         */
        private boolean isIdentity() {
            return position.lengthSquared() < 0.0000001F
                    && rotationDegrees.lengthSquared() < 0.0000001F
                    && Math.abs(scale.x - 1.0F) < 0.0001F
                    && Math.abs(scale.y - 1.0F) < 0.0001F
                    && Math.abs(scale.z - 1.0F) < 0.0001F;
        }

        /**
         * Non-legacy poses are copied field by field; a legacy matrix is broken into translation,
         * a normalised rotation converted to ZYX Euler angles in degrees, and scale.
         */
        private static ArmPose from(PoseHandler.ExternalPose pose) {
            if (!pose.isLegacy()) {
                return new ArmPose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale())
                );
            }

            Matrix4f transform = pose.legacyTransform();
            Vector3f position = transform.getTranslation(new Vector3f());
            Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf())
                    .normalize()
                    .getEulerAnglesZYX(new Vector3f())
                    .mul(Mth.RAD_TO_DEG);
            return new ArmPose(position, rotation, transform.getScale(new Vector3f()));
        }
    }
}
