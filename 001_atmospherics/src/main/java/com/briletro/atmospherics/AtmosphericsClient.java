/*
 * Client entry point that registers the mod's built-in resource packs, particles, sounds, level
 * renderer, open-menu key, per-tick handler and HUD layer, and owns the single FogConfig instance
 * the rest of the mod reads and saves. Startup loads the config, syncs the sun pack selection,
 * loads wind tuning, may rewrite Sodium's option file once, saves, and records the first undo
 * baseline. Each client tick drives the environment, particle, sound and tumbleweed subsystems,
 * then advances small state machines for preset preview screenshots, shader diagnostics,
 * resource-pack preset auto-apply and the first-world hint. Undo keeps JSON snapshots: saveConfig
 * refreshes the stable snapshot, captureUndoSnapshotIfNeeded pushes it once per edit run, and
 * undoLastConfigChange pops one and copies it back into the live config.
 */
package com.briletro.atmospherics;

import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.particle.AtmosphericsParticles;
import com.briletro.atmospherics.particle.ParticleEmitterRuntime;
import com.briletro.atmospherics.particle.WindStreakTuning;
import com.briletro.atmospherics.screen.BiomeListScreen;
import com.briletro.atmospherics.screen.CometsConfigScreen;
import com.briletro.atmospherics.screen.FogConfigScreen;
import com.briletro.atmospherics.screen.NightFogScreen;
import com.briletro.atmospherics.screen.NightHazeScreen;
import com.briletro.atmospherics.screen.PresetLibraryScreen;
import com.briletro.atmospherics.screen.SkyConfigScreen;
import com.briletro.atmospherics.screen.StarsConfigScreen;
import com.briletro.atmospherics.screen.WeatherConfigScreen;
import com.briletro.atmospherics.sound.AtmosphericsSounds;
import com.briletro.atmospherics.sound.SandstormSoundController;
import com.briletro.atmospherics.tumbleweed.TumbleweedHitDetector;
import com.briletro.atmospherics.tumbleweed.TumbleweedManager;
import com.briletro.atmospherics.tumbleweed.TumbleweedRenderer;
import com.briletro.atmospherics.util.EnvironmentAttributesController;
import com.briletro.atmospherics.util.ShaderConflictDetector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.ResourcePackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so every screen and subsystem shares one config, one undo stack and one
 * pending preview; the class is only instantiated by the loader to run onInitializeClient.
 */
public final class AtmosphericsClient implements ClientModInitializer {
	public static final String MOD_ID = "atmospherics";
	private static final String SUN_PACK_ID = "atmospherics:atmospherics_sun_pack";
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Loaded lazily by getConfig if anything asks before initialization; undo copies into this
	 * same object rather than replacing it, so holders of the reference stay current.
	 */
	private static FogConfig config;
	private static KeyMapping openScreenKey;
	/**
	 * Maps a biome id to a System.nanoTime deadline; expired entries are removed only when
	 * shouldInstantApplyFor looks them up.
	 */
	private static final Map<String, Long> INSTANT_APPLY_UNTIL_NANOS = new HashMap<>();
	/**
	 * False means the next tick with story cloud mode on will dump shader diagnostics; resource
	 * reloads and requestStoryCloudDiagnostics reset it.
	 */
	private static boolean shaderDiagLogged;
	private static boolean prevStoryCloudState;
	/**
	 * Non-null only while a preview screenshot is being staged across ticks;
	 * restorePresetPreviewState clears it.
	 */
	private static PendingPresetPreview pendingPresetPreview;
	private static long presetBlendGeneration;
	private static String lastRpPresetFingerprint = "";
	/**
	 * Compared by identity, so a new resource manager after a reload re-runs the resource-pack
	 * preset check once.
	 */
	private static Object lastRpResourceManager;
	/**
	 * Counts down once per tick after the hint starts; zero or below hides the hint.
	 */
	private static int firstWorldHintTicksRemaining;
	/**
	 * At twenty client ticks per second the hint lasts ten seconds, fading in over the first
	 * twenty ticks and out over the last twenty.
	 */
	private static final int FIRST_WORLD_HINT_TOTAL_TICKS = 200;
	private static final int FIRST_WORLD_HINT_FADE_TICKS = 20;
	/**
	 * Fraction of the frame kept around the centre for previews; clamped to 0.35..1 where used.
	 */
	private static final float PRESET_PREVIEW_CROP_SCALE = 0.78f;
	private static final Gson JSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();
	private static final Gson UNDO_GSON = new GsonBuilder().create();
	/**
	 * Oldest snapshot first; capped at MAX_UNDO_STEPS entries by dropping from the front.
	 */
	private static final List<String> undoSnapshotStack = new ArrayList<>();
	/**
	 * Compact JSON of the config as of the last save, the state an undo returns to.
	 */
	private static String lastStableSnapshotJson;
	/**
	 * True once the current edit run has pushed its snapshot; saveConfig resets it so the next
	 * edit pushes again.
	 */
	private static boolean undoSnapshotCaptured;
	private static final int MAX_UNDO_STEPS = 10;

