/*
 * Declares the mod's particle types, registers each under the atmospherics namespace, and binds a
 * client particle provider to each one. The type objects exist from class load but are registered
 * only when register runs; registerFactories binds providers to these same objects, and each
 * provider receives the SpriteSet for its type. Wind streaks differ only in lifetime, the three
 * dust types pair a colour with a DesertDustLayer, and every fog type maps to one
 * AmbientMistProfile, so adding a fog type needs a field, an identifier and a provider line.
 */
package com.briletro.atmospherics.particle;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class AtmosphericsParticles {
	/**
	 * Plain particle types without extra parameters, so the providers below take
	 * SimpleParticleType.
	 */
	public static final SimpleParticleType WIND_STREAK = FabricParticleTypes.simple();
	public static final SimpleParticleType STRONG_WIND_STREAK = FabricParticleTypes.simple();
	public static final SimpleParticleType DESERT_DUST = FabricParticleTypes.simple();
	public static final SimpleParticleType DESERT_DUST_GROUND = FabricParticleTypes.simple();
	public static final SimpleParticleType DESERT_SANDSTORM = FabricParticleTypes.simple();
	public static final SimpleParticleType CAVE_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType DEEP_DARK_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType FOREST_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType PALE_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType PLAINS_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType RAIN_FOG = FabricParticleTypes.simple();
	public static final SimpleParticleType SWAMP_FOG = FabricParticleTypes.simple();

	private AtmosphericsParticles() {
	}

	/**
	 * Each identifier path names the particle as stored in the registry; a path must stay unique
	 * within the namespace.
	 */
	public static void register() {
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "wind_streak"), WIND_STREAK);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "strong_wind_streak"), STRONG_WIND_STREAK);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "desert_dust"), DESERT_DUST);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "desert_dust_ground"), DESERT_DUST_GROUND);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "desert_sandstorm"), DESERT_SANDSTORM);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "cave_fog"), CAVE_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "deep_dark_fog"), DEEP_DARK_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "fog"), FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "forest_fog"), FOREST_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "pale_fog"), PALE_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "plains_fog"), PLAINS_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "rain_fog"), RAIN_FOG);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("atmospherics", "swamp_fog"), SWAMP_FOG);
	}

	public static void registerFactories() {
		ParticleProviderRegistry registry = ParticleProviderRegistry.getInstance();
		// The normal streak lives 70 ticks and the strong one 40.
		registry.register(WIND_STREAK, sprites -> WindStreakParticle.Factory.withLifetime(sprites, 70));
		registry.register(STRONG_WIND_STREAK, sprites -> WindStreakParticle.Factory.withLifetime(sprites, 40));
		// Top-layer and sandstorm dust share one colour, while ground dust uses a separate colour.
		registry.register(DESERT_DUST, sprites -> new DesertDustParticle.Factory(sprites, 0xAE9773, DesertDustLayer.CLEAR_TOP));
		registry.register(DESERT_DUST_GROUND, sprites -> new DesertDustParticle.Factory(sprites, 0xA78E70, DesertDustLayer.CLEAR_GROUND));
		registry.register(DESERT_SANDSTORM, sprites -> new DesertDustParticle.Factory(sprites, 0xAE9773, DesertDustLayer.STORM));
		// Each fog provider is built with a fixed profile, so every spawn of that type uses the
		// same lifetime, distances and alpha mode.
		registry.register(CAVE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.CAVE));
		registry.register(DEEP_DARK_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.DEEP_DARK));
		// The plain fog type uses the GENERIC profile.
		registry.register(FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.GENERIC));
		registry.register(FOREST_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.FOREST));
		registry.register(PALE_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PALE));
		registry.register(PLAINS_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.PLAINS));
		// RAIN is the only profile using the PLAYER_FIELD_20 alpha mode.
		registry.register(RAIN_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.RAIN));
		registry.register(SWAMP_FOG, sprites -> new AmbientMistParticle.Factory(sprites, AmbientMistProfile.SWAMP));
	}
}
