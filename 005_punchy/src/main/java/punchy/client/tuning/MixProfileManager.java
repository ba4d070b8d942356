/*
 * Stores named copies of three mix-selection maps from PunchyConfig as pretty-printed JSON files
 * under config/punchy/mix_profiles in the game directory. A marker file in the same folder holds
 * the active profile's sanitized name. Saving copies the maps out of a config snapshot. Loading
 * parses a file, replaces those maps wholesale, and then either saves the config or applies it at
 * runtime only. The non-private methods that take a name run it through sanitizeName first, and
 * most I/O failures are swallowed and reported as false, null or an empty list.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

final class MixProfileManager {
    /**
     * Pretty printing keeps profile JSON readable, and one instance serves both save and load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT = ".json";
    /**
     * The name starts with a dot and lacks .json, so listProfiles skips it and no sanitized
     * profile name can resolve to it.
     */
    private static final String ACTIVE_PROFILE_FILE = ".active_mix_profile";

    /**
     * Gson maps each field to a JSON key of the same name. A missing key keeps the empty
     * initializer map, but an explicit null yields a null field, which is why the code checks for
     * null when applying.
     */
    private static final class MixProfileData {
        LinkedHashMap<String, String> animationPackSelections = new LinkedHashMap<>();
        LinkedHashMap<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    private MixProfileManager() {}

    static List<String> listProfiles() {
        List<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                // The suffix match ignores case but is cut from the original name, so "Fast.JSON"
                // lists as "Fast". A failed create or list returns an empty list.
                stream
                        .filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * The profile file is written before the marker, so a failed marker write returns false with
     * the new file already on disk.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            MixProfileData data = readFromCurrentConfig();
            try (Writer writer = Files.newBufferedWriter(target)) {
                GSON.toJson(data, writer);
            }
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), safe);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path source = profilePath(safe);
        return loadProfileInternal(safe, source, true);
    }

    /**
     * Returns whether a file was removed. The marker is cleared whenever it names this profile,
     * even if the file was already gone.
     */
    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            String active = getActiveProfileName();
            if (active != null && active.equals(safe)) {
                Files.deleteIfExists(activeProfilePath());
            }
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Sanitizing the marker text again keeps a hand-edited marker inside the folder. A marker that
     * is missing, unreadable or empty after cleaning gives null.
     */
    static String getActiveProfileName() {
        Path marker = activeProfilePath();
        try {
            if (!Files.isRegularFile(marker)) {
                return null;
            }
            String raw = Files.readString(marker).trim();
            String safe = sanitizeName(raw);
            return safe.isEmpty() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Only the marker is deleted here; PunchyConfig is not touched before the light apply runs.
     */
    static boolean unloadActiveProfileToDefault() {
        Path marker = activeProfilePath();
        try {
            Files.deleteIfExists(marker);
            PunchyAnimationManager.applyMixSelectionsNowLight();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Load the active profile on startup. Applies it to the runtime config only,
     * without saving the config or rewriting the active-profile marker.
     */
    static boolean restoreActiveProfileForStartup() {
        String active = getActiveProfileName();
        if (active == null || active.isBlank()) {
            return false;
        }
        Path source = profilePath(active);
        return loadProfileInternal(active, source, false, false);
    }

    private static boolean loadProfileInternal(String safeName, Path source, boolean reloadNow) {
        return loadProfileInternal(safeName, source, reloadNow, true);
    }

    /**
     * The config is changed before the marker is written, so a failed marker write returns false
     * after the maps were already replaced. Catching Exception also turns Gson parse errors into
     * false.
     */
    private static boolean loadProfileInternal(String safeName, Path source, boolean reloadNow, boolean persistConfig) {
        if (safeName == null || safeName.isBlank() || source == null || !Files.isRegularFile(source)) {
            return false;
        }
        try (Reader reader = Files.newBufferedReader(source)) {
            // Gson gives null for an empty file, and applyToCurrentConfig turns that into three
            // empty maps.
            MixProfileData data = GSON.fromJson(reader, MixProfileData.class);
            applyToCurrentConfig(data, persistConfig);
            if (persistConfig) {
                Files.createDirectories(activeProfilePath().getParent());
                Files.writeString(activeProfilePath(), safeName);
            }
            if (reloadNow) {
                PunchyAnimationManager.applyMixSelectionsNowLight();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null config maps are skipped, so they are saved as empty JSON objects.
     */
    private static MixProfileData readFromCurrentConfig() {
        PunchyConfig.Data d = PunchyConfig.snapshot();
        MixProfileData out = new MixProfileData();
        if (d.animationPackSelections != null) {
            out.animationPackSelections.putAll(d.animationPackSelections);
        }
        if (d.animationPackTypeSelections != null) {
            out.animationPackTypeSelections.putAll(d.animationPackTypeSelections);
        }
        if (d.mixSpecificForceOverride != null) {
            out.mixSpecificForceOverride.putAll(d.mixSpecificForceOverride);
        }
        return out;
    }

    private static void applyToCurrentConfig(MixProfileData data) {
        applyToCurrentConfig(data, true);
    }

    /**
     * Fills a config snapshot and passes it back; persistConfig chooses applyAndSave over
     * applyRuntime.
     */
    private static void applyToCurrentConfig(MixProfileData data, boolean persistConfig) {
        PunchyConfig.Data d = PunchyConfig.snapshot();
        // Replace the mix maps wholesale so only the profile's entries remain.
        d.animationPackSelections = new LinkedHashMap<>();
        d.animationPackTypeSelections = new LinkedHashMap<>();
        d.mixSpecificForceOverride = new LinkedHashMap<>();
        if (data != null) {
            if (data.animationPackSelections != null) {
                d.animationPackSelections.putAll(data.animationPackSelections);
            }
            if (data.animationPackTypeSelections != null) {
                d.animationPackTypeSelections.putAll(data.animationPackTypeSelections);
            }
            if (data.mixSpecificForceOverride != null) {
                d.mixSpecificForceOverride.putAll(data.mixSpecificForceOverride);
            }
        }
        if (persistConfig) {
            PunchyConfig.applyAndSave(d);
        } else {
            PunchyConfig.applyRuntime(d);
        }
    }

    /**
     * Trims the input, turns each character other than letters, digits, dot, underscore and hyphen
     * into an underscore, then strips leading dots. Example: " My Mix!" becomes "My_Mix_". "../x"
     * becomes ".._x" and then "_x". ".." becomes empty, which callers reject. So no name holds a
     * path separator or starts with a dot.
     */
    private static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        while (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    private static Path profilesDir() {
        Minecraft mc = Minecraft.getInstance();
        // Without a Minecraft instance, paths resolve against the working directory.
        Path game = mc != null ? mc.gameDirectory.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy").resolve("mix_profiles");
    }

    private static Path profilePath(String name) {
        // EXT is appended unconditionally, so "a.json" is stored as "a.json.json".
        return profilesDir().resolve(name + EXT);
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }
}
