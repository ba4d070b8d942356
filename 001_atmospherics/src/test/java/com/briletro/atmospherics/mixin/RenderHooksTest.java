/*
 * Tests the mod's mixin handlers by calling them directly through reflection, against a game
 * started once in a temporary directory. Each test joins a level of a chosen biome or builds a
 * settings object, invokes a private handler by name, and checks the result: cancellation, played
 * sounds, colours, buffer vertices or packed bits. The config from AtmosphericsClient.getConfig()
 * is shared across tests, so a field changed in one test carries into later ones unless it is
 * reset, as the night-sky test does.
 */
package com.briletro.atmospherics.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.Game;
import com.briletro.atmospherics.config.CloudsSettings;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixins, each from the first method of the mod's own that it runs. */
class RenderHooksTest {
	@TempDir
	static Path gameDir;

	@BeforeAll
	static void start() {
		// Runs once for the class and must come before any Game.join, since every test joins a
		// level of the started game.
		Game.start(gameDir);
	}

	private static Object call(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
		// A null receiver makes Method.invoke call the method statically.
		return callOn(null, type, name, args);
	}

	/** Runs the mixin's handler or helper (private in the mixin) on that instance, or statically. */
	private static Object callOn(Object self, Class<?> type, String name, Object... args) throws ReflectiveOperationException {
		// Matches on the name alone and takes the first hit, so the arguments must fit that
		// method's parameter list, or invoke throws.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				// The handlers are private in the mixin, so access must be forced before invoke.
				method.setAccessible(true);
				return method.invoke(self, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	void lightningIsHiddenInDryStormsOnly() throws ReflectiveOperationException {
		ClientLevel level = Game.join(Biomes.DESERT);
		level.setRainLevel(1.0F);
		level.setThunderLevel(1.0F);
		// The callback is built as cancellable so that a cancel from the handler shows in
		// isCancelled.
		CallbackInfo ci = new CallbackInfo("render", true);
		// The anonymous subclass supplies an instance for the handler to run on; the nulls and the
		// zero fill the renderer arguments that come before the callback info.
		callOn(new LightningBoltRendererMixin() {
		}, LightningBoltRendererMixin.class, "atmospherics$hideDryStormLightning", null, null, null, 0, ci);
		assertTrue(ci.isCancelled());

		// Joining a new level replaces Game.CLIENT.level, so rain is set on that new level on the
		// next line.
		Game.join(Biomes.PLAINS).setThunderLevel(1.0F);
		Game.CLIENT.level.setRainLevel(1.0F);
		ci = new CallbackInfo("render", true);
		callOn(new LightningBoltRendererMixin() {
		}, LightningBoltRendererMixin.class, "atmospherics$hideDryStormLightning", null, null, null, 0, ci);
		assertFalse(ci.isCancelled());
	}

	@Test
	void eachRainSoundAlsoPlaysTheDesertStormInsteadOfTheTickFallback() throws ReflectiveOperationException {
		ClientLevel level = Game.join(Biomes.DESERT);
		level.setRainLevel(1.0F);
		Camera camera = new Camera();
		camera.setup(new Vec3(0.5D, 65.6D, 0.5D), 0.0F, 0.0F, 1.0F, 256.0F);
		SoundEvent rain = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("weather.rain"));
		callOn(new WeatherEffectRendererMixin() {
		}, WeatherEffectRendererMixin.class, "atmospherics$playRainSound", level, new BlockPos(3, 64, 3), rain, SoundSource.WEATHER, 0.2F, 1.0F, false, level, camera);
		// One tick lets the queued sounds play before the played list is read: vanilla rain first,
		// then the desert storm, and exactly two in all.
		Game.tick(1);
		assertEquals("minecraft:weather.rain", level.getPlayedSounds().get(0).sound().location().toString());
		assertEquals("atmospherics:weather.desert_rain", level.getPlayedSounds().get(1).sound().location().toString());
		assertEquals(2, level.getPlayedSounds().size());
	}

	@Test
	void nightSkyIsTheGlobalColourOrTheBiomes() throws ReflectiveOperationException {
		FogConfig cfg = AtmosphericsClient.getConfig();
		ClientLevel level = Game.join(Biomes.PLAINS);
		cfg.nightSkyColor = 0x101010;
		cfg.biomes.get("minecraft:plains").nightSkyColor = 0x203040;
		// Marks the sky for instant apply, so a single call returns the target colour and not a
		// blend from an earlier one.
		AtmosphericsClient.markInstantApply("sky");
		Vec3 pos = new Vec3(0.5D, 64.0D, 0.5D);
		// The mask drops the alpha byte, so only the RGB is compared.
		assertEquals(0x203040, (int) call(WorldRendererMixin.class, "ambientfog$getSmoothedNightSkyColor", cfg, level, pos) & 0xFFFFFF);
		cfg.globalNightColors = true;
		assertEquals(0x101010, (int) call(WorldRendererMixin.class, "ambientfog$getSmoothedNightSkyColor", cfg, level, pos) & 0xFFFFFF);
		// Resets the shared config for later tests.
		cfg.globalNightColors = false;
	}

	@Test
	void twilightHazeReadsItsOwnColour() throws ReflectiveOperationException {
		FogConfig cfg = AtmosphericsClient.getConfig();
		cfg.twilightColor = 0x111111;
		cfg.twilightHazeColor = 0x222222;
		assertEquals(0x222222, call(WorldRendererMixin.class, "ambientfog$getTwilightHazeColor"));
	}

	@Test
	void cometsAddQuadsOnlyWhileOneIsInTheSky() throws ReflectiveOperationException {
		int shown = 0;
		int hidden = 0;
		// Samples 300 times from 0 to 2990 in steps of 10.
		for (int t = 0; t < 3000; t += 10) {
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
			int added = (int) call(WorldRendererMixin.class, "ambientfog$appendComet", buffer, null, (double) t, 0, 1.0F, new CometSettings());
			// A return of 1 means quads were written, and 0 means the buffer stays empty.
			assertEquals(added == 1, !buffer.vertices().isEmpty());
			assertEquals(0, buffer.vertices().size() % 4);
			shown += added;
			hidden += 1 - added;
		}
		assertTrue(shown > 0 && hidden > 0);
	}

	@Test
	void cloudSettingsArePackedForTheShaderWithoutTouchingTheColour() throws ReflectiveOperationException {
		CloudsSettings clouds = new CloudsSettings();
		int vanilla = (int) call(CloudRendererMixin.class, "ambientfog$encodeShaderMetadata", 0xFF123456, clouds);
		assertEquals(0x123456, vanilla & 0xFFFFFF);
		// Top byte: flag 0x80, the distance scale as 7 shifted left by 3, and 3 in the low bits,
		// so 0x80 | 56 | 3 = 0xBB.
		assertEquals(0x80 | 7 << 3 | 3, vanilla >>> 24);
		clouds.renderDistanceScale = 1.0F / 7.0F;
		assertEquals(0x80 | 1 << 3 | 3, (int) call(CloudRendererMixin.class, "ambientfog$encodeShaderMetadata", 0xFF123456, clouds) >>> 24);
		clouds.storeModeCloud = true;
		clouds.storeModeCloudOpacity = 0.5F;
		// Store mode sets 0xC0 with 31 in the low bits, giving 0xDF, and leaves the scale field
		// unused.
		assertEquals(0xC0 | 31, (int) call(CloudRendererMixin.class, "ambientfog$encodeShaderMetadata", 0xFF123456, clouds) >>> 24);

		float y = (float) call(CloudRendererMixin.class, "ambientfog$encodeCloudCellY", 4.0F, clouds);
		// The encoded Y stays within a quarter above the cell's 4.0.
		assertTrue(y > 4.0F && y < 4.25F, String.valueOf(y));
	}
}
