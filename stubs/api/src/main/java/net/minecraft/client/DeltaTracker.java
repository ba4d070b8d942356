// Stand-in for Minecraft's DeltaTracker: only what the mods call. The host sets how many ticks a frame took.
package net.minecraft.client;

public class DeltaTracker {
	public float realtimeDeltaTicks = 1.0F;

	/** How far into the next tick the frame is drawn; here frames fall on ticks. */
	public float partialTick;

	public float getGameTimeDeltaPartialTick(boolean runsNormally) {
		return partialTick;
	}

	public float getRealtimeDeltaTicks() {
		return realtimeDeltaTicks;
	}
}
