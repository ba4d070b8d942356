/*
 * Lets only one animation write run per frame: callers submit operations tagged with a priority
 * source, only the strongest survives, and flush runs it. The expected order each frame is
 * beginTick, any number of requests, then flush, all sharing one static slot.
 */
package punchy.client.animation;

/**
 * 单帧内统一裁决动画系统写入意图；只记录请求，不参与动画数学计算。
 */
public final class AnimationIntentCoordinator {
    public enum Source {
        EQUIP(20),
        MINING(60),
        ATTACK(70),
        SUSTAINED_USE(80),
        TWO_HANDED_USE(90),
        SAFETY_STOP(100);

        private final int priority;

        Source(int priority) {
            this.priority = priority;
        }
    }

    private static Source pendingSource;
    private static Runnable pendingOperation;

    private AnimationIntentCoordinator() {
    }

    public static void beginTick() {
        pendingSource = null;
        pendingOperation = null;
    }

    /**
     * 相同优先级时后请求覆盖先请求；高优先级始终胜出。
     */
    public static void request(Source source, Runnable operation) {
        if (source == null || operation == null) {
            return;
        }
        // Ties replace, lower loses: ATTACK then MINING keeps ATTACK, while ATTACK then another
        // ATTACK keeps the later one.
        if (pendingSource == null || source.priority >= pendingSource.priority) {
            pendingSource = source;
            pendingOperation = operation;
        }
    }

    /**
     * 丢弃当前尚未执行的意图。
     */
    public static void discardPendingForEquipTransition() {
        pendingSource = null;
        pendingOperation = null;
    }

    public static void flush() {
        // The slot is emptied before running, so a request made from inside the operation is kept
        // for a later flush.
        Runnable operation = pendingOperation;
        pendingSource = null;
        pendingOperation = null;
        if (operation != null) {
            operation.run();
        }
    }
}
