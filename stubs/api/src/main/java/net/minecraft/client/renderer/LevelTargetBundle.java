// Stand-in for Minecraft's LevelTargetBundle: only what the mods call.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

public final class LevelTargetBundle {
	public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");

	private LevelTargetBundle() {
	}
}
