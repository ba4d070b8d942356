// Stand-in for Minecraft's SoundManager: keeps the sounds played: only what the mods call.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private final List<SoundInstance> played = new ArrayList<>();

	public SoundEngine.PlayResult play(SoundInstance sound) {
		played.add(sound);
		return SoundEngine.PlayResult.STARTED;
	}

	public List<SoundInstance> getPlayed() {
		return played;
	}
}
