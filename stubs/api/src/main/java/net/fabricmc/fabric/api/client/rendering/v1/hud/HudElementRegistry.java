// Stand-in for Fabric API's HudElementRegistry: keeps the HUD elements the mods attach, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private static final List<Entry> ELEMENTS = new ArrayList<>();

	private HudElementRegistry() {
	}

	/** Right after the element attached under `after` (after the game's own layers when it is one of them). */
	public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
		int index = 0;
		for (int i = 0; i < ELEMENTS.size(); i++) {
			if (ELEMENTS.get(i).id().equals(after)) {
				index = i + 1;
			}
		}
		ELEMENTS.add(index == 0 ? ELEMENTS.size() : index, new Entry(id, element));
	}

	public record Entry(Identifier id, HudElement element) {
	}
}
