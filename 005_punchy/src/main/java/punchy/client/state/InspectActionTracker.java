/*
 * Holds one static flag: record sets it, and consume reports it and clears it in one step, so each
 * record is seen by at most one consume call.
 */
package punchy.client.state;

public final class InspectActionTracker {
    private static boolean triggered;

    private InspectActionTracker() {
    }

    public static void record() {
        triggered = true;
    }

    public static boolean consume() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    public static void clear() {
        triggered = false;
    }
}
