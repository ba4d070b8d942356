// Stand-in for Minecraft's SoundEvents: the game's sounds the mods name.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
	public static final SoundEvent GRASS_BREAK = register("block.grass.break");

	private SoundEvents() {
	}

	private static SoundEvent register(String id) {
		Identifier location = Identifier.withDefaultNamespace(id);
		return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
	}
}
