// Stand-in for Minecraft's CloudRenderer: only what the mods call (and what their mixins target). Nothing is drawn here.
package net.minecraft.client.renderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer implements AutoCloseable {
	private TextureData texture;
	private boolean needsRebuild = true;

	public void markForRebuild() {
		needsRebuild = true;
	}

	/** Draws the cloud layer in the game; here it only takes the rebuild as done. */
	public void render(int color, CloudStatus status, float height, int distance, Vec3 cameraPosition, long ticks, float partialTick) {
		needsRebuild = false;
	}

	@Override
	public void close() {
	}

	/** The cloud map read from the clouds texture. */
	public record TextureData(long[] cells, int width, int height) {
	}
}
