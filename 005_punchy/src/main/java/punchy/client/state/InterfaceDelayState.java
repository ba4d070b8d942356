/*
 * Holds back container screens for a set time after schedule is called. All state is static and
 * shared. When shouldDelay returns true for a screen, that screen can be handed to queue. The tick
 * method then opens the queued screen through openNow once the deadline passes. While openNow's
 * own setScreen call runs, the bypass flag makes shouldDelay let everything through.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

public final class InterfaceDelayState {
    private static boolean pending;
    private static long delayUntilNanos;
    private static Screen queuedScreen;
    private static boolean bypass;

    private InterfaceDelayState() {
    }

    public static void schedule(float seconds) {
        if (seconds <= 0.0f) {
            return;
        }
        // A new schedule replaces any earlier one and drops a screen that was already queued.
        pending = true;
        queuedScreen = null;
        // Example: 0.25 seconds gives a deadline 250,000,000 ns after now.
        delayUntilNanos = System.nanoTime() + (long) (seconds * 1_000_000_000f);
    }

    public static boolean shouldDelay(Screen screen) {
        if (bypass || !pending) {
            return false;
        }
        if (screen == null) {
            return false;
        }
        if (!isDelayableScreen(screen)) {
            return false;
        }
        // An expired deadline ends the pending window here, so later checks return early.
        if (System.nanoTime() >= delayUntilNanos) {
            pending = false;
            return false;
        }
        return true;
    }

    public static void queue(Screen screen) {
        queuedScreen = screen;
    }

    public static void tick(Minecraft client) {
        if (!pending) {
            return;
        }
        // With nothing queued, the pending window just lapses once its deadline passes.
        if (queuedScreen == null) {
            if (System.nanoTime() >= delayUntilNanos) {
                pending = false;
            }
            return;
        }
        if (System.nanoTime() < delayUntilNanos) {
            return;
        }
        // The queue and pending flag are cleared before opening, so a fresh shouldDelay check on
        // this screen returns false.
        Screen screen = queuedScreen;
        queuedScreen = null;
        pending = false;
        openNow(client, screen);
    }

    public static void openNow(Minecraft client, Screen screen) {
        if (client == null) {
            return;
        }
        // While bypass is set, shouldDelay returns false, so the screen opened here is not held
        // back again.
        bypass = true;
        client.setScreen(screen);
        bypass = false;
    }

    /**
     * Only container screens are delayed, and the player and creative inventories are excluded.
     */
    private static boolean isDelayableScreen(Screen screen) {
        if (screen instanceof InventoryScreen) {
            return false;
        }
        if (screen instanceof CreativeModeInventoryScreen) {
            return false;
        }
        return screen instanceof AbstractContainerScreen<?>;
    }
}
