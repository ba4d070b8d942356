/*
 * Manages named tuning profiles stored as .json files under config/punchy/profiles, plus a
 * .active_profile marker file holding the name of the active profile. Methods that take a name
 * sanitize it first, resolve it to a file path, and activate through activateProfile, which writes
 * the marker only when that profile file exists. Saving and loading activate without a reload
 * request, while importing asks the animation manager to reload tuning. Caught IOExceptions become
 * false, null or an empty list instead of propagating.
 */
package punchy.client.tuning;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyTuningConfig;

public final class TuningProfileManager {
    private static final String EXT = ".json";
    private static final String ACTIVE_PROFILE_FILE = ".active_profile";

    private TuningProfileManager() {}

    /**
     * Names are file names with the suffix stripped, sorted naturally; the suffix check ignores
     * case, so "A.JSON" lists as "A". The marker file lacks the suffix and is never listed, and a
     * directory that cannot be created or read yields an empty list.
     */
    static List<String> listProfiles() {
        List<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                stream.filter(Files::isRegularFile)
                        .map(p -> p.getFileName().toString())
                        .filter(name -> name.toLowerCase().endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * A name that sanitizes to empty, such as "...", fails before any file is touched.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) return false;
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            boolean saved = PunchyTuningConfig.saveCurrentProfileDeltaToFile(target);
            if (!saved) return false;
            // Saving a profile implicitly activates it.
            return activateProfile(safe, false);
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean loadProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) return false;
        Path source = profilePath(safe);
        // The profile file must already exist; nothing is created here.
        if (!Files.isRegularFile(source)) return false;
        // Activate without requesting a reload; the profile is applied directly below.
        boolean activated = activateProfile(safe, false);
        if (!activated) return false;
        return PunchyTuningConfig.applyProfileFromFileLight(source);
    }

    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) return false;
        try {
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            // The marker is cleared only when a file was actually deleted and it was the active
            // profile.
            if (deleted && safe.equals(getActiveProfileName())) {
                Files.deleteIfExists(activeProfilePath());
            }
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean importProfile(Path source, String targetName) {
        if (source == null || !Files.isRegularFile(source)) return false;
        // The fallback is used only when targetName is null or blank; for example "/tmp/Heavy
        // Hit.json" becomes profile "Heavy_Hit".
        String fallback = source.getFileName() == null ? "" : source.getFileName().toString();
        if (fallback.toLowerCase().endsWith(EXT)) {
            fallback = fallback.substring(0, fallback.length() - EXT.length());
        }
        String safe = sanitizeName((targetName == null || targetName.isBlank()) ? fallback : targetName);
        if (safe.isEmpty()) return false;
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            // An existing profile with the same name is overwritten.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return activateProfile(safe, true);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns whether an active profile file is present for startup.
     */
    static boolean restoreActiveProfileForStartup() {
        // Only presence is reported, but the lookup deletes a marker whose profile file is gone.
        Path source = getActiveProfileFilePath();
        if (source == null) return false;
        return true;
    }

    public static String getActiveProfileName() {
        Path marker = activeProfilePath();
        try {
            if (!Files.isRegularFile(marker)) return null;
            // Marker text is trimmed and sanitized again, so path separators turn into
            // underscores; a marker reading "../x" resolves to profile "_x".
            String raw = Files.readString(marker).trim();
            String safe = sanitizeName(raw);
            return safe.isEmpty() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    public static Path getActiveProfileFilePath() {
        String active = getActiveProfileName();
        if (active == null || active.isBlank()) return null;
        Path source = profilePath(active);
        if (Files.isRegularFile(source)) {
            return source;
        }
        // A marker naming a missing profile is removed, so later calls find no active profile.
        try {
            Files.deleteIfExists(activeProfilePath());
        } catch (IOException ignored) {
        }
        return null;
    }

    private static String sanitizeName(String raw) {
        if (raw == null) return "";
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. " my profile! " gives "my_profile_"; leading dots are then stripped, so
        // ".hidden" becomes "hidden".
        String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        while (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    private static Path profilesDir() {
        return punchyDir().resolve("profiles");
    }

    /**
     * Unlike profilesDir, this creates the directory first, ignoring failure.
     */
    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /**
     * Clears the active profile marker and restores in-memory tuning to the loaded default config.
     */
    static boolean unloadActiveProfileToDefault() {
        Path marker = activeProfilePath();
        try {
            Files.deleteIfExists(marker);
            // Defaults are applied only after the marker deletion succeeds; if it throws, tuning
            // is left unchanged and false is returned.
            PunchyTuningConfig.applyLoadedDefaultsOnly();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }

    private static Path profilePath(String name) {
        return profilesDir().resolve(name + EXT);
    }

    private static Path punchyDir() {
        Minecraft mc = Minecraft.getInstance();
        // Without a Minecraft instance, paths resolve from the working directory, giving
        // ./config/punchy.
        Path game = mc != null ? mc.gameDirectory.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy");
    }

    private static boolean activateProfile(String profileName, boolean reloadNow) {
        Path sourceProfile = profilePath(profileName);
        try {
            // Refusing a missing file keeps the marker from naming a profile that does not exist
            // when written.
            if (sourceProfile == null || !Files.exists(sourceProfile)) return false;
            Files.createDirectories(activeProfilePath().getParent());
            Files.writeString(activeProfilePath(), sanitizeName(profileName));
            // Only importProfile passes true; other callers either apply the profile themselves or
            // just save it.
            if (reloadNow) {
                PunchyAnimationManager.requestTuningReload();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
