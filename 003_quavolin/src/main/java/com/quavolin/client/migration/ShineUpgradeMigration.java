/*
 * Decides once, from which config files exist, whether an older bloom-only setup is being
 * upgraded, and if so rewrites the newer configs into a bloom-only state and records that a notice
 * should be shown. prepare() only looks at file presence and the saved state, and
 * applyAfterConfigLoad() acts on its plan afterwards. Two flags persist in shine_state.json
 * between launches. The static dismissedThisSession flag hides the notice for the rest of the
 * process.
 */
package com.quavolin.client.migration;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.config.BloomConfig;
import com.quavolin.client.config.BloomMaskConfig;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ShineUpgradeMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path STATE_PATH = CONFIG_DIR.resolve("shine_state.json");
    private static final Path SHINE_CONFIG_PATH = CONFIG_DIR.resolve("shine.json");
    private static final Path LEGACY_BLOOM_CONFIG_PATH = CONFIG_DIR.resolve("bloom.json");
    private static final Path RIM_LIGHT_CONFIG_PATH = CONFIG_DIR.resolve("rimlight.json");
    private static final Path COLORED_LIGHT_CONFIG_PATH = CONFIG_DIR.resolve("colored_lighting.json");
    private static final Path SHADING_CONFIG_PATH = CONFIG_DIR.resolve("shine_shading.json");
    private static final Path MASK_CONFIG_PATH = CONFIG_DIR.resolve("shine_masks.json");

    /**
     * Held only in memory, so once set the notice stays hidden this session even if writing the
     * state file failed.
     */
    private static boolean dismissedThisSession;

    private ShineUpgradeMigration() {
    }

    /**
     * Reads file presence only, so it must run before anything writes the newer config files, or
     * those files make the check return false. Example: bloom.json present, none of the four newer
     * files, fresh state gives true, but an existing rimlight.json gives false.
     */
    public static MigrationPlan prepare() {
        State state = loadState();
        boolean legacyBloomConfigExists = Files.exists(SHINE_CONFIG_PATH) || Files.exists(LEGACY_BLOOM_CONFIG_PATH);
        boolean shine2ConfigExists = Files.exists(RIM_LIGHT_CONFIG_PATH)
                || Files.exists(COLORED_LIGHT_CONFIG_PATH)
                || Files.exists(SHADING_CONFIG_PATH)
                || Files.exists(MASK_CONFIG_PATH);
        boolean needsClassicMode = legacyBloomConfigExists
                && !shine2ConfigExists
                && !state.classicModeMigrationApplied;
        return new MigrationPlan(needsClassicMode);
    }

    /**
     * A null plan or a false flag returns without touching any config. BloomConfig must already
     * hold the loaded legacy values, because the slider copy reads from it.
     */
    public static void applyAfterConfigLoad(MigrationPlan plan) {
        if (plan == null || !plan.classicModeFromLegacyConfig()) {
            return;
        }

        preserveLegacyBloomSlidersOnly();

        // The mask, rim light, colored light and shading configs are rebuilt from defaults, so
        // nothing the user had in them survives.
        BloomMaskConfig.set(BloomMaskConfig.defaults());
        BloomMaskConfig.save();

        RimLightConfig rimLight = RimLightConfig.defaults();
        rimLight.ENABLE_RIM_LIGHT = 0;
        RimLightConfigManager.setAndSave(rimLight);

        ColoredLightConfig coloredLight = ColoredLightConfig.defaults();
        coloredLight.enabled = false;
        ColoredLightConfigManager.setAndSave(coloredLight);

        ShadingConfig shading = ShadingConfig.defaults();
        shading.blockShadingEnabled = true;
        shading.cloudShadingEnabled = true;
        shading.entityShadingEnabled = true;
        ShadingConfigManager.setAndSave(shading);

        // Reloaded here instead of reusing the state from prepare. The applied flag keeps prepare
        // returning false on later launches, and clearing the dismissed flag makes the notice
        // reappear.
        State state = loadState();
        state.classicModeMigrationApplied = true;
        state.classicModeNoticeDismissed = false;
        saveState(state);

        BloomMod.LOGGER.info("Detected a Shine 1.x config; preserving global bloom sliders and keeping the updated setup in Bloom Only mode.");
    }

    /**
     * Starts from defaults and copies six slider fields, so every other bloom field reverts to its
     * default value.
     */
    private static void preserveLegacyBloomSlidersOnly() {
        BloomConfig.Data legacy = BloomConfig.copy();
        BloomConfig.Data migrated = BloomConfig.defaults();

        migrated.strength = legacy.strength;
        migrated.threshold = legacy.threshold;
        migrated.blurPassCount = legacy.blurPassCount;
        migrated.bloomDistance = legacy.bloomDistance;
        migrated.highlightClamp = legacy.highlightClamp;
        migrated.softKnee = legacy.softKnee;

        BloomConfig.set(migrated);
        BloomConfig.save();
    }

    /**
     * Reads the state file on every call until the notice is dismissed in this session.
     */
    public static boolean shouldShowClassicModeNotice() {
        if (dismissedThisSession) {
            return false;
        }
        State state = loadState();
        return state.classicModeMigrationApplied && !state.classicModeNoticeDismissed;
    }

    /**
     * Sets the session flag before saving, so the notice disappears even when the save fails.
     */
    public static void dismissClassicModeNotice() {
        dismissedThisSession = true;
        State state = loadState();
        state.classicModeNoticeDismissed = true;
        saveState(state);
    }

    /**
     * A missing file, a file Gson reads as null, a read error or a parse error each yield a fresh
     * State with both flags false.
     */
    private static State loadState() {
        if (!Files.exists(STATE_PATH)) {
            return new State();
        }

        try (Reader reader = Files.newBufferedReader(STATE_PATH)) {
            State state = GSON.fromJson(reader, State.class);
            return state == null ? new State() : state;
        } catch (IOException | JsonParseException e) {
            BloomMod.LOGGER.error("Failed to read Shine migration state; recreating it.", e);
            return new State();
        }
    }

    /**
     * Failures are logged and swallowed, so callers carry on as if the save succeeded. A null
     * state is written as a fresh one.
     */
    private static void saveState(State state) {
        try {
            Files.createDirectories(STATE_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(STATE_PATH)) {
                GSON.toJson(state == null ? new State() : state, writer);
            }
        } catch (IOException e) {
            BloomMod.LOGGER.error("Failed to save Shine migration state.", e);
        }
    }

    public record MigrationPlan(boolean classicModeFromLegacyConfig) {
    }

    /**
     * Gson maps these field names directly to the JSON keys.
     */
    private static final class State {
        private boolean classicModeMigrationApplied;
        private boolean classicModeNoticeDismissed;
    }
}
