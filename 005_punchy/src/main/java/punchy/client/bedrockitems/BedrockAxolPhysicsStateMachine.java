/*
 * Turns the local player's motion and camera turns into per-arm visual offsets for held items, and
 * gives interpolated poses at render time. Once per client tick, tick resolves the stack in each
 * arm and asks that arm's ArmState whether the item's definition enables feedback. If it does, the
 * arm's springs, gates and phases advance; if not, they decay toward rest. Each tick first
 * snapshots every animated value into a prev field, so getPose can blend the last two ticks with
 * partialTicks. Arm states are created lazily on the first tick.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Per-arm "physics feedback" state machine for held items.
 *
 * Drives fall spring, arm raise on long falls, walk sway, camera drift and landing punch.
 */
final class BedrockAxolPhysicsStateMachine {

    private static final float BASE_DT = 0.05F;
    /**
     * Scales every spring step and is the exponent in rate() and the damping, so one game tick
     * acts like 2.16 small steps.
     */
    private static final float TICK_TIME_SCALE = 2.16F;

    // Spring/damper model
    private static final float FALL_INTENSITY = 0.24F;
    /**
     * Spring stiffness pulling fall back toward zero; speed loses FALL_GRAVITY times fall per
     * scaled step.
     */
    private static final float FALL_GRAVITY = 0.04F;
    /**
     * Applied as 0.85^2.16, about 0.704, so fall and camera speeds keep roughly 70% per tick.
     */
    private static final float FALL_DAMPING = 0.85F;

    /**
     * One state per arm, filled by computeIfAbsent in tick; getPose never creates entries.
     */
    private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

    /**
     * Without a client or player, every arm still gets an entry and decays through tickDisabled,
     * so poses ease out instead of freezing.
     */
    void tick(Minecraft client) {
        if (client == null || client.player == null) {
            for (HumanoidArm arm : HumanoidArm.values()) {
                states.computeIfAbsent(arm, a -> new ArmState()).tickDisabled();
            }
            return;
        }

        for (HumanoidArm arm : HumanoidArm.values()) {
            ArmState st = states.computeIfAbsent(arm, a -> new ArmState());
            ItemStack stack = resolveStack(client, arm);
            boolean enabled = st.resolveEnabled(stack);
            st.tick(client, enabled);
        }
    }

    /**
     * Returns null for a null arm or one not yet ticked, so callers must handle null.
     */
    FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
        if (arm == null) {
            return null;
        }

        ArmState st = states.get(arm);
        if (st == null) {
            return null;
        }