	@Override
	public void onInitializeClient() {
		// Registered as always enabled, so its assets load without any user action.
		FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(container -> ResourceManagerHelper.registerBuiltinResourcePack(
			Identifier.parse(MOD_ID + ":atmospherics_pack"),
			container,
			"Atmospherics_Clouds",
			ResourcePackActivationType.ALWAYS_ENABLED
		));
		// Sun texture pack is optional (not enabled by default).
		FabricLoader.getInstance().getModContainer(MOD_ID).ifPresent(container -> ResourceManagerHelper.registerBuiltinResourcePack(
			Identifier.parse(SUN_PACK_ID),
			container,
			"Atmospherics_Sun",
			ResourcePackActivationType.NORMAL
		));
		// Config is loaded before the sun pack sync and Sodium step, which both read it; the save
		// right after persists any defaults and Sodium flags, and the snapshot refresh sets the
		// undo baseline to this startup state.
		AtmosphericsParticles.register();
		AtmosphericsSounds.register();
		config = FogConfigManager.loadOrCreate();
		syncSunTexturePackState(false);
		WindStreakTuning.loadFromConfig();
		tryApplySodiumOptionsOnce();
		FogConfigManager.save(config);
		refreshUndoStableSnapshot();

		AtmosphericsParticles.registerFactories();

		LevelRenderEvents.COLLECT_SUBMITS.register(TumbleweedRenderer::render);

		openScreenKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.atmospherics.open",
			InputConstants.Type.KEYSYM,
			InputConstants.KEY_B,
			KeyMapping.Category.MISC
		));

		// Runs at the end of every client tick; the subsystem ticks come first, then the key
		// drain, then the mod's own state machines.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			EnvironmentAttributesController.tick(client);
			ParticleEmitterRuntime.tick(client);
			SandstormSoundController.tick(client);
			TumbleweedManager.get().tick(client);
			TumbleweedHitDetector.onClientTick(client);
			// Drains every queued press so presses made while a screen is open are discarded
			// instead of firing later.
			while (openScreenKey.consumeClick()) {
				if (client.screen == null) {
					client.setScreen(new FogConfigScreen(null));
				}
			}
			tickPendingPresetPreview(client);
			tickShaderDiagnostics(client);
			tickResourcePackPresetPrompt(client);
			tickFirstWorldHint(client);
		});

		// Draws after vanilla's misc overlays; both renderers return early when they have nothing
		// to show.
		HudElementRegistry.attachElementAfter(
			VanillaHudElements.MISC_OVERLAYS,
			Identifier.parse(MOD_ID + ":debug_biome_overlay"),
			(context, tickCounter) -> {
				renderDebugBiomeOverlay(context);
				renderFirstWorldHint(context);
			}
		);
	}

	/**
	 * Edits Sodium's option file at most once per setting: each of the two config flags is set
	 * after its step runs, and later launches skip a step whose flag is already set.
	 */
	private static void tryApplySodiumOptionsOnce() {
		FogConfig cfg = getConfig();
		if (cfg == null) {
			return;
		}
		if (FabricLoader.getInstance().isModLoaded("vulkanmod")) {
			// VulkanMod compatibility: avoid touching Sodium options when VulkanMod is present.
			LOGGER.info("VulkanMod detected; skipping Sodium compatibility adjustments.");
			return;
		}
		if (!FabricLoader.getInstance().isModLoaded("sodium")) {
			return;
		}
		// Both adjustments already done on an earlier launch, so the file is not read.
		if (cfg.sodiumFogOcclusionAutoDisabled && cfg.sodiumCloudDistanceAutoSet) {
			return;
		}
		java.nio.file.Path sodiumOptionsPath = FabricLoader.getInstance().getConfigDir().resolve("sodium-options.json");
		if (!java.nio.file.Files.isRegularFile(sodiumOptionsPath)) {
			return;
		}
		try (var reader = java.nio.file.Files.newBufferedReader(sodiumOptionsPath)) {
			com.google.gson.JsonElement rootElement = com.google.gson.JsonParser.parseReader(reader);
			if (rootElement == null || !rootElement.isJsonObject()) {
				return;
			}
			com.google.gson.JsonObject root = rootElement.getAsJsonObject();
			boolean changed = false;
			boolean flagsChanged = false;
			// Sodium options may be nested under these objects or stored as flat dotted keys on
			// the root, so both layouts are checked below.
			com.google.gson.JsonObject performance = root.has("performance") && root.get("performance").isJsonObject()
				? root.getAsJsonObject("performance")
				: null;
			com.google.gson.JsonObject quality = root.has("quality") && root.get("quality").isJsonObject()
				? root.getAsJsonObject("quality")
				: null;

			// Turns off any fog occlusion option found set to true; options already false count as
			// found but leave the file unchanged.
			if (!cfg.sodiumFogOcclusionAutoDisabled) {
				boolean fogKeyFound = false;
				if (performance != null && performance.has("use_fog_occlusion")) {
					fogKeyFound = true;
					if (performance.get("use_fog_occlusion").getAsBoolean()) {
						performance.addProperty("use_fog_occlusion", false);
						changed = true;
					}
				}
				if (quality != null && quality.has("enable_fog_occlusion")) {
					fogKeyFound = true;
					if (quality.get("enable_fog_occlusion").getAsBoolean()) {
						quality.addProperty("enable_fog_occlusion", false);
						changed = true;
					}
				}
				// Dotted keys that sit on the root object itself rather than inside a nested
				// object.
				String[] flatFogKeys = new String[] {
					"performance.use_fog_occlusion",
					"quality.enable_fog_occlusion"
				};
				for (String key : flatFogKeys) {
					if (root.has(key)) {
						fogKeyFound = true;
						if (root.get(key).getAsBoolean()) {
							root.addProperty(key, false);
							changed = true;
						}
					}
				}
				// No known fog key in any layout, so the flat performance key is added with false.
				if (!fogKeyFound) {
					root.addProperty("performance.use_fog_occlusion", false);
					changed = true;
					fogKeyFound = true;
				}
				// Marks the fog step as done so it is not repeated on the next launch.
				if (fogKeyFound) {
					cfg.sodiumFogOcclusionAutoDisabled = true;
					flagsChanged = true;
				}
			}

			// Forces every known cloud distance key in either layout to 128.
			if (!cfg.sodiumCloudDistanceAutoSet) {
				boolean cloudKeyFound = false;
				String[] cloudKeys = new String[] {
					"cloud_render_distance",
					"clouds_render_distance",
					"cloud_distance",
					"render_distance_clouds",
					"cloudRenderDistance"
				};
				com.google.gson.JsonObject clouds = root.has("clouds") && root.get("clouds").isJsonObject()
					? root.getAsJsonObject("clouds")
					: null;

				// Nested object checks (including expected quality.* layout).
				com.google.gson.JsonObject[] objects = new com.google.gson.JsonObject[] { quality, performance, clouds };
				for (com.google.gson.JsonObject obj : objects) {
					if (obj == null) {
						continue;
					}
					for (String key : cloudKeys) {
						if (obj.has(key)) {
							cloudKeyFound = true;
							int current;
							// A value that is not a number becomes Integer.MIN_VALUE, which
							// differs from 128 and so is overwritten.
							try {
								current = obj.get(key).getAsInt();
							} catch (Exception ignored) {
								current = Integer.MIN_VALUE;
							}
							if (current != 128) {
								obj.addProperty(key, 128);
								changed = true;
							}
						}
					}
				}

				// Flat dotted-key checks for namespaced option IDs.
				String[] flatCloudKeys = new String[] {
					"quality.cloud_render_distance",
					"quality.clouds_render_distance",
					"quality.cloud_distance",
					"quality.render_distance_clouds",
					"clouds.render_distance",
					"render_distance_clouds"
				};
				for (String key : flatCloudKeys) {
					if (root.has(key)) {
						cloudKeyFound = true;
						int current;
						try {
							current = root.get(key).getAsInt();
						} catch (Exception ignored) {
							current = Integer.MIN_VALUE;
						}
						if (current != 128) {
							root.addProperty(key, 128);
							changed = true;
						}
					}
				}

				// The cloud step counts as done only if some key was found; otherwise the
				// options.txt fallback below gets a chance.
				if (cloudKeyFound) {
					cfg.sodiumCloudDistanceAutoSet = true;
					flagsChanged = true;
				}
			}

			// Vanilla fallback for clients that expose cloud distance via options.txt cloudRange.
			if (!cfg.sodiumCloudDistanceAutoSet && trySetCloudRangeInOptionsTxt(128)) {
				cfg.sodiumCloudDistanceAutoSet = true;
				flagsChanged = true;
			}

			// The file is rewritten only when a value changed, pretty-printed with Gson.
			if (changed) {
				try (var writer = java.nio.file.Files.newBufferedWriter(sodiumOptionsPath)) {
					JSON_PRETTY.toJson(root, writer);
				}
				LOGGER.info("Applied Sodium compatibility options in {}", sodiumOptionsPath);
			}
			// Saves the config only when a flag flipped; onInitializeClient also saves right after
			// this method returns.
			if (flagsChanged) {
				saveConfig();
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to apply Sodium compatibility options: {}", e.getMessage());
		}
	}

	/**
	 * Rewrites only the first line starting with cloudRange: and never adds one; returns true when
	 * such a line exists, even if already correct, and false when it is missing or on I/O failure.
	 */
	private static boolean trySetCloudRangeInOptionsTxt(int value) {
		java.nio.file.Path optionsPath = FabricLoader.getInstance().getGameDir().resolve("options.txt");
		if (!java.nio.file.Files.isRegularFile(optionsPath)) {
			return false;
		}
		try {
			java.util.List<String> lines = java.nio.file.Files.readAllLines(optionsPath);
			boolean found = false;
			boolean changed = false;
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				if (!line.startsWith("cloudRange:")) {
					continue;
				}
				found = true;
				String wanted = "cloudRange:" + value;
				if (!line.equals(wanted)) {
					lines.set(i, wanted);
					changed = true;
				}
				break;
			}
			if (!found) {
				return false;
			}
			if (changed) {
				java.nio.file.Files.write(optionsPath, lines);
				LOGGER.info("Set cloudRange={} in {}", value, optionsPath);
			}
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to set cloudRange in options.txt: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Loads from disk on first use, so callers get a config even before initialization.
	 */
	public static FogConfig getConfig() {
		if (config == null) {
			config = FogConfigManager.loadOrCreate();
		}
		return config;
	}

	/**
	 * Wind tuning is stored into the config first so the file includes it; the stable snapshot is
	 * then refreshed and the capture flag cleared, starting a new edit run.
	 */
	public static void saveConfig() {
		WindStreakTuning.storeToConfig();
		FogConfigManager.save(getConfig());
		refreshUndoStableSnapshot();
		undoSnapshotCaptured = false;
	}

	/**
	 * Meant to be called before an edit: pushes the state as of the last save once per run.
	 * Example: saved state A, first edit pushes A, further edits push nothing, saving B resets,
	 * and the next edit pushes B.
	 */
	public static void captureUndoSnapshotIfNeeded() {
		if (undoSnapshotCaptured) {
			return;
		}
		// Builds a snapshot on the spot if none exists yet, so the first edit still has something
		// to push.
		if (lastStableSnapshotJson == null || lastStableSnapshotJson.isBlank()) {
			refreshUndoStableSnapshot();
		}
		if (lastStableSnapshotJson != null && !lastStableSnapshotJson.isBlank()) {
			undoSnapshotStack.add(lastStableSnapshotJson);
			// Keeps at most ten steps; an eleventh push removes the oldest.
			while (undoSnapshotStack.size() > MAX_UNDO_STEPS) {
				undoSnapshotStack.removeFirst();
			}
		}
		undoSnapshotCaptured = true;
	}

	/**
	 * Serialization failure leaves the snapshot null, and captureUndoSnapshotIfNeeded then pushes
	 * nothing.
	 */
	public static void refreshUndoStableSnapshot() {
		try {
			lastStableSnapshotJson = UNDO_GSON.toJson(getConfig());
		} catch (Exception ignored) {
			lastStableSnapshotJson = null;
		}
	}

	/**
	 * Pops the newest snapshot, copies it into the live config, reloads wind tuning from it and
	 * saves; the popped entry is discarded, so there is no redo. Returns false when the stack is
	 * empty or the JSON cannot be read.
	 */
	public static boolean undoLastConfigChange() {
		if (undoSnapshotStack.isEmpty()) {
			return false;
		}
		FogConfig snapshot;
		try {
			snapshot = UNDO_GSON.fromJson(undoSnapshotStack.removeLast(), FogConfig.class);
		} catch (Exception ignored) {
			return false;
		}
		if (snapshot == null) {
			return false;
		}
		FogConfigManager.copyInto(getConfig(), snapshot);
		WindStreakTuning.loadFromConfig();
		// Saving also makes the restored state the new stable snapshot and clears the capture
		// flag, so the next edit pushes the restored state.
		saveConfig();
		return true;
	}

	/**
	 * Walks the class and its superclasses and matches by simple name, so subclasses of either
	 * text field type also count; null returns false.
	 */
	public static boolean isTextInputFocused(Object focused) {
		Class<?> type = focused == null ? null : focused.getClass();
		while (type != null) {
			String simpleName = type.getSimpleName();
			if ("EditBox".equals(simpleName) || "TextFieldWidget".equals(simpleName)) {
				return true;
			}
			type = type.getSuperclass();
		}
		return false;
	}

	/**
	 * Needs a loaded world and player; closes the current screen so tickPendingPresetPreview can
	 * hide the GUI and capture on later ticks, then reopen returnScreen. Returns false when the
	 * preview path cannot be derived.
	 */
	public static boolean scheduleLocalPresetPreviewCapture(Path presetPath, Screen returnScreen) {
		Minecraft client = Minecraft.getInstance();
		if (client == null || presetPath == null || returnScreen == null) {
			return false;
		}
		if (client.level == null || client.player == null) {
			return false;
		}
		Path previewPath = FogConfigManager.getLocalPresetPreviewPath(presetPath);
		if (previewPath == null) {
			return false;
		}
		// Remembers the current hideGui value so it can be restored after the capture.
		pendingPresetPreview = new PendingPresetPreview(previewPath, returnScreen, client.options.hideGui);
		client.setScreen(null);
		return true;
	}

	public static void markInstantApply(String biomeId) {
		if (biomeId == null || biomeId.isBlank()) {
			return;
		}
		// Opens a one-second window during which shouldInstantApplyFor returns true for this
		// biome.
		INSTANT_APPLY_UNTIL_NANOS.put(biomeId, System.nanoTime() + 1_000_000_000L);
	}

	/**
	 * Only the counter changes; blend progress and tau stay at 1, so presets apply at once.
	 */
	public static void startPresetBlendAnimation() {
		presetBlendGeneration++;
	}

	public static float getPresetBlendTauMultiplier() {
		// Disabled: presets apply at once.
		return 1.0f;
	}

	public static float getPresetBlendProgress() {
		// Disabled: no staged ramp when applying presets.
		return 1.0f;
	}

	public static long getPresetBlendGeneration() {
		return presetBlendGeneration;
	}

	/**
	 * Any of the mod's config screens being open forces instant apply for every biome, including a
	 * null id; otherwise it depends on the biome's markInstantApply window.
	 */
	public static boolean shouldInstantApplyFor(String biomeId) {
		if (isAtmosphericsConfigScreenOpen()) {
			return true;
		}
		if (biomeId == null || biomeId.isBlank()) {
			return false;
		}
		Long until = INSTANT_APPLY_UNTIL_NANOS.get(biomeId);
		if (until == null) {
			return false;
		}
		long now = System.nanoTime();
		// The entry is removed when seen expired, so the map does not keep stale biomes.
		if (now > until) {
			INSTANT_APPLY_UNTIL_NANOS.remove(biomeId);
			return false;
		}
		return true;
	}

	private static boolean isAtmosphericsConfigScreenOpen() {
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.screen == null) {
			return false;
		}
		return client.screen instanceof FogConfigScreen
			|| client.screen instanceof SkyConfigScreen
			|| client.screen instanceof NightFogScreen
			|| client.screen instanceof NightHazeScreen
			|| client.screen instanceof WeatherConfigScreen
			|| client.screen instanceof StarsConfigScreen
			|| client.screen instanceof CometsConfigScreen
			|| client.screen instanceof PresetLibraryScreen
			|| client.screen instanceof BiomeListScreen;
	}

	/**
	 * Resetting the flag makes story cloud diagnostics run again after the reload.
	 */
	public static void reloadClientResources() {
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			client.reloadResourcePacks();
			shaderDiagLogged = false;
		}
	}

	/**
	 * Works on a copy of the selected pack list, adds or removes the sun pack to match the config,
	 * and writes the list back to both the options and the pack repository even when unchanged;
	 * options are saved only if something changed.
	 */
	public static void syncSunTexturePackState(boolean reloadResources) {
		Minecraft client = Minecraft.getInstance();
		FogConfig cfg = getConfig();
		if (client == null || client.options == null || cfg == null) {
			return;
		}

		List<String> selected = client.options.resourcePacks == null ? new ArrayList<>() : new ArrayList<>(client.options.resourcePacks);
		boolean changed = false;
		if (cfg.sunTextureEnabled) {
			if (!selected.contains(SUN_PACK_ID)) {
				selected.add(SUN_PACK_ID);
				changed = true;
			}
		} else if (selected.removeIf(SUN_PACK_ID::equals)) {
			changed = true;
		}

		// Keep the built-in sun pack off the incompatible pack list.
		if (client.options.incompatibleResourcePacks != null) {
			if (client.options.incompatibleResourcePacks.removeIf(SUN_PACK_ID::equals)) {
				changed = true;
			}
		}

		client.options.resourcePacks = selected;
		client.getResourcePackRepository().setSelected(selected);
		if (changed) {
			client.options.save();
		}
		// The startup call passes false and relies on the normal resource load instead of a
		// reload.
		if (reloadResources) {
			client.reloadResourcePacks();
			shaderDiagLogged = false;
		}
	}

	public static void requestStoryCloudDiagnostics() {
		// Trigger diagnostic dump on next client tick
		shaderDiagLogged = false;
	}

	/**
	 * Logs shader diagnostics once each time story cloud mode turns on; turning it off resets both
	 * flags so the next enable logs again.
	 */
	private static void tickShaderDiagnostics(Minecraft client) {
		FogConfig cfg = getConfig();
		boolean storyCloud = cfg != null && cfg.clouds != null && cfg.clouds.storeModeCloud;
		if (!storyCloud) {
			prevStoryCloudState = false;
			shaderDiagLogged = false; // Reset for next time
			return;
		}
		if (!prevStoryCloudState) {
			shaderDiagLogged = false; // Trigger diagnostics when toggled ON
		}
		prevStoryCloudState = true;
		
		// Run diagnostics once per toggle
		if (!shaderDiagLogged && client != null) {
			ShaderConflictDetector.logDiagnostics();
			shaderDiagLogged = true;
			return;
		}
	}

	public static ShaderConflictDetector.ShaderConflict getStoryCloudConflict() {
		return ShaderConflictDetector.getStoryCloudConflict();
	}

	private static Boolean shaderPackActive;
	private static long lastShaderCheckTime;

	/**
	 * Check if a shader pack is currently active via the Iris API, cached for two seconds.
	 * Checks the actual shader state, not just whether the mod is installed.
	 */
	public static boolean isShaderPackActive() {
		// Caches the result for two seconds, so at most one reflective check per two seconds
		// however often it is called.
		long now = System.currentTimeMillis();
		if (shaderPackActive == null || now - lastShaderCheckTime > 2000) {
			shaderPackActive = detectShaderPackActive();
			lastShaderCheckTime = now;
		}
		return shaderPackActive;
	}

	/**
	 * Reaches the shader API by reflection so the mod has no compile-time dependency on it; any
	 * lookup or call failure reads as no shader pack.
	 */
	private static boolean detectShaderPackActive() {
		if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("iris")) {
			return false;
		}
		
		try {
			Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			Object irisApi = irisApiClass.getMethod("getInstance").invoke(null);
			return (boolean) irisApiClass.getMethod("isShaderPackInUse").invoke(irisApi);
		} catch (Exception ignored) {
			return false;
		}
	}

	public static void logShaderDiagnostic(net.minecraft.resources.Identifier id, String source) {
		LOGGER.info("Shader diagnostic: {} source={}", id, source);
	}

	/**
	 * Stage 0 hides the GUI and closes screens, stage 1 waits one tick so a frame renders without
	 * them, and stage 2 takes the screenshot whose callback writes the JPEG and restores the
	 * previous state. Leaving the world mid-capture restores immediately.
	 */
	private static void tickPendingPresetPreview(Minecraft client) {
		if (pendingPresetPreview == null || client == null) {
			return;
		}
		if (client.level == null || client.player == null) {
			restorePresetPreviewState(client);
			return;
		}

		switch (pendingPresetPreview.stage) {
			case 0 -> {
				client.options.hideGui = true;
				client.setScreen(null);
				pendingPresetPreview.stage = 1;
			}
			case 1 -> pendingPresetPreview.stage = 2;
			case 2 -> {
				Path target = pendingPresetPreview.previewPath;
				// Parent directories are created first so the image writer can create the file.
				try {
					if (target.getParent() != null) {
						Files.createDirectories(target.getParent());
					}
					net.minecraft.client.Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
						try {
							writePreviewJpg(image, target);
						} catch (Exception ignored) {
							// Best effort. Preview failures should not affect gameplay.
						} finally {
							// Runs whether or not writing succeeded, so the native image is freed
							// and the user always gets their screen back.
							image.close();
							restorePresetPreviewState(Minecraft.getInstance());
						}
					});
				} catch (Exception ignored) {
					restorePresetPreviewState(client);
				}
			}
			default -> restorePresetPreviewState(client);
		}
	}

	/**
	 * Restores the saved hideGui value and reopens the screen the capture started from, then
	 * clears the pending state.
	 */
	private static void restorePresetPreviewState(Minecraft client) {
		if (pendingPresetPreview == null || client == null) {
			pendingPresetPreview = null;
			return;
		}
		client.options.hideGui = pendingPresetPreview.previousHudHidden;
		client.setScreen(pendingPresetPreview.returnScreen);
		pendingPresetPreview = null;
	}

	/**
	 * Extracts red, green and blue from each packed pixel into an opaque RGB image, dropping
	 * alpha, then crops and writes it as JPEG.
	 */
	private static void writePreviewJpg(NativeImage image, Path target) throws Exception {
		BufferedImage buffered = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getPixel(x, y);
				int red = (argb >>> 16) & 0xFF;
				int green = (argb >>> 8) & 0xFF;
				int blue = argb & 0xFF;
				buffered.setRGB(x, y, (red << 16) | (green << 8) | blue);
			}
		}
		BufferedImage output = applyPresetPreviewZoom(buffered);
		ImageIO.write(output, "jpg", target.toFile());
	}

	/**
	 * Crops the centre and scales it back to full size. Example for 1920x1080 at 0.78: crop
	 * 1498x842 at offset 211,119, drawn bilinearly onto a 1920x1080 image. Images two pixels or
	 * smaller per side are returned as is.
	 */
	private static BufferedImage applyPresetPreviewZoom(BufferedImage source) {
		if (source == null) {
			return null;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		if (w <= 2 || h <= 2) {
			return source;
		}
		float scale = Math.max(0.35f, Math.min(1.0f, PRESET_PREVIEW_CROP_SCALE));
		int cropW = Math.max(2, Math.round(w * scale));
		int cropH = Math.max(2, Math.round(h * scale));
		int cropX = (w - cropW) / 2;
		int cropY = (h - cropH) / 2;
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = output.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(source, 0, 0, w, h, cropX, cropY, cropX + cropW, cropY + cropH, null);
		} finally {
			g.dispose();
		}
		return output;
	}

	/**
	 * Shown only when the debug biome option is on and the GUI is visible; draws the biome id at
	 * the player's block on a translucent black box at the top left.
	 */
	private static void renderDebugBiomeOverlay(GuiGraphicsExtractor context) {
		Minecraft client = Minecraft.getInstance();
		FogConfig cfg = getConfig();
		if (client == null || client.level == null || client.player == null || cfg == null || !cfg.debugBiomeOnly) {
			return;
		}
		if (client.options.hideGui) {
			return;
		}
		String biomeId = client.level.getBiome(BlockPos.containing(
			client.player.getX(),
			client.player.getY(),
			client.player.getZ()
		)).unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
		Component label = Component.translatable("screen.ambientfog.debug.biome_overlay", biomeId);
		int textX = 4;
		int textY = 18;
		int pad = 2;
		int textW = client.font.width(label);
		// The box height uses 9 as the text line height plus padding on both sides.
		context.fill(textX - pad, textY - pad, textX + textW + pad, textY + 9 + pad, 0xAA000000);
		context.text(client.font, label, textX, textY, 0xFFFFFFFF);
	}

	/**
	 * Runs once per resource manager instance, only in a world with no screen open, and
	 * auto-applies the first resource-pack preset when the set of pack preset ids differs from the
	 * one last recorded in the config.
	 */
	private static void tickResourcePackPresetPrompt(Minecraft client) {
		if (client == null) {
			return;
		}
		if (client.level == null || client.player == null) {
			lastRpResourceManager = null;
			return;
		}
		if (client.screen != null) {
			return; // do not interrupt user while any config/menu screen is open
		}
		Object currentResourceManager = client.getResourceManager();
		if (currentResourceManager == null) {
			lastRpResourceManager = null;
			return;
		}
		if (currentResourceManager == lastRpResourceManager) {
			return;
		}
		lastRpResourceManager = currentResourceManager;

		List<FogConfigManager.PresetEntry> packPresets = FogConfigManager.listResourcePackPresets();
		String fingerprint = resourcePackPresetFingerprint(packPresets);
		if (!fingerprint.equals(lastRpPresetFingerprint)) {
			lastRpPresetFingerprint = fingerprint;
		}
		// Apply resource-pack preset automatically when available.
		// Use a fingerprint guard to avoid reapplying on repeated resource reloads.
		FogConfig cfg = getConfig();
		if (cfg == null) {
			return;
		}
		// An empty fingerprint means no resource-pack presets; a matching stored fingerprint means
		// this set was already applied, even on an earlier launch.
		if (fingerprint.isBlank() || fingerprint.equals(cfg.resourcePackPromptSeenFingerprint)) {
			return;
		}
		// A non-blank fingerprint implies at least one entry, so the list is not empty here.
		FogConfigManager.PresetEntry preset = packPresets.getFirst();
		if (preset == null || preset.kind() != FogConfigManager.PresetKind.RESOURCEPACK) {
			return;
		}
		if (FogConfigManager.applyPresetAndReload(cfg, preset)) {
			startPresetBlendAnimation();
		}
		WindStreakTuning.loadFromConfig();
		// The fingerprint is recorded and saved even when applying failed, so the same pack set is
		// not retried.
		cfg.resourcePackPromptSeenFingerprint = fingerprint;
		saveConfig();
	}

	/**
	 * Joins the ids of resource-pack presets with '|' in list order, skipping other kinds and null
	 * ids; for example ids a and b give "a|b", and no eligible entries give an empty string.
	 */
	private static String resourcePackPresetFingerprint(List<FogConfigManager.PresetEntry> packPresets) {
		if (packPresets == null || packPresets.isEmpty()) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (FogConfigManager.PresetEntry p : packPresets) {
			if (p == null || p.kind() != FogConfigManager.PresetKind.RESOURCEPACK || p.id() == null) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append('|');
			}
			out.append(p.id());
		}
		return out.toString();
	}

	/**
	 * On the first tick in a world the hint is marked shown, saved so it never appears again, and
	 * its countdown started; later ticks only decrement the countdown.
	 */
	private static void tickFirstWorldHint(Minecraft client) {
		FogConfig cfg = getConfig();
		if (client == null || cfg == null) {
			return;
		}
		if (cfg.firstWorldHintShown) {
			if (firstWorldHintTicksRemaining > 0) {
				firstWorldHintTicksRemaining--;
			}
			return;
		}
		if (client.level == null || client.player == null) {
			return;
		}
		cfg.firstWorldHintShown = true;
		saveConfig();
		firstWorldHintTicksRemaining = FIRST_WORLD_HINT_TOTAL_TICKS;
	}

	/**
	 * Placed at the top right with an 8-pixel margin, sized to the wider of the two text lines
	 * plus 8 pixels of padding per side.
	 */
	private static void renderFirstWorldHint(GuiGraphicsExtractor context) {
		if (firstWorldHintTicksRemaining <= 0) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.options == null || client.options.hideGui) {
			return;
		}
		float alpha = firstWorldHintAlpha();
		if (alpha <= 0f) {
			return;
		}
		Component title = Component.translatable("screen.ambientfog.hint.title");
		Component body = Component.translatable("screen.ambientfog.hint.open_menu");
		int textW = Math.max(client.font.width(title), client.font.width(body));
		int w = textW + 16;
		int h = 32;
		int x = client.getWindow().getGuiScaledWidth() - w - 8;
		int y = 8;
		drawFadingHintPanel(context, x, y, w, h, alpha);
		context.text(client.font, title, x + 8, y + 6, withAlpha(0xFFFFA43A, alpha));
		context.text(client.font, body, x + 8, y + 18, withAlpha(0xFFE8E8E8, alpha));
	}

	/**
	 * Takes the smaller of the fade-in and fade-out ramps. Example: 190 ticks left gives elapsed
	 * 10, fade-in 0.5, fade-out 1, alpha 0.5; 10 left gives fade-out 0.5.
	 */
	private static float firstWorldHintAlpha() {
		if (firstWorldHintTicksRemaining <= 0) {
			return 0f;
		}
		int elapsed = FIRST_WORLD_HINT_TOTAL_TICKS - firstWorldHintTicksRemaining;
		float fadeIn = Math.min(1f, elapsed / (float) FIRST_WORLD_HINT_FADE_TICKS);
		float fadeOut = Math.min(1f, firstWorldHintTicksRemaining / (float) FIRST_WORLD_HINT_FADE_TICKS);
		return Math.max(0f, Math.min(fadeIn, fadeOut));
	}

	private static void drawFadingHintPanel(GuiGraphicsExtractor context, int x, int y, int w, int h, float alpha) {
		int x2 = x + w;
		int y2 = y + h;
		int bg = withAlpha(0xCC07090D, alpha);
		int edgeMain = withAlpha(0xFFE68A2A, alpha);
		int edgeDark = withAlpha(0xFFCC6D1D, alpha);
		int edgeLight = withAlpha(0xFFFFB347, alpha);

		context.fill(x, y, x2, y2, bg);
		context.fill(x, y, x2, y + 1, edgeMain);
		context.fill(x, y2 - 1, x2, y2, edgeMain);
		context.fill(x, y, x + 1, y2, edgeMain);
		context.fill(x2 - 1, y, x2, y2, edgeMain);

		// Slight lighting accents along the top and bottom borders.
		int seg = Math.max(24, w / 4);
		context.fill(x + seg - 4, y, x + seg + 8, y + 1, edgeDark);
		context.fill(x + (seg * 2) - 6, y, x + (seg * 2) + 10, y + 1, edgeLight);
		context.fill(x + (seg * 3) - 8, y, x + (seg * 3) + 8, y + 1, edgeDark);
		context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, edgeDark);
		context.fill(x + (seg * 2) - 6, y2 - 1, x + (seg * 2) + 10, y2, edgeLight);
		context.fill(x + (seg * 3) - 8, y2 - 1, x + (seg * 3) + 8, y2, edgeDark);
	}

	/**
	 * Scales the colour's own alpha rather than replacing it; for example base alpha 0xCC at 0.5
	 * gives 0x66, with RGB unchanged.
	 */
	private static int withAlpha(int argb, float alpha) {
		alpha = Math.max(0f, Math.min(1f, alpha));
		int baseA = (argb >>> 24) & 0xFF;
		int a = Math.round(baseA * alpha);
		return (a << 24) | (argb & 0x00FFFFFF);
	}

	/**
	 * Holds what a capture needs to restore afterwards; stage starts at 0 and is advanced by
	 * tickPendingPresetPreview.
	 */
	private static final class PendingPresetPreview {
		private final Path previewPath;
		private final Screen returnScreen;
		private final boolean previousHudHidden;
		private int stage;

		private PendingPresetPreview(Path previewPath, Screen returnScreen, boolean previousHudHidden) {
			this.previewPath = previewPath;
			this.returnScreen = returnScreen;
			this.previousHudHidden = previousHudHidden;
		}
	}
}
