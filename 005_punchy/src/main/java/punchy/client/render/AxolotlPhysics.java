/*
 * Simulates how a held bucket sways, using two damped springs whose targets come from the player
 * each frame. Roll follows the change in camera yaw since the last update, and lift follows
 * downward speed while falling. A landing starts a short timer during which lift returns to rest
 * more slowly. Each update call advances both springs by exactly one step; elapsed time only
 * drives the landing timer.
 */
package punchy.client.render;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class AxolotlPhysics {
    private static final float ROLL_STIFFNESS = 0.18f;
    private static final float ROLL_DAMPING = 0.75f;
    private static final float ROLL_MAX_VELOCITY = 0.18f;
    private static final float ROLL_YAW_SCALE = 0.7f;

    private static final float LIFT_STIFFNESS = 0.12f;
    private static final float LIFT_DAMPING = 0.80f;
    private static final float LIFT_MAX_VELOCITY = 0.12f;
    private static final float LIFT_FALL_SCALE = 0.60f;
    private static final float LIFT_FALL_MAX = 0.28f;
    private static final float LIFT_MIN_FALL_SPEED = 0.05f;
    private static final float LANDING_SLOW_TIME = 0.20f;
    private static final float LANDING_RETURN_MULT = 0.5f;
    /**
     * Caps the time step at 0.1 s, so after a long pause the landing timer shrinks by at most 0.1
     * s in one update.
     */
    private static final float MAX_DT = 0.10f;

    private final SpringAxis rollSpring = new SpringAxis(ROLL_STIFFNESS, ROLL_DAMPING, ROLL_MAX_VELOCITY);
    private final SpringAxis liftSpring = new SpringAxis(LIFT_STIFFNESS, LIFT_DAMPING, LIFT_MAX_VELOCITY);

    private float roll;
    private float lift;

    /**
     * NaN marks that no yaw has been seen yet, so the first update has a zero yaw change instead
     * of a jump.
     */
    private float lastYaw = Float.NaN;
    private long lastUpdateTime = System.nanoTime();
    private boolean prevOnGround = true;
    private float landingSlowTimer;

    public void update(LocalPlayer player) {
        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;
        // Two calls within the same nanoTime reading give zero elapsed time; the update then
        // leaves all state as is.
        if (dt <= 0.0f) {
            return;
        }
        if (dt > MAX_DT) {
            dt = MAX_DT;
        }

        float rollTarget = 0.0f;
        float liftTarget = 0.0f;
        if (player != null) {
            float yaw = resolveCameraYaw(player);
            if (Float.isNaN(lastYaw)) {
                lastYaw = yaw;
            }
            float yawDelta = Mth.wrapDegrees(yaw - lastYaw);
            lastYaw = yaw;
            // Example: the camera turns 10° in one update, giving -0.1745 rad × 0.7 ≈ -0.122 rad
            // of roll target; wrapDegrees keeps a turn across ±180° from reading as nearly a full
            // circle.
            rollTarget = (float) Math.toRadians(-yawDelta) * ROLL_YAW_SCALE;
            float velY = (float) player.getDeltaMovement().y;
            // Only falling faster than 0.05 lifts the item; e.g. velY -0.3 gives 0.18, and
            // anything below about -0.467 is capped at 0.28.
            if (velY < -LIFT_MIN_FALL_SPEED) {
                liftTarget = Mth.clamp((-velY) * LIFT_FALL_SCALE, 0.0f, LIFT_FALL_MAX);
            }
            boolean onGround = player.onGround();
            if (!prevOnGround && onGround) {
                landingSlowTimer = LANDING_SLOW_TIME;
            }
            prevOnGround = onGround;
        } else {
            // Without a player the yaw, ground and landing tracking reset and both targets stay 0,
            // so the springs settle back to rest.
            lastYaw = Float.NaN;
            prevOnGround = true;
            landingSlowTimer = 0.0f;
        }

        roll = rollSpring.update(rollTarget);

        if (landingSlowTimer > 0.0f) {
            landingSlowTimer = Math.max(0.0f, landingSlowTimer - dt);
        }

        float liftStiffness = LIFT_STIFFNESS;
        float liftDamping = LIFT_DAMPING;
        float liftMaxVelocity = LIFT_MAX_VELOCITY;
        // During the landing window, and only while not falling, stiffness and max velocity are
        // halved to 0.06 each, making the drop back to rest gentler.
        if (landingSlowTimer > 0.0f && liftTarget == 0.0f) {
            liftStiffness *= LANDING_RETURN_MULT;
            liftMaxVelocity *= LANDING_RETURN_MULT;
        }

        lift = liftSpring.update(liftTarget, liftStiffness, liftDamping, liftMaxVelocity);
    }

    public float getRoll() {
        return roll;
    }

    public float getLift() {
        return lift;
    }

    private static float resolveCameraYaw(LocalPlayer player) {
        if (player == null) {
            return 0.0f;
        }
        Vec3 view = player.getViewVector(1.0f);
        // A near-zero view vector gives no usable direction, so the stored body yaw is used
        // instead.
        if (view.lengthSqr() < 1.0E-6) {
            return player.getYRot();
        }
        // atan2(-x, z) in degrees gives the yaw angle the view vector points along, measured in
        // the same degree range wrapDegrees works in.
        return (float) Math.toDegrees(Math.atan2(-view.x, view.z));
    }

    private static final class SpringAxis {
        private final float stiffness;
        private final float damping;
        private final float maxVelocity;
        private float value;
        private float velocity;

        SpringAxis(float stiffness, float damping, float maxVelocity) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.maxVelocity = maxVelocity;
        }

        float update(float target) {
            return update(target, stiffness, damping, maxVelocity);
        }

        /**
         * Example with roll values, target 1 from rest: accel 0.18, velocity clamped to 0.18 then
         * damped to 0.135, value becomes 0.135. Velocity pointing away from the target is cut to a
         * quarter to curb overshoot, and when both the remaining gap and velocity drop below 0.001
         * the value snaps to the target and stops.
         */
        float update(float target, float stiffness, float damping, float maxVelocity) {
            float accel = (target - value) * stiffness;
            velocity += accel;
            velocity = Mth.clamp(velocity, -maxVelocity, maxVelocity);
            velocity *= damping;
            value += velocity;
            float delta = target - value;
            if (Math.signum(velocity) != Math.signum(delta)) {
                velocity *= 0.25f;
            }
            if (Math.abs(delta) < 0.001f && Math.abs(velocity) < 0.001f) {
                value = target;
                velocity = 0.0f;
            }
            return value;
        }
    }
}
