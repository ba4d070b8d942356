/*
 * Drives the mod's end-tick jobs in generated flat worlds and checks what they produce: the
 * first-run config, the sun resource pack toggle and its undo, biome fog and sky through
 * environment attributes, day-cycle window factors, desert particles, dry-storm sounds,
 * tumbleweeds and their hit detection, and the first-world hint with shader logging. Each test
 * calls Game.join for a fresh level, so the particles and sounds recorded on that level belong to
 * that test. The config object is shared from the single start in @BeforeAll, so tests that change
 * switches such as masterEnabled or storeModeCloud set them back.
 */
package com.briletro.atmospherics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.tumbleweed.TumbleweedHitDetector;
import com.briletro.atmospherics.tumbleweed.TumbleweedInstance;
import com.briletro.atmospherics.tumbleweed.TumbleweedManager;
import com.briletro.atmospherics.util.DayCycleWindowUtil;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The jobs the mod's end-tick listener runs in a world. */
class WorldJobsTest {
	@TempDir
	static Path gameDir;
	/**
	 * The config text read right after start, before any test can save over it.
	 */
	static String firstConfig;

	@BeforeAll
	static void start() throws IOException {
		Game.start(gameDir);
		firstConfig = Files.readString(gameDir.resolve("config/ambientfog/biome_fog.json"));
	}

