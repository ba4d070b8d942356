// Stand-in for Minecraft's LevelRenderer: only what the mods call. Counts how often all chunks were asked to rebuild.
package net.minecraft.client.renderer;

public class LevelRenderer {
	public int allChangedCount;

	/** Rebuilds every chunk section in the game; here the request is counted. */
	public void allChanged() {
		allChangedCount++;
	}
}
