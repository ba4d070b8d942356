// Stand-in for Minecraft's SimpleSoundInstance: only what the mods call. A sound at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(Identifier getIdentifier, float volume, float pitch, double getX, double getY, double getZ) implements SoundInstance {
	/** A sound heard the same everywhere, as menus play them. */
	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
		return new SimpleSoundInstance(sound.location(), 0.25F, pitch, 0.0D, 0.0D, 0.0D);
	}
}
