/*
 * Computes the client's fog color, fog start and end distances, and sky color, replacing the
 * vanilla values the renderer passes in. The public getters call getSmoothedFog or getSmoothedSky.
 * Each of those builds a target from the config: it blends nearby biome samples, applies day-cycle
 * windows, layers rain and thunder profiles and the violet twilight tint, then eases static state
 * toward that target with time-based exponential smoothing. Fog, sky, surface and night-blend
 * state are static fields tied to one level. They reset when the level changes or no target can be
 * resolved, and the next valid target is then applied at once.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.SkySettings;
import com.briletro.atmospherics.config.WeatherSettings;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public final class AtmosphericEnvironmentVisuals {

	/**
	 * Level the fog state belongs to, compared by identity; a different level resets the state so
	 * colors never ease over from the previous world.
	 */
	private static ClientLevel fogWorld;
	/**
	 * When false, the next resolved target is copied straight into the fog fields instead of being
	 * eased toward.
	 */
	private static boolean hasFogSmooth;
	/**
	 * Smoothed fog red, green and blue in 0..1, followed by start and end distances, in the same
	 * order as indices 0..4 of the arrays built below.
	 */
	private static float fogR;
	private static float fogG;
	private static float fogB;
	private static float fogStart;
	private static float fogEnd;
	/**
	 * System.nanoTime of the last fog update, used to measure the elapsed time for the smoothing
	 * step.
	 */
	private static long fogLastNanos;

	/**
	 * Sky smoothing mirrors the fog fields but keeps only color. The surface factor keeps its own
	 * timestamp and is cleared only through resetSky.
	 */
	private static ClientLevel skyWorld;
	private static boolean hasSkySmooth;
	private static float skyR;
	private static float skyG;
	private static float skyB;
	private static long skyLastNanos;
	private static boolean hasSurfaceSmooth;
	private static float surfaceSmooth;
	private static long surfaceLastNanos;

	/**
	 * Night blend is smoothed separately because both the fog and sky paths read it, and every
	 * read advances it by the time since the previous read.
	 */
	private static ClientLevel nightBlendWorld;
	private static boolean hasNightBlendSmooth;
	private static float nightBlendSmooth;
	private static long nightBlendLastNanos;

	private AtmosphericEnvironmentVisuals() {}

	/**
	 * Returns 0xRRGGBB with the alpha byte zero when a smoothed value exists; otherwise the
	 * vanilla value is returned untouched. Each of the three fog getters advances the fog
	 * smoothing on its own call.
	 */
	public static int getFogColor(ClientLevel world, Vec3 cameraPos, int vanillaArgb) {
		float[] smooth = getSmoothedFog(world, cameraPos);
		if (smooth == null) {
			return vanillaArgb;
		}
		return packRgb(smooth[0], smooth[1], smooth[2]);
	}

	/**
	 * Index 3 of the smoothed fog array is the start distance; index 4, used below, is the end
	 * distance.
	 */
	public static float getFogStart(ClientLevel world, Vec3 cameraPos, float vanillaStart) {
		float[] smooth = getSmoothedFog(world, cameraPos);
		return smooth == null ? vanillaStart : smooth[3];
	}

	public static float getFogEnd(ClientLevel world, Vec3 cameraPos, float vanillaEnd) {
		float[] smooth = getSmoothedFog(world, cameraPos);
		return smooth == null ? vanillaEnd : smooth[4];
	}

	/**
	 * Returns the sky color.
	 */
	public static int getSkyColor(ClientLevel world, Vec3 cameraPos, int vanillaArgb) {
		float[] smooth = getSmoothedSky(world, cameraPos, vanillaArgb);
		if (smooth == null) {
			return vanillaArgb;
		}
		return packRgb(smooth[0], smooth[1], smooth[2]);
	}

	/**
	 * Sunrise/sunset color used by vanilla's sky renderer.
	 * For no-twilight biomes, sync to the same color as fog. The result fades out with rain/thunder.
	 */
	public static int getSunriseSunsetColor(ClientLevel world, Vec3 cameraPos, int vanillaArgb) {
		// In the two no-twilight biomes the base comes from getFogColor, which also advances the
		// fog smoothing state as a side effect.
		final String biomeId = getBiomeId(world, cameraPos);
		final boolean noTwilightFog = isNoTwilightFogBiome(biomeId);
		final int base = noTwilightFog ? getFogColor(world, cameraPos, vanillaArgb) : vanillaArgb;
		if (world == null) {
			return base;
		}

		// Fades every byte, alpha included, by one minus the stronger of rain and thunder. For
		// example, rain 0.25 gives factor 0.75, so a channel of 200 becomes 150.
		float weather = Mth.clamp(Math.max(world.getRainLevel(1f), world.getThunderLevel(1f)), 0f, 1f);
		if (weather <= 0f) {
			return base;
		}
		float a = 1f - weather;
		return scalePackedColor(base, a);
	}

	/**
	 * Returns {r, g, b, start, end} or null. Every null path resets the state, so fog snaps to the
	 * first target after an interruption rather than easing in from stale values.
	 */
	private static float[] getSmoothedFog(ClientLevel world, Vec3 cameraPos) {
		if (world == null || cameraPos == null) {
			resetFog();
			return null;
		}

		if (fogWorld != world) {
			resetFog();
			fogWorld = world;
		}


		// No biome id means there is nothing to look up for instant-apply, so this is treated like
		// a missing target.
		String biomeId = getBiomeId(world, cameraPos);
		if (biomeId == null) {
			resetFog();
			return null;
		}

		float[] target = resolveFogTarget(world, cameraPos);
		if (target == null) {
			resetFog();
			return null;
		}

		long now = System.nanoTime();
		if (!hasFogSmooth) {
			fogR = target[0];
			fogG = target[1];
			fogB = target[2];
			fogStart = target[3];
			fogEnd = target[4];
			fogLastNanos = now;
			hasFogSmooth = true;
		} else {
			// An instant-apply request for this biome id or for the "weather" key copies the
			// target exactly and restarts the clock, skipping smoothing for this call.
			boolean fogPreset = AtmosphericsClient.shouldInstantApplyFor(biomeId);
			boolean weatherPreset = AtmosphericsClient.shouldInstantApplyFor("weather");
			if (fogPreset || weatherPreset) {
				fogR = target[0];
				fogG = target[1];
				fogB = target[2];
				fogStart = target[3];
				fogEnd = target[4];
				fogLastNanos = now;
				return new float[]{fogR, fogG, fogB, fogStart, fogEnd};
			}
			// Elapsed time is clamped to 0..0.5 seconds, so a long stall or a backwards clock
			// reading cannot overshoot or reverse the easing.
			float dt = Math.max(0f, Math.min(0.5f, (now - fogLastNanos) / 1_000_000_000f));
			fogLastNanos = now;

			FogConfig cfg = AtmosphericsClient.getConfig();
			// Time constants fall back to 2 seconds without a config and are otherwise clamped to
			// 0.05..2 seconds.
			float colorTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f);
			float distTau = cfg == null ? 2.0f : Mth.clamp(cfg.transitionDistanceTau, 0.05f, 2.0f);
			// For example, a 16 ms frame with tau 0.5 gives alpha = 1 − e^−0.032 ≈ 0.031, so about
			// 3% of the remaining gap closes per frame.
			float aColor = expAlpha(dt, colorTau);
			float aDist = expAlpha(dt, distTau);
			fogR = Mth.lerp(aColor, fogR, target[0]);
			fogG = Mth.lerp(aColor, fogG, target[1]);
			fogB = Mth.lerp(aColor, fogB, target[2]);
			fogStart = Mth.lerp(aDist, fogStart, target[3]);
			fogEnd = Mth.lerp(aDist, fogEnd, target[4]);
		}

		return new float[]{fogR, fogG, fogB, fogStart, fogEnd};
	}

	/**
	 * Returns {r, g, b, start, end} before smoothing, or null when the master switch is off, the
	 * config or its biome map is missing, or no biome samples were found.
	 */
	private static float[] resolveFogTarget(ClientLevel world, Vec3 cameraPos) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (world == null || cameraPos == null || cfg == null || cfg.biomes == null || !cfg.masterEnabled) {
			return null;
		}

		final String biomeId = getBiomeId(world, cameraPos);
		final boolean noTwilightFog = isNoTwilightFogBiome(biomeId);

		final List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, cameraPos);
		if (samples.isEmpty()) {
			return null;
		}

		// Each field is a weighted blend across the samples, with the literal used as a per-field
		// fallback.
		final int dayFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
		final float dayIntensity = BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0f);
		final float dayStart = BiomeBlendUtil.blendFloat(samples, s -> s.startDistance, 2.0f);
		final float dayEnd = BiomeBlendUtil.blendFloat(samples, s -> s.endDistance, 150.0f);
		final float dayFogDensity = BiomeBlendUtil.blendFloat(samples, s -> s.fogDensity, 1.0f);

		// Color is scaled by intensity, and both distances are divided by the clamped density.
		float[] dayResult = fromFogValues(dayFogColor, dayIntensity, dayStart, dayEnd, dayFogDensity);

		// Make day fog very faint outside of the configured fog time.
		final long dayTime = world.getOverworldClockTime();
		// Outside the fog time window, distances are pulled toward 768..1024. For example,
		// dayFactor 0.5 with a start of 2 gives lerp(0.5, 768, 2) = 385.
		final float dayFactor = DayCycleWindowUtil.factor(dayTime, cfg.fogTime);
		if (dayFactor < 1.0f) {
			// Push the fog distances far out so it barely shows.
			float veryFaintStart = 768.0f;
			float veryFaintEnd = 1024.0f;
			dayResult[3] = Mth.lerp(dayFactor, veryFaintStart, dayResult[3]);
			dayResult[4] = Mth.lerp(dayFactor, veryFaintEnd, dayResult[4]);
		}
		// The copy keeps the day values intact while the night and weather overlays edit their own
		// array.
		final float[] dayTarget = dayResult.clone();

		// "No twilight" biomes (caves) should not receive twilight interpolation.
		// They switch between day and night fog in a single step.
		final float nightFactor = noTwilightFog
				? (DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.nightFogTime) > 0.5f ? 1.0f : 0.0f)
				: getSmoothedNightBlend(world);

		// Night distances are divided by the night density clamped to 0.2..5, and the end is kept
		// at least one block past the start. For example, density 0.5 turns 2/120 into 4/240.
		final int biomeNightFogColor = BiomeBlendUtil.blendRgb(samples, s -> s.nightFogColor, 0x3A4D66);
		final float nightDensity0 = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.nightFogDensity, 1.0f), 0.2f, 5.0f);
		final float nightStart0 = BiomeBlendUtil.blendFloat(samples, s -> s.nightStartDistance, 2.0f) / nightDensity0;
		final float nightEnd0 = Math.max(nightStart0 + 1.0f, BiomeBlendUtil.blendFloat(samples, s -> s.nightEndDistance, 120.0f) / nightDensity0);
		float[] target = dayTarget.clone(); // Start from day values and blend in dynamic overlays

		// nightFactor 0 keeps the day values and 1 uses the night color and distances outright.
		target[0] = Mth.lerp(nightFactor, target[0], ((biomeNightFogColor >> 16) & 0xFF) / 255.0f);
		target[1] = Mth.lerp(nightFactor, target[1], ((biomeNightFogColor >> 8) & 0xFF) / 255.0f);
		target[2] = Mth.lerp(nightFactor, target[2], (biomeNightFogColor & 0xFF) / 255.0f);
		target[3] = Mth.lerp(nightFactor, target[3], nightStart0);
		target[4] = Mth.lerp(nightFactor, target[4], nightEnd0);

		// Weather: interpolate the scene based on rain/thunder levels.
		float rain = Mth.clamp(world.getRainLevel(1f), 0f, 1f);
		float thunder = Mth.clamp(world.getThunderLevel(1f), 0f, 1f);
		WeatherSettings ws = resolveWeatherSettings(world, cameraPos);

		// Weather distances are scaled by the biome fog density
		boolean anyWeather = (rain > 0f || thunder > 0f);
		// Rain is applied first and thunder on top, so at full thunder the thunder distances win.
		// Both are divided by the day density, not the night density.
		if (anyWeather) {
			// Start from the current target and lerp toward weather-specific distances
			float weatherStart = target[3];
			float weatherEnd = target[4];
			float density = Mth.clamp(dayFogDensity, 0.2f, 5.0f);
			if (rain > 0f) {
				float rStart = ws.rain.fogStart / density;
				float rEnd = ws.rain.fogEnd / density;
				weatherStart = Mth.lerp(rain, weatherStart, rStart);
				weatherEnd = Mth.lerp(rain, weatherEnd, rEnd);
			}
			if (thunder > 0f) {
				float tStart = ws.thunder.fogStart / density;
				float tEnd = ws.thunder.fogEnd / density;
				weatherStart = Mth.lerp(thunder, weatherStart, tStart);
				weatherEnd = Mth.lerp(thunder, weatherEnd, tEnd);
			}
			target[3] = weatherStart;
			// Keeps the end at least one block beyond the start, even when the weather distances
			// cross.
			target[4] = Math.max(weatherStart + 1.0f, weatherEnd);
		}

		// The same rain-then-thunder order is used for color, so a fully thundering sky ends on
		// the thunder color.
		if (rain > 0f) {
			int rainFogRgb = ws.rainFogColor & 0x00FFFFFF;
			target[0] = Mth.lerp(rain, target[0], ((rainFogRgb >> 16) & 0xFF) / 255.0f);
			target[1] = Mth.lerp(rain, target[1], ((rainFogRgb >> 8) & 0xFF) / 255.0f);
			target[2] = Mth.lerp(rain, target[2], (rainFogRgb & 0xFF) / 255.0f);
		}
		if (thunder > 0f) {
			int thunderFogRgb = ws.thunderFogColor & 0x00FFFFFF;
			target[0] = Mth.lerp(thunder, target[0], ((thunderFogRgb >> 16) & 0xFF) / 255.0f);
			target[1] = Mth.lerp(thunder, target[1], ((thunderFogRgb >> 8) & 0xFF) / 255.0f);
			target[2] = Mth.lerp(thunder, target[2], (thunderFogRgb & 0xFF) / 255.0f);
		}

		float darken = getFogWeatherDarken(world);

		// Apply optional night darkening for weather profiles (0..1)
		if (rain > 0f || thunder > 0f) {
			// Scales color toward black only during weather. For example, nightFactor 1 with
			// darkening 0.4 multiplies each channel by 0.6.
			final float nightDark = ws.fogNightColorDarkening;
			// Apply night darkening proportional to nightFactor and configured amount
			float nightMul = nightFactor * nightDark;
			if (nightMul > 0f) {
				float nm = 1f - nightMul;
				target[0] *= nm;
				target[1] *= nm;
				target[2] *= nm;
			}
		}

		// getFogWeatherDarken returns 0, so this branch does not run.
		if (darken > 0f) {
			float m = 1f - darken;
			target[0] *= m;
			target[1] *= m;
			target[2] *= m;
		}

		// 紫霧：傍晚/黎明、晴天且在地表時，依地表因子混入 violetFogColor。
		float surfaceFogNow = getSurfaceFactor(world, BlockPos.containing(cameraPos));
		float clear = 1f - getWeatherBlend(world); // 晴天=1
		float violetFogStrength = getEveningVioletFogBlend(world) * clear * surfaceFogNow;
		if (violetFogStrength > 0f) {
			float t = Mth.clamp(violetFogStrength * 1.35f, 0f, 1f);
			int vf = cfg.violetFogColor & 0x00FFFFFF;
			float r = ((vf >> 16) & 0xFF) / 255.0f;
			float g = ((vf >> 8) & 0xFF) / 255.0f;
			float b = (vf & 0xFF) / 255.0f;
			target[0] = Mth.lerp(t, target[0], r);
			target[1] = Mth.lerp(t, target[1], g);
			target[2] = Mth.lerp(t, target[2], b);
		}

		// Final guard so that the color steps above and any earlier rounding cannot leave end
		// closer than one block to start.
		if (target[4] < target[3] + 1.0f) {
			target[4] = target[3] + 1.0f;
		}

		return target;
	}

	/**
	 * Same lifecycle as getSmoothedFog, but only color is smoothed, and instant apply uses the
	 * "sky" key.
	 */
	private static float[] getSmoothedSky(ClientLevel world, Vec3 cameraPos, int originalSkyArgb) {
		if (world == null || cameraPos == null) {
			resetSky();
			return null;
		}

		if (skyWorld != world) {
			resetSky();
			skyWorld = world;
		}

		String biomeId = getBiomeId(world, cameraPos);
		if (biomeId == null) {
			resetSky();
			return null;
		}

		float[] target = resolveSkyTarget(world, cameraPos, originalSkyArgb);
		if (target == null) {
			resetSky();
			return null;
		}

		long now = System.nanoTime();
		if (!hasSkySmooth) {
			skyR = target[0];
			skyG = target[1];
			skyB = target[2];
			skyLastNanos = now;
			hasSkySmooth = true;
		} else {
			boolean skyPreset = AtmosphericsClient.shouldInstantApplyFor(biomeId);
			boolean weatherPreset = AtmosphericsClient.shouldInstantApplyFor("sky");
			if (skyPreset || weatherPreset) {
				skyR = target[0];
				skyG = target[1];
				skyB = target[2];
				skyLastNanos = now;
				return new float[]{skyR, skyG, skyB};
			}
			float dt = Math.max(0f, Math.min(0.5f, (now - skyLastNanos) / 1_000_000_000f));
			skyLastNanos = now;

			FogConfig cfg = AtmosphericsClient.getConfig();
			// The preset multiplier stretches the time constant, which is clamped again to
			// 0.05..12. For example, tau 2 with a multiplier of 3 gives 6 seconds.
			float boost = AtmosphericsClient.getPresetBlendTauMultiplier();
			float colorTau = (cfg == null ? 2.0f : Mth.clamp(cfg.transitionColorTau, 0.05f, 2.0f)) * boost;
			colorTau = Mth.clamp(colorTau, 0.05f, 12.0f);
			float aColor = expAlpha(dt, colorTau);
			skyR = Mth.lerp(aColor, skyR, target[0]);
			skyG = Mth.lerp(aColor, skyG, target[1]);
			skyB = Mth.lerp(aColor, skyB, target[2]);
		}

		return new float[]{skyR, skyG, skyB};
	}

	/**
	 * Builds the sky color in stages: biome tint, fog tint, brightness lift, desaturation, violet,
	 * weather, night, darkening, floor, and the sky time window. It returns clamped {r, g, b}, or
	 * null when the sky section is missing, disabled, or has no samples.
	 */
	private static float[] resolveSkyTarget(ClientLevel world, Vec3 cameraPos, int originalSkyArgb) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null || cfg.sky == null) {
			return null;
		}

		SkySettings sky = cfg.sky;
		// sanitize runs before enabled and the other sky fields are read, on every call.
		sky.sanitize();
		if (!sky.enabled) {
			return null;
		}

		float originalR = ((originalSkyArgb >> 16) & 0xFF) / 255.0f;
		float originalG = ((originalSkyArgb >> 8) & 0xFF) / 255.0f;
		float originalB = (originalSkyArgb & 0xFF) / 255.0f;

		final List<BiomeBlendUtil.WeightedBiomeSample> samples = BiomeBlendUtil.collect(cfg, world, cameraPos);
		if (samples.isEmpty()) {
			return null;
		}

		int bSky = BiomeBlendUtil.blendRgb(samples, s -> s.skyColor, 0x96C8FA);
		int bFog = BiomeBlendUtil.blendRgb(samples, s -> s.fogColor, 0x96C8FA);
		float targetR = ((bSky >> 16) & 0xFF) / 255.0f;
		float targetG = ((bSky >> 8) & 0xFF) / 255.0f;
		float targetB = (bSky & 0xFF) / 255.0f;
		// Intensity is clamped to 0..3 and the scaled fog color to 0..1, matching fromFogValues.
		float intensity = Mth.clamp(BiomeBlendUtil.blendFloat(samples, s -> s.intensity, 1.0f), 0.0f, 3.0f);
		float fR = Mth.clamp(((bFog >> 16) & 0xFF) / 255.0f * intensity, 0.0f, 1.0f);
		float fG = Mth.clamp(((bFog >> 8) & 0xFF) / 255.0f * intensity, 0.0f, 1.0f);
		float fB = Mth.clamp((bFog & 0xFF) / 255.0f * intensity, 0.0f, 1.0f);
		// The smoothed surface factor is near 0 underground, so every surface-weighted tint below
		// fades out under a roof.
		float surfaceFactor = getSmoothedSurfaceFactor(world, BlockPos.containing(cameraPos));

		float strength = Mth.clamp(sky.tintStrength * surfaceFactor, 0.0f, 1.0f);
		float r = Mth.lerp(strength, originalR, targetR);
		float g = Mth.lerp(strength, originalG, targetG);
		float b = Mth.lerp(strength, originalB, targetB);

		// The blend strength is configured on a 0..1000 scale. For example, 500 gives fogBlend 0.5
		// and a fog tint of 0.34 × surface × horizon, capped at 1.
		float fogBlend = Mth.clamp(sky.fogBlendStrength / 1000.0f, 0.0f, 1.0f);
		float fogBlendHorizon = Mth.clamp(sky.fogBlendHorizon, 0.0f, 3.0f);
		float fogTintStrength = Mth.lerp(fogBlend, 0.0f, 0.68f) * surfaceFactor;
		fogTintStrength = Mth.clamp(fogTintStrength * fogBlendHorizon, 0.0f, 1.0f);
		r = Mth.lerp(fogTintStrength, r, fR);
		g = Mth.lerp(fogTintStrength, g, fG);
		b = Mth.lerp(fogTintStrength, b, fB);

		// A lift of at most 8% toward a slightly brightened biome sky color, reduced by up to half
		// as fogBlend rises.
		float brightnessLift = 0.08f * surfaceFactor * (1.0f - fogBlend * 0.5f);
		r = Mth.lerp(brightnessLift, r, Math.min(1.0f, targetR + 0.10f));
		g = Mth.lerp(brightnessLift, g, Math.min(1.0f, targetG + 0.08f));
		b = Mth.lerp(brightnessLift, b, Math.min(1.0f, targetB + 0.12f));

		// Rec. 601 luma of the fog color. Mixing 20% of the fog color back into the luma keeps a
		// little hue while desaturating.
		float luma = fR * 0.299f + fG * 0.587f + fB * 0.114f;
		float desaturateStrength = (0.025f + fogBlend * 0.05f) * surfaceFactor;
		r = Mth.lerp(desaturateStrength, r, Mth.lerp(0.2f, luma, fR));
		g = Mth.lerp(desaturateStrength, g, Mth.lerp(0.2f, luma, fG));
		b = Mth.lerp(desaturateStrength, b, Mth.lerp(0.2f, luma, fB));

		// 傍晚紫色天空：依時間窗混入 violetSkyColor。
		float eveningViolet = getEveningVioletBlend(world);
		if (eveningViolet > 0f) {
			eveningViolet = Mth.clamp(eveningViolet * 1.35f, 0f, 1f);
			int vc = cfg.violetSkyColor & 0x00FFFFFF;
			float vr = ((vc >> 16) & 0xFF) / 255.0f;
			float vg = ((vc >> 8) & 0xFF) / 255.0f;
			float vb = (vc & 0xFF) / 255.0f;
			r = Mth.lerp(eveningViolet, r, vr);
			g = Mth.lerp(eveningViolet, g, vg);
			b = Mth.lerp(eveningViolet, b, vb);
		}

		float nightDarkening = Mth.clamp(sky.nightDarkening, 0.0f, 1.0f);
		float nightBlend = getSmoothedNightBlend(world);
		float weatherDark = getSkyWeatherDarken(world);
		WeatherSettings ws = resolveWeatherSettings(world, cameraPos);
		float rain = Mth.clamp(world.getRainLevel(1f), 0f, 1f);
		float thunder = Mth.clamp(world.getThunderLevel(1f), 0f, 1f);
		// The per-biome night sky falls back to the global night sky color.
		int biomeNightSkyArgb = BiomeBlendUtil.blendRgb(samples, s -> s.nightSkyColor, cfg.nightSkyColor);
		int selectedNightSky = biomeNightSkyArgb & 0x00FFFFFF;
		if (rain > 0f) {
			int rainSky = ws.rainSkyColor & 0x00FFFFFF;
			r = Mth.lerp(rain, r, ((rainSky >> 16) & 0xFF) / 255.0f);
			g = Mth.lerp(rain, g, ((rainSky >> 8) & 0xFF) / 255.0f);
			b = Mth.lerp(rain, b, (rainSky & 0xFF) / 255.0f);
		}
		if (thunder > 0f) {
			int thunderSky = ws.thunderSkyColor & 0x00FFFFFF;
			r = Mth.lerp(thunder, r, ((thunderSky >> 16) & 0xFF) / 255.0f);
			g = Mth.lerp(thunder, g, ((thunderSky >> 8) & 0xFF) / 255.0f);
			b = Mth.lerp(thunder, b, (thunderSky & 0xFF) / 255.0f);
		}

		// With night rendering off, the color is only scaled toward black by the night blend. This
		// early return also skips the sky time window and the night floor.
		if (!sky.renderNightSky) {
			float keepDay = 1.0f - nightBlend;
			float keepWeatherDark = 1.0f - weatherDark;
			r *= keepDay * keepWeatherDark;
			g *= keepDay * keepWeatherDark;
			b *= keepDay * keepWeatherDark;
			return new float[]{Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f)};
		}

		// 傍晚紫霧混合時，對夜晚壓暗施加阻尼，保留夜空底色。
		float twilightNightResistance = Mth.lerp(eveningViolet, 1.0f, 0.38f);
		float effectiveNight = nightBlend * nightDarkening * twilightNightResistance;
		r = Mth.lerp(effectiveNight, r, ((selectedNightSky >> 16) & 0xFF) / 255.0f);
		g = Mth.lerp(effectiveNight, g, ((selectedNightSky >> 8) & 0xFF) / 255.0f);
		b = Mth.lerp(effectiveNight, b, (selectedNightSky & 0xFF) / 255.0f);

		// 天氣變暗（在夜景混合之後）
		if (weatherDark > 0f) {
			float wf = 1f - weatherDark;
			r *= wf;
			g *= wf;
			b *= wf;
		}

		// 夜間維持極低保底亮度。
		float nightFloor = Mth.clamp(nightBlend * nightDarkening, 0.0f, 1f);
		if (nightFloor > 0f) {
			float floorBase = (0.006f + 0.012f * fogBlend) * surfaceFactor * nightFloor;
			// 夜空保底顏色依生態域天空色偏色。
			float floorR = floorBase * 0.55f;
			float floorB = floorBase * 0.35f;
			r = Math.max(r, targetR * floorR);
			g = Math.max(g, targetG * floorR);
			b = Math.max(b, targetB * floorR + floorB);
		}

		// Outside the sky time window, dayFactor 0 returns the original vanilla color.
		float dayFactor = DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.skyTime);
		r = Mth.lerp(dayFactor, originalR, r);
		g = Mth.lerp(dayFactor, originalG, g);
		b = Mth.lerp(dayFactor, originalB, b);

		return new float[]{Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f)};
	}

	/**
	 * For example, a channel of 200 with intensity 1.5 gives 200/255 × 1.5 ≈ 1.18, clamped to 1. A
	 * start of 2 with density 0.5 gives 4.
	 */
	private static float[] fromFogValues(int targetColorArgb, float intensity, float start, float end, float fogDensity) {
		float i = Mth.clamp(intensity, 0.0f, 3.0f);
		float fR = Mth.clamp(((targetColorArgb >> 16) & 0xFF) / 255.0f * i, 0.0f, 1.0f);
		float fG = Mth.clamp(((targetColorArgb >> 8) & 0xFF) / 255.0f * i, 0.0f, 1.0f);
		float fB = Mth.clamp((targetColorArgb & 0xFF) / 255.0f * i, 0.0f, 1.0f);
		float density = Mth.clamp(fogDensity, 0.2f, 5.0f);
		float fStart = start / density;
		float fEnd = Math.max(fStart + 1.0f, end / density);
		return new float[]{fR, fG, fB, fStart, fEnd};
	}

	/**
	 * Guards against null before delegating the lookup.
	 */
	private static String getBiomeId(ClientLevel world, Vec3 cameraPos) {
		if (world == null || cameraPos == null) {
			return null;
		}
		return BiomeBlendUtil.getBiomeId(world, cameraPos);
	}

	/**
	 * The night window is suppressed during either twilight window. For example, night 1 with
	 * twilight 0.25 gives 0.75.
	 */
	private static float getNightBlend(ClientLevel world) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) {
			return 0.0f;
		}

		long dayTime = world.getOverworldClockTime();
		float nightFactor = DayCycleWindowUtil.factor(dayTime, cfg.nightFogTime);
		float twilightFactor = Math.max(
				DayCycleWindowUtil.factor(dayTime, cfg.twilightSunsetTime),
				DayCycleWindowUtil.factor(dayTime, cfg.twilightSunriseTime));

		return nightFactor * (1.0f - twilightFactor);
	}

	/**
	 * A hard step at 0.5 of the night window, with no twilight weighting.
	 */
	private static float getNightBlendNoTwilight(ClientLevel world) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) {
			return 0.0f;
		}
		return DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.nightFogTime) > 0.5f ? 1.0f : 0.0f;
	}

	/**
	 * The stronger of the sunset and sunrise violet sky windows.
	 */
	private static float getEveningVioletBlend(ClientLevel world) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) {
			return 0f;
		}
		float sunset = DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.violetSunsetTime);
		float sunrise = DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.violetSunriseTime);
		return Math.max(sunset, sunrise);
	}

	/**
	 * Same as the sky variant but with its own fog time windows.
	 */
	private static float getEveningVioletFogBlend(ClientLevel world) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) {
			return 0f;
		}
		float sunset = DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.violetFogSunsetTime);
		float sunrise = DayCycleWindowUtil.factor(world.getOverworldClockTime(), cfg.violetFogSunriseTime);
		return Math.max(sunset, sunrise);
	}

	/**
	 * Requires a non-null world whenever a config exists. A 0.85 second time constant eases the
	 * blend between fog and sky reads.
	 */
	private static float getSmoothedNightBlend(ClientLevel world) {
		if (nightBlendWorld != world) {
			hasNightBlendSmooth = false;
			nightBlendWorld = world;
		}
		float target = getNightBlend(world);
		long now = System.nanoTime();
		if (!hasNightBlendSmooth) {
			nightBlendSmooth = target;
			nightBlendLastNanos = now;
			hasNightBlendSmooth = true;
			return target;
		}
		float dt = Math.max(0f, Math.min(0.5f, (now - nightBlendLastNanos) / 1_000_000_000f));
		nightBlendLastNanos = now;
		// Heavier smoothing for night blend
		float alpha = expAlpha(dt, 0.85f);
		nightBlendSmooth = Mth.lerp(alpha, nightBlendSmooth, target);
		return nightBlendSmooth;
	}

	/**
	 * Returns 0, so the fog darken branch in resolveFogTarget is skipped.
	 */
	private static float getFogWeatherDarken(ClientLevel world) {
		// Disabled: weather fog comes from the rain/thunder profiles only; no extra darkening.
		return 0.0f;
	}

	/**
	 * Returns 0, so the sky weather multipliers equal 1 and the darken branch is skipped.
	 */
	private static float getSkyWeatherDarken(ClientLevel world) {
		// Disabled: no extra weather darkening of the sky.
		return 0.0f;
	}

	/**
	 * The stronger of rain and thunder, clamped to 0..1; a null world counts as clear.
	 */
	private static float getWeatherBlend(ClientLevel world) {
		if (world == null) {
			return 0.0f;
		}
		return Mth.clamp(Math.max(world.getRainLevel(1.0f), world.getThunderLevel(1.0f)), 0.0f, 1.0f);
	}

	/**
	 * A biome's weather override wins over the global weather settings. A new default object is
	 * returned when neither exists, and the chosen settings are sanitized before use.
	 */
	public static WeatherSettings resolveWeatherSettings(ClientLevel world, Vec3 cameraPos) {
		FogConfig cfg = AtmosphericsClient.getConfig();
		if (cfg == null) return new WeatherSettings();
		// Prefer the biome's weather override if available
		if (world != null && cameraPos != null && cfg.biomes != null) {
			BiomeFogSettings biome = cfg.biomes.get(getBiomeId(world, cameraPos));
			if (biome != null && biome.weatherOverride != null) {
				biome.weatherOverride.sanitize();
				return biome.weatherOverride;
			}
		}
		if (cfg.weather == null) return new WeatherSettings();
		cfg.weather.sanitize();
		return cfg.weather;
	}

	/**
	 * A visible sky counts as full surface. Otherwise sky light is eased from 2 to 12. For
	 * example, light 7 gives 0.5, and light 10 gives t = 0.8, so 0.64 × 1.4 ≈ 0.9.
	 */
	private static float getSurfaceFactor(ClientLevel world, BlockPos pos) {
		if (world == null || pos == null) {
			return 0.0f;
		}

		if (VoxyCompat.isSkyVisible(world, pos)) {
			return 1.0f;
		}

		int skyLight = world.getBrightness(LightLayer.SKY, pos);
		return smoothstep(2.0f, 12.0f, skyLight);
	}

	/**
	 * The 0.45 second time constant softens walking under roofs. This state is not tied to a level
	 * and is cleared only by resetSky.
	 */
	private static float getSmoothedSurfaceFactor(ClientLevel world, BlockPos pos) {
		float target = getSurfaceFactor(world, pos);
		long now = System.nanoTime();
		if (!hasSurfaceSmooth) {
			surfaceSmooth = target;
			surfaceLastNanos = now;
			hasSurfaceSmooth = true;
			return target;
		}
		float dt = Math.max(0f, Math.min(0.5f, (now - surfaceLastNanos) / 1_000_000_000f));
		surfaceLastNanos = now;
		// Smooth out quick surface/roof transitions
		float alpha = expAlpha(dt, 0.45f);
		surfaceSmooth = Mth.lerp(alpha, surfaceSmooth, target);
		return surfaceSmooth;
	}

	/**
	 * Equal or reversed edges degrade to a hard step at edge0 instead of dividing by zero or a
	 * negative span.
	 */
	private static float smoothstep(float edge0, float edge1, float x) {
		if (edge1 <= edge0) {
			return x < edge0 ? 0.0f : 1.0f;
		}
		float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
		return t * t * (3.0f - 2.0f * t);
	}

	/**
	 * The frame-rate-independent easing weight. A time constant of zero or below gives 1, so the
	 * value snaps.
	 */
	private static float expAlpha(float dtSeconds, float tauSeconds) {
		if (tauSeconds <= 0.0f) {
			return 1.0f;
		}
		return (float) (1.0 - Math.exp(-dtSeconds / tauSeconds));
	}

	/**
	 * Exactly two biome ids switch fog between day and night in one step.
	 */
	private static boolean isNoTwilightFogBiome(String biomeId) {
		if (biomeId == null) {
			return false;
		}
		return biomeId.equals("minecraft:deep_dark")
				|| biomeId.equals("minecraft:lush_caves");
	}

	/**
	 * Rounds each 0..1 channel to 0..255 and leaves alpha zero. For example, 0.5 becomes 128.
	 */
	private static int packRgb(float r, float g, float b) {
		int ir = Mth.clamp(Math.round(r * 255.0f), 0, 255);
		int ig = Mth.clamp(Math.round(g * 255.0f), 0, 255);
		int ib = Mth.clamp(Math.round(b * 255.0f), 0, 255);
		return (ir << 16) | (ig << 8) | ib;
	}

	/**
	 * The unsigned shift reads the alpha byte without sign extension, and alpha is scaled along
	 * with the color channels.
	 */
	private static int scalePackedColor(int argb, float factor) {
		factor = Mth.clamp(factor, 0f, 1f);
		int a = (argb >>> 24) & 0xFF;
		int r = (argb >>> 16) & 0xFF;
		int g = (argb >>> 8) & 0xFF;
		int b = argb & 0xFF;
		a = Mth.clamp(Math.round(a * factor), 0, 255);
		r = Mth.clamp(Math.round(r * factor), 0, 255);
		g = Mth.clamp(Math.round(g * factor), 0, 255);
		b = Mth.clamp(Math.round(b * factor), 0, 255);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Replace RGB bits of an ARGB/packed color, keeping alpha.
	 */
	private static int replacePackedColorRgb(int packedColor, int rgb) {
		// For example, 0x80123456 with rgb 0xABCDEF gives 0x80ABCDEF.
		int a = packedColor & 0xFF000000;
		return a | (rgb & 0x00FFFFFF);
	}

	/**
	 * The stored values stay in place but are overwritten on the next snap, because the flag is
	 * cleared.
	 */
	private static void resetFog() {
		hasFogSmooth = false;
		fogWorld = null;
	}

	/**
	 * The surface smoothing is cleared here too, so the sky path restarts it together with the sky
	 * color.
	 */
	private static void resetSky() {
		hasSkySmooth = false;
		hasSurfaceSmooth = false;
		skyWorld = null;
	}
}