        return st.sample(arm, partialTicks);
    }

    /**
     * Maps screen side to hand using the main arm: for a left-handed player the RIGHT arm gets the
     * offhand item.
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

    record FeedbackPose(
            float translateXUnits,
            float translateYUnits,
            float translateZUnits,
            float highFallLiftUnits,
            float armRaiseGate,
            float landingPunch,
            float walkPitchDeg,
            float pitchDeg,
            float rollDeg,
            float scaleX,
            float scaleY,
            float scaleZ,
            float impactWave
    ) {
        /**
         * True only when every field is within 0.0001 of rest: zero for offsets, gates and angles,
         * one for the three scales.
         */
        boolean isIdentity() {
            return Math.abs(translateXUnits) < 0.0001F
                    && Math.abs(translateYUnits) < 0.0001F
                    && Math.abs(translateZUnits) < 0.0001F
                    && Math.abs(highFallLiftUnits) < 0.0001F
                    && Math.abs(armRaiseGate) < 0.0001F
                    && Math.abs(landingPunch) < 0.0001F
                    && Math.abs(walkPitchDeg) < 0.0001F
                    && Math.abs(pitchDeg) < 0.0001F
                    && Math.abs(rollDeg) < 0.0001F
                    && Math.abs(scaleX - 1.0F) < 0.0001F
                    && Math.abs(scaleY - 1.0F) < 0.0001F
                    && Math.abs(scaleZ - 1.0F) < 0.0001F
                    && Math.abs(impactWave) < 0.0001F;
        }
    }

    /**
     * Holds current values plus a prev copy of each animated value; tick and tickDisabled write
     * both, sample reads and blends them.
     */
    private static final class ArmState {
        private float weight;
        private float fall;
        private float fallSpeed;
        private float fallFastGate;
        private float wobbleTime;

        private float prevWeight;
        private float prevFall;
        private float prevFallSpeed;
        private float prevFallFastGate;
        private float prevArmRaiseGate;
        private float prevLandingPunch;
        private float prevWobbleTime;
        private float prevWalkWeight;
        private float prevWalkPhase;
        private float prevCamLat;
        private float prevCamVert;
        private float prevPitchVisual;

        private float lastVy;
        private float armRaiseGate;
        private float landingPunch;
        private float walkWeight;
        private float walkPhase;
        private float camLat;
        private float camLatSpeed;
        private float camVert;
        private float camVertSpeed;
        private float pitchVisual;

        /**
         * Last seen look angles; cameraPrimed marks that they hold real values so the first delta
         * after enabling is zero.
         */
        private float prevYaw;
        private float prevPitch;
        private boolean cameraPrimed;

        /**
         * Capped at 200 ticks; only used to scale the landing kick.
         */
        private int airTicks;

        private boolean prevOnGround;
        /**
         * Cache key for resolveEnabled; starts empty, which never matches, so the first call
         * always resolves a definition.
         */
        private ItemStack lastResolvedStack = ItemStack.EMPTY;
        private boolean lastResolvedEnabled;

        /**
         * Reuses the cached answer while the item and its components are unchanged. An empty key
         * never hits the cache, so an empty hand looks up the definition on each tick. The stored
         * copy keeps later changes to the live stack from altering the key.
         */
        boolean resolveEnabled(ItemStack stack) {
            ItemStack safe = stack == null ? ItemStack.EMPTY : stack;
            if (!this.lastResolvedStack.isEmpty() && ItemStack.isSameItemSameComponents(this.lastResolvedStack, safe)) {
                return this.lastResolvedEnabled;
            }

            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(safe);
            this.lastResolvedEnabled = def != null && def.isPhysicsFeedbackEnabled();
            this.lastResolvedStack = safe.copy();
            return this.lastResolvedEnabled;
        }

        /**
         * The prev snapshot comes first so sample always blends from the previous tick's values,
         * even when the disabled path returns early.
         */
        void tick(Minecraft client, boolean enabled) {
            this.prevWeight = this.weight;
            this.prevFall = this.fall;
            this.prevFallSpeed = this.fallSpeed;
            this.prevFallFastGate = this.fallFastGate;
            this.prevArmRaiseGate = this.armRaiseGate;
            this.prevLandingPunch = this.landingPunch;
            this.prevWobbleTime = this.wobbleTime;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevPitchVisual = this.pitchVisual;

            LocalPlayer player = client.player;

            // Minecraft's y velocity is negative when falling, so the -vy below pushes fall
            // positive.
            float vy = (float) player.getDeltaMovement().y;
            float vx = (float) player.getDeltaMovement().x;
            float vz = (float) player.getDeltaMovement().z;
            float yaw = player.getYRot();
            float pitchLook = player.getXRot();
            boolean onGround = player.onGround();
            float fallDistance = (float) player.fallDistance;

            if (!enabled) {
                this.tickDisabled();
                return;
            }

            // Enter/exit blend.
            this.weight = Mth.lerp(rate(0.42F), this.weight, 1.0F);

            // Spring model with explicit tick scaling.
            float tickScale = TICK_TIME_SCALE;
            // Example: vy = -0.5 adds 0.5 * 0.24 * 2.16 = 0.2592 to fallSpeed this tick, before
            // the spring pull and damping.
            this.fallSpeed += (-vy * FALL_INTENSITY) * tickScale;
            this.fallSpeed -= (FALL_GRAVITY * this.fall) * tickScale;
            this.fallSpeed *= (float) Math.pow(FALL_DAMPING, tickScale);
            this.fall += this.fallSpeed * tickScale;
            // Bounds keep a long fall or a hard landing from driving the offsets without limit.
            this.fall = Mth.clamp(this.fall, -1.8F, 2.4F);

            // Gate opens while falling fast, closes otherwise.
            if (!onGround && -vy > 0.08F) {
                // Opens by 0.2592 per tick and closes by 0.216, so it goes from 0 to 1 in four
                // ticks and back in five.
                this.fallFastGate += 0.072F * 3.6F;
            } else {
                this.fallFastGate -= 0.06F * 3.6F;
            }
            this.fallFastGate = Mth.clamp(this.fallFastGate, 0.0F, 1.0F);

            // Arm raise gate for long midair fall.
            float armTarget = !onGround && fallDistance >= 5.0F ? 1.0F : 0.0F;
            // Linear ramp of 1/15 per tick: the arm raise takes 15 ticks to fully open once
            // airborne with fallDistance at least 5.
            this.armRaiseGate = moveTowards(this.armRaiseGate, armTarget, 1.0F / 15.0F);

            // Count ticks spent airborne.
            if (!onGround) {
                this.airTicks = Math.min(this.airTicks + 1, 200);
            }

            // Back-and-forth sway while walking on ground.
            float horizontalSpeed = Mth.sqrt(vx * vx + vz * vz);
            // Example: horizontal speed 0.07 gives (0.07 - 0.02) / 0.10 = 0.5; speeds of 0.12 or
            // more give 1.
            float walkTarget = onGround && horizontalSpeed > 0.02F
                    ? Mth.clamp((horizontalSpeed - 0.02F) / 0.10F, 0.0F, 1.0F)
                    : 0.0F;
            this.walkWeight = Mth.lerp(rate(onGround ? 0.25F : 0.40F), this.walkWeight, walkTarget);
            // Phase advances about 0.13 rad per tick standing and 0.108 * 4.4 = 0.475 rad at full
            // walk weight.
            this.walkPhase += 0.03F * 3.6F * (1.2F + this.walkWeight * 3.2F);

            // Camera-impulse feel: yaw/pitch deltas feed load drift.
            if (!this.cameraPrimed) {
                this.prevYaw = yaw;
                this.prevPitch = pitchLook;
                this.cameraPrimed = true;
            }

            // wrapDegrees keeps the yaw delta in -180..180, so turning from 359 to 1 reads as 2
            // degrees rather than -358.
            float yawDelta = Mth.wrapDegrees(yaw - this.prevYaw);
            float pitchDelta = pitchLook - this.prevPitch;
            this.prevYaw = yaw;
            this.prevPitch = pitchLook;

            float yawAbs = Math.abs(yawDelta);
            float pitchAbs = Math.abs(pitchDelta);
            // Dead zone: turns of 0.9 degrees per tick or less feed nothing, so small mouse jitter
            // does not move the item.
            float yawInput = yawAbs > 0.90F ? yawDelta : 0.0F;
            float pitchInput = pitchAbs > 0.90F ? pitchDelta : 0.0F;

            // Camera feedback: turn/nudge impulses bend the item load.
            float cameraSensitivity = 0.028F * 0.8F;
            float cameraSpring = 0.03F * 3.6F;
            // Negative sign makes the drift lag opposite the turn; example: a 10 degree yaw step
            // gives a target of -0.224.
            float camLatTarget = Mth.clamp(-yawInput * cameraSensitivity, -1.25F, 1.25F);
            float camVertTarget = Mth.clamp(-pitchInput * cameraSensitivity, -1.0F, 1.0F);

            // Same spring form as fall, with the target as the driving force and stiffness 0.06
            // pulling back to zero.
            this.camLatSpeed += (camLatTarget * cameraSpring) * tickScale;
            this.camVertSpeed += (camVertTarget * cameraSpring) * tickScale;
            this.camLatSpeed -= (0.06F * this.camLat) * tickScale;
            this.camVertSpeed -= (0.06F * this.camVert) * tickScale;
            this.camLatSpeed *= (float) Math.pow(FALL_DAMPING, tickScale);
            this.camVertSpeed *= (float) Math.pow(FALL_DAMPING, tickScale);
            this.camLat += this.camLatSpeed * tickScale;
            this.camVert += this.camVertSpeed * tickScale;
            this.camLat = Mth.clamp(this.camLat, -1.25F, 1.25F);
            this.camVert = Mth.clamp(this.camVert, -1.0F, 1.0F);

            boolean justLanded = false;
            // prevOnGround is only updated on enabled ticks, so after a disabled stretch this
            // compares with the last enabled tick's state.
            if (!this.prevOnGround && onGround) {
                float impactBase = 0.95F;
                // Landing kick scales a bit with time spent airborne.
                float largeT = Mth.clamp((this.airTicks - 3.0F) / 12.0F, 0.0F, 1.0F);
                float impactScale = 0.5F + 0.5F * largeT;
                float impact = impactBase * impactScale;

                // Negative kick sends fall upward against the spring; at full impact fallSpeed
                // drops by 1.5675 before the 0.9 factor.
                this.fallSpeed += -impact * 1.65F;
                this.fall += -impact * 0.45F;
                this.fallSpeed *= 0.9F; // small bounce
                this.landingPunch = 1.0F;
                justLanded = true;
                this.airTicks = 0;
            } else if (onGround) {
                this.airTicks = 0;
            }

            if (!justLanded) {
                // On the landing tick the punch stays at exactly 1; it decays from the next tick
                // on.
                this.landingPunch = Mth.lerp(rate(0.35F), this.landingPunch, 0.0F);
            }

            // Wobble speed grows with downward fall while the fast-fall gate is open.
            float wf = Mth.clamp(this.fall * 0.4F, 0.0F, 2.0F) * (this.fallFastGate * this.fallFastGate);
            this.wobbleTime += 0.03F * 3.6F * (1.0F + wf * 1.8F);

            // Visual pitch is computed per tick and only interpolated at render time.
            float camVertNormTick = Mth.clamp(this.camVert, -1.0F, 1.0F);
            float camVertEasedTick = easeInOutSigned(camVertNormTick);
            float fallSignedTick = Mth.clamp(this.fall - (camVertEasedTick * 0.9F), -2.4F, 2.4F);
            // Example: fall 1, camVert 0, no punch, weight 1 gives 16.8 degrees. With punch 1 the
            // factor becomes -0.25 and 4.14 is subtracted, tipping the item the other way on
            // landing.
            float targetPitch = Mth.clamp(16.8F * fallSignedTick * (1.0F - (this.landingPunch * 1.25F)) - 4.14F * this.landingPunch, -44.0F, 44.0F) * this.weight;
        // During a long fall the pitch follows more slowly, so it lags the fall spring.
        float pitchFollow = !onGround && fallDistance >= 5.0F ? rate(0.07F) : rate(0.16F);
            this.pitchVisual = Mth.lerp(pitchFollow, this.pitchVisual, targetPitch);

            this.prevOnGround = onGround;
            this.lastVy = vy;
        }

        /**
         * Decays each value toward rest, while the two phases keep advancing at base speed so they
         * continue from there when re-enabled. Unpriming the camera avoids a look-delta jump on
         * the next enabled tick.
         */
        void tickDisabled() {
            this.prevWeight = this.weight;
            this.prevFall = this.fall;
            this.prevFallSpeed = this.fallSpeed;
            this.prevFallFastGate = this.fallFastGate;
            this.prevArmRaiseGate = this.armRaiseGate;
            this.prevLandingPunch = this.landingPunch;
            this.prevWobbleTime = this.wobbleTime;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevPitchVisual = this.pitchVisual;

            this.weight = Mth.lerp(rate(0.25F), this.weight, 0.0F);
            this.fallSpeed = Mth.lerp(rate(0.25F), this.fallSpeed, 0.0F);
            this.fall = Mth.lerp(rate(0.25F), this.fall, 0.0F);
            this.fallFastGate = Mth.lerp(rate(0.20F), this.fallFastGate, 0.0F);
            // Closes at the same 1/15 per tick as it opens, unlike the exponential decays around
            // it.
            this.armRaiseGate = moveTowards(this.armRaiseGate, 0.0F, 1.0F / 15.0F);
            this.landingPunch = Mth.lerp(rate(0.45F), this.landingPunch, 0.0F);
            this.walkWeight = Mth.lerp(rate(0.40F), this.walkWeight, 0.0F);
            this.walkPhase += 0.03F * 3.6F;
            this.wobbleTime += 0.03F * 3.6F;
            this.camLatSpeed = Mth.lerp(rate(0.35F), this.camLatSpeed, 0.0F);
            this.camLat = Mth.lerp(rate(0.35F), this.camLat, 0.0F);
            this.camVertSpeed = Mth.lerp(rate(0.35F), this.camVertSpeed, 0.0F);
            this.camVert = Mth.lerp(rate(0.35F), this.camVert, 0.0F);
            this.pitchVisual = Mth.lerp(rate(0.20F), this.pitchVisual, 0.0F);
            this.airTicks = 0;
            this.cameraPrimed = false;
        }

        /**
         * Blends each prev/current pair by partialTicks clamped to 0..1; weights and gates are
         * clamped again after blending.
         */
        FeedbackPose sample(HumanoidArm arm, float partialTicks) {
            float t = Mth.clamp(partialTicks, 0.0F, 1.0F);
            float w = Mth.clamp(Mth.lerp(t, this.prevWeight, this.weight), 0.0F, 1.0F);
            float f = Mth.lerp(t, this.prevFall, this.fall);
            float ff = Mth.lerp(t, this.prevFallFastGate, this.fallFastGate);
            float armGateRaw = Mth.clamp(Mth.lerp(t, this.prevArmRaiseGate, this.armRaiseGate), 0.0F, 1.0F);
            float armGate = smoothStep01(armGateRaw);
            float punch = Mth.clamp(Mth.lerp(t, this.prevLandingPunch, this.landingPunch), 0.0F, 1.0F);
            float wt = Mth.lerp(t, this.prevWobbleTime, this.wobbleTime);
            float walkW = Mth.clamp(Mth.lerp(t, this.prevWalkWeight, this.walkWeight), 0.0F, 1.0F);
            float walkT = Mth.lerp(t, this.prevWalkPhase, this.walkPhase);
            float camLatNow = Mth.lerp(t, this.prevCamLat, this.camLat);
            float camVertNow = Mth.lerp(t, this.prevCamVert, this.camVert);
            float pitchNow = Mth.lerp(t, this.prevPitchVisual, this.pitchVisual);

            // Cubes the gate here where tick squares it, so the rendered roll and wave rise later
            // than the tick-side wobble speed.
            float wf = Mth.clamp(f * 0.4F, 0.0F, 2.0F) * (ff * ff * ff);

            float walkBob = (float) Math.sin(walkT) * 0.70686F * walkW;
            // Offset by 0.65 rad from the bob so the tilt leads the vertical motion.
            float walkPitch = (float) Math.sin(walkT + 0.65F) * 7.084F * walkW;

            // Ease-in-out style lateral drift plus immediate vertical correction against fall motion.
            float camLatNorm = Mth.clamp(camLatNow / 1.25F, -1.0F, 1.0F);
            float camLatEased = easeInOutSigned(camLatNorm) * 1.25F;
            float camVertNorm = Mth.clamp(camVertNow, -1.0F, 1.0F);
            float camVertEased = easeInOutSigned(camVertNorm);
            // Mirrors tick's fallSigned formula on blended values so translations match the pitch
            // target's input.
            float fallSigned = Mth.clamp(f - (camVertEased * 0.9F), -2.4F, 2.4F);

            // Mirror lateral drift for the left arm.
            float armLatSign = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
            float translateX = camLatEased * 0.42F * w * armLatSign;
            float translateY = (fallSigned * 0.38F - punch * 0.85F) * w + walkBob - (camVertEased * 0.34F * w);
            // Use signed falling direction to shape motion both downward and upward.
            float translateZ = fallSigned * 0.44F * w;
            float pitch = pitchNow;

            // Roll direction is mirrored per arm.
            float armSign = arm == HumanoidArm.LEFT ? 1.0F : -1.0F;
            float roll = armSign * (wf * 3.0F) * w;

            float wobble = (float) Math.sin(wt * 7.2F) * wf * 0.004F * w;
            // Example: fallSigned 2.4, weight 1, no wobble gives stretchY 1.048 and squashXZ
            // 0.952, both inside the clamps.
            float stretchY = 1.0F + 0.02F * fallSigned * w + wobble;
            float squashXZ = 1.0F - 0.02F * fallSigned * w - wobble * 0.25F;
            stretchY = Mth.clamp(stretchY, 0.97F, 1.05F);
            squashXZ = Mth.clamp(squashXZ, 0.95F, 1.03F);

            // highFallLiftUnits is always zero here, and X and Z share one squash value.
            return new FeedbackPose(
                    translateX,
                    translateY,
                    translateZ,
                    0.0F,
                    armGate,
                    punch * w,
                    walkPitch,
                    pitch,
                    roll,
                    squashXZ,
                    stretchY,
                    squashXZ,
                    wf * w
            );
        }

        /**
         * Turns a per-step lerp fraction into a per-tick one: 1 - (1 - b)^2.16. Example: 0.42
         * gives about 0.69. Clamping b below 1 keeps the base of pow positive.
         */
        private static float rate(float base) {
            float b = Mth.clamp(base, 0.0F, 0.999F);
            return 1.0F - (float) Math.pow(1.0F - b, TICK_TIME_SCALE);
        }

        private static float easeOutBack(float t) {
            float x = Mth.clamp(t, 0.0F, 1.0F) - 1.0F;
            float c1 = 2.6F;
            float c3 = c1 + 1.0F;
            return 1.0F + c3 * x * x * x + c1 * x * x;
        }

        /**
         * 3x² - 2x³ has zero slope at both ends, so the arm raise eases in and out; 0.5 maps to
         * 0.5.
         */
        private static float smoothStep01(float t) {
            float x = Mth.clamp(t, 0.0F, 1.0F);
            return x * x * (3.0F - 2.0F * x);
        }

        /**
         * Never overshoots the target; the step's sign is ignored.
         */
        private static float moveTowards(float current, float target, float step) {
            float s = Math.abs(step);
            if (current < target) {
                return Math.min(current + s, target);
            }
            return Math.max(current - s, target);
        }

        /**
         * Cosine ease on the magnitude, then the sign is restored: 0.25 maps to about 0.146, 0.5
         * to 0.5, and 0 stays 0.
         */
        private static float easeInOutSigned(float x) {
            float a = Mth.clamp(Math.abs(x), 0.0F, 1.0F);
            float eased = 0.5F - 0.5F * (float) Math.cos(Math.PI * a);
            return Math.signum(x) * eased;
        }

    }
}
