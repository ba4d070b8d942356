/*
 * Per-thread flags for drawing a minecart in hand: push sets the flag and pop clears it, so code
 * run between them can ask isActive, and a TNT offset is stored per thread beside it.
 */
package punchy.client.render;

public final class MinecartInHandContext {
    /**
     * A thread that never called push reads false here and an offset of 0; push and pop do not
     * nest, so one pop clears the flag after any number of pushes.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Float> TNT_OFFSET = ThreadLocal.withInitial(() -> 0.0F);

    private MinecartInHandContext() {
    }

    public static void push() {
        ACTIVE.set(Boolean.TRUE);
    }

    public static void pop() {
        ACTIVE.set(Boolean.FALSE);
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }

    /** Nothing reads the cart's vertical speed. */
    public static void setVy(double vy) {
    }

    public static void setTntOffset(float offset) {
        TNT_OFFSET.set(offset);
    }

    public static float getTntOffset() {
        return TNT_OFFSET.get();
    }
}
