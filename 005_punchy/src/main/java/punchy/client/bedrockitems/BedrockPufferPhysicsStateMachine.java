/*
 * Runs a per-arm spring simulation that turns the local player's vertical motion, landings, falls,
 * walking and camera turns into a small pose offset for a held item. tick creates or reuses one
 * ArmState per arm, resolves that arm's stack, asks BedrockItemSystem whether the stack has a
 * definition, and then either advances the physics or eases everything back toward rest. Each
 * ArmState copies its current values into prev fields at the start of every tick. getPose then
 * blends the last two ticks with partialTicks into a FeedbackPose.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

final class BedrockPufferPhysicsStateMachine {
    private static final float BASE_DT = 0.05f;
    /**
     * Exponent and multiplier for every per-tick rate, damping factor and integration step, so
     * each tick acts like 2.16 smaller steps.
     */
    private static final float TICK_TIME_SCALE = 2.16f;

    /**
     * Downward velocity feeds springSpeed, displacement pulls it back, and speed is multiplied by
     * 0.82^2.16 (about 0.65) each tick.
     */
    private static final float SPRING_INPUT = 0.32f;
    private static final float SPRING_GRAVITY = 0.055f;
    private static final float SPRING_DAMPING = 0.82f;

    /**
     * Holds one lazily created state per arm.
     */
    private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

    /**
     * Without a client or player the states are still created and decayed, so a pose keeps fading
     * toward identity instead of freezing.
     */
    void tick(Minecraft client) {
        if (client == null || client.player == null) {
            for (HumanoidArm arm : HumanoidArm.values()) {
                states.computeIfAbsent(arm, ignored -> new ArmState()).tickDisabled();
            }
            return;
        }

        for (HumanoidArm arm : HumanoidArm.values()) {
            ArmState state = states.computeIfAbsent(arm, ignored -> new ArmState());
            ItemStack stack = resolveStack(client, arm);
            boolean enabled = state.resolveEnabled(client, stack);
            state.tick(client, enabled);
        }
    }

    /**
     * Returns null for a null arm, or before any tick has created this arm's state.
     */
    FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
        if (arm == null) {
            return null;
        }
        ArmState state = states.get(arm);
        if (state == null) {
            return null;
        }
        return state.sample(arm, partialTicks);
    }

    /**
     * Maps screen side to hand: with a right main arm, RIGHT gets the main hand. For left-handed
     * players the hands swap.
     */
    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? client.player.getMainHandItem() : client.player.getOffhandItem();
        }
        return mainRight ? client.player.getOffhandItem() : client.player.getMainHandItem();
    }

    /**
     * Translations are in the renderer's units and angles in degrees; sample always sets the three
     * scales to 1.
     */
    record FeedbackPose(
        float translateXUnits,
        float translateYUnits,
        float translateZUnits,
        float pitchDeg,
        float rollDeg,
        float scaleX,
        float scaleY,
        float scaleZ,
        float finLift,
        float impactWave
    ) {
        /**
         * Each component must be within 0.0001 of rest: zero for offsets and angles, one for
         * scales.
         */
        boolean isIdentity() {
            return Math.abs(translateXUnits) < 0.0001f
                && Math.abs(translateYUnits) < 0.0001f
                && Math.abs(translateZUnits) < 0.0001f
                && Math.abs(pitchDeg) < 0.0001f
                && Math.abs(rollDeg) < 0.0001f
                && Math.abs(scaleX - 1.0f) < 0.0001f
                && Math.abs(scaleY - 1.0f) < 0.0001f
                && Math.abs(scaleZ - 1.0f) < 0.0001f
                && Math.abs(finLift) < 0.0001f
                && Math.abs(impactWave) < 0.0001f;
        }
    }

    /**
     * Stores current values plus a previous-tick copy of each interpolated one. Both tick paths
     * refresh the copies before changing anything, so sample always blends the last two ticks.
     */
    private static final class ArmState {
        private float weight;
        private float spring;
        private float springSpeed;
        private float wobbleTime;
        private float landingPunch;
        private float finLift;
        private float walkWeight;
        private float walkPhase;
        private float camLat;
        private float camLatSpeed;
        private float camVert;
        private float camVertSpeed;
        private float highFallTiltGate;
        private float highFallPitchDrive;
        private float prevYaw;
        private float prevPitch;
        /**
         * Cleared while disabled so the first enabled tick uses the current yaw and pitch as its
         * reference instead of a stale one.
         */
        private boolean cameraPrimed;

        private float prevWeight;
        private float prevSpring;
        private float prevWobbleTime;
        private float prevLandingPunch;
        private float prevLandingPitchVisual;
        private float prevFinLift;
        private float prevWalkWeight;
        private float prevWalkPhase;
        private float prevCamLat;
        private float prevCamVert;
        private float prevHighFallTiltGate;
        private float prevHighFallPitchDrive;
        private float jumpTiltCap;
        private float prevJumpTiltCap;
        private boolean prevHighFallMode;
        private boolean prevOnGround;
        private int airTicks;
        private float landingPitchVisual;

        private ItemStack lastResolvedStack = ItemStack.EMPTY;
        private boolean lastResolvedEnabled;

        /**
         * Cache hit only when the cached stack is non-empty and matches on item and components, so
         * count changes reuse the result while empty stacks always re-query. A copy is stored so
         * later changes to the held stack can't alter the cached key.
         */
        boolean resolveEnabled(Minecraft client, ItemStack stack) {
            ItemStack safe = stack == null ? ItemStack.EMPTY : stack;
            if (!lastResolvedStack.isEmpty() && ItemStack.isSameItemSameComponents(lastResolvedStack, safe)) {
                return lastResolvedEnabled;
            }

            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(safe);
            lastResolvedEnabled = def != null;
            lastResolvedStack = safe.copy();
            return lastResolvedEnabled;
        }

        void tick(Minecraft client, boolean enabled) {
            // Snapshot comes before the early return so both branches leave prev and current
            // values consistent for sampling.
            prevWeight = weight;
            prevSpring = spring;
            prevWobbleTime = wobbleTime;
            prevLandingPunch = landingPunch;
            prevLandingPitchVisual = landingPitchVisual;
            prevFinLift = finLift;
            prevWalkWeight = walkWeight;
            prevWalkPhase = walkPhase;
            prevCamLat = camLat;
            prevCamVert = camVert;
            prevHighFallTiltGate = highFallTiltGate;
            prevHighFallPitchDrive = highFallPitchDrive;
            prevJumpTiltCap = jumpTiltCap;

            if (!enabled || client == null || client.player == null) {
                tickDisabled();
                return;
            }

            LocalPlayer player = client.player;
            float vy = (float) player.getDeltaMovement().y;
            float vx = (float) player.getDeltaMovement().x;
            float vz = (float) player.getDeltaMovement().z;
            float yaw = player.getYRot();
            float pitchLook = player.getXRot();
            boolean onGround = player.onGround();
            float fallDistance = (float) player.fallDistance;
            boolean creativeFlight = player.getAbilities().flying;
            // Descending means falling faster than 0.08 per tick; a meaningful fall also needs no
            // ground contact, no creative flight, or a fall distance over 1.25.
            boolean descending = (-vy) > 0.08f;
            boolean airbornePhysics = !onGround && !creativeFlight;
            boolean meaningfulFall = airbornePhysics && (descending || fallDistance > 1.25f);
            // rate(0.48) is about 0.756, so weight rises from 0 to 0.756, then about 0.94.
            weight = Mth.lerp(rate(0.48f), weight, 1.0f);

            // Example from rest with vy = -0.5: speed becomes 0.5*0.32*2.16 = 0.3456, damped to
            // about 0.225, so spring moves to about 0.486.
            springSpeed += (-vy) * SPRING_INPUT * TICK_TIME_SCALE;
            springSpeed -= SPRING_GRAVITY * spring * TICK_TIME_SCALE;
            springSpeed *= (float) Math.pow(SPRING_DAMPING, TICK_TIME_SCALE);
            spring += springSpeed * TICK_TIME_SCALE;
            spring = Mth.clamp(spring, -2.2f, 2.8f);

            boolean justLanded = false;
            // A landing halves the spring, cuts its speed, kicks it downward and fires a full
            // landing punch.
            if (!prevOnGround && onGround) {
                landingPunch = 1.0f;
                spring *= 0.5f;
                springSpeed *= 0.45f;
                springSpeed -= 0.55f;
                spring -= 0.28f;
                justLanded = true;
                airTicks = 0;
            } else if (!onGround && !creativeFlight) {
                // Capped at 200 so it can't grow without bound; ground contact or flight resets
                // it.
                airTicks = Math.min(airTicks + 1, 200);
            } else {
                airTicks = 0;
            }
            // Skipping decay on the landing tick keeps the punch at exactly 1 for that tick;
            // afterwards it keeps about 58% per tick.
            if (!justLanded) {
                landingPunch = Mth.lerp(rate(0.22f), landingPunch, 0.0f);
            }
            float landingRise = rate(0.07f);
            float landingFall = rate(0.11f);
            // Rises at about 0.145 and falls at about 0.22 per tick, so the visual pitch lags the
            // punch and releases faster than it builds.
            landingPitchVisual = Mth.lerp(
                landingPunch > landingPitchVisual ? landingRise : landingFall,
                landingPitchVisual,
                landingPunch
            );

            float highFallTarget = meaningfulFall ? 1.0f : 0.0f;
            // Linear ramp of 0.10 per tick: a full gate takes ten ticks.
            highFallTiltGate = moveTowards(highFallTiltGate, highFallTarget, 0.10f);
            boolean highFallMode = meaningfulFall;
            if (highFallMode) {
                // velNorm spans -vy 0.05 to 0.5 (vy = -0.275 gives 0.5); distNorm spans fall
                // distance 5 to 12.
                float velNorm = Mth.clamp((-vy - 0.05f) / 0.45f, 0.0f, 1.0f);
                float distNorm = Mth.clamp((fallDistance - 5.0f) / 7.0f, 0.0f, 1.0f);
                float targetDrive = Math.max(velNorm, distNorm);
                // On entering fall mode the drive never starts below the positive spring divided
                // by 2.4.
                if (!prevHighFallMode) {
                    float springSeed = Mth.clamp(Math.max(0.0f, spring) / 2.4f, 0.0f, 1.0f);
                    highFallPitchDrive = Math.max(highFallPitchDrive, springSeed);
                }
                // Rises at 1/32 and sinks at 1/120 per tick during a fall; outside fall mode it
                // drains at 1/15.
                float step = targetDrive >= highFallPitchDrive ? 0.03125f : 0.008333334f;
                highFallPitchDrive = moveTowards(highFallPitchDrive, targetDrive, step);
            } else {
                highFallPitchDrive = moveTowards(highFallPitchDrive, 0.0f, 0.06666667f);
            }

            // Remembers the largest airborne |spring|*11.5, the same scale sample uses for pitch,
            // so that pitch can reach the tilt seen in the jump. It is held through the landing
            // tick and decays otherwise, including in flight.
            if (airbornePhysics) {
                float jumpRef = Math.abs(spring * 11.5f);
                jumpTiltCap = Math.max(jumpTiltCap, jumpRef);
            } else if (!justLanded) {
                jumpTiltCap = Mth.lerp(rate(0.30f), jumpTiltCap, 0.0f);
            }

            // Fins need a meaningful fall lasting at least two airborne ticks. They rise at 1/18
            // and drop at 1/16 per tick.
            float finTarget = meaningfulFall && airTicks >= 2 ? 1.0f : 0.0f;
            float finStep = finTarget > finLift ? 0.05555555556f : 0.0625f;
            finLift = moveTowards(finLift, finTarget, finStep);
            float horizontalSpeed = Mth.sqrt(vx * vx + vz * vz);
            // Target is 0 up to speed 0.02 and 1 at 0.12; speed 0.07 gives 0.5.
            float walkTarget = onGround && horizontalSpeed > 0.02f
                ? Mth.clamp((horizontalSpeed - 0.02f) / 0.1f, 0.0f, 1.0f)
                : 0.0f;
            walkWeight = Mth.lerp(rate(onGround ? 0.24f : 0.36f), walkWeight, walkTarget);
            // Phase always advances: 0.1296 per tick idle, up to 0.4536 at full walk weight.
            walkPhase += 0.108f * (1.2f + walkWeight * 3.0f);

            if (!cameraPrimed) {
                prevYaw = yaw;
                prevPitch = pitchLook;
                cameraPrimed = true;
            }
            // Wrapping keeps the yaw delta in -180..180, so crossing the angle seam isn't read as
            // a full turn; pitch is not wrapped.
            float yawDelta = Mth.wrapDegrees(yaw - prevYaw);
            float pitchDelta = pitchLook - prevPitch;
            prevYaw = yaw;
            prevPitch = pitchLook;

            // Turns of 0.9 degrees or less per tick are ignored. A 20-degree yaw turn gives a
            // lateral target of -0.38.
            float yawInput = Math.abs(yawDelta) > 0.9f ? yawDelta : 0.0f;
            float pitchInput = Math.abs(pitchDelta) > 0.9f ? pitchDelta : 0.0f;
            float sensitivity = 0.019f;
            float cameraSpring = 0.14f;
            float camLatTarget = Mth.clamp(-yawInput * sensitivity, -1.1f, 1.1f);
            float camVertTarget = Mth.clamp(-pitchInput * sensitivity, -1.0f, 1.0f);
            // Same damped-spring form as the main spring, with stiffness 0.07 and damping
            // 0.84^2.16.
            camLatSpeed += camLatTarget * cameraSpring * TICK_TIME_SCALE;
            camVertSpeed += camVertTarget * cameraSpring * TICK_TIME_SCALE;
            camLatSpeed -= 0.07f * camLat * TICK_TIME_SCALE;
            camVertSpeed -= 0.07f * camVert * TICK_TIME_SCALE;
            camLatSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
            camVertSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
            camLat += camLatSpeed * TICK_TIME_SCALE;
            camVert += camVertSpeed * TICK_TIME_SCALE;
            camLat = Mth.clamp(camLat, -1.1f, 1.1f);
            camVert = Mth.clamp(camVert, -1.0f, 1.0f);

            // Wobble speeds up with spring magnitude.
            wobbleTime += 0.108f * (1.1f + Math.abs(spring) * 0.7f);
            // Stored last so the next tick can detect a ground transition.
            prevOnGround = onGround;
            prevHighFallMode = highFallMode;
        }

        /**
         * Eases every value toward rest. prevOnGround is set false, so the first enabled tick
         * spent standing on the ground counts as a landing.
         */
        void tickDisabled() {
            prevWeight = weight;
            prevSpring = spring;
            prevWobbleTime = wobbleTime;
            prevLandingPunch = landingPunch;
            prevLandingPitchVisual = landingPitchVisual;
            prevFinLift = finLift;
            prevWalkWeight = walkWeight;
            prevWalkPhase = walkPhase;
            prevCamLat = camLat;
            prevCamVert = camVert;
            prevHighFallTiltGate = highFallTiltGate;
            prevHighFallPitchDrive = highFallPitchDrive;
            prevJumpTiltCap = jumpTiltCap;

            weight = Mth.lerp(rate(0.28f), weight, 0.0f);
            springSpeed = Mth.lerp(rate(0.28f), springSpeed, 0.0f);
            spring = Mth.lerp(rate(0.28f), spring, 0.0f);
            landingPunch = Mth.lerp(rate(0.24f), landingPunch, 0.0f);
            // Follows the decaying punch, not zero, so the landing pitch fades along with it.
            landingPitchVisual = Mth.lerp(rate(0.12f), landingPitchVisual, landingPunch);
            finLift = Mth.lerp(rate(0.40f), finLift, 0.0f);
            walkWeight = Mth.lerp(rate(0.36f), walkWeight, 0.0f);
            walkPhase += 0.108f;
            camLatSpeed = Mth.lerp(rate(0.35f), camLatSpeed, 0.0f);
            camVertSpeed = Mth.lerp(rate(0.35f), camVertSpeed, 0.0f);
            camLat = Mth.lerp(rate(0.35f), camLat, 0.0f);
            camVert = Mth.lerp(rate(0.35f), camVert, 0.0f);
            highFallTiltGate = moveTowards(highFallTiltGate, 0.0f, 0.06666667f);
            highFallPitchDrive = moveTowards(highFallPitchDrive, 0.0f, 0.06666667f);
            jumpTiltCap = Mth.lerp(rate(0.32f), jumpTiltCap, 0.0f);
            wobbleTime += 0.108f;
            airTicks = 0;
            prevOnGround = false;
            cameraPrimed = false;
            prevHighFallMode = false;
        }

        /**
         * Blends each prev/current pair by partialTicks clamped to 0..1. Weights and gates are
         * clamped again after blending.
         */
        FeedbackPose sample(HumanoidArm arm, float partialTicks) {
            float t = Mth.clamp(partialTicks, 0.0f, 1.0f);

            float w = Mth.clamp(Mth.lerp(t, prevWeight, weight), 0.0f, 1.0f);
            float s = Mth.lerp(t, prevSpring, spring);
            float wt = Mth.lerp(t, prevWobbleTime, wobbleTime);
            float punch = Mth.clamp(Mth.lerp(t, prevLandingPunch, landingPunch), 0.0f, 1.0f);
            // Smoothstep easing softens the start and end of the landing pitch.
            float landingPitch = smoothStep01(Mth.clamp(Mth.lerp(t, prevLandingPitchVisual, landingPitchVisual), 0.0f, 1.0f));
            float fin = Mth.clamp(Mth.lerp(t, prevFinLift, finLift), 0.0f, 1.0f);
            fin = smootherStep01(fin);
            float walkW = Mth.clamp(Mth.lerp(t, prevWalkWeight, walkWeight), 0.0f, 1.0f);
            float walkT = Mth.lerp(t, prevWalkPhase, walkPhase);
            float camLatNow = Mth.lerp(t, prevCamLat, camLat);
            float camVertNow = Mth.lerp(t, prevCamVert, camVert);

            // Idle wave and spring terms scale with weight, but walking bob and roll don't.
            float wave = (float) Math.sin(wt * 8.2f) * 0.012f * w;
            float walkBob = (float) Math.sin(walkT) * 0.50f * walkW;
            float walkRoll = (float) Math.sin(walkT + 0.75f) * 3.0f * walkW;
            // Lateral camera is normalised by its 1.1 limit, cosine-eased, then scaled back.
            float camLatNorm = Mth.clamp(camLatNow / 1.1f, -1.0f, 1.0f);
            float camLatEased = easeInOutSigned(camLatNorm) * 1.1f;
            float camVertNorm = Mth.clamp(camVertNow, -1.0f, 1.0f);
            float camVertEased = easeInOutSigned(camVertNorm);
            // Mirrors the lateral offset so the two arms sway outward in opposite directions.
            float armSign = arm == HumanoidArm.LEFT ? -1.0f : 1.0f;

            float translateX = camLatEased * 0.24f * w * armSign;
            // Positive spring lifts the item and the landing punch pushes it down by up to 0.92.
            float translateY = (s * 0.62f - punch * 0.92f) * w + walkBob - camVertEased * 0.20f * w;
            float translateZ = s * 0.26f * w;

            float highFallTiltNow = Mth.clamp(Mth.lerp(t, prevHighFallTiltGate, highFallTiltGate), 0.0f, 1.0f);
            float highFallPitchDriveNow = Mth.clamp(Mth.lerp(t, prevHighFallPitchDrive, highFallPitchDrive), 0.0f, 1.0f);
            float jumpCapNow = Math.max(0.0f, Mth.lerp(t, prevJumpTiltCap, jumpTiltCap));
            // High-fall mode boosts the fall pitch by up to 22%.
            float highFallMul = Mth.lerp(highFallTiltNow, 1.0f, 1.22f);
            float fallPitchSource = Math.max(0.0f, s);
            // Only positive spring produces fall pitch, and it fades as the landing pitch grows.
            float fallPitchTerm = (fallPitchSource * 11.5f + highFallPitchDriveNow * 5.0f) * highFallMul * w;
            fallPitchTerm *= (1.0f - landingPitch);
            float rawPitch = fallPitchTerm - landingPitch * 30.0f * w - camVertEased * 8.0f * w;
            // The cap is at least 8 degrees, or up to 23 during a landing, or the jump cap if
            // larger. With s = 1, w = 1 and nothing else active, raw pitch is 11.5: a jump cap of
            // 11.5 keeps it, while a jump cap of 0 limits it to 8.
            float pitchCap = Math.max(2.0f, Math.max(8.0f + landingPitch * 15.0f, jumpCapNow));
            float pitch = Mth.clamp(rawPitch, -pitchCap, pitchCap);
            float roll = (float) Math.sin(wt * 1.6f) * 1.8f * w + walkRoll + camLatEased * 5.0f * w;
            return new FeedbackPose(
                translateX,
                translateY,
                translateZ,
                pitch,
                roll,
                1.0f,
                1.0f,
                1.0f,
                fin,
                Math.abs(s) * w
            );
        }

        /**
         * Converts a per-step fraction into a per-tick one. rate(0.48) = 1 - 0.52^2.16, about
         * 0.756; the clamp keeps 1 - b positive.
         */
        private static float rate(float base) {
            float b = Mth.clamp(base, 0.0f, 0.999f);
            return 1.0f - (float) Math.pow(1.0f - b, TICK_TIME_SCALE);
        }

        /**
         * Cosine ease that keeps the sign: 0.5 stays 0.5 and 0.25 becomes about 0.146.
         */
        private static float easeInOutSigned(float x) {
            float a = Mth.clamp(Math.abs(x), 0.0f, 1.0f);
            float eased = 0.5f - 0.5f * (float) Math.cos(Math.PI * a);
            return Math.signum(x) * eased;
        }

        /**
         * Never overshoots the target, and the step's sign is ignored.
         */
        private static float moveTowards(float current, float target, float step) {
            float s = Math.abs(step);
            if (current < target) {
                return Math.min(current + s, target);
            }
            return Math.max(current - s, target);
        }

        /**
         * Maps 0..1 with zero slope at both ends; 0.5 stays 0.5.
         */
        private static float smoothStep01(float t) {
            float x = Mth.clamp(t, 0.0f, 1.0f);
            return x * x * (3.0f - (2.0f * x));
        }

        /**
         * Like smoothstep but also flat in curvature at both ends; 0.5 stays 0.5.
         */
        private static float smootherStep01(float t) {
            float x = Mth.clamp(t, 0.0f, 1.0f);
            return x * x * x * (x * (x * 6.0f - 15.0f) + 10.0f);
        }
    }
}
