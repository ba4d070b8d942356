/*
 * Connects to an optional sword-blocking handler through reflection. initialize loads a handler
 * class under either of two package names and caches two of its one-argument methods, which are
 * called statically. The query methods fall back to false, 1.0 or null whenever the class, a
 * method or a call is missing or fails. Separately, blocking start and stop callbacks for the
 * local client player record which hand is blocking; shouldUseBlockingAnimation compares against
 * that hand, and a start also notifies the use-item state machine. initialize has to run first,
 * because available stays false until it does.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import punchy.client.state.UseItemStateMachine;

public final class SwordBlockingMechanicsCompat {
    /**
     * These are tried in order and the first that loads wins, so either package layout is
     * accepted.
     */
    private static final String[] HANDLER_CLASSES = new String[] {
        "fuzs.swordblockingmechanics.handler.SwordBlockingHandler",
        "fuzs.swordblockingmechanics.common.handler.SwordBlockingHandler"
    };
    private static final String EVENT_RESULT_CLASS = "fuzs.puzzleslib.api.event.v1.core.EventResult";

    private static boolean available = false;
    private static boolean initialized = false;
    private static Method isActiveItemStackBlocking;
    private static Method getParryStrengthScale;
    private static Object eventResultPass;
    // Hand the local player is blocking with, as reported through the blocking start/stop callbacks.
    private static InteractionHand callbackBlockingHand;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        // This is set before any lookup, so a failed lookup is never retried on later calls.
        initialized = true;
        Class<?> handler = findClass(HANDLER_CLASSES);
        available = handler != null;
        if (!available) {
            return;
        }
        // If a lookup throws, any method already assigned keeps its value and the rest stay null;
        // the query methods then return their defaults.
        try {
            isActiveItemStackBlocking = findMethod(handler, "isActiveItemStackBlocking", 1);
            getParryStrengthScale = findMethod(handler, "getParryStrengthScale", 1);
        } catch (Exception ignored) {
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static boolean shouldUseBlockingAnimation(InteractionHand hand) {
        // Enum constants are compared by identity, and null never matches, so no hand animates
        // until a start callback has recorded one.
        return hand != null && callbackBlockingHand == hand;
    }

    public static void recordBlockingStart(Player player, InteractionHand hand) {
        Minecraft client = Minecraft.getInstance();
        // Only the local client player's callbacks are recorded; callbacks for any other player
        // are ignored.
        if (client == null || client.player == null || player != client.player || hand == null) {
            return;
        }
        callbackBlockingHand = hand;
        UseItemStateMachine.requestSwordBlockingCompat(hand);
    }

    public static void recordBlockingStop(Player player, InteractionHand hand) {
        if (player == null || hand == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || player != client.player) {
            return;
        }
        // This clears only when the stopping hand is the recorded one, so a stop for the other
        // hand leaves the active block in place.
        if (callbackBlockingHand == hand) {
            callbackBlockingHand = null;
        }
    }

    public static boolean isBlocking(LivingEntity livingEntity) {
        if (!available || livingEntity == null) {
            return false;
        }
        if (isActiveItemStackBlocking == null) {
            return false;
        }
        try {
            Object result = isActiveItemStackBlocking.invoke(null, livingEntity);
            // Anything other than Boolean true, including a null result, counts as not blocking.
            return result instanceof Boolean boolValue && boolValue;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static double getParryStrengthScale(LivingEntity livingEntity) {
        if (!available || livingEntity == null) {
            return 1.0;
        }
        if (getParryStrengthScale == null) {
            return 1.0;
        }
        try {
            Object result = getParryStrengthScale.invoke(null, livingEntity);
            // Both double and float returns are accepted; any other type gives the neutral scale
            // 1.0.
            if (result instanceof Double value) {
                return value;
            }
            if (result instanceof Float value) {
                return value.doubleValue();
            }
            return 1.0;
        } catch (Exception ignored) {
            return 1.0;
        }
    }

    public static Object getEventResultPass() {
        if (!available) {
            return null;
        }
        // The value is cached after the first successful lookup; a failed lookup returns null and
        // is tried again on the next call.
        if (eventResultPass != null) {
            return eventResultPass;
        }
        try {
            Class<?> result = Class.forName(EVENT_RESULT_CLASS);
            Field passField = result.getField("PASS");
            eventResultPass = passField.get(null);
            return eventResultPass;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Class<?> findClass(String... names) {
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                // Only ClassNotFoundException moves on to the next name; null is returned when no
                // name loads.
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name, int paramCount) {
        if (type == null || name == null) {
            return null;
        }
        for (Method method : type.getMethods()) {
            // This matches on name and parameter count only, over public and inherited methods,
            // and returns the first match in getMethods order.
            if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
                return method;
            }
        }
        return null;
    }
}
