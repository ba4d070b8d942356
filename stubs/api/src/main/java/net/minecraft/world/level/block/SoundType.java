// Stand-in for Minecraft's SoundType: the sounds of a block and how loud and high they play.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds a volume, a pitch and only a place sound per group, unlike Minecraft's SoundType, which
 * also holds break, step, hit and fall sounds.
 */
public class SoundType {
	public static final SoundType STONE = new SoundType(1.0F, 1.0F, new SoundEvent(Identifier.withDefaultNamespace("block.stone.place")));
	public static final SoundType WOOD = of("wood");
	public static final SoundType GRASS = of("grass");
	public static final SoundType SAND = of("sand");
	public static final SoundType GLASS = of("glass");
	public static final SoundType METAL = of("metal");
	public static final SoundType WOOL = of("wool");
	public static final SoundType LANTERN = of("lantern");
	public static final SoundType SLIME_BLOCK = of("slime_block");
	public static final SoundType COPPER = of("copper");
	public static final SoundType SCULK_SENSOR = of("sculk_sensor");
	public static final SoundType MUD = of("mud");
	public static final SoundType PACKED_MUD = of("packed_mud");
	public static final SoundType MUD_BRICKS = of("mud_bricks");
	public static final SoundType MUDDY_MANGROVE_ROOTS = of("muddy_mangrove_roots");
	public static final SoundType ANVIL = new SoundType(0.3F, 1.0F, new SoundEvent(Identifier.withDefaultNamespace("block.anvil.place")));

	private final float volume;
	private final float pitch;
	private final SoundEvent placeSound;

	public SoundType(float volume, float pitch, SoundEvent placeSound) {
		this.volume = volume;
		this.pitch = pitch;
		this.placeSound = placeSound;
	}

	public float getVolume() {
		return volume;
	}

	public float getPitch() {
		return pitch;
	}

	public SoundEvent getPlaceSound() {
		return placeSound;
	}

	/** The sounds of the blocks.<name> group, at full volume and pitch. */
	private static SoundType of(String name) {
		return new SoundType(1.0F, 1.0F, new SoundEvent(Identifier.withDefaultNamespace("block." + name + ".place")));
	}
}
