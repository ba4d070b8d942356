package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.particle.DryWindField;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Single tumbleweed entity — 100 % client-side, not synced to server.
 *
 * Physics: simplified wind-driven drift with gravity and block collision.
 * Drawn by {@link TumbleweedRenderer}.
 */
public final class TumbleweedInstance {

	// ---- Position ----
	public double x, y, z;
	/**
	 * Last tick's position, kept for render interpolation between ticks.
	 */
	public double prevX, prevY, prevZ;

	// ---- Physics ----
	public double velocityX, velocityY, velocityZ;

	// ---- Rendering ----
	public float roll;      // current roll for rendering
	public float prevRoll;  // previous frame roll for interpolation
	public float appearanceScale = 0.18F;
	public float prevAppearanceScale = 0.18F;

	// ---- State ----
	public int age = 0;
	public int lifetime;
	public boolean dead = false;
	public boolean onGround = false;

	// ---- Per-instance randomness (generated at spawn) ----
	public final double custom;
	public final boolean airborne;
	public float alpha = 0.0F;
	public int climbTicks = 0;

	private static final float HITBOX_HALF = 0.45F;
	private static final float FADE_TICKS = 20.0F;
	private static final float SOFT_END_TICKS = 20.0F;
	private static final double GRAVITY = 0.061;
	private static final double GROUND_FRICTION = 0.935;
	private static final double AIR_FRICTION = 0.978;
	private static final double MIN_TARGET_SPEED = 0.14;
	private static final double LANDING_BOUNCE_FACTOR = 0.35;
	private static final double LANDING_BOUNCE_MIN = 0.02;
	private static final double LANDING_BOUNCE_MAX = 0.06;
	private static final double LANDING_BOUNCE_TRIGGER = 0.045;
	private static final double WIND_LAUNCH_TRIGGER = 0.968;
	private static final double WIND_LAUNCH_BASE = 0.012;
	private static final double WIND_LAUNCH_RAIN = 0.005;

	/**
	 * Spawns a new tumbleweed at the given world position.
	 */
	public TumbleweedInstance(double x, double y, double z, Random random) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.prevX = x;
		this.prevY = y;
		this.prevZ = z;
		// Lifetime spans 540 to 630 ticks, for example nextFloat 0.5 gives 65 * 1.5 * 6 = 585.
		this.lifetime = (int) ((60.0F + random.nextFloat() * 10.0F) * 1.5F * 6.0F);
		this.roll = (float) (random.nextDouble() * Math.PI * 2.0);
		this.prevRoll = this.roll;
		this.custom = random.nextDouble();
		this.airborne = random.nextFloat() < TumbleweedTuning.airborneChance;

