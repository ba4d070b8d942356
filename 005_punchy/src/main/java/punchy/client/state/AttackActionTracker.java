/*
 * Static client-side state that latches an attack trigger, the hand used and whether the hit
 * looked critical, for animation code to read later. The first recordAttack since the latch was
 * last consumed starts a gesture and advances the epoch; later records in the same gesture can
 * change the hand or upgrade criticality, never downgrade it. A critical guess can be stashed
 * beforehand with recordCriticalCandidate, and each recordAttack spends it. consumeTrigger and
 * consumeHand release the latch, while consumeCritical reads and resets the critical flag on its
 * own.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;

/**
 * Tracks attack input so the animation can key off player intent.
 */
public final class AttackActionTracker {
    private static boolean triggered;
    private static InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private static boolean lastCritical;
    private static boolean pendingCritical;
    /**
     * Never reset, not even by clear, so the id keeps increasing for the session.
     */
    private static long triggerEpoch;

    private AttackActionTracker() {
    }

    public static void recordCriticalCandidate(Minecraft client) {
        if (client == null || client.player == null) {
            pendingCritical = false;
            return;
        }
        pendingCritical = isCriticalHit(client);
    }

    public static void clearPendingCritical() {
        pendingCritical = false;
    }

    public static void recordAttack() {
        boolean wasTriggered = triggered;
        triggered = true;
        // Either a live check or an earlier stashed candidate counts, so a hit judged critical
        // before this call stays critical.
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        // Example: two calls before a consume raise the epoch once, and lastCritical ends true if
        // either call saw a critical.
        if (!wasTriggered) {
            triggerEpoch++;
            // Only on the first record does this variant reset the hand, so a repeat call keeps a
            // hand set by the overload.
            lastHand = InteractionHand.MAIN_HAND;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static void recordAttack(InteractionHand hand) {
        boolean wasTriggered = triggered;
        triggered = true;
        boolean criticalNow = resolveCriticalAtTrigger() || pendingCritical;
        // A null hand keeps the previously recorded hand.
        if (hand != null) {
            lastHand = hand;
        }
        if (!wasTriggered) {
            triggerEpoch++;
            lastCritical = criticalNow;
        } else if (criticalNow) {
            lastCritical = true;
        }
        pendingCritical = false;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    /**
     * Returns the hand that triggered the pending attack without consuming it.
     */
    public static InteractionHand peekHand() {
        if (!triggered) {
            // Null means no pending trigger; peekLastRecordedHand instead always returns a hand.
            return null;
        }
        return lastHand;
    }

    /**
     * Returns a monotonic id for the latest attack input trigger.
     *
     * <p>The id advances only when a new input edge is captured (first trigger in a gesture),
     * not when same-input post-trigger hand reports update {@link #peekHand()}.</p>
     */
    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Returns the most recently recorded attack hand, independent of current trigger state.
     */
    public static InteractionHand peekLastRecordedHand() {
        return lastHand;
    }

    public static InteractionHand consumeHand() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return lastHand;
    }

    public static boolean consumeCritical() {
        // Independent of the trigger latch, so a second call returns false until another attack is
        // recorded.
        boolean critical = lastCritical;
        lastCritical = false;
        return critical;
    }

    /**
     * The epoch is left untouched.
     */
    public static void clear() {
        triggered = false;
        lastHand = InteractionHand.MAIN_HAND;
        lastCritical = false;
        pendingCritical = false;
    }

    private static boolean isCriticalHit(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }
        // Vanilla-like gates. Keep this lightweight and purely cosmetic.
        if (client.player.getAttackStrengthScale(1.0f) < 0.9f) {
            return false;
        }
        if (client.player.onGround()) {
            return false;
        }
        if (client.player.fallDistance <= 0.0) {
            return false;
        }
        if (client.player.isInWater() || client.player.isInLava()) {
            return false;
        }
        if (client.player.onClimbable()) {
            return false;
        }
        if (client.player.isPassenger()) {
            return false;
        }
        if (client.player.isSprinting()) {
            return false;
        }
        return !client.player.hasEffect(MobEffects.BLINDNESS);
    }

    private static boolean resolveCriticalAtTrigger() {
        // Uses the global client instance, so recordAttack needs no client argument.
        Minecraft client = Minecraft.getInstance();
        return isCriticalHit(client);
    }
}
