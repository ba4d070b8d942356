// Stand-in for Fabric API's LevelRenderEvents: only what the mods call. Listeners are kept in order; the host fires them each frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
	/** Before the terrain is drawn. */
	public static final Event<StartMain> START_MAIN = new Event<>(listeners -> context -> {
		for (StartMain listener : listeners) {
			listener.startMain(context);
		}
	});
	/** When the frame's objects are collected for drawing, after the terrain. */
	public static final Event<LevelRender> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
		for (LevelRender listener : listeners) {
			listener.render(context);
		}
	});
	/** After the whole level is drawn into the main target. */
	public static final Event<LevelRender> END_MAIN = new Event<>(listeners -> context -> {
		for (LevelRender listener : listeners) {
			listener.render(context);
		}
	});

	private LevelRenderEvents() {
	}

	@FunctionalInterface
	public interface StartMain {
		void startMain(LevelTerrainRenderContext context);
	}

	@FunctionalInterface
	public interface LevelRender {
		void render(LevelRenderContext context);
	}
}