		// Starts at rest — wind takes over on the first tick
		this.velocityX = 0.0;
		this.velocityY = 0.0;
		this.velocityZ = 0.0;
	}

	/**
	 * Called every client tick from {@link TumbleweedManager}.
	 */
	public void tick(ClientLevel world, float rain, double cameraDistance, Random random) {
		if (dead) return;
		age++;
		prevX = x;
		prevY = y;
		prevZ = z;
		prevRoll = roll;
		prevAppearanceScale = appearanceScale;
		boolean wasOnGround = onGround;

		TumbleweedTuning.sanitize();
		int activeLifetime = Math.min(lifetime, TumbleweedTuning.maxAgeTicks);
		// Death comes SOFT_END_TICKS (20) after the active lifetime, leaving time for the
		// shrink-out below.
		if (age >= activeLifetime + SOFT_END_TICKS) {
			dead = true;
			return;
		}

		// ---- Wind ----
		Vec3 wind = DryWindField.wind(world, x, y, z);
		double windLen = Math.sqrt(wind.x * wind.x + wind.z * wind.z);

		// Reduce tumbleweed travel speed in wet weather.
		float weatherDriveMult = world.isThundering() ? 0.56F : world.isRaining() ? 0.68F : 1.0F;
		float tumbleweedSpeedMult = AtmosphericsClient.getConfig().sandstormWeather
			.profileForWeather(world.isThundering(), world.isRaining()).tumbleweedSpeedMult;
		// Floored at 0.14 so heavy weather multipliers never stop the drift entirely.
		double targetSpeed = Math.max(
			MIN_TARGET_SPEED,
			(TumbleweedTuning.baseDrive + rain * TumbleweedTuning.rainDrive) * weatherDriveMult * tumbleweedSpeedMult
		);
		// With no measurable wind the target points along +X at full target speed.
		double targetX = windLen > 0.0001 ? wind.x / windLen * targetSpeed : targetSpeed;
		double targetZ = windLen > 0.0001 ? wind.z / windLen * targetSpeed : 0.0;

		// Velocity follows the wind target plus a small wobble
		velocityX = targetX + 0.05 * Math.sin(age * 0.15 + custom * 5.0) + random.nextGaussian() * 0.01;
		velocityZ = targetZ + 0.02 * Math.sin(age * 0.2 + custom * 2.0);

		// Vertical motion tuning: mostly fall, occasionally gust upward.
		float liftActivity = (airborne ? 0.05F : 0.0F) + rain * 0.22F + (world.isThundering() ? 0.08F : 0.0F);
		// Lift needs airborne, rain of about 0.14 or more, or thunder. It then fires only while
		// the sine exceeds its threshold (0.94 when dry), giving short gust windows.
		boolean weatherLift = liftActivity > 0.03F && Math.sin(age * 0.09 + custom * 11.0) > (0.94F - rain * 0.2F - (world.isThundering() ? 0.07F : 0.0F));
		if (weatherLift) {
			velocityY += 0.0022 + rain * 0.0032 + 0.0014 * Math.sin(age * 0.12 + custom * 5.0);
		} else {
			velocityY -= 0.04392;
		}
		velocityY += 0.0014 * Math.sin(age * 0.08 + custom * 3.0);
		// When not lifting, upward speed is capped at 0.016, so the sine term cannot carry it
		// upward for long.
		velocityY = Mth.clamp(velocityY, -0.09, weatherLift ? 0.038 : 0.016);

		// ---- Axis-separated collision (AABB swept in 3 steps) ----
		double newX = x, newY = y, newZ = z;
		AABB currentBox = getBoundingBox();
		boolean blockedX = false;
		boolean blockedZ = false;

		// Try move X
		if (!collides(world, currentBox.move(velocityX, 0, 0))) {
			newX += velocityX;
			currentBox = currentBox.move(velocityX, 0, 0);
		} else {
			blockedX = true;
			// Try climbing up at X boundary so texture-like 1-block obstacles do not stop drift
			if (onGround && !collides(world, currentBox.move(0, 0.72, 0))) {
				climbTicks = Math.max(climbTicks, 12);
				onGround = false;
			}
			velocityX = 0.0;
		}

		// Try move Y
		if (!collides(world, currentBox.move(0, velocityY, 0))) {
			newY += velocityY;
			currentBox = currentBox.move(0, velocityY, 0);
			onGround = false;
		} else {
			if (velocityY <= 0.0) {
				double fallSpeed = -velocityY;
				// Only a landing from the air faster than 0.045 bounces. Example: falling at 0.09
				// gives 0.09 * 0.35 = 0.0315, within the 0.02 to 0.06 clamp.
				if (!wasOnGround && fallSpeed > LANDING_BOUNCE_TRIGGER) {
					onGround = false;
					velocityY = Mth.clamp(fallSpeed * LANDING_BOUNCE_FACTOR, LANDING_BOUNCE_MIN, LANDING_BOUNCE_MAX);
				} else {
					onGround = true;
					// While lifting, it keeps a small upward speed so it can leave the ground next
					// tick.
					velocityY = weatherLift ? Math.max(0.006, 0.004 + rain * 0.006) : 0.0;
				}
			} else {
				velocityY = 0.0;
			}
		}

		// Assist climb over small steps after a horizontal collision.
		if (climbTicks > 0) {
			double climbStep = 0.082;
			// A ceiling ends the climb at once instead of waiting out the remaining ticks.
			if (!collides(world, currentBox.move(0, climbStep, 0))) {
				newY += climbStep;
				currentBox = currentBox.move(0, climbStep, 0);
				velocityY = Math.max(0.0, velocityY);
				onGround = true;
				climbTicks--;
			} else {
				climbTicks = 0;
			}
		}

		// Retry X once after climb grace to help passing thin blocks.
		if (blockedX && climbTicks > 0) {
			// Retries at 70 % of the wind target from the raised box, so a climb started this tick
			// can still advance.
			double retryX = targetX * 0.7;
			if (!collides(world, currentBox.move(retryX, 0, 0))) {
				newX += retryX;
				currentBox = currentBox.move(retryX, 0, 0);
				blockedX = false;
			}
		}

		// Try move Z
		if (!collides(world, currentBox.move(0, 0, velocityZ))) {
			newZ += velocityZ;
			currentBox = currentBox.move(0, 0, velocityZ);
		} else {
			blockedZ = true;
			// Try climbing up at Z boundary so texture-like 1-block obstacles do not stop drift
			if (onGround && !collides(world, currentBox.move(0, 0.72, 0))) {
				climbTicks = Math.max(climbTicks, 12);
				onGround = false;
			}
			velocityZ = 0.0;
		}

		// Retry Z once after climb grace to help passing thin blocks.
		if (blockedZ && climbTicks > 0) {
			double retryZ = targetZ * 0.7;
			if (!collides(world, currentBox.move(0, 0, retryZ))) {
				newZ += retryZ;
				currentBox = currentBox.move(0, 0, retryZ);
				blockedZ = false;
			}
		}

		// Ground friction
		if (onGround) {
			velocityX *= GROUND_FRICTION;
			velocityZ *= GROUND_FRICTION;
		} else {
			velocityX *= AIR_FRICTION;
			velocityZ *= AIR_FRICTION;
		}

		x = newX;
		y = newY;
		z = newZ;

		// Anti-stall recovery: if it's grounded but barely moved this tick, kick it toward current wind.
		double horizontalMove = Math.abs(x - prevX) + Math.abs(z - prevZ);
		// Manhattan movement under 0.01 while grounded counts as stalled.
		if (onGround && horizontalMove < 0.01) {
			double pushWindX = windLen > 0.0001 ? wind.x / windLen : 1.0;
			double pushWindZ = windLen > 0.0001 ? wind.z / windLen : 0.0;
			// The kick is 55 % of target speed when blocked on both axes, otherwise 35 %, and
			// never below 0.035.
			double restartSpeed = Math.max(0.035, targetSpeed * ((blockedX || blockedZ) ? (blockedX && blockedZ ? 0.55 : 0.35) : 0.35));
			if (!blockedX) velocityX = pushWindX * restartSpeed;
			if (!blockedZ) velocityZ = pushWindZ * restartSpeed;
			if (blockedX && !blockedZ) {
				velocityZ += 0.012 * Math.cos(age * 0.17 + custom * 9.0);
			} else if (!blockedX && blockedZ) {
				velocityX += 0.012 * Math.sin(age * 0.17 + custom * 9.0);
			}
		}

		// Visual roll should not stop when hitting walls.
		double visualRollSpeed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
		if ((blockedX || blockedZ) && onGround) {
			// Keeps a minimum visual spin against walls: 34 % of target speed when boxed in, 22 %
			// otherwise.
			double blockedSpinFloor = targetSpeed * ((blockedX && blockedZ) ? 0.34 : 0.22);
			visualRollSpeed = Math.max(visualRollSpeed, blockedSpinFloor);
		}

		// Roll speed follows horizontal speed
		float rollDelta = (float) (-visualRollSpeed * 0.63);
		roll += rollDelta;

		// Old-school spawn/despawn transition: ease in growth, then shrink for a soft exit.
		float fadeIn = smootherStep(Mth.clamp(age / FADE_TICKS, 0.0F, 1.0F));
		float fadeOut = age <= activeLifetime
			? 1.0F
			: 1.0F - smootherStep(Mth.clamp((age - activeLifetime) / SOFT_END_TICKS, 0.0F, 1.0F));
		// Scale eases from 0.18 at spawn to 1.0 and back to 0.18 over the soft end.
		appearanceScale = Mth.lerp(fadeIn * fadeOut, 0.18F, 1.0F);

		// Fade near the visible distance using camera-relative distance.
		// Increase effective draw distance when raining/thundering.
		float weatherVisibility = rain > 0.08F ? Mth.lerp(Math.min(1.0F, rain), 1.8F, 3.2F) : 1.0F;
		float visibleDistance = TumbleweedTuning.alphaViewDistance * weatherVisibility;
		float distAlpha = (float) Mth.clamp((visibleDistance - cameraDistance) / 10.0, 0.0, 1.0);
		alpha = fadeIn * fadeOut * distAlpha;

		// If fallen below world min, despawn
		if (y < world.getMinY() - 4) {
			dead = true;
		}
	}

	private static float smootherStep(float value) {
		// Equals 6t^5 - 15t^4 + 10t^3, mapping 0 to 0, 0.5 to 0.5 and 1 to 1, with flat slope and
		// curvature at both ends.
		return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
	}

	private static boolean collides(ClientLevel world, AABB box) {
		// Any block collision box overlapping counts. A null entity means no entity-specific
		// collision context.
		return world.getBlockCollisions(null, box).iterator().hasNext();
	}

	/** World-space position interpolated for the given partial tick. */
	public Vec3 lerpedPosition(float tickDelta) {
		double lx = Mth.lerp(tickDelta, prevX, x);
		double ly = Mth.lerp(tickDelta, prevY, y);
		double lz = Mth.lerp(tickDelta, prevZ, z);
		return new Vec3(lx, ly, lz);
	}

	/** Roll angle interpolated for the given partial tick. */
	public float lerpedRoll(float tickDelta) {
		return Mth.lerp(tickDelta, prevRoll, roll);
	}

	/** Interpolated visual-scale used for spawn/despawn animations. */
	public float lerpedAppearanceScale(float tickDelta) {
		return Mth.lerp(tickDelta, prevAppearanceScale, appearanceScale);
	}

	/** AABB used for collision and hit detection. */
	public AABB getBoundingBox() {
		// A 0.9 by 0.9 by 0.9 box with the position at its bottom centre.
		return new AABB(
			x - HITBOX_HALF, y, z - HITBOX_HALF,
			x + HITBOX_HALF, y + HITBOX_HALF * 2.0F, z + HITBOX_HALF
		);
	}
}
