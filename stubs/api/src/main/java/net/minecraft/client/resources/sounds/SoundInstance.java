// Stand-in for Minecraft's SoundInstance: only what the mods call.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
	Identifier getIdentifier();

	double getX();

	double getY();

	double getZ();
}
