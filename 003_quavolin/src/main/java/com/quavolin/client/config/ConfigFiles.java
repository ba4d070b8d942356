package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reading and writing Shine's JSON config files; {@code name} ("bloom config", ...) is what the log lines call the file.
 */
public final class ConfigFiles {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigFiles() {
    }

    // The file's settings; null where the file is missing, empty or unreadable (the last logged), so defaults apply.
    public static <T> T read(Path path, Class<T> type, String name) {
        if (!Files.exists(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            return GSON.fromJson(reader, type);
        } catch (IOException | JsonParseException exception) {
            BloomMod.LOGGER.error("Failed to read " + name + ", resetting defaults", exception);
            return null;
        }
    }

    public static void write(Path path, Object settings, String name) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(settings, writer);
            }
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to save " + name, exception);
        }
    }
}
