/*
 * Resolves the mod's config locations and caches them on first request, creating directories along
 * the way and swallowing every filesystem error. The accessors build on one another from configDir
 * through modDir to the records folder and the two config files. The first call to any of them
 * creates that chain on disk. openFolder opens a folder in the platform's file browser.
 */
package com.torrato.freshblocksanimation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class FreshBlocksPaths {

    private static Path configDir;
    private static Path modDir;
    private static Path recordsDir;
    private static Path configFile;
    private static Path funConfigFile;

    public static Path configDir() {
        if (configDir != null) {
            return configDir;
        }

        // Both candidates are made absolute and normalized so that later resolve calls produce
        // stable full paths.
        Path gameConfig = FabricLoader.getInstance().getGameDir().resolve("config").toAbsolutePath().normalize();
        Path loaderConfig = FabricLoader.getInstance().getConfigDir().toAbsolutePath().normalize();

        // The game's config folder is tried first. The loader's own config directory is used only
        // if creating the first one throws, and a failure there is ignored too.
        configDir = gameConfig;

        // Fall back to the loader's config directory if the game one can't be created
        try {
            Files.createDirectories(configDir);
        } catch (Throwable ignored) {
            configDir = loaderConfig;
            try {
                Files.createDirectories(configDir);
            } catch (Throwable ignored2) {
            }
        }

        return configDir;
    }

    public static Path modDir() {
        if (modDir == null) {
            modDir = configDir().resolve("fresh-blocks-animation");
            createDirectories(modDir);
        }

        return modDir;
    }

    public static Path recordsDir() {
        if (recordsDir == null) {
            recordsDir = modDir().resolve("records");
            createDirectories(recordsDir);
        }

        return recordsDir;
    }

    public static Path configFile() {
        if (configFile == null) {
            Path newPath = modDir().resolve("config.json");
            // This is the older location, directly in the config folder rather than in the mod
            // subfolder.
            Path oldPath = configDir().resolve("fresh-blocks-animation.json");

            // Copy the legacy config file into the mod directory
            if (!Files.exists(newPath) && Files.exists(oldPath)) {
                try {
                    Files.copy(oldPath, newPath);
                } catch (Throwable ignored) {
                }
            }

            configFile = newPath;
        }

        return configFile;
    }

    public static Path funConfigFile() {
        if (funConfigFile == null) {
            funConfigFile = modDir().resolve("fun_config.json");
        }

        return funConfigFile;
    }

    /**
     * A null path or an existing folder is a no-op, and errors leave the folder missing without
     * notice.
     */
    public static void createDirectories(Path path) {
        try {
            if (path != null && !Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void openFolder(Path path) {
        try {
            createDirectories(path);

            File file = path.toFile();
            // The OS name is matched by lowercase substring; for example "Mac OS X" becomes "mac
            // os x" and takes the open branch, and anything unmatched falls through to xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase();

            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", file.getAbsolutePath()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", file.getAbsolutePath()).start();
            } else {
                new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
            }
        } catch (Throwable ignored) {
        }
    }
}
