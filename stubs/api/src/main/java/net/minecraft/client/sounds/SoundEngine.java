// Stand-in for Minecraft's SoundEngine: only what the mods call.
package net.minecraft.client.sounds;

public class SoundEngine {
	public enum PlayResult {
		STARTED,
		STARTED_SILENTLY,
		NOT_STARTED
	}
}