	/**
	 * Registry ids of every particle added to the level, as strings, so one set can be checked for
	 * several types.
	 */
	private static Set<String> particles(Level level) {
		return level.getAddedParticles().stream().map(p -> String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType())))
				.collect(Collectors.toSet());
	}

	@Test
	void firstRunConfigIsTheBundledSourcePreset() throws IOException {
		// The first-run file must equal the bundled source preset as parsed JSON, not as text.
		try (var source = new InputStreamReader(FogConfigManager.class.getResourceAsStream("/assets/atmospherics/presets/source_biome_fog.json"))) {
			assertEquals(JsonParser.parseReader(source), JsonParser.parseString(firstConfig));
		}
		assertEquals(45, AtmosphericsClient.getConfig().version);
	}

	@Test
	void sunPackFollowsTheCelestialToggleAndItsCtrlZ() throws IOException {
		assertTrue(Game.CLIENT.options.resourcePacks.contains("atmospherics:atmospherics_sun_pack"));
		Game.CLIENT.setScreen(new com.briletro.atmospherics.screen.CelestialMenuScreen(null));
		// Clicking the sun-texture toggle turns the setting off and removes the pack from the
		// enabled list.
		Game.CLIENT.screen.children().stream().filter(w -> w.getMessage().getString().equals("screen.ambientfog.celestial.sun_texture.on"))
				.findFirst().orElseThrow().onClick(0, 0);
		assertFalse(Game.CLIENT.options.resourcePacks.contains("atmospherics:atmospherics_sun_pack"));
		// options.txt is read too, so the change is known to be persisted and not only held in
		// memory.
		assertTrue(Files.readString(gameDir.resolve("options.txt")).contains("resourcePacks:[]"));
		// Ctrl+Z on that screen brings the pack back with the setting.
		assertTrue(Game.CLIENT.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL)));
		assertTrue(AtmosphericsClient.getConfig().sunTextureEnabled);
		assertTrue(Game.CLIENT.options.resourcePacks.contains("atmospherics:atmospherics_sun_pack"));
		// Closes the screen so later tests start without it.
		Game.CLIENT.setScreen(null);
	}

	@Test
	void fogAndSkyFollowTheBiomeOnceTheMasterSwitchIsOn() {
		FogConfig cfg = AtmosphericsClient.getConfig();
		// Creates the desert entry if it is missing, so the colours below have an entry to go
		// into.
		FogConfigManager.ensureBiome(cfg, "minecraft:desert");
		cfg.biomes.get("minecraft:desert").fogColor = 0xD2B48C;
		cfg.biomes.get("minecraft:desert").skyColor = 0x87CEEB;
		ClientLevel level = Game.join(Biomes.DESERT);
		Vec3 eye = new Vec3(0.5D, 65.6D, 0.5D);
		Game.tick(1);
		// With masterEnabled still off, the desert settings are ignored and the fog colour is the
		// game's own value.
		assertEquals(0xFFC0D8FF, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_COLOR, eye));

		cfg.masterEnabled = true;
		// Skips the smoothing toward the new values, so the next read already shows them without
		// further ticks.
		AtmosphericsClient.markInstantApply("minecraft:desert");
		// The mask drops the alpha byte that comes packed with the colour.
		assertEquals(0xD2B48C, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_COLOR, eye) & 0xFFFFFF);
		assertEquals(2.0F, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_START_DISTANCE, eye), 0.01F);
		assertEquals(150.0F, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_END_DISTANCE, eye), 0.01F);
		// Only checked to differ from the value seen with the mod off.
		assertTrue(level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, eye) != 0xFF78A7FF);

		// At midnight the biome's night fog takes over.
		level = Game.join(Biomes.DESERT);
		// 18000 is midnight, so the biome's night fog colour and distance apply.
		level.setDayTime(18000L);
		Game.tick(1);
		AtmosphericsClient.markInstantApply("minecraft:desert");
		assertEquals(cfg.biomes.get("minecraft:desert").nightFogColor, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_COLOR, eye) & 0xFFFFFF);
		assertEquals(120.0F, level.environmentAttributes().getValue(EnvironmentAttributes.FOG_END_DISTANCE, eye), 0.01F);
		// Switched off again, because later tests share this config.
		cfg.masterEnabled = false;
	}

	@Test
	void dayCycleWindowsFadeInAndOutAndWrapPastMidnight() {
		// The window runs from 11700 to 24000: factor 0 at noon (6000), full at midnight (18000),
		// and strictly between 0 and 1 at 12000 while it fades in.
		DayCycleWindow night = new DayCycleWindow(11700, 24000);
		assertEquals(0.0F, DayCycleWindowUtil.factor(6000L, night));
		assertEquals(1.0F, DayCycleWindowUtil.factor(18000L, night));
		float fadingIn = DayCycleWindowUtil.factor(12000L, night);
		assertTrue(fadingIn > 0.0F && fadingIn < 1.0F);
		// A start after the end means the window wraps past midnight. 47875 is 23875 on the second
		// day and gives full strength, while 12000 gives 0.
		DayCycleWindow sunrise = new DayCycleWindow(22750, 1000);
		assertEquals(1.0F, DayCycleWindowUtil.factor(24000L + 23875L, sunrise), 0.001F);
		assertEquals(0.0F, DayCycleWindowUtil.factor(12000L, sunrise));
		// A window covering the whole day is full at any time, even 5 ticks after midnight.
		assertEquals(1.0F, DayCycleWindowUtil.factor(5L, new DayCycleWindow(0, 24000)));
	}

	@Test
	void dustSandstormFogAndWindStreaksSpawnAroundThePlayer() {
		// Rain in the desert: within 100 ticks, sandstorm and fog particles have both spawned.
		ClientLevel level = Game.join(Biomes.DESERT);
		level.setRainLevel(1.0F);
		Game.tick(100);
		assertTrue(particles(level).containsAll(List.of("atmospherics:desert_sandstorm", "atmospherics:fog")), particles(level).toString());

		level = Game.join(Biomes.DESERT);
		// Dry desert: dust and normal wind streaks are checked after 300 ticks.
		Game.tick(300);
		assertTrue(particles(level).containsAll(List.of("atmospherics:desert_dust", "atmospherics:wind_streak")), particles(level).toString());

		level = Game.join(Biomes.DESERT);
		// Rain together with thunder brings the strong wind streak.
		level.setRainLevel(1.0F);
		level.setThunderLevel(1.0F);
		Game.tick(300);
		assertTrue(particles(level).contains("atmospherics:strong_wind_streak"), particles(level).toString());
	}

	@Test
	void rainInADryBiomeStartsTheStormThenLoopsItWithPauses() {
		ClientLevel level = Game.join(Biomes.DESERT);
		level.setRainLevel(1.0F);
		// Over sixty ticks of rain the first sound is the start cue, followed by loop plays only.
		// There are more than one and fewer than ten sounds in all, so the loops are spaced out
		// rather than played every tick.
		Game.tick(60);
		List<Level.PlayedSound> sounds = level.getPlayedSounds();
		assertEquals("atmospherics:weather.desert_rain_start", sounds.getFirst().sound().location().toString());
		assertTrue(sounds.size() > 1 && sounds.size() < 10, sounds.toString());
		assertTrue(sounds.stream().skip(1).allMatch(s -> s.sound().location().getPath().equals("weather.desert_rain_loop")));

		// Thunder arriving in an ongoing storm plays its own start sound within one tick.
		level.setThunderLevel(1.0F);
		Game.tick(1);
		assertEquals("atmospherics:weather.desert_thunder_start", level.getPlayedSounds().getLast().sound().location().toString());

		// Plains is not a dry biome, so rain there plays none of these sounds.
		level = Game.join(Biomes.PLAINS);
		level.setRainLevel(1.0F);
		Game.tick(60);
		assertTrue(level.getPlayedSounds().isEmpty());
	}

	@Test
	void tumbleweedsRollOverSandAndDieWhenHit() {
		ClientLevel level = Game.join(Biomes.DESERT);
		level.setRainLevel(1.0F);
		TumbleweedManager manager = TumbleweedManager.get();
		// Ticks until the first tumbleweed is alive, capped at 2000 so that a failure ends instead
		// of looping.
		for (int i = 0; i < 2000 && manager.aliveCount() == 0; i++) {
			Game.tick(1);
		}
		// The youngest, so that its lifetime doesn't end in the ticks below.
		TumbleweedInstance tumbleweed = manager.all().stream().filter(t -> !t.dead).min(Comparator.comparingInt(t -> t.age)).orElseThrow();
		// The position is copied before ticking, to show that the instance moves on its own.
		Vec3 spawned = new Vec3(tumbleweed.x, tumbleweed.y, tumbleweed.z);
		Game.tick(5);
		assertTrue(spawned.distanceToSqr(new Vec3(tumbleweed.x, tumbleweed.y, tumbleweed.z)) > 0.0D);

		// Stand one block south of it, looking at it, and attack.
		Game.CLIENT.player.setPos(tumbleweed.x, tumbleweed.y - 1.3D, tumbleweed.z - 1.0D);
		// Yaw 0 looks toward +z, where the tumbleweed is one block ahead, and pitch 0 is level.
		Game.CLIENT.player.setYRot(0.0F);
		Game.CLIENT.player.setXRot(0.0F);
		// click queues a press and setDown holds the key. The detector is then called directly, so
		// only its reaction is observed, and the key is released afterwards.
		Game.CLIENT.options.keyAttack.click();
		Game.CLIENT.options.keyAttack.setDown(true);
		TumbleweedHitDetector.onClientTick(Game.CLIENT);
		Game.CLIENT.options.keyAttack.setDown(false);
		assertTrue(tumbleweed.dead);
		// A hit plays the grass break sound as the last sound.
		assertEquals("minecraft:block.grass.break", level.getPlayedSounds().getLast().sound().location().toString());
	}

	@Test
	void anAttackWithNoTumbleweedInTheRayIsLeftForTheGame() {
		Game.join(Biomes.PLAINS);
		// With nothing in the ray, the detector must leave the queued click alone, so consumeClick
		// still returns true afterwards.
		Game.CLIENT.options.keyAttack.click();
		Game.CLIENT.options.keyAttack.setDown(true);
		Game.tick(1);
		Game.CLIENT.options.keyAttack.setDown(false);
		assertTrue(Game.CLIENT.options.keyAttack.consumeClick());
	}

	@Test
	void firstWorldHintIsSavedAndStoryCloudsLogTheShaderSources() throws IOException {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer to count the diagnostic lines. The finally block
		// restores it, and resets storeModeCloud for later tests, even if ticking throws.
		System.setErr(new PrintStream(log, true));
		try {
			Game.join(Biomes.PLAINS);
			// Story clouds are switched on before ticking so that the shader diagnostics run.
			AtmosphericsClient.getConfig().clouds.storeModeCloud = true;
			Game.tick(2);
		} finally {
			System.setErr(err);
			AtmosphericsClient.getConfig().clouds.storeModeCloud = false;
		}
		assertTrue(AtmosphericsClient.getConfig().firstWorldHintShown);
		// The hint flag must be saved to the file, not only set in memory.
		assertTrue(Files.readString(gameDir.resolve("config/ambientfog/biome_fog.json")).contains("\"firstWorldHintShown\": true"));
		// Exactly four diagnostic lines; the whole log is shown on failure.
		assertEquals(4, log.toString().lines().filter(l -> l.contains("Shader diagnostic")).count(), log.toString());
	}
}
