// Stand-in for Minecraft's SharedConstants: only what the mods call.
package net.minecraft;

public final class SharedConstants {
	public static final boolean DEBUG_HOTKEYS = false;

	private SharedConstants() {
	}
}
