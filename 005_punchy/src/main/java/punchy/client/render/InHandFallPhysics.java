package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/**
 * Vertical offset of a large item held in hand (boat, minecart) from the player's vertical motion:
 * it lags upward while falling and downward while rising, and is 0 at rest.
 */
public final class InHandFallPhysics {
    private static final float MAX_OFFSET = 1.0F;
    /** Time constant of the easing toward the target, in seconds. */
    private static final float EASE_SECONDS = 0.08F;
    private static final float MAX_STEP_SECONDS = 0.1F;

    private static final EnumMap<InteractionHand, float[]> OFFSET = new EnumMap<>(InteractionHand.class);
    private static final EnumMap<InteractionHand, Long> LAST_UPDATE = new EnumMap<>(InteractionHand.class);

    private InHandFallPhysics() {
    }

    public static float update(LocalPlayer player, InteractionHand hand) {
        float[] offset = OFFSET.computeIfAbsent(hand, h -> new float[1]);
        float target = 0.0F;
        if (player != null && !player.onGround()) {
            target = Mth.clamp((float) -player.getDeltaMovement().y, -MAX_OFFSET, MAX_OFFSET);
        }
        long now = System.nanoTime();
        long last = LAST_UPDATE.getOrDefault(hand, 0L);
        LAST_UPDATE.put(hand, now);
        if (last != 0L && now > last) {
            float dt = Math.min((now - last) / 1_000_000_000.0F, MAX_STEP_SECONDS);
            float alpha = 1.0F - (float) Math.exp(-dt / EASE_SECONDS);
            offset[0] += (target - offset[0]) * alpha;
        }
        if (target == 0.0F && Math.abs(offset[0]) < 0.0001F) {
            offset[0] = 0.0F;
        }
        return offset[0];
    }
}
