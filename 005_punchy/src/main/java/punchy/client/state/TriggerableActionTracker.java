/*
 * Holds at most one pending action trigger: the hand, the key code, and an optional binding id.
 * Input code records it, and a reader takes it once with consumeTrigger. A second record before
 * consumption overwrites the first.
 */
package punchy.client.state;

import net.minecraft.world.InteractionHand;

public final class TriggerableActionTracker {
    private static boolean triggered;
    private static InteractionHand triggerHand;
    private static int triggerKeyCode = -1;
    private static String triggerBindingId;

    private TriggerableActionTracker() {
    }

    public static void record(InteractionHand hand, int keyCode) {
        record(hand, keyCode, null);
    }

    public static void record(InteractionHand hand, int keyCode, String bindingId) {
        triggered = true;
        triggerHand = hand;
        triggerKeyCode = keyCode;
        triggerBindingId = bindingId;
    }

    /**
     * Returns null when nothing is pending. Consuming clears only the flag, so clear is what
     * resets the stored values.
     */
    public static Trigger consumeTrigger() {
        if (!triggered) {
            return null;
        }
        triggered = false;
        return new Trigger(triggerHand, triggerKeyCode, triggerBindingId);
    }

    public static void clear() {
        triggered = false;
        triggerHand = null;
        triggerKeyCode = -1;
        triggerBindingId = null;
    }

    public record Trigger(InteractionHand hand, int keyCode, String bindingId) {
    }
}
