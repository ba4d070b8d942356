// Stand-in for Fabric API's ScreenEvents: only what the mods call. AFTER_INIT is fired by the screen as it opens; each screen keeps its own after-extract event.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
	private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();
	public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
		// A screen laid out again starts with no per-screen listeners, as the listeners register them anew.
		AFTER_EXTRACT.remove(screen);
		ScreenMouseEvents.forget(screen);
		for (AfterInit listener : listeners) {
			listener.afterInit(client, screen, scaledWidth, scaledHeight);
		}
	});

	private ScreenEvents() {
	}

	/** Fired after the screen has drawn itself, so listeners draw on top of it. */
	public static Event<AfterExtract> afterExtract(Screen screen) {
		return AFTER_EXTRACT.computeIfAbsent(screen, ignored -> new Event<>(listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
			for (AfterExtract listener : listeners) {
				listener.afterExtract(s, graphics, mouseX, mouseY, tickDelta);
			}
		}));
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterExtract {
		void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
	}
}
