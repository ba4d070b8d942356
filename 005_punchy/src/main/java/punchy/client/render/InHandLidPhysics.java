package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/**
 * Chest lids held in hand open while the player falls. The result is the lid opening 0..1
 * (callers turn it into xRot = -open * PI / 2).
 */
public final class InHandLidPhysics {
    /** Falling speed (blocks per tick) at which the lid is fully open. */
    private static final float FULL_OPEN_FALL_SPEED = 0.6F;
    /** Below this downward speed the player counts as not falling. */
    private static final float MIN_FALL_SPEED = 0.01F;
    /** Time constant of the easing toward the target, in seconds. */
    private static final float EASE_SECONDS = 0.1F;
    private static final float MAX_STEP_SECONDS = 0.1F;

    private InHandLidPhysics() {
    }

    public static float computeFallTarget(LocalPlayer player) {
        if (player == null || player.onGround()) {
            return 0.0F;
        }
        float vy = (float) player.getDeltaMovement().y;
        if (vy > -MIN_FALL_SPEED) {
            return 0.0F;
        }
        return Mth.clamp(-vy / FULL_OPEN_FALL_SPEED, 0.0F, 1.0F);
    }

    /**
     * Eases {@code current} toward {@code target} over the time since {@code lastNanos}; a {@code lastNanos}
     * of 0 marks the first call, which keeps the current value.
     */
    public static float updateLid(float current, float target, long lastNanos, long nowNanos) {
        if (lastNanos == 0L || nowNanos <= lastNanos) {
            return Mth.clamp(current, 0.0F, 1.0F);
        }
        float dt = Math.min((nowNanos - lastNanos) / 1_000_000_000.0F, MAX_STEP_SECONDS);
        float alpha = 1.0F - (float) Math.exp(-dt / EASE_SECONDS);
        return Mth.clamp(current + (target - current) * alpha, 0.0F, 1.0F);
    }

    public static float updateLid(EnumMap<InteractionHand, Float> open, EnumMap<InteractionHand, Long> lastUpdate,
                                  InteractionHand hand, float target) {
        long now = System.nanoTime();
        float next = updateLid(open.getOrDefault(hand, 0.0F), target, lastUpdate.getOrDefault(hand, 0L), now);
        open.put(hand, next);
        lastUpdate.put(hand, now);
        return next;
    }
}
