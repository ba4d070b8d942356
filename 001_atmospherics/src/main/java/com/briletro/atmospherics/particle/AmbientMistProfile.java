/*
 * Tuning constants, one set per fog type, that AmbientMistParticle reads for lifetime, size, peak
 * alpha, distance fades, motion, light floor, spawn spacing and which alpha formula to use.
 */
package com.briletro.atmospherics.particle;

enum AmbientMistProfile {
	CAVE(100, 180, 4.0F, 0.35F, 20.0F, 5.0F, 7.5F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 5, 3, AlphaMode.RADIAL),
	DEEP_DARK(100, 140, 3.5F, 1.0F, 25.0F, 10.0F, 10.0F, 0.001F, 0.001F, -10.0F, 0xFFFFFF, 15, 3, AlphaMode.CAPPED_DISTANCE),
	GENERIC(120, 120, 3.0F, 0.25F, 15.0F, 1.0F, 1.0F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 0, 3, AlphaMode.PLAYER_FIELD_15),
	FOREST(100, 180, 4.0F, 0.35F, 25.0F, 5.0F, 10.0F, 0.001F, 0.001F, -1.0F, 0xFFFFFF, 1, 3, AlphaMode.RADIAL),
	PALE(120, 120, 5.0F, 1.0F, 20.0F, 1.0F, 9.0F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 1, 3, AlphaMode.CAPPED_DISTANCE),
	PLAINS(100, 180, 4.5F, 0.25F, 25.0F, 5.0F, 10.0F, 0.001F, 0.001F, -1.0F, 0xFFFFFF, 1, 3, AlphaMode.RADIAL),
	RAIN(120, 120, 7.5F, 0.2F, 20.0F, 1.0F, 1.0F, -0.035F, 0.0015F, 0.0F, 0xFFFFFF, 10, 4, AlphaMode.PLAYER_FIELD_20),
	SWAMP(100, 180, 5.0F, 0.5F, 20.0F, 5.0F, 7.5F, 0.001F, 0.001F, 0.0F, 0xFFFFFF, 1, 3, AlphaMode.RADIAL);

	/**
	 * Inclusive range the particle's lifetime in ticks is drawn from.
	 */
	final int minLifetime;
	final int maxLifetime;
	/**
	 * Multiplied by the clamped biome size factor on every ticker pass.
	 */
	final float size;
	final float alpha;
	/**
	 * Both distances are scaled by the biome end and start factors, and are read only by RADIAL
	 * and CAPPED_DISTANCE.
	 */
	final float maxDistance;
	final float nearDistance;
	final float nearRange;
	/**
	 * Assigned to the vertical velocity each tick, so RAIN sinks and the others rise slowly.
	 */
	final float verticalSpeed;
	final float rollSpeed;
	final float offsetY;
	final int color;
	/**
	 * Minimum block light, 0 or less keeps vanilla lighting.
	 */
	final int lightLevel;
	/**
	 * No two live particles of one profile spawn closer than this many blocks.
	 */
	final int exclusionRadius;
	final AlphaMode alphaMode;

	AmbientMistProfile(int minLifetime, int maxLifetime, float size, float alpha, float maxDistance, float nearDistance,
	                   float nearRange, float verticalSpeed, float rollSpeed, float offsetY, int color, int lightLevel,
	                   int exclusionRadius, AlphaMode alphaMode) {
		this.minLifetime = minLifetime;
		this.maxLifetime = maxLifetime;
		this.size = size;
		this.alpha = alpha;
		this.maxDistance = maxDistance;
		this.nearDistance = nearDistance;
		this.nearRange = nearRange;
		this.verticalSpeed = verticalSpeed;
		this.rollSpeed = rollSpeed;
		this.offsetY = offsetY;
		this.color = color;
		this.lightLevel = lightLevel;
		this.exclusionRadius = exclusionRadius;
		this.alphaMode = alphaMode;
	}

	/**
	 * Selects the alpha formula; both PLAYER_FIELD modes also enable horizontal drift and the
	 * player-distance removal check.
	 */
	enum AlphaMode {
		RADIAL,
		CAPPED_DISTANCE,
		PLAYER_FIELD_15,
		PLAYER_FIELD_20
	}
}
