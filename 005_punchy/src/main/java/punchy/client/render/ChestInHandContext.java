/*
 * Thread-local flag marking an in-hand chest draw; push sets it and pop clears it, with no nesting
 * count.
 */
package punchy.client.render;

public final class ChestInHandContext {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ChestInHandContext() {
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
}
