package punchy.client.render;

/**
 * Vanilla's view-bob sample for the current hand frame: the walk phase and bob amount that
 * GameRenderer#bobView used. A bobView hook calls {@link #record}; {@link #begin()} takes the
 * sample recorded since the last frame (none when bobbing is off), {@link #end()} clears it.
 */
public final class HandRenderBobContext {
    private static boolean pending;
    private static boolean hasSample;
    private static float lastWalkDist;
    private static float lastBob;

    private HandRenderBobContext() {
    }

    /** Called with the values bobView applied this frame. */
    public static void record(float walkDist, float bob) {
        pending = true;
        lastWalkDist = walkDist;
        lastBob = bob;
    }

    public static void begin() {
        hasSample = pending;
        pending = false;
    }

    public static void end() {
        hasSample = false;
    }

    public static boolean hasBobSample() {
        return hasSample;
    }

    public static float getLastWalkDist() {
        return lastWalkDist;
    }

    public static float getLastBob() {
        return lastBob;
    }
}
