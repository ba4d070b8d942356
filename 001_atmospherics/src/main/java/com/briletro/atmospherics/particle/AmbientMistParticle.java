/*
 * Renders one fog quad per particle, with profile-driven fade, drift and lighting, and keeps
 * several fog particles of the same profile from stacking in one spot. The nested Factory first
 * asks hasNearbyActive whether a live particle of that profile is within its exclusion radius, and
 * builds a particle only if none is. Construction and each tick run applyPolytoneTicker, which
 * removes the particle when haze is switched off or the runtime generation has changed, and
 * otherwise recomputes velocity, size, colour and alpha. The static ACTIVE map holds every live
 * particle per profile and is trimmed lazily during the nearby search.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.AtmosphericsClient;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

final class AmbientMistParticle extends SingleQuadParticle {
	private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE);
	/**
	 * Static fields initialise in text order, so ADDITIVE_BLEND already exists when this builder
	 * runs.
	 */
	private static final Layer ADDITIVE_TRANSLUCENT_LAYER = createAdditiveTranslucentLayer();
	/**
	 * Per-profile list of particles that finished construction alive; dead or expired entries stay
	 * until hasNearbyActive prunes them.
	 */
	private static final Map<AmbientMistProfile, List<AmbientMistParticle>> ACTIVE = new EnumMap<>(AmbientMistProfile.class);

	private final AmbientMistProfile profile;
	private final double initialDx;
	private final double initialDz;
	/**
	 * Runtime generation captured at birth; once AirHazeRuntime reports a different value, the
	 * next ticker pass removes this particle.
	 */
	private final int generation;
	private boolean alive = true;

	private AmbientMistParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, AmbientMistProfile profile) {
		super(level, x, y, z, dx, dy, dz, sprites.get(0, 1));
		this.profile = profile;
		this.generation = AirHazeRuntime.generation();
		this.hasPhysics = false;
		this.gravity = 0.0F;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.xd = dx;
		this.yd = dy;
		this.zd = dz;
		// Lifetime is drawn from the inclusive range [min, max], e.g. CAVE 100..180 gives span 80
		// and nextInt(81), while GENERIC 120..120 is always 120; the floor of 4 guards tiny
		// ranges.
		int span = Math.max(0, profile.maxLifetime - profile.minLifetime);
		this.lifetime = Math.max(4, profile.minLifetime + (span > 0 ? this.random.nextInt(span + 1) : 0));
		this.quadSize = profile.size * airHazeSize();
		this.initialDx = dx;
		this.initialDz = dz;
		// The stored position includes offsetY, so hasNearbyActive shifts candidate positions by
		// the same amount before comparing.
		this.y += profile.offsetY;
		this.yo = this.y;
		this.roll = 0.001F;
		this.oRoll = this.roll;
		applyAirHazeColor();
		// Alpha starts at zero and is then set by the ticker; if the ticker removes the particle,
		// alive turns false and it is neither tracked nor returned by the factory.
		this.setAlpha(0.0F);
		applyPolytoneTicker();
		this.age = 0;
		this.setSprite(sprites.get(0, 1));
		if (this.alive) {
			ACTIVE.computeIfAbsent(profile, ignored -> new ArrayList<>()).add(this);
		}
	}

	@Override
	public void tick() {
		// Post-increment means the particle ticks lifetime times, then is removed on the next
		// call.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}
		// Previous position and roll are saved before moving so rendering can interpolate between
		// ticks.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;
		this.oRoll = this.roll;
		this.move(this.xd, this.yd, this.zd);
		this.applyPolytoneTicker();
		if (!this.alive) {
			return;
		}
		// Only the player-field modes have this extra distance check; the ticker may already have
		// removed the particle above.
		if (this.shouldRemoveByPolytoneCondition()) {
			this.remove();
		}
	}

	@Override
	public ParticleRenderType getGroup() {
		return ParticleRenderType.SINGLE_QUADS;
	}

	@Override
	protected Layer getLayer() {
		// Selects the additive pipeline, or the vanilla translucent layer if building it failed.
		return ADDITIVE_TRANSLUCENT_LAYER;
	}

	@Override
	public void remove() {
		// Clearing alive is what lets the constructor, the factory and hasNearbyActive see
		// removal.
		this.alive = false;
		super.remove();
	}

	@Override
	public float getQuadSize(float partialTicks) {
		return this.quadSize;
	}

	@Override
	protected int getLightCoords(float partialTicks) {
		// Packed light keeps block light in bits 4-7 and sky light in bits 20-23; only block light
		// is raised to the profile floor, e.g. vanilla block 3 with lightLevel 5 gives block 5 and
		// unchanged sky.
		int vanilla = super.getLightCoords(partialTicks);
		if (this.profile.lightLevel <= 0) {
			return vanilla;
		}
		int blockLight = Math.max((vanilla >> 4) & 0xF, this.profile.lightLevel);
		int skyLight = (vanilla >> 20) & 0xF;
		return blockLight << 4 | skyLight << 20;
	}

	private void applyPolytoneTicker() {
		// Any of these conditions fades the particle out and removes it immediately, so turning
		// haze off or changing the generation clears existing fog.
		if (AtmosphericsClient.isShaderPackActive()
			|| !AtmosphericsClient.getConfig().airHazeEnabled
			|| !AirHazeBiomeSettings.current().enabled
			|| this.generation != AirHazeRuntime.generation()) {
			this.setAlpha(0.0F);
			this.remove();
			return;
		}

		this.roll = Math.max(0.0F, this.roll + this.profile.rollSpeed);
		// Field modes drift horizontally: each axis is a random [0, 1/75) plus half the spawn
		// velocity, scaled by 0.1, e.g. initialDx 0.02 gives 0.001 to about 0.0023 per tick.
		if (this.profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_15
			|| this.profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
			this.xd = (this.random.nextDouble() / 75.0D + this.initialDx * 0.5D) * 0.1D;
			this.zd = (this.random.nextDouble() / 75.0D + this.initialDz * 0.5D) * 0.1D;
		} else {
			this.xd = 0.0D;
			this.zd = 0.0D;
		}

		// During a sandstorm the horizontal velocity is replaced by the wind direction at a fixed
		// speed of 0.16, doubled in thunder; the 0.001 check avoids dividing by a near-zero wind
		// length.
		if (DryWeatherParticleSpawner.isSandstormActive(this.level)) {
			Vec3 wind = DryWindField.wind(this.level, this.x, this.y, this.z);
			double lateral = Math.sqrt(wind.x * wind.x + wind.z * wind.z);
			if (lateral > 0.001D) {
				float speed = 0.16F * (this.level.isThundering() ? 2.0F : 1.0F);
				this.xd = wind.x / lateral * speed;
				this.zd = wind.z / lateral * speed;
			}
		}

		this.yd = this.profile.verticalSpeed;

		// polytoneAlpha may remove the particle when it is past its max distance, so alive is
		// checked only after it runs.
		float alpha = polytoneAlpha();
		if (!this.alive) {
			this.setAlpha(0.0F);
			return;
		}
		this.quadSize = this.profile.size * airHazeSize();
		applyAirHazeColor();
		// Biome intensity (0..3) scales the alpha, and the product is clamped back to 0..1.
		this.setAlpha(Mth.clamp(alpha * airHazeIntensity(), 0.0F, 1.0F));
	}

	private void applyAirHazeColor() {
		// Only the low 24 bits are used, e.g. 0x80FF00 gives red 128/255, green 1 and blue 0.
		int color = AirHazeBiomeSettings.current().color & 0xFFFFFF;
		float red = ((color >> 16) & 0xFF) / 255.0F;
		float green = ((color >> 8) & 0xFF) / 255.0F;
		float blue = (color & 0xFF) / 255.0F;
		this.setColor(red, green, blue);
	}

	private static float airHazeIntensity() {
		return Mth.clamp(AirHazeBiomeSettings.current().intensity, 0.0F, 3.0F);
	}

	private static float airHazeSize() {
		return Mth.clamp(AirHazeBiomeSettings.current().size, 0.25F, 3.0F);
	}

	private static float airHazeStartDistance() {
		return Mth.clamp(AirHazeBiomeSettings.current().startDistance, 0.0F, 30.0F);
	}

	private static float airHazeEndDistance() {
		return Mth.clamp(AirHazeBiomeSettings.current().endDistance, 0.25F, 50.0F);
	}

	private float polytoneAlpha() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			return 0.0F;
		}

		double distanceX = client.player.getX() - this.x;
		double distanceY = client.player.getY() - this.y;
		double distanceZ = client.player.getZ() - this.z;
		double distanceXZ = distanceX * distanceX + distanceZ * distanceZ;
		double full = Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
		// Lifetime envelope: zero at birth and death, 1 halfway, e.g. age 60 of 120 gives
		// sin(pi/2) = 1.
		float age = (float) Math.sin(Math.PI * this.age / Math.max(1.0F, this.lifetime));

		return switch (this.profile.alphaMode) {
			case RADIAL -> {
				float maxDistance = this.profile.maxDistance * airHazeEndDistance();
				float nearDistance = this.profile.nearDistance * airHazeStartDistance();
				// RADIAL ramps in over nearRange past nearDistance and out over the last 5 blocks,
				// e.g. CAVE with factors 1 at 10 blocks: near (10-5)/7.5 = 0.67, far 1, alpha 0.35
				// times envelope times 0.67.
				if (full > maxDistance) {
					this.remove();
					yield 0.0F;
				}
				float near = Mth.clamp(((float) full - nearDistance) / this.profile.nearRange, 0.0F, 1.0F);
				float far = Mth.clamp((maxDistance - (float) full) / 5.0F, 0.0F, 1.0F);
				yield this.profile.alpha * age * near * far;
			}
			case CAPPED_DISTANCE -> {
				float maxDistance = this.profile.maxDistance * airHazeEndDistance();
				float nearDistance = this.profile.nearDistance * airHazeStartDistance();
				if (full > maxDistance) {
					this.remove();
					yield 0.0F;
				}
				// Unlike RADIAL, near is not capped at 1, so far (a linear falloff to maxDistance)
				// usually limits the result, e.g. DEEP_DARK at 15 blocks: near 0.5, far 0.4 times
				// envelope.
				float near = Math.max(((float) full - nearDistance) / this.profile.nearRange, 0.0F);
				float far = age * Mth.clamp(1.0F - (float) full / maxDistance, 0.0F, 1.0F);
				yield Math.min(near, far) * this.profile.alpha;
			}
			case PLAYER_FIELD_15 -> playerFieldAlpha(0.25F, distanceXZ);
			case PLAYER_FIELD_20 -> playerFieldAlpha(0.2F, distanceXZ);
		};
	}

	private float playerFieldAlpha(float alpha, double distanceXZ) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			return 0.0F;
		}
		// Manhattan distance from the player to the particle's block corner feeds a tanh fade that
		// is 0 at the player and approaches 1 further out; the 0.01 floor stops a zero start
		// distance from dividing by zero.
		double blockX = Math.floor(this.x);
		double blockZ = Math.floor(this.z);
		double playerDx = client.player.getX() - blockX;
		double playerDz = client.player.getZ() - blockZ;
		float manhattan = (float) (Math.abs(playerDx) + Math.abs(playerDz));
		float fade = Math.max(0.01F, 5.0F * airHazeStartDistance());
		float closeZone = Math.max(0.0F, (float) Math.tanh(manhattan / fade));
		double radius = 12.5D * airHazeEndDistance();
		double radiusSquared = radius * radius;
		// Linear falloff in squared horizontal distance, e.g. radius 12.5 and d squared 56.25
		// gives 100/155.25, about 0.64, and 0 beyond the radius.
		float simplex = distanceXZ <= radiusSquared
			? (float) ((radiusSquared - distanceXZ) / (radiusSquared - 1.0D))
			: 0.0F;
		// sin(0.025 * age) peaks near age 63 and is about 0.14 at age 120.
		return closeZone * simplex * alpha * (float) Math.sin(0.025D * this.age);
	}

	private boolean shouldRemoveByPolytoneCondition() {
		if (this.profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_15
			&& this.profile.alphaMode != AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
			return false;
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.player == null) {
			// With no player the particle is removed.
			return true;
		}
		double blockX = Math.floor(this.x);
		double blockY = Math.floor(this.y);
		double blockZ = Math.floor(this.z);
		double dx = client.player.getX() - blockX;
		double dy = client.player.getY() - blockY;
		double dz = client.player.getZ() - blockZ;
		float max = (this.profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_15 ? 15.0F : 20.0F) * airHazeEndDistance();
		float horizontal = (float) (Math.abs(dx) + Math.abs(dz));
		float horizontalAlpha = Math.max(0.0F, (float) Math.pow(1.0F - horizontal / max, 2.0D));
		float verticalAlpha = Math.max(0.0F, 1.0F - (float) Math.abs(dy) / max);
		if (this.profile.alphaMode == AmbientMistProfile.AlphaMode.PLAYER_FIELD_20) {
			verticalAlpha *= verticalAlpha;
		}
		// The particle is dropped once the smaller falloff reaches zero; the vertical term does so
		// when the gap to the player's block reaches max, e.g. 15 blocks for PLAYER_FIELD_15 at an
		// end-distance factor of 1.
		return Math.min(horizontalAlpha, verticalAlpha) <= 0.0F;
	}

	private static boolean hasNearbyActive(AmbientMistProfile profile, double x, double y, double z) {
		List<AmbientMistParticle> active = ACTIVE.get(profile);
		if (active == null || active.isEmpty()) {
			return false;
		}
		// Squared radius avoids a square root, e.g. exclusionRadius 3 gives 9.
		double limit = profile.exclusionRadius * profile.exclusionRadius;
		Iterator<AmbientMistParticle> iterator = active.iterator();
		while (iterator.hasNext()) {
			AmbientMistParticle particle = iterator.next();
			// Dead or expired entries are dropped while scanning; the early return below means the
			// list is only partly pruned on a hit.
			if (!particle.alive || particle.age >= particle.lifetime) {
				iterator.remove();
				continue;
			}
			double dx = particle.x - x;
			double dy = particle.y - (y + profile.offsetY);
			double dz = particle.z - z;
			if (dx * dx + dy * dy + dz * dz < limit) {
				return true;
			}
		}
		return false;
	}

	// Registers an additive-blend particle pipeline through reflection; falls back to the vanilla translucent layer.
	private static Layer createAdditiveTranslucentLayer() {
		try {
			Field particleSnippetField = RenderPipelines.class.getDeclaredField("PARTICLE_SNIPPET");
			particleSnippetField.setAccessible(true);
			RenderPipeline.Snippet particleSnippet = (RenderPipeline.Snippet) particleSnippetField.get(null);
			RenderPipeline pipeline = RenderPipeline.builder(particleSnippet)
				.withLocation(Identifier.fromNamespaceAndPath("atmospherics", "pipeline/ambient_mist_additive_translucent"))
				.withSampler("Sampler0")
				.withSampler("Sampler2")
				.withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/particle"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("atmospherics", "core/particle_no_cutoff"))
				.withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS)
				.withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
				.withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
				.withCull(true)
				.build();
			Method register = RenderPipelines.class.getDeclaredMethod("register", RenderPipeline.class);
			register.setAccessible(true);
			RenderPipeline registered = (RenderPipeline) register.invoke(null, pipeline);
			return new Layer(true, TextureAtlas.LOCATION_PARTICLES, registered);
		} catch (ReflectiveOperationException exception) {
			return Layer.TRANSLUCENT;
		}
	}

	public static final class Factory implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet sprites;
		private final AmbientMistProfile profile;

		public Factory(SpriteSet sprites, AmbientMistProfile profile) {
			this.sprites = sprites;
			this.profile = profile;
		}

		@Override
		public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource random) {
			// Returning null spawns nothing, either because a particle of this profile is too
			// close or because the new one removed itself during construction.
			if (hasNearbyActive(this.profile, x, y, z)) {
				return null;
			}
			AmbientMistParticle particle = new AmbientMistParticle(level, x, y, z, dx, dy, dz, this.sprites, this.profile);
			return particle.alive ? particle : null;
		}
	}
}
