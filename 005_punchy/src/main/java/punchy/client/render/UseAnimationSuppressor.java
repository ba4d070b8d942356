/*
 * Keeps process-wide static state, per hand, saying whether use-animation progress is held back
 * and where holding it back ended. suppress marks a hand suppressed and arms a pending reset, and
 * release then records the game time and remaining ticks just once per suppression. clear wipes
 * all of a hand's state, while clearReleaseStart drops only the recorded release point. The
 * both-hand getters prefer the main hand's recorded value and fall back to the off hand's. The
 * forced flag is separate from all per-hand state.
 */
package punchy.client.render;

import net.minecraft.world.InteractionHand;

/**
 * Tracks per-hand suppression of vanilla use animations and the point at which suppression was released.
 */
public final class UseAnimationSuppressor {
    private static boolean mainHandSuppressed = false;
    private static boolean offHandSuppressed = false;
    private static boolean forced = false;
    /**
     * Set by suppress and consumed by the first following release, so a release point is captured
     * only once per suppression.
     */
    private static boolean mainHandPendingReset = false;
    private static boolean offHandPendingReset = false;
    /**
     * -1 means no release point is recorded for that hand.
     */
    private static long mainHandReleaseStartTick = -1L;
    private static long offHandReleaseStartTick = -1L;
    private static int mainHandReleaseStartRemainingTicks = -1;
    private static int offHandReleaseStartRemainingTicks = -1;

    private UseAnimationSuppressor() {
    }

    /**
     * Suppress use-animation progression for both hands.
     */
    public static void suppress() {
        suppress(InteractionHand.MAIN_HAND);
        suppress(InteractionHand.OFF_HAND);
    }

    /**
     * Suppress use-animation progression for a specific hand.
     */
    public static void suppress(InteractionHand hand) {
        // Any value other than OFF_HAND, including null, takes the main-hand branch.
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = true;
            offHandPendingReset = true;
            // Dropping the old release point here means no stale value can be read while the hand
            // is suppressed again.
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
        } else {
            mainHandSuppressed = true;
            mainHandPendingReset = true;
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
        }
    }

    /**
     * Stop suppressing use-animation progression for both hands.
     */
    public static void release(long gameTime, int remainingTicks) {
        // Both hands receive the same time and tick values; a hand with no pending reset keeps its
        // earlier record.
        release(InteractionHand.MAIN_HAND, gameTime, remainingTicks);
        release(InteractionHand.OFF_HAND, gameTime, remainingTicks);
    }

    /**
     * Stop suppressing use-animation progression for a specific hand.
     */
    public static void release(InteractionHand hand, long gameTime, int remainingTicks) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = false;
            // Example: suppress, then release at tick 100 with 5 ticks remaining records 100 and
            // 5; a second release at tick 110 leaves 100 and 5 in place because the pending flag
            // is already false.
            if (offHandPendingReset) {
                offHandReleaseStartTick = gameTime;
                offHandReleaseStartRemainingTicks = remainingTicks;
                offHandPendingReset = false;
            }
        } else {
            mainHandSuppressed = false;
            if (mainHandPendingReset) {
                mainHandReleaseStartTick = gameTime;
                mainHandReleaseStartRemainingTicks = remainingTicks;
                mainHandPendingReset = false;
            }
        }
    }

    /**
     * Clear the suppressor for both hands.
     */
    public static void clear() {
        clear(InteractionHand.MAIN_HAND);
        clear(InteractionHand.OFF_HAND);
    }

    /**
     * Clear the suppressor for a specific hand.
     */
    public static void clear(InteractionHand hand) {
        // Unlike release, this also drops the pending reset, so a later release records no start
        // point.
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = false;
            offHandPendingReset = false;
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
        } else {
            mainHandSuppressed = false;
            mainHandPendingReset = false;
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
        }
    }

    /**
     * @return true if either hand is currently suppressing use-animation progression.
     */
    public static boolean isSuppressed() {
        return mainHandSuppressed || offHandSuppressed;
    }

    /**
     * @return true if the given hand is currently suppressing use-animation progression.
     */
    public static boolean isSuppressed(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandSuppressed : mainHandSuppressed;
    }

    /**
     * Force the use animation to progress regardless of suppression.
     */
    public static void force(boolean value) {
        // None of suppress, release or clear changes this flag.
        forced = value;
    }

    public static boolean isForced() {
        return forced;
    }

    public static long getReleaseStartTick() {
        // Example: main hand -1 and off hand 100 returns 100; if both are -1 the result is -1.
        return mainHandReleaseStartTick >= 0L ? mainHandReleaseStartTick : offHandReleaseStartTick;
    }

    public static long getReleaseStartTick(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandReleaseStartTick : mainHandReleaseStartTick;
    }

    public static int getReleaseStartRemainingTicks() {
        // Uses the same main-then-off fallback as getReleaseStartTick, keyed on a non-negative
        // main-hand value.
        return mainHandReleaseStartRemainingTicks >= 0 ? mainHandReleaseStartRemainingTicks : offHandReleaseStartRemainingTicks;
    }

    public static int getReleaseStartRemainingTicks(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandReleaseStartRemainingTicks : mainHandReleaseStartRemainingTicks;
    }

    public static void clearReleaseStart() {
        clearReleaseStart(InteractionHand.MAIN_HAND);
        clearReleaseStart(InteractionHand.OFF_HAND);
    }

    /**
     * Leaves the suppressed and pending flags untouched, so a still-pending release will record
     * again.
     */
    public static void clearReleaseStart(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
        } else {
            mainHandReleaseStartTick = -1L;
            mainHandReleaseStartRemainingTicks = -1;
        }
    }
}
