// Stand-in for Minecraft's ParticleTypes: the particle types the mods name, registered under their game ids.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
	public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType());
	public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType());
	public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>());
	public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType());

	private ParticleTypes() {
	}

	/**
	 * Types are registered bare here, while the game's particle types carry codecs for their
	 * options.
	 */
	private static <T extends ParticleType<?>> T register(String id, T type) {
		return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(id), type);
	}
}
