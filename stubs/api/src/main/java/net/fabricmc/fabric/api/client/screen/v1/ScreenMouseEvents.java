// Stand-in for Fabric API's ScreenMouseEvents: only what the mods call. Each screen keeps its own events; the host asks them before the screen sees a click.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
	private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

	private ScreenMouseEvents() {
	}

	/** False from any listener cancels the click: the screen does not see it. */
	public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
		return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, ignored -> new Event<>(listeners -> (s, event) -> {
			for (AllowMouseClick listener : listeners) {
				if (!listener.allowMouseClick(s, event)) {
					return false;
				}
			}
			return true;
		}));
	}

	static void forget(Screen screen) {
		ALLOW_MOUSE_CLICK.remove(screen);
	}

	@FunctionalInterface
	public interface AllowMouseClick {
		boolean allowMouseClick(Screen screen, MouseButtonEvent event);
	}
}
