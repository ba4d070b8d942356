/*
 * Tracks recent item-use and interaction events per hand so that later code can claim them within
 * a short time window. Each hand has a confirmed slot, filled by recordUse, and a fallback slot,
 * filled by recordFallbackUse; a slot keeps only the newer trigger by its System.nanoTime stamp.
 * Peek and consume calls first drop entries past their validity window, then pick the newest entry
 * across both hands. recordUse also bumps an epoch counter, remembers the hand and record time,
 * and clears that hand's fallback. Both record paths do nothing while ConsumeStateMachine reports
 * that use is suppressed after consuming.
 */
package punchy.client.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public final class UseActionTracker {
    public enum TriggerType {
        USE_ITEM,
        USE_ITEM_ON,
        DROP_ITEM,
        INTERACT,
        INTERACT_AT
    }

    /**
     * recordNano is the nanoTime stamp used both for expiry and for ordering, and fallback says
     * which slot kind the trigger belongs in, which pushBack relies on.
     */
    public record Trigger(
            InteractionHand hand,
            TriggerType type,
            BlockHitResult blockHit,
            boolean fallback,
            long recordNano
    ) {
    }

    /**
     * Confirmed triggers stay valid for 1.25 s and fallback triggers for 0.9 s; keepIfFresh
     * compares with <=, so a trigger exactly at the limit still counts.
     */
    private static final long TRIGGER_VALID_NANOS = 1_250_000_000L;
    private static final long FALLBACK_VALID_NANOS = 900_000_000L;

    /**
     * One slot per hand per kind; null means empty.
     */
    private static Trigger mainConfirmed;
    private static Trigger offConfirmed;
    private static Trigger mainFallback;
    private static Trigger offFallback;
    private static InteractionHand triggerHand = InteractionHand.MAIN_HAND;
    /**
     * Incremented only by confirmed records, so a caller can save peekEpoch and compare it later
     * to detect a new one; clear() does not reset it.
     */
    private static long triggerEpoch;
    /**
     * Zero means nothing has been confirmed yet, which wasRecentUse reports as false.
     */
    private static long lastRecordNano;
    /**
     * Per-hand stamps set by both record paths and read by wasRecentUseForHand; like triggerHand
     * and the epoch, they survive clear().
     */
    private static long lastMainUseNano;
    private static long lastOffUseNano;

    private UseActionTracker() {}

    public static void recordUse(InteractionHand hand, TriggerType type) {
        recordUse(hand, type, null);
    }

    public static void recordUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        long now = System.nanoTime();
        // Default to MAIN_HAND when no hand is given.
        InteractionHand resolvedHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        // A null type defaults to USE_ITEM.
        Trigger trigger = new Trigger(resolvedHand, type == null ? TriggerType.USE_ITEM : type, blockHit, false, now);
        // The new trigger replaces the slot unless the stored one has a later stamp.
        setConfirmed(resolvedHand, trigger);
        // A confirmed use supersedes any pending fallback for the same hand; the other hand's
        // fallback is left alone.
        discardFallbackForHand(resolvedHand);
        triggerEpoch++;
        triggerHand = resolvedHand;
        lastRecordNano = now;
        markRecentUse(resolvedHand, now);
    }

    /**
     * Unlike recordUse, this leaves the epoch, triggerHand and lastRecordNano unchanged and only
     * refreshes the per-hand stamp.
     */
    public static void recordFallbackUse(InteractionHand hand, TriggerType type, BlockHitResult blockHit) {
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            return;
        }
        long now = System.nanoTime();
        // Default to MAIN_HAND when no hand is given.
        InteractionHand resolvedHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        Trigger fallback = new Trigger(
                resolvedHand,
                type == null ? TriggerType.USE_ITEM : type,
                blockHit,
                true,
                now
        );
        setFallback(resolvedHand, fallback);
        markRecentUse(resolvedHand, now);
    }

    /**
     * Returns the newest confirmed trigger without claiming it, though trimExpired still discards
     * stale slots; fallback slots are ignored.
     */
    public static Trigger peekTrigger() {
        trimExpired();
        return latest(mainConfirmed, offConfirmed);
    }

    public static InteractionHand peekLastHand() {
        return triggerHand;
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * Measured only from the last confirmed record, so fallback records never make this true.
     */
    public static boolean wasRecentUse(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /**
     * Clears only the returned trigger's hand, so a confirmed trigger on the other hand stays
     * available for the next call.
     */
    public static Trigger consumeTrigger() {
        trimExpired();
        Trigger latestConfirmed = latest(mainConfirmed, offConfirmed);
        if (latestConfirmed == null) {
            return null;
        }
        clearConfirmed(latestConfirmed.hand());
        return latestConfirmed;
    }

    public static Trigger consumeLatestTrigger() {
        trimExpired();
        Trigger latestConfirmed = latest(mainConfirmed, offConfirmed);
        Trigger latestFallback = latest(mainFallback, offFallback);
        // Fallback wins ties: with both stamped at 100, the fallback is returned and cleared while
        // the confirmed trigger stays in its slot.
        if (latestFallback != null && (latestConfirmed == null || latestFallback.recordNano() >= latestConfirmed.recordNano())) {
            clearFallback(latestFallback.hand());
            return latestFallback;
        }
        if (latestConfirmed != null) {
            clearConfirmed(latestConfirmed.hand());
        }
        return latestConfirmed;
    }

    /**
     * Re-stores a previously consumed trigger into the per-hand confirmed or fallback
     * slot, chosen by its fallback flag. A newer trigger already in that slot is kept.
     */
    public static void pushBack(Trigger trigger) {
        if (trigger == null) {
            return;
        }
        // The trigger keeps its original stamp, so it may be dropped by the next trimExpired if it
        // is already older than its window.
        if (trigger.fallback()) {
            setFallback(trigger.hand(), trigger);
        } else {
            setConfirmed(trigger.hand(), trigger);
        }
    }

    /**
     * Looks only at the fallback slots and leaves confirmed triggers untouched.
     */
    public static Trigger consumeFallbackTrigger() {
        trimExpired();
        Trigger latestFallback = latest(mainFallback, offFallback);
        if (latestFallback == null) {
            return null;
        }
        clearFallback(latestFallback.hand());
        return latestFallback;
    }

    /**
     * Clears the opposite hand's entries stamped at or before recordNano; for example, with
     * MAIN_HAND and 500, an off-hand confirmed trigger at 480 is removed but an off-hand fallback
     * at 510 is kept. A non-positive stamp does nothing.
     */
    public static void discardOppositeOlderThan(InteractionHand hand, long recordNano) {
        if (hand == null || recordNano <= 0L) {
            return;
        }

        InteractionHand opposite = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        Trigger oppositeConfirmed = getConfirmed(opposite);
        if (oppositeConfirmed != null && oppositeConfirmed.recordNano() <= recordNano) {
            clearConfirmed(opposite);
        }

        Trigger oppositeFallback = getFallback(opposite);
        if (oppositeFallback != null && oppositeFallback.recordNano() <= recordNano) {
            clearFallback(opposite);
        }
    }

    public static void discardFallbackForHand(InteractionHand hand) {
        if (hand == null) {
            return;
        }
        clearFallback(hand);
    }

    public static void discardForHand(InteractionHand hand) {
        if (hand == null) {
            return;
        }
        clearConfirmed(hand);
        clearFallback(hand);
    }

    /**
     * Uses the per-hand stamps that both record paths set, so fallback uses count here.
     */
    public static boolean wasRecentUseForHand(InteractionHand hand, long windowNanos) {
        if (hand == null || windowNanos <= 0L) {
            return false;
        }
        long stamp = hand == InteractionHand.OFF_HAND ? lastOffUseNano : lastMainUseNano;
        if (stamp <= 0L) {
            return false;
        }
        return System.nanoTime() - stamp <= windowNanos;
    }

    /**
     * Empties the four slots only.
     */
    public static void clear() {
        mainConfirmed = null;
        offConfirmed = null;
        mainFallback = null;
        offFallback = null;
    }

    private static void trimExpired() {
        long now = System.nanoTime();
        mainConfirmed = keepIfFresh(mainConfirmed, now, TRIGGER_VALID_NANOS);
        offConfirmed = keepIfFresh(offConfirmed, now, TRIGGER_VALID_NANOS);
        mainFallback = keepIfFresh(mainFallback, now, FALLBACK_VALID_NANOS);
        offFallback = keepIfFresh(offFallback, now, FALLBACK_VALID_NANOS);
    }

    private static Trigger keepIfFresh(Trigger trigger, long now, long window) {
        if (trigger == null) {
            return null;
        }
        // A non-positive stamp is treated as invalid and the slot is emptied.
        if (trigger.recordNano() <= 0L) {
            return null;
        }
        // Recorded at 1,000,000,000 and checked at 2,000,000,000, the age is 1e9 ns: a confirmed
        // trigger (1.25e9) is kept but a fallback (0.9e9) is dropped.
        return now - trigger.recordNano() <= window ? trigger : null;
    }

    private static Trigger latest(Trigger first, Trigger second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Ties go to the second argument; callers pass the main-hand slot first, so the off hand
        // wins equal stamps.
        return second.recordNano() >= first.recordNano() ? second : first;
    }

    private static void setConfirmed(InteractionHand hand, Trigger trigger) {
        if (hand == InteractionHand.OFF_HAND) {
            offConfirmed = newer(offConfirmed, trigger);
        } else {
            mainConfirmed = newer(mainConfirmed, trigger);
        }
    }

    private static void clearConfirmed(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offConfirmed = null;
        } else {
            mainConfirmed = null;
        }
    }

    private static Trigger getConfirmed(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offConfirmed : mainConfirmed;
    }

    private static void setFallback(InteractionHand hand, Trigger trigger) {
        if (hand == InteractionHand.OFF_HAND) {
            offFallback = newer(offFallback, trigger);
        } else {
            mainFallback = newer(mainFallback, trigger);
        }
    }

    private static void clearFallback(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offFallback = null;
        } else {
            mainFallback = null;
        }
    }

    private static Trigger getFallback(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offFallback : mainFallback;
    }

    private static Trigger newer(Trigger current, Trigger incoming) {
        if (incoming == null) {
            return current;
        }
        if (current == null) {
            return incoming;
        }
        // Ties go to incoming, so a re-record with an equal stamp replaces the stored trigger.
        return incoming.recordNano() >= current.recordNano() ? incoming : current;
    }

    private static void markRecentUse(InteractionHand hand, long nanos) {
        if (hand == null || nanos <= 0L) {
            return;
        }
        if (hand == InteractionHand.OFF_HAND) {
            lastOffUseNano = nanos;
        } else {
            lastMainUseNano = nanos;
        }
    }
}
