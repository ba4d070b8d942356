/*
 * Stores named config profiles as pretty-printed JSON files under config/punchy/config_profiles in
 * the game directory, plus a text file that records the active profile name. Each method that
 * takes a name runs it through sanitizeProfileName before building a path, so saving, loading,
 * deleting and the active marker all resolve the same file. I/O failures are swallowed and come
 * back as false, null or an empty list rather than exceptions. Saving writes a copy with the pack
 * selection and mix override maps emptied.
 */
package punchy.client.config;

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
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

final class ConfigProfileManager {
    /**
     * Serves both for writing the files and for the deep copy made in saveCurrentAs.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";
    private static final String ACTIVE_PROFILE_FILE = "active_profile.txt";

    private ConfigProfileManager() {}

    static Path profilesDirectoryPath() {
        Minecraft client = Minecraft.getInstance();
        // When Minecraft.getInstance() returns null, it falls back to a config directory relative
        // to the working directory.
        Path configDir = client != null ? client.gameDirectory.toPath().resolve("config") : Path.of("config");
        return configDir.resolve("punchy").resolve("config_profiles");
    }

    static List<String> listProfiles() {
        Path dir = profilesDirectoryPath();
        List<String> out = new ArrayList<>();
        try {
            // Creating the directory first lets Files.list succeed on a fresh install and yield an
            // empty list.
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                // Keeps only regular .json files, so active_profile.txt is skipped. A file named
                // just .json strips to an empty name and is dropped. Natural order is
                // case-sensitive, so Zeta sorts before alpha.
                stream
                        .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(EXTENSION))
                        .map(path -> stripExtension(path.getFileName().toString()))
                        .filter(name -> !name.isBlank())
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
        }
        // After an IOException this is whatever had been collected, which is empty if listing
        // failed.
        return out;
    }

    static boolean saveCurrentAs(String profileName, PunchyConfig.Data data) {
        String safe = sanitizeProfileName(profileName);
        // Fails without touching disk for a null profile object or for a name that sanitizes to
        // blank.
        if (safe.isBlank() || data == null) return false;
        Path file = profilePath(safe);
        try {
            Files.createDirectories(file.getParent());
            // The round trip through JSON yields a separate object, so clearing maps below never
            // alters the caller's data.
            PunchyConfig.Data snapshot = GSON.fromJson(GSON.toJson(data), PunchyConfig.Data.class);
            if (snapshot == null) return false;
            // Profiles are saved without these three maps, so loading one later brings back empty
            // selections.
            snapshot.animationPackSelections = new LinkedHashMap<>();
            snapshot.animationPackTypeSelections = new LinkedHashMap<>();
            snapshot.mixSpecificForceOverride = new LinkedHashMap<>();

            // newBufferedWriter truncates any existing file, so saving under an existing name
            // replaces that profile.
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(snapshot, writer);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns null for a blank name, a missing file, or any read or parse error, since every
     * Exception is caught here.
     */
    static PunchyConfig.Data load(String profileName) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return null;
        Path file = profilePath(safe);
        if (!Files.isRegularFile(file)) return null;
        try (Reader reader = Files.newBufferedReader(file)) {
            return GSON.fromJson(reader, PunchyConfig.Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean deleteProfile(String profileName) {
        String safe = sanitizeProfileName(profileName);
        if (safe.isBlank()) return false;
        Path file = profilePath(safe);
        try {
            // The active marker is cleared only when a file was actually removed and its name
            // matches the stored active name.
            boolean deleted = Files.deleteIfExists(file);
            if (deleted) {
                String active = getActiveProfileName();
                if (safe.equals(active)) {
                    setActiveProfileName(null);
                }
            }
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    static String getActiveProfileName() {
        Path file = activeProfilePath();
        if (!Files.isRegularFile(file)) return null;
        try {
            String raw = Files.readString(file);
            // Re-sanitizing trims surrounding whitespace such as a trailing newline left by hand
            // editing.
            String safe = sanitizeProfileName(raw);
            return safe.isBlank() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * A null or blank name deletes the marker instead of writing it; deleteProfile relies on this
     * to clear the active profile.
     */
    static void setActiveProfileName(String profileName) {
        Path file = activeProfilePath();
        String safe = sanitizeProfileName(profileName);
        try {
            Files.createDirectories(file.getParent());
            if (safe.isBlank()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.writeString(file, safe);
        } catch (IOException ignored) {
        }
    }

    /**
     * For example, "  my/profile v2 " trims to "my/profile v2", then becomes "my_profile v2" after
     * the character replacement, and "my_profile_v2" after whitespace runs collapse. Longer
     * results are cut to 64 characters.
     */
    static String sanitizeProfileName(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.isBlank()) return "";
        value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        value = value.replaceAll("\\s+", "_");
        if (value.length() > 64) {
            value = value.substring(0, 64);
        }
        return value;
    }

    private static Path profilePath(String safeName) {
        return profilesDirectoryPath().resolve(safeName + EXTENSION);
    }

    private static Path activeProfilePath() {
        return profilesDirectoryPath().resolve(ACTIVE_PROFILE_FILE);
    }

    /**
     * A name without the extension comes back unchanged, and a null or blank name comes back
     * empty.
     */
    private static String stripExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) return "";
        if (fileName.endsWith(EXTENSION)) {
            return fileName.substring(0, fileName.length() - EXTENSION.length());
        }
        return fileName;
    }
}
