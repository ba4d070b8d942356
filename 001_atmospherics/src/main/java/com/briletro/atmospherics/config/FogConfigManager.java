/*
 * Keeps the mod's fog settings in a pretty-printed JSON file under the loader's config directory.
 * It also manages presets from three sources: JSON bundled on the classpath, JSON that resource
 * packs place under the "preset" folder in the atmospherics namespace, and local files in a
 * presets subfolder. The load, import, export and save paths run normalize, which applies
 * version-gated migrations in ascending order, stamps version 45, replaces null sections with new
 * objects and clamps ranges, all in place. Applying a preset parses it into a new FogConfig,
 * normalizes it, writes it over the main config file, then copies its fields into the caller's
 * live config with copyInto.
 */
package com.briletro.atmospherics.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/**
 * Static-only holder; the private constructor blocks instances, and callers pass their own
 * FogConfig objects in to be read, written or reset.
 */
public final class FogConfigManager {

    /**
     * Origin of a preset, which applyPresetAndReload uses to pick the loader: DEFAULT reads the
     * classpath, RESOURCEPACK the client resource manager, LOCAL a file under the presets folder.
     */
    public enum PresetKind {
        DEFAULT,
        RESOURCEPACK,
        LOCAL
    }

    /**
     * One listing row. resourcePath holds a classpath path for DEFAULT entries, an identifier
     * string for RESOURCEPACK entries, and null for LOCAL ones; path is set only for LOCAL
     * entries. id is the file name with extension for local files, the identifier text for
     * resource-pack files, and the index id or resource path for bundled ones.
     */
    public record PresetEntry(PresetKind kind,
                              String id,
                              String displayName,
                              String author,
                              String resourcePath,
                              Path path) {
        /**
         * True only for DEFAULT entries, the ones read from the mod's own classpath.
         */
        public boolean isBundled() {
            return kind == PresetKind.DEFAULT;
        }
    }

    /**
     * One shared Gson with pretty printing, so written files are indented; it serves both
     * whole-config round trips and the JsonObject output in exportPresetToPath.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The leading slash makes Class.getResourceAsStream resolve these from the classpath root
     * instead of this class's package.
     */
    private static final String SOURCE_PRESET_RESOURCE = "/assets/atmospherics/presets/source_biome_fog.json";
    private static final String BUNDLED_PRESETS_RESOURCE = "/assets/atmospherics/presets/bundled_presets.json";
    /**
     * Folder passed to ResourceManager.listResources; matches from every namespace come back, and
     * the filter in listResourcePackPresets keeps only atmospherics JSON files.
     */
    private static final String RESOURCE_PACK_PRESET_PREFIX = "preset";

    /**
     * Resolved once, when the class is first used, from Fabric's config directory; the main file
     * and the presets folder both sit inside it.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("ambientfog");
    private static final Path CONFIG_PATH = CONFIG_DIR.resolve("biome_fog.json");
    private static final Path PRESETS_DIR = CONFIG_DIR.resolve("presets");
    /**
     * JSON key written into local preset files by exportPresetToPath and read back by
     * readLocalPresetAuthor; readPresetMetadata reads the same literal name from resource-pack
     * files.
     */
    private static final String LOCAL_PRESET_AUTHOR_KEY = "presetAuthor";

    private FogConfigManager() {
    }

    /**
     * Three outcomes. With no file, the bundled source preset (or createDefault when that resource
     * is missing or unreadable) is normalized and written out. With a file, its contents are
     * parsed and normalized but not rewritten. On any exception, such as an unreadable file or
     * malformed JSON, a normalized createDefault result is returned and the file on disk is left
     * alone.
     */
    public static FogConfig loadOrCreate() {
        try {
            ensureParent();
            if (!Files.exists(CONFIG_PATH)) {
                FogConfig created = createInitialConfig();
                normalize(created);
                save(created);
                return created;
            }
            try (Reader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                FogConfig loaded = GSON.fromJson(r, FogConfig.class);
                // Gson returns null for an empty or whitespace-only file, which lands here instead
                // of in the catch block; the default replaces it in memory only.
                if (loaded == null) {
                    loaded = createDefault();
                }
                normalize(loaded);
                return loaded;
            }
        } catch (Exception ignored) {
            // Nothing is saved here, so the unreadable file stays on disk until something calls
            // save.
            FogConfig fallback = createDefault();
            normalize(fallback);
            return fallback;
        }
    }

    /**
     * Normalizes the caller's object in place before writing, so the caller sees migrated and
     * clamped values afterwards. IO failures are swallowed and callers get no signal. A null
     * config is not guarded: it fails inside normalize with a NullPointerException that this catch
     * does not cover.
     */
    public static void save(FogConfig config) {
        try {
            normalize(config);
            ensureParent();
            // Opening with the default options creates the file or truncates an existing one
            // before Gson writes.
            try (Writer w = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(config, w);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the normalized config to any path, creating missing parent folders; null arguments
     * make it a no-op and IO errors reach the caller. Unlike save, it never touches CONFIG_PATH.
     */
    public static void exportToPath(FogConfig config, Path targetPath) throws IOException {
        if (config == null || targetPath == null) return;
        normalize(config);
        // getParent is null for a bare file name such as "export.json"; the file is then written
        // relative to the working directory with no folder creation.
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer w = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, w);
        }
    }

    /**
     * Parses a full config from disk and normalizes it; returns null for a null path or an empty
     * document. IO errors and Gson parse errors (runtime exceptions) propagate, which
     * importFileAndReload turns into false.
     */
    public static FogConfig importFromPath(Path sourcePath) throws IOException {
        if (sourcePath == null) return null;
        try (Reader r = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            FogConfig imported = GSON.fromJson(r, FogConfig.class);
            if (imported == null) return null;
            normalize(imported);
            return imported;
        }
    }

    /**
     * normalize guarantees a non-null biomes map holding at least minecraft:plains, so the result
     * is never empty; ids sort as plain strings, so "minecraft:badlands" comes before
     * "minecraft:plains".
     */
    public static List<String> sortedBiomeIds(FogConfig config) {
        normalize(config);
        return config.biomes.keySet().stream().sorted(Comparator.naturalOrder()).toList();
    }

    /**
     * Adds default settings only when the id is absent or mapped to null; an existing entry is
     * left as it is.
     */
    public static void ensureBiome(FogConfig config, String biomeId) {
        normalize(config);
        config.biomes.computeIfAbsent(biomeId, ignored -> new BiomeFogSettings());
    }

    /**
     * Rewrites the listed fields to code defaults, replaces each settings section with a new
     * object and leaves biomes holding only minecraft:plains; a null config is ignored. Fields not
     * assigned here, such as nightSkyColor, nightCloudColor, globalNightColors, hazeYOffset,
     * airHazeEnabled and selectedBiomes, keep what the object already held. Nothing is written to
     * disk.
     */
    public static void resetAllToDefaults(FogConfig config) {
        if (config == null) return;

        config.masterEnabled = false;
        config.sodiumFogOcclusionAutoDisabled = false;
        config.sodiumCloudDistanceAutoSet = false;
        config.disableTwilightRing = false;
        config.removeSkyInVoid = false;
        config.twilightColor = 0xFB9845;
        config.twilightFogColor = 0xFF9B00;
        config.twilightHazeColor = 0xFF9B00;
        config.twilightSkyColor = 0xFF7086D8;
        config.twilightCloudColor = 0xBF887E;
        config.violetSkyColor = 0x692C8F;
        config.violetFogColor = 0x692C8F;
        config.violetHazeColor = 0x692C8F;
        config.fogTime = new DayCycleWindow(0, 24000);
        config.nightFogTime = new DayCycleWindow(11700, 24000);
        config.hazeTime = new DayCycleWindow(0, 24000);
        config.nightHazeTime = new DayCycleWindow(11700, 23100);
        config.skyTime = new DayCycleWindow(0, 24000);
        config.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        // Start is greater than end here, so this window runs across the 24000-tick wrap, from
        // 22750 around to 1000.
        config.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        config.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        config.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        config.violetSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetSunriseTime = new DayCycleWindow(22000, 24000);
        config.violetFogSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetFogSunriseTime = new DayCycleWindow(22000, 24000);
        config.violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
        config.violetHazeSunriseTime = new DayCycleWindow(22000, 24000);
        config.sunTextureScale = 1.0F;
        config.moonTextureScale = 1.0F;
        config.sunTextureRotation = 0.0F;
        config.moonTextureRotation = 0.0F;
        config.sunTextureEnabled = true;
        config.fogDensity = 1.0F;
        config.transitionColorTau = 2.0F;
        config.transitionDistanceTau = 2.0F;
        config.debugBiomeOnly = false;
        config.resourcePackPromptSeenFingerprint = "";

        config.sky = new SkySettings();
        config.haze = new HazeSettings();
        config.clouds = new CloudsSettings();
        config.stars = new StarsSettings();
        config.comets = new CometSettings();
        config.weather = new WeatherSettings();
        config.sandstormWeather = new SandstormWeatherSettings();
        config.windStreaks = new WindStreakSettings();

        config.savedColors = new ArrayList<>();
        config.biomes = new LinkedHashMap<>();

        // Defaults are "empty", except Plains bootstrapped for easier first-time tuning.
        config.biomes.put("minecraft:plains", new BiomeFogSettings());
        // Stamping the current version before normalize means none of its version-gated migrations
        // run on these defaults; only the null filling and clamping apply.
        config.version = 45;

        normalize(config);
    }

    /**
     * Resets both in-memory settings and the on-disk config file, then loads the reset values.
     */
    public static void resetFileToDefaultsAndReload(FogConfig config) {
        // Works on a fresh object first, so the file gets the defaults even when config is null;
        // copying into config, rather than replacing it, keeps the caller's own object as the one
        // that changes.
        FogConfig fresh = new FogConfig();
        resetAllToDefaults(fresh);
        save(fresh);
        if (config == null) return;
        // copyInto hands over some sections by reference, so config now shares them with fresh;
        // fresh is dropped when this method returns.
        copyInto(config, fresh);
        normalize(config);
    }

    /**
     * Resets file + runtime config back to the bundled source preset version.
     */
    public static void resetFileToSourcePresetAndReload(FogConfig config) {
        // Same pattern as the defaults reset, but the starting point is the bundled source preset,
        // falling back to code defaults when that resource cannot be read.
        FogConfig fresh = sourcePresetSnapshot();
        save(fresh);
        if (config == null) return;
        copyInto(config, fresh);
        normalize(config);
    }

    /**
     * Returns a fresh config snapshot from the bundled source preset (or code defaults fallback).
     */
    public static FogConfig sourcePresetSnapshot() {
        // Null when the resource is missing or fails to parse; the returned object is new on every
        // call, so callers may change it freely.
        FogConfig preset = loadBundledSourcePreset();
        if (preset == null) {
            preset = new FogConfig();
            // resetAllToDefaults already ends with normalize, so only the preset branch needs its
            // own call.
            resetAllToDefaults(preset);
        } else {
            normalize(preset);
        }
        return preset;
    }

    /**
     * Imports a JSON config file and loads it into {@code target}, then persists it to {@code CONFIG_PATH}.
     *
     * @return true when import succeeded; false when the file is empty or cannot be read.
     */
    public static boolean importFileAndReload(FogConfig target, Path sourcePath) {
        // A null path or empty file yields false through the null return of importFromPath; read
        // and parse errors are caught here and also give false. True means the file parsed, since
        // save swallows its own IO errors and the main file may not have been rewritten.
        try {
            FogConfig imported = importFromPath(sourcePath);
            if (imported == null) return false;
            save(imported);
            if (target != null) {
                copyInto(target, imported);
                normalize(target);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Bundled entries come first, then resource-pack entries, then local files, each group in the
     * order its own method returns; Stream.toList gives an unmodifiable list.
     */
    public static List<PresetEntry> listLibraryPresets() {
        List<PresetEntry> bundled = listBundledPresets();
        List<PresetEntry> resourcePack = listResourcePackPresets();
        List<PresetEntry> local = listLocalPresets();
        return Stream.concat(Stream.concat(bundled.stream(), resourcePack.stream()), local.stream()).toList();
    }

    /**
     * Creates the presets folder when missing, then scans only its top level for regular files
     * whose name ends in .json in any letter case, ordered by lower-cased name, so "alpine.json"
     * precedes "Beach.json". Each file is opened and parsed once to read its author.
     */
    public static List<PresetEntry> listLocalPresets() {
        try {
            ensurePresetDir();
            try (Stream<Path> stream = Files.list(PRESETS_DIR)) {
                return stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .map(path -> new PresetEntry(
                                PresetKind.LOCAL,
                                path.getFileName().toString(),
                                displayNameFromFile(path.getFileName().toString()),
                                readLocalPresetAuthor(path),
                                null,
                                path
                        ))
                        .toList();
            }
        } catch (IOException ignored) {
            // Failure to create or list the folder yields an empty list; author read errors are
            // handled inside readLocalPresetAuthor and do not end the scan.
            return List.of();
        }
    }

    /**
     * Reads the index JSON from the classpath; a missing or unreadable index, or one without a
     * presets array, gives an empty list. Null entries and entries with a blank resource are
     * skipped. A blank id falls back to the resource path, and a blank name to
     * displayNameFromFile, which keeps folder parts: "presets/misty_dawn.json" becomes
     * "presets/misty dawn".
     */
    public static List<PresetEntry> listBundledPresets() {
        BundledPresetIndex index = loadBundledPresetIndex();
        if (index == null || index.presets == null) return List.of();
        return index.presets.stream()
                .filter(Objects::nonNull)
                .filter(def -> def.resource != null && !def.resource.isBlank())
                .map(def -> new PresetEntry(
                        PresetKind.DEFAULT,
                        (def.id == null || def.id.isBlank() ? def.resource : def.id),
                        (def.name == null || def.name.isBlank() ? displayNameFromFile(def.resource) : def.name),
                        null,
                        def.resource,
                        null
                ))
                .toList();
    }

    /**
     * Depends on the running client's resource manager; a missing client or manager gives an empty
     * list, as does any exception while listing or reading. Results are sorted by identifier text,
     * so the order does not depend on the map the manager returns.
     */
    public static List<PresetEntry> listResourcePackPresets() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return List.of();
        ResourceManager rm = client.getResourceManager();
        if (rm == null) return List.of();
        try {
            // The filter sees each identifier under the prefix; the namespace must be exactly
            // atmospherics, while the .json test ignores letter case.
            Map<Identifier, Resource> found = rm.listResources(
                    RESOURCE_PACK_PRESET_PREFIX,
                    id -> "atmospherics".equals(id.getNamespace())
                            && id.getPath().toLowerCase(Locale.ROOT).endsWith(".json")
            );
            return found.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)))
                    .map(entry -> {
                        Identifier id = entry.getKey();
                        Resource resource = entry.getValue();
                        // Opens and parses the resource once here just for its name and author;
                        // applying the preset later opens it again through loadResourcePackPreset.
                        PresetMetadata metadata = readPresetMetadata(resource);
                        String fileName = id.getPath();
                        // Keeps only the last path segment for naming: "preset/foggy_morning.json"
                        // becomes "foggy_morning.json"; a path ending in '/' is left whole because
                        // nothing follows the slash.
                        int slash = fileName.lastIndexOf('/');
                        if (slash >= 0 && (slash + 1) < fileName.length()) {
                            fileName = fileName.substring(slash + 1);
                        }

                        // Display name order: presetName field, then name field, then the
                        // file-based name, e.g. "foggy morning".
                        String displayName = (metadata.name == null || metadata.name.isBlank())
                                ? displayNameFromFile(fileName)
                                : metadata.name;
                        // Without a presetAuthor field the author is the id of the pack that
                        // supplied the file, or "Resource Pack" when that id is blank.
                        String author = (metadata.author == null || metadata.author.isBlank())
                                ? packDisplayName(resource.sourcePackId())
                                : metadata.author;

                        // Identifier text serves as both id and resourcePath;
                        // loadResourcePackPreset parses it back with Identifier.parse when the
                        // preset is applied.
                        return new PresetEntry(
                                PresetKind.RESOURCEPACK,
                                id.toString(),
                                displayName,
                                author,
                                id.toString(),
                                null
                        );
                    })
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Same as the three-argument form with no author, so no presetAuthor key is written.
     */
    public static Path saveAsLocalPreset(FogConfig config, String presetName) throws IOException {
        return saveAsLocalPreset(config, presetName, null);
    }

    /**
     * Writes the normalized config, plus an optional trimmed author, to presets/<sanitized
     * name>.json, replacing any file of that name; the passed config is normalized in place.
     * Returns the written path, or null when config is null or the name sanitizes to blank; IO
     * errors propagate. Example: "  My: Preset. " sanitizes to "My_ Preset" and is saved as "My_
     * Preset.json".
     */
    public static Path saveAsLocalPreset(FogConfig config, String presetName, String presetAuthor) throws IOException {
        if (config == null) return null;
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) return null;
        ensurePresetDir();
        // Sanitizing has removed slashes, backslashes and colons and stripped trailing dots, so
        // the name resolves to one file directly inside PRESETS_DIR; ".." sanitizes to empty and
        // was rejected above.
        Path target = PRESETS_DIR.resolve(safeName + ".json");
        exportPresetToPath(config, target, presetAuthor);
        return target;
    }

    /**
     * Copies the source file byte for byte without parsing or normalizing it, so its contents are
     * only checked when the preset is applied. Returns false for a null path, a name that
     * sanitizes to blank or any IO error; an existing preset with the same name is replaced.
     */
    public static boolean saveImportedFileAsLocalPreset(Path sourcePath, String presetName) {
        if (sourcePath == null) return false;
        try {
            String safeName = sanitizePresetName(presetName);
            if (safeName.isBlank()) return false;
            ensurePresetDir();
            Path target = PRESETS_DIR.resolve(safeName + ".json");
            Files.copy(sourcePath, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Only deletes files whose absolute, normalized path lies under the presets folder;
     * "presets/../biome_fog.json" normalizes to the main config file outside it and returns false.
     * The result reports whether the JSON file existed and was removed. A matching .jpg preview is
     * removed as well, but an IO error there makes the result false even though the JSON is
     * already gone.
     */
    public static boolean deleteLocalPreset(Path presetPath) {
        if (presetPath == null) return false;
        try {
            Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
            Path normalizedPath = presetPath.toAbsolutePath().normalize();
            if (!normalizedPath.startsWith(normalizedDir)) return false;
            boolean deleted = Files.deleteIfExists(normalizedPath);
            Files.deleteIfExists(getLocalPresetPreviewPath(normalizedPath));
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Moves a local preset to presets/<sanitized name>.json, replacing any preset already at that
     * name, and carries its .jpg preview along when one exists. Returns the new path, or null for
     * a null path, a blank sanitized name or a source outside the folder; IO errors propagate.
     */
    public static Path renameLocalPreset(Path presetPath, String presetName) throws IOException {
        if (presetPath == null) return null;
        String safeName = sanitizePresetName(presetName);
        if (safeName.isBlank()) return null;

        Path normalizedDir = PRESETS_DIR.toAbsolutePath().normalize();
        Path normalizedPath = presetPath.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedDir)) return null;

        Path target = normalizedDir.resolve(safeName + ".json").normalize();
        // Second containment check on the destination, after resolve and normalize, before
        // anything is moved.
        if (!target.startsWith(normalizedDir)) return null;

        // The JSON moves first; if the preview move then throws, the preset has its new name while
        // the old preview file stays behind.
        Files.move(normalizedPath, target, StandardCopyOption.REPLACE_EXISTING);

        Path oldPreview = getLocalPresetPreviewPath(normalizedPath);
        Path newPreview = getLocalPresetPreviewPath(target);
        if (Files.exists(oldPreview)) {
            Files.move(oldPreview, newPreview, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static Path getPresetsDir() {
        return PRESETS_DIR;
    }

    /**
     * Maps a preset file to the preview image beside it: the stem, with a .json ending removed in
     * any letter case, plus ".jpg", so "Misty.JSON" gives "Misty.jpg" and "notes" gives
     * "notes.jpg". A path without a parent resolves inside PRESETS_DIR.
     */
    public static Path getLocalPresetPreviewPath(Path presetPath) {
        if (presetPath == null) return null;
        Path fileName = presetPath.getFileName();
        if (fileName == null) return null;
        String name = fileName.toString();
        String stem = name.toLowerCase(Locale.ROOT).endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        Path parent = presetPath.getParent();
        return (parent == null ? PRESETS_DIR : parent).resolve(stem + ".jpg");
    }

    /**
     * Each branch loads the preset from its source, writes it over the main config file and copies
     * it into target. False comes from a null entry or a preset that could not be loaded or
     * parsed. A null target still rewrites the file.
     */
    public static boolean applyPresetAndReload(FogConfig target, PresetEntry preset) {
        if (preset == null) return false;
        return switch (preset.kind()) {
            case DEFAULT -> importBundledPresetAndReload(target, preset.resourcePath());
            case RESOURCEPACK -> importResourcePackPresetAndReload(target, preset.resourcePath());
            case LOCAL -> importFileAndReload(target, preset.path());
        };
    }

    /**
     * Called before each read or write of the main file; createDirectories does nothing when the
     * folder already exists.
     */
    private static void ensureParent() throws IOException {
        Files.createDirectories(CONFIG_PATH.getParent());
    }

    private static void ensurePresetDir() throws IOException {
        Files.createDirectories(PRESETS_DIR);
    }

    /**
     * Serializes through a JsonObject tree instead of writing the config directly, so the
     * presetAuthor key can sit next to the config fields; a null or blank author adds nothing.
     * Null arguments are a no-op.
     */
    private static void exportPresetToPath(FogConfig config, Path targetPath, String presetAuthor) throws IOException {
        if (config == null || targetPath == null) return;
        normalize(config);
        Path parent = targetPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        JsonObject root = GSON.toJsonTree(config).getAsJsonObject();
        if (presetAuthor != null && !presetAuthor.isBlank()) {
            root.addProperty(LOCAL_PRESET_AUTHOR_KEY, presetAuthor.trim());
        }
        try (Writer w = Files.newBufferedWriter(targetPath, StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        }
    }

    /**
     * Code-level fallback: a new FogConfig plus an empty minecraft:plains entry. Its version is
     * whatever FogConfig starts with, so the normalize call that follows decides which migrations
     * run on it.
     */
    private static FogConfig createDefault() {
        FogConfig cfg = new FogConfig();
        // Bootstrap a Plains entry for easy first tuning.
        cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        return cfg;
    }

    /**
     * Returns the bundled source preset unnormalized when it can be read; loadOrCreate normalizes
     * either result before saving.
     */
    private static FogConfig createInitialConfig() {
        FogConfig preset = loadBundledSourcePreset();
        if (preset != null) return preset;
        return createDefault();
    }

    private static FogConfig loadBundledSourcePreset() {
        return loadBundledPreset(SOURCE_PRESET_RESOURCE);
    }

    /**
     * Returns null when the resource is missing, when the stream holds an empty document, or on
     * any read or parse error; the result is not normalized, so callers run normalize themselves.
     */
    private static FogConfig loadBundledPreset(String resourcePath) {
        try (InputStream in = FogConfigManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(r, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses the preset index with the same error handling as loadBundledPreset; null means no
     * bundled presets are listed.
     */
    private static BundledPresetIndex loadBundledPresetIndex() {
        try (InputStream in = FogConfigManager.class.getResourceAsStream(BUNDLED_PRESETS_RESOURCE)) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(r, BundledPresetIndex.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * resourcePath comes from the bundled index entry; normalizing before save and copyInto means
     * the file and target both get the migrated form.
     */
    private static boolean importBundledPresetAndReload(FogConfig target, String resourcePath) {
        FogConfig imported = loadBundledPreset(resourcePath);
        if (imported == null) return false;
        normalize(imported);
        save(imported);
        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }
        return true;
    }

    /**
     * Same flow as the bundled import, with the preset read through the client resource manager by
     * identifier text.
     */
    private static boolean importResourcePackPresetAndReload(FogConfig target, String identifierString) {
        FogConfig imported = loadResourcePackPreset(identifierString);
        if (imported == null) return false;
        normalize(imported);
        save(imported);
        if (target != null) {
            copyInto(target, imported);
            normalize(target);
        }
        return true;
    }

    /**
     * Returns null for blank input, a missing client or resource manager, text that
     * Identifier.parse rejects, a resource the manager no longer finds, or any read or parse
     * error.
     */
    private static FogConfig loadResourcePackPreset(String identifierString) {
        if (identifierString == null || identifierString.isBlank()) return null;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) return null;

        Identifier id;
        try {
            id = Identifier.parse(identifierString);
        } catch (Exception ignored) {
            return null;
        }

        try {
            Resource resource = client.getResourceManager().getResource(id).orElse(null);
            if (resource == null) return null;
            try (Reader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(r, FogConfig.class);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims, replaces each of \ / : * ? " < > | with '_', collapses whitespace runs to one space,
     * then strips trailing dots, trimming after each. Example: "name . ." becomes "name ." after
     * the first pass and "name" after the second. Null gives "", which callers treat as invalid.
     */
    private static String sanitizePresetName(String presetName) {
        if (presetName == null) return "";
        String normalized = presetName.trim()
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", " ");
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /**
     * Strips a lower-case ".json" ending only and turns underscores into spaces: "misty_dawn.json"
     * gives "misty dawn", while "Fog.JSON" keeps its ending. Null or blank input gives "Unnamed".
     */
    private static String displayNameFromFile(String fileName) {
        if (fileName == null || fileName.isBlank()) return "Unnamed";
        String name = fileName;
        if (name.endsWith(".json")) {
            name = name.substring(0, name.length() - 5);
        }
        return name.replace('_', ' ');
    }

    /**
     * Reads the whole file as JSON and returns the trimmed presetAuthor value; a missing, blank or
     * non-primitive value, a non-object root, or any read or parse error gives null. A numeric
     * value comes back as its text form.
     */
    private static String readLocalPresetAuthor(Path presetPath) {
        if (presetPath == null || !Files.isRegularFile(presetPath)) return null;
        try (Reader r = Files.newBufferedReader(presetPath, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(r);
            if (element == null || !element.isJsonObject()) return null;
            JsonObject object = element.getAsJsonObject();
            if (!object.has(LOCAL_PRESET_AUTHOR_KEY) || !object.get(LOCAL_PRESET_AUTHOR_KEY).isJsonPrimitive()) return null;
            String author = object.get(LOCAL_PRESET_AUTHOR_KEY).getAsString();
            return (author == null || author.isBlank()) ? null : author.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Maps any finite angle into [0, 360): Java's % keeps the sign of the left operand, so -90
     * stays -90 and is shifted to 270, while 725 gives 5. NaN and infinities become 0.
     */
    private static float normalizeDegrees(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        float normalized = value % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * Mutates cfg in place and must not receive null. Each migration test compares against the
     * version held on entry, since the field is only updated once after the chain, so a version-10
     * config runs every step from 11 onwards in ascending order. Null filling, range clamping and
     * the sanitize calls after the stamp run on every call, whatever the version.
     */
    private static void normalize(FogConfig cfg) {
        // Order matters because later steps read what earlier ones wrote: a version-8 config with
        // nightDarkening 0.65 is raised to 0.82 by the v10 step and then to 0.95 by the v11 step
        // in this same pass.
        if (cfg.version < 2) {
            migrateToV2Defaults(cfg);
        }
        if (cfg.version < 3) {
            migrateToV3SkyPerBiome(cfg);
        }
        if (cfg.version < 4) {
            migrateToV4FogAdvanced(cfg);
        }
        if (cfg.version < 8) {
            migrateToV8CloudPerBiome(cfg);
        }
        if (cfg.version < 9) {
            migrateToV9CloudNight(cfg);
        }
        if (cfg.version < 10) {
            migrateToV10DarkerCloudNight(cfg);
        }
        if (cfg.version < 11) {
            migrateToV11VeryDarkCloudNight(cfg);
        }
        if (cfg.version < 12) {
            migrateToV12NightSkyRenderToggle(cfg);
        }
        if (cfg.version < 13) {
            migrateToV13NightCloudRenderToggle(cfg);
        }
        if (cfg.version < 14) {
            migrateToV14NightFogDensity(cfg);
        }
        if (cfg.version < 16) {
            migrateToV16PerBiomeFogDensity(cfg);
        }
        if (cfg.version < 18) {
            migrateToV18BiomeEnabledFlag(cfg);
        }
        if (cfg.version < 19) {
            migrateToV19DayStarsSettings(cfg);
        }
        if (cfg.version < 20) {
            migrateToV20StoryCloudHeight(cfg);
        }
        if (cfg.version < 24) {
            migrateToV24SkyBlendTuning(cfg);
        }
        if (cfg.version < 25) {
            migrateToV25CloudFogColorMix(cfg);
        }
        if (cfg.version < 26) {
            migrateToV26HazeLayer(cfg);
        }
        if (cfg.version < 27) {
            migrateToV27PerBiomeHaze(cfg);
        }
        if (cfg.version < 28) {
            migrateToV28Comets(cfg);
        }
        if (cfg.version < 29) {
            migrateToV29DayCycleWindows(cfg);
        }
        if (cfg.version < 30) {
            migrateToV30VioletFog(cfg);
        }
        if (cfg.version < 31) {
            migrateToV31VioletHaze(cfg);
        }
        if (cfg.version < 32) {
            migrateToV32PerBiomeWeatherOverride(cfg);
        }
        if (cfg.version < 33) {
            migrateToV33SandstormWeatherSettings(cfg);
        }
        if (cfg.version < 36) {
            migrateToV36SofterNightVisuals(cfg);
        }
        if (cfg.version < 37) {
            migrateToV37SecondStoryCloudLayer(cfg);
        }
        if (cfg.version < 38) {
            migrateToV38SandstormFeatureToggles(cfg);
        }
        if (cfg.version < 39) {
            migrateToV39EnableDefaultNightSky(cfg);
        }
        if (cfg.version < 40) {
            migrateToV40RestoreFullNightSkyDarkening(cfg);
        }
        if (cfg.version < 41) {
            migrateToV41SunTextureToggle(cfg);
        }
        if (cfg.version < 42) {
            // Versions 42 and 44 have no helper method; these colors are overwritten for any older
            // config, discarding previous values.
            cfg.twilightCloudColor = 0xBF887E;
        }
        if (cfg.version < 44) {
            cfg.nightSkyColor = 0x000000;
            cfg.nightCloudColor = 0x080819;
        }
        // The twilight cloud windows are filled and sanitized before the v45 step as well as in
        // the block below; the second pass finds them non-null and sanitizes them again.
        if (cfg.twilightCloudSunsetTime == null) {
            cfg.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        }
        cfg.twilightCloudSunsetTime.sanitize();
        if (cfg.twilightCloudSunriseTime == null) {
            cfg.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        }
        cfg.twilightCloudSunriseTime.sanitize();
        if (cfg.version < 45) {
            migrateToV45RemoveWindsweptHillsWeatherOverride(cfg);
        }
        // Once saved with this stamp, the file skips every migration on the next load.
        cfg.version = 45;
        // A missing fingerprint becomes the empty string, so code reading it gets a non-null
        // value.
        if (cfg.resourcePackPromptSeenFingerprint == null) cfg.resourcePackPromptSeenFingerprint = "";

        // Global density is held to [0.2, 5.0]: 7.5 becomes 5.0 and 0.0 becomes 0.2.
        if (cfg.fogDensity < 0.2F) cfg.fogDensity = 0.2F;
        if (cfg.fogDensity > 5.0F) cfg.fogDensity = 5.0F;
        sanitizeAdvanced(cfg);

        // Each settings section is created when absent and then sanitized, so none of these
        // sections is null after normalize.
        if (cfg.sky == null) cfg.sky = new SkySettings();
        cfg.sky.sanitize();
        if (cfg.haze == null) cfg.haze = new HazeSettings();
        cfg.haze.sanitize();
        if (cfg.clouds == null) cfg.clouds = new CloudsSettings();
        cfg.clouds.sanitize();
        if (cfg.stars == null) cfg.stars = new StarsSettings();
        cfg.stars.sanitize();
        if (cfg.comets == null) cfg.comets = new CometSettings();
        cfg.comets.sanitize();
        if (cfg.weather == null) cfg.weather = new WeatherSettings();
        cfg.weather.sanitize();
        if (cfg.sandstormWeather == null) cfg.sandstormWeather = new SandstormWeatherSettings();
        // sanitize runs first, so the constant 4.0 height multipliers set next are what remain
        // whatever range sanitize enforces.
        cfg.sandstormWeather.sanitize();
        // Sandstorm weather layers always use a fixed height multiplier.
        cfg.sandstormWeather.clear.heightMult = 4.0F;
        cfg.sandstormWeather.rain.heightMult = 4.0F;
        cfg.sandstormWeather.thunder.heightMult = 4.0F;
        // Wind streak settings are only null-filled here, with no sanitize call.
        if (cfg.windStreaks == null) cfg.windStreaks = new WindStreakSettings();
        if (cfg.savedColors == null) cfg.savedColors = new ArrayList<>();
        // Each day-cycle window is created with its default span when missing and then sanitized;
        // the spans match those in resetAllToDefaults.
        if (cfg.fogTime == null) cfg.fogTime = new DayCycleWindow(0, 24000);
        cfg.fogTime.sanitize();
        if (cfg.nightFogTime == null) cfg.nightFogTime = new DayCycleWindow(11700, 24000);
        cfg.nightFogTime.sanitize();
        if (cfg.hazeTime == null) cfg.hazeTime = new DayCycleWindow(0, 24000);
        cfg.hazeTime.sanitize();
        if (cfg.nightHazeTime == null) cfg.nightHazeTime = new DayCycleWindow(11700, 23100);
        cfg.nightHazeTime.sanitize();
        if (cfg.skyTime == null) cfg.skyTime = new DayCycleWindow(0, 24000);
        cfg.skyTime.sanitize();
        if (cfg.twilightSunsetTime == null) cfg.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        cfg.twilightSunsetTime.sanitize();
        if (cfg.twilightSunriseTime == null) cfg.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        cfg.twilightSunriseTime.sanitize();
        if (cfg.twilightCloudSunsetTime == null) cfg.twilightCloudSunsetTime = new DayCycleWindow(11500, 13600);
        cfg.twilightCloudSunsetTime.sanitize();
        if (cfg.twilightCloudSunriseTime == null) cfg.twilightCloudSunriseTime = new DayCycleWindow(22750, 1000);
        cfg.twilightCloudSunriseTime.sanitize();
        if (cfg.violetSunsetTime == null) cfg.violetSunsetTime = new DayCycleWindow(11000, 15500);
        cfg.violetSunsetTime.sanitize();
        if (cfg.violetSunriseTime == null) cfg.violetSunriseTime = new DayCycleWindow(22000, 24000);
        cfg.violetSunriseTime.sanitize();
        if (cfg.violetFogSunsetTime == null) cfg.violetFogSunsetTime = new DayCycleWindow(11000, 15500);
        cfg.violetFogSunsetTime.sanitize();
        if (cfg.violetFogSunriseTime == null) cfg.violetFogSunriseTime = new DayCycleWindow(22000, 24000);
        cfg.violetFogSunriseTime.sanitize();
        if (cfg.violetHazeSunsetTime == null) cfg.violetHazeSunsetTime = new DayCycleWindow(11000, 15500);
        cfg.violetHazeSunsetTime.sanitize();
        if (cfg.violetHazeSunriseTime == null) cfg.violetHazeSunriseTime = new DayCycleWindow(22000, 24000);
        cfg.violetHazeSunriseTime.sanitize();
        // Null saved colors become white and the rest keep only their low 24 bits, so 0xFF123456
        // becomes 0x123456; only the first 12 entries are kept.
        cfg.savedColors.replaceAll(color -> color == null ? 0xFFFFFF : (color & 0xFFFFFF));
        if (cfg.savedColors.size() > 12) {
            cfg.savedColors = new ArrayList<>(cfg.savedColors.subList(0, 12));
        }
        // Drops null and blank ids and duplicates while keeping first-seen order: ["a", "", "a",
        // "b"] becomes ["a", "b"].
        if (cfg.selectedBiomes == null) {
            cfg.selectedBiomes = new ArrayList<>();
        } else {
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (String biomeId : cfg.selectedBiomes) {
                if (biomeId == null || biomeId.isBlank()) continue;
                unique.add(biomeId);
            }
            cfg.selectedBiomes = new ArrayList<>(unique);
        }

        // A map left empty, for example by an imported file with "biomes": {}, gets
        // minecraft:plains again, so the biome list is never empty after normalize.
        if (cfg.biomes == null) cfg.biomes = new LinkedHashMap<>();
        if (cfg.biomes.isEmpty()) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }

        // Null values in the map are skipped rather than removed, so code that reads biomes must
        // still allow for them.
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) s.sanitize();
        }
    }

    /**
     * Gson target for the bundled index, shaped like {"presets": [{"id": ..., "name": ...,
     * "resource": ...}]}; the field names are the JSON keys.
     */
    private static final class BundledPresetIndex {
        private List<BundledPresetDefinition> presets;
    }

    private static final class BundledPresetDefinition {
        private String id;
        private String name;
        private String resource;
    }

    /**
     * Optional name and author read from a resource-pack preset; both null when the file has
     * neither or cannot be parsed.
     */
    private record PresetMetadata(String name, String author) {
    }

    /**
     * Name comes from presetName, falling back to name; author from presetAuthor. A null resource,
     * a non-object root, or any read or parse error gives a record with both fields null, so
     * callers never receive a null record.
     */
    private static PresetMetadata readPresetMetadata(Resource resource) {
        if (resource == null) return new PresetMetadata(null, null);
        try (Reader r = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(r);
            if (element == null || !element.isJsonObject()) {
                return new PresetMetadata(null, null);
            }
            JsonObject object = element.getAsJsonObject();
            String name = readStringField(object, "presetName");
            if (name == null) {
                name = readStringField(object, "name");
            }
            String author = readStringField(object, "presetAuthor");
            return new PresetMetadata(name, author);
        } catch (Exception ignored) {
            return new PresetMetadata(null, null);
        }
    }

    /**
     * Returns the trimmed text of a primitive field, or null when the key is absent or blank, the
     * value is not a primitive, or it holds only whitespace.
     */
    private static String readStringField(JsonObject object, String key) {
        if (object == null || key == null || key.isBlank() || !object.has(key)) return null;
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) return null;
        String str = value.getAsString();
        return (str == null || str.isBlank()) ? null : str.trim();
    }

    /**
     * Fallback author label for resource-pack presets whose JSON names no author.
     */
    private static String packDisplayName(String packId) {
        if (packId == null || packId.isBlank()) return "Resource Pack";
        return packId;
    }

    /**
     * Replaces the plains entry with fresh settings only when it still holds the old default
     * values checked by isLegacyDefault; an edited plains entry is kept.
     */
    private static void migrateToV2Defaults(FogConfig cfg) {
        if (cfg == null) return;
        BiomeFogSettings plains = cfg.biomes == null ? null : cfg.biomes.get("minecraft:plains");
        if (plains == null) return;
        if (isLegacyDefault(plains.fogColor, plains.intensity, plains.startDistance, plains.endDistance)) {
            cfg.biomes.put("minecraft:plains", new BiomeFogSettings());
        }
    }

    /**
     * Floats are compared with a 0.0001 tolerance, so 1.00005 still counts as 1.0, while the color
     * must match exactly.
     */
    private static boolean isLegacyDefault(int fogColor, float intensity, float startDistance, float endDistance) {
        return fogColor == 0x59D2EE
                && Math.abs(intensity - 1.0F) < 0.0001F
                && Math.abs(startDistance - 5.0F) < 0.0001F
                && Math.abs(endDistance - 30.0F) < 0.0001F;
    }

    /**
     * A zero sky color is treated as unset and takes the biome's fog color, so a biome with sky
     * 0x000000 and fog 0x88AACC gets sky 0x88AACC; an explicit black sky cannot be told apart from
     * unset here.
     */
    private static void migrateToV3SkyPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) continue;
            if (s.skyColor == 0 && s.fogColor != 0) {
                s.skyColor = s.fogColor;
            }
        }
    }

    /**
     * Non-positive tau values become 2.0; sanitizeAdvanced later holds both to [0.05, 2.0].
     */
    private static void migrateToV4FogAdvanced(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.transitionColorTau <= 0.0F) cfg.transitionColorTau = 2.0F;
        if (cfg.transitionDistanceTau <= 0.0F) cfg.transitionDistanceTau = 2.0F;
    }

    /**
     * A zero cloud color takes the biome's sky color, or white when that is also zero.
     */
    private static void migrateToV8CloudPerBiome(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) continue;
            if (s.cloudColor == 0) {
                s.cloudColor = (s.skyColor != 0) ? s.skyColor : 0xFFFFFF;
            }
        }
    }

    /**
     * A newly created CloudsSettings carries its own defaults, so the method returns without the
     * range check; out-of-range night darkening resets to 0.65.
     */
    private static void migrateToV9CloudNight(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        if (cfg.clouds.nightDarkening < 0.0F || cfg.clouds.nightDarkening > 1.0F) {
            cfg.clouds.nightDarkening = 0.65F;
        }
    }

    /**
     * Runs after the v9 step in the same pass, so a value reset to 0.65 there is raised to 0.82
     * here.
     */
    private static void migrateToV10DarkerCloudNight(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        // Preserve intentionally customized values, but bump known legacy default.
        if (Math.abs(cfg.clouds.nightDarkening - 0.65F) < 0.0001F) {
            cfg.clouds.nightDarkening = 0.82F;
        }
    }

    /**
     * Follows the v10 step, so 0.65 coming from older configs ends at 0.95 after both.
     */
    private static void migrateToV11VeryDarkCloudNight(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        // Preserve intentionally customized values, but bump known v10 default.
        if (Math.abs(cfg.clouds.nightDarkening - 0.82F) < 0.0001F) {
            cfg.clouds.nightDarkening = 0.95F;
        }
    }

    /**
     * Sets the flag even when the config already had it off.
     */
    private static void migrateToV12NightSkyRenderToggle(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sky == null) cfg.sky = new SkySettings();

        // Turn night sky rendering on for all existing configs.
        cfg.sky.renderNightSky = true;
    }

    /**
     * A new CloudsSettings keeps its own default for renderNightClouds; an existing one is forced
     * on.
     */
    private static void migrateToV13NightCloudRenderToggle(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }

        // Restore night cloud visibility for existing configs.
        cfg.clouds.renderNightClouds = true;
    }

    /**
     * Non-positive night fog density in any biome becomes 1.0.
     */
    private static void migrateToV14NightFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) continue;
            if (s.nightFogDensity <= 0.0F) s.nightFogDensity = 1.0F;
        }
    }

    /**
     * Overwrites each biome's density with the global value, clamped the same way as in normalize:
     * a global 0.1 gives each biome 0.2. Existing per-biome values are discarded.
     */
    private static void migrateToV16PerBiomeFogDensity(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;
        float global = cfg.fogDensity;
        if (global < 0.2F) global = 0.2F;
        if (global > 5.0F) global = 5.0F;

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s == null) continue;
            s.fogDensity = global;
        }
    }

    /**
     * A config whose biomes are all disabled, or all null, has each non-null biome turned on; an
     * empty map is left alone.
     */
    private static void migrateToV18BiomeEnabledFlag(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null || cfg.biomes.isEmpty()) return;

        boolean hasEnabledBiome = false;
        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null && s.enabled) {
                hasEnabledBiome = true;
                break;
            }
        }

        // Only migrate lists where nothing is enabled; preserve explicit user choices otherwise.
        if (hasEnabledBiome) return;

        for (BiomeFogSettings s : cfg.biomes.values()) {
            if (s != null) s.enabled = true;
        }
    }

    /**
     * A new StarsSettings is left with its own defaults; otherwise the existing day values are
     * overwritten.
     */
    private static void migrateToV19DayStarsSettings(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.stars == null) {
            cfg.stars = new StarsSettings();
            return;
        }

        // Carry forward legacy single-star controls into the new day-star controls.
        cfg.stars.dayAmount = cfg.stars.amount;
        cfg.stars.dayBrightness = cfg.stars.brightness;
        cfg.stars.dayTwinkle = cfg.stars.twinkle;
    }

    /**
     * Only a non-positive height is replaced; a newly created CloudsSettings keeps its own value.
     */
    private static void migrateToV20StoryCloudHeight(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }

        // Keep newly split Story-mode cloud height slider in a visible default state.
        if (cfg.clouds.storeModeCloudHeight <= 0.0F) {
            cfg.clouds.storeModeCloudHeight = 3.5F;
        }
    }

    /**
     * The four horizon values are reset even when already set.
     */
    private static void migrateToV24SkyBlendTuning(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }

        // Reset new radial-blend tuning to a neutral baseline.
        // Existing strength settings are kept as authored by the user.
        cfg.sky.fogBlendHorizon = 1.0F;
        cfg.sky.fogBlendHorizonRadius = 1.0F;
        cfg.sky.fogBlendHorizonGradient = 1.0F;
        cfg.sky.fogBlendHorizonShift = 0.0F;
    }

    private static void migrateToV25CloudFogColorMix(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }
        // Keep existing behavior unchanged by default when upgrading.
        cfg.clouds.fogColorMixStrength = 0.0F;
    }

    /**
     * sanitize runs here as well as in normalize, so the per-biome copies made by the v27 step
     * start from a sanitized global haze.
     */
    private static void migrateToV26HazeLayer(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.haze == null) {
            cfg.haze = new HazeSettings();
        }
        cfg.haze.sanitize();
    }

    /**
     * Gives each biome lacking haze its own copy of the global haze, or of fresh defaults when the
     * global one is null, so later edits to one biome's haze do not reach other biomes or the
     * global layer. Biomes that already have haze keep it and are only sanitized.
     */
    private static void migrateToV27PerBiomeHaze(FogConfig cfg) {
        if (cfg == null) return;
        HazeSettings template = cfg.haze == null ? new HazeSettings() : cfg.haze;

        if (cfg.biomes != null) {
            for (BiomeFogSettings biome : cfg.biomes.values()) {
                if (biome == null) continue;
                if (biome.haze == null) {
                    biome.haze = template.copy();
                }
                biome.haze.sanitize();
            }
        }
    }

    /**
     * Creates comet settings if absent and sanitizes them.
     */
    private static void migrateToV28Comets(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.comets == null) {
            cfg.comets = new CometSettings();
        }
        cfg.comets.sanitize();
    }

    /**
     * Fills only missing windows, with the same spans normalize uses; the twilight cloud and
     * violet fog and haze windows are filled by their own steps and at the end of normalize.
     */
    private static void migrateToV29DayCycleWindows(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.fogTime == null) cfg.fogTime = new DayCycleWindow(0, 24000);
        if (cfg.nightFogTime == null) cfg.nightFogTime = new DayCycleWindow(11700, 24000);
        if (cfg.hazeTime == null) cfg.hazeTime = new DayCycleWindow(0, 24000);
        if (cfg.nightHazeTime == null) cfg.nightHazeTime = new DayCycleWindow(11700, 23100);
        if (cfg.skyTime == null) cfg.skyTime = new DayCycleWindow(0, 24000);
        if (cfg.twilightSunsetTime == null) cfg.twilightSunsetTime = new DayCycleWindow(11500, 13600);
        if (cfg.twilightSunriseTime == null) cfg.twilightSunriseTime = new DayCycleWindow(22750, 1000);
        if (cfg.violetSunsetTime == null) cfg.violetSunsetTime = new DayCycleWindow(11000, 15500);
        if (cfg.violetSunriseTime == null) cfg.violetSunriseTime = new DayCycleWindow(22000, 24000);
    }

    /**
     * Violet fog inherits the violet sky color when unset (0), else a default; its windows start
     * as copies, not shared references, of the violet sky windows, so changing one does not move
     * the other.
     */
    private static void migrateToV30VioletFog(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.violetFogColor == 0) {
            cfg.violetFogColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x692C8F;
        }
        if (cfg.violetFogSunsetTime == null) {
            cfg.violetFogSunsetTime = (cfg.violetSunsetTime == null)
                    ? new DayCycleWindow(11000, 15500)
                    : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetFogSunriseTime == null) {
            cfg.violetFogSunriseTime = (cfg.violetSunriseTime == null)
                    ? new DayCycleWindow(22000, 24000)
                    : cfg.violetSunriseTime.copy();
        }
    }

    /**
     * Besides the violet haze fields, this step also resets non-positive sun and moon texture
     * scales to 1.0 and wraps their rotations into [0, 360).
     */
    private static void migrateToV31VioletHaze(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.violetHazeColor == 0) {
            cfg.violetHazeColor = cfg.violetSkyColor != 0 ? cfg.violetSkyColor : 0x692C8F;
        }
        if (cfg.violetHazeSunsetTime == null) {
            cfg.violetHazeSunsetTime = (cfg.violetSunsetTime == null)
                    ? new DayCycleWindow(11000, 15500)
                    : cfg.violetSunsetTime.copy();
        }
        if (cfg.violetHazeSunriseTime == null) {
            cfg.violetHazeSunriseTime = (cfg.violetSunriseTime == null)
                    ? new DayCycleWindow(22000, 24000)
                    : cfg.violetSunriseTime.copy();
        }
        if (cfg.sunTextureScale <= 0.0F) cfg.sunTextureScale = 1.0F;
        if (cfg.moonTextureScale <= 0.0F) cfg.moonTextureScale = 1.0F;
        cfg.sunTextureRotation = normalizeDegrees(cfg.sunTextureRotation);
        cfg.moonTextureRotation = normalizeDegrees(cfg.moonTextureRotation);
    }

    /**
     * Writes set rain and thunder colors into the weather override of seven desert, badlands and
     * savanna biomes, creating the biome entry or override when missing and overwriting any colors
     * already there.
     */
    private static void migrateToV32PerBiomeWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;

        applyLockedWeatherOverride(cfg,
                "minecraft:desert",
                0xF4C96A, 0xFFD976, 0xFFF3AB, 0xE6D479,
                0xDCAD62, 0xDFB96B, 0xE6DE89, 0xD5A961);

        applyLockedWeatherOverride(cfg,
                "minecraft:badlands",
                0xF1A766, 0xFFC076, 0xFFE4A8, 0xF1B26D,
                0xDA9B63, 0xE2AA67, 0xE9B772, 0xE6A966);

        applyLockedWeatherOverride(cfg,
                "minecraft:eroded_badlands",
                0xF1A766, 0xFFC076, 0xFFE4A8, 0xF1B26D,
                0xDA9B63, 0xE2AA67, 0xE9B772, 0xE6A966);

        applyLockedWeatherOverride(cfg,
                "minecraft:wooded_badlands",
                0xF1A766, 0xFFC076, 0xFFE4A8, 0xF1B26D,
                0xDA9B63, 0xE2AA67, 0xE9B772, 0xE6A966);

        applyLockedWeatherOverride(cfg,
                "minecraft:savanna",
                0xF4C96A, 0xFFD976, 0xFFF3AB, 0xE6D479,
                0xDCAD62, 0xDFB96B, 0xE6DE89, 0xD5A961);

        applyLockedWeatherOverride(cfg,
                "minecraft:savanna_plateau",
                0xF4C96A, 0xFFD976, 0xFFF3AB, 0xE6D479,
                0xDCAD62, 0xDFB96B, 0xE6DE89, 0xD5A961);

        applyLockedWeatherOverride(cfg,
                "minecraft:windswept_savanna",
                0xF4C96A, 0xFFD976, 0xFFF3AB, 0xE6D479,
                0xDCAD62, 0xDFB96B, 0xE6DE89, 0xD5A961);
    }

    /**
     * The clear layer's multiplier is not set here; normalize later sets all three layers to 4.0
     * regardless.
     */
    private static void migrateToV33SandstormWeatherSettings(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sandstormWeather == null) {
            cfg.sandstormWeather = new SandstormWeatherSettings();
        }
        if (cfg.sandstormWeather.rain != null) {
            cfg.sandstormWeather.rain.heightMult = 4.0F;
        }
        if (cfg.sandstormWeather.thunder != null) {
            cfg.sandstormWeather.thunder.heightMult = 4.0F;
        }
        cfg.sandstormWeather.sanitize();
    }

    /**
     * For configs with clouds on, a night darkening of 1.0 (within 0.0001) is set to 0 and night
     * clouds are turned on; other values are left alone.
     */
    private static void migrateToV36SofterNightVisuals(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
        }

        if (cfg.clouds.enabled && Math.abs(cfg.clouds.nightDarkening - 1.0F) < 0.0001F) {
            cfg.clouds.nightDarkening = 0.0F;
        }
        if (cfg.clouds.enabled && !cfg.clouds.renderNightClouds) {
            cfg.clouds.renderNightClouds = true;
        }
    }

    /**
     * Fills unset second-layer values; the layer height is replaced only when exactly 0, so a
     * negative height is kept, while the other fields replace any non-positive value.
     */
    private static void migrateToV37SecondStoryCloudLayer(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.clouds == null) {
            cfg.clouds = new CloudsSettings();
            return;
        }

        if (cfg.clouds.secondStoreModeCloudHeight <= 0.0F) {
            cfg.clouds.secondStoreModeCloudHeight = 3.5F;
        }
        if (cfg.clouds.secondStoreModeCloudLayerHeight == 0.0F) {
            cfg.clouds.secondStoreModeCloudLayerHeight = 24.0F;
        }
        if (cfg.clouds.secondStoreModeCloudOpacity <= 0.0F) {
            cfg.clouds.secondStoreModeCloudOpacity = 1.0F;
        }
        if (cfg.clouds.secondStoreModeCloudSpeed <= 0.0F) {
            cfg.clouds.secondStoreModeCloudSpeed = 1.0F;
        }
        if (cfg.clouds.secondStoreModeCloudWidth <= 0.0F) {
            cfg.clouds.secondStoreModeCloudWidth = 1.0F;
        }
        if (cfg.clouds.secondStoreModeCloudLength <= 0.0F) {
            cfg.clouds.secondStoreModeCloudLength = 1.0F;
        }
    }

    private static void migrateToV38SandstormFeatureToggles(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sandstormWeather == null) {
            cfg.sandstormWeather = new SandstormWeatherSettings();
        }

        // Preserve prior behavior after introducing explicit tumbleweed/particle/sound toggles.
        cfg.sandstormWeather.tumbleweedEnabled = true;
        cfg.sandstormWeather.particlesEnabled = true;
        cfg.sandstormWeather.soundsEnabled = true;
    }

    /**
     * A newly created SkySettings is left with its own defaults, and an already enabled sky is not
     * checked further.
     */
    private static void migrateToV39EnableDefaultNightSky(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
            return;
        }
        if (cfg.sky.enabled) return;

        // Only enable by default when existing Sky panel values are untouched defaults.
        boolean untouchedSkyDefaults = cfg.sky.renderNightSky
                && Math.abs(cfg.sky.tintStrength - 0.45F) < 0.0001F
                && Math.abs(cfg.sky.nightDarkening - 0.7F) < 0.0001F
                && Math.abs(cfg.sky.fogBlendStrength - 180.0F) < 0.0001F
                && Math.abs(cfg.sky.fogBlendHorizon - 1.0F) < 0.0001F
                && Math.abs(cfg.sky.fogBlendHorizonRadius - 1.0F) < 0.0001F
                && Math.abs(cfg.sky.fogBlendHorizonGradient - 1.0F) < 0.0001F
                && Math.abs(cfg.sky.fogBlendHorizonShift) < 0.0001F;

        if (untouchedSkyDefaults) {
            cfg.sky.enabled = true;
        }
    }

    /**
     * Applied to every older config, overriding any custom value.
     */
    private static void migrateToV40RestoreFullNightSkyDarkening(FogConfig cfg) {
        if (cfg == null) return;
        if (cfg.sky == null) {
            cfg.sky = new SkySettings();
        }
        // Restore full night-sky darkening.
        cfg.sky.nightDarkening = 1.0F;
    }

    private static void migrateToV41SunTextureToggle(FogConfig cfg) {
        if (cfg == null) return;
        // Keep default behavior unchanged for existing users after feature introduction.
        cfg.sunTextureEnabled = true;
    }

    /**
     * Clears only the override of windswept_hills and keeps the biome entry; a config without that
     * biome is unchanged.
     */
    private static void migrateToV45RemoveWindsweptHillsWeatherOverride(FogConfig cfg) {
        if (cfg == null || cfg.biomes == null) return;
        BiomeFogSettings biome = cfg.biomes.get("minecraft:windswept_hills");
        if (biome != null) {
            biome.weatherOverride = null;
        }
    }

    /**
     * cfg.biomes must be non-null; the caller checks it once. Besides the colors, the rain and
     * thunder fog, sky, clouds and haze values are set to 0, night darkening values to 0, and fog
     * start and end set to 50 and 150 for rain and 40 and 90 for thunder, then the override is
     * sanitized.
     */
    private static void applyLockedWeatherOverride(
            FogConfig cfg,
            String biomeId,
            int rainFogColor, int rainSkyColor, int rainCloudColor, int rainHazeColor,
            int thunderFogColor, int thunderSkyColor, int thunderCloudColor, int thunderHazeColor
    ) {
        BiomeFogSettings biome = cfg.biomes.computeIfAbsent(biomeId, ignored -> new BiomeFogSettings());
        if (biome.weatherOverride == null) biome.weatherOverride = new WeatherSettings();

        WeatherSettings weather = biome.weatherOverride;
        weather.rainFogColor = rainFogColor;
        weather.rainSkyColor = rainSkyColor;
        weather.rainCloudColor = rainCloudColor;
        weather.rainHazeColor = rainHazeColor;

        weather.thunderFogColor = thunderFogColor;
        weather.thunderSkyColor = thunderSkyColor;
        weather.thunderCloudColor = thunderCloudColor;
        weather.thunderHazeColor = thunderHazeColor;

        weather.fogNightColorDarkening = 0.0F;
        weather.hazeNightColorDarkening = 0.0F;
        weather.cloudNightColorDarkening = 0.0F;

        weather.rain.fog = 0.0F;
        weather.rain.sky = 0.0F;
        weather.rain.clouds = 0.0F;
        weather.rain.haze = 0.0F;
        weather.rain.fogStart = 50.0F;
        weather.rain.fogEnd = 150.0F;

        weather.thunder.fog = 0.0F;
        weather.thunder.sky = 0.0F;
        weather.thunder.clouds = 0.0F;
        weather.thunder.haze = 0.0F;
        weather.thunder.fogStart = 40.0F;
        weather.thunder.fogEnd = 90.0F;

        weather.sanitize();
    }

    /**
     * Scales outside [0.25, 3.0] are brought back: a non-positive scale becomes 1.0 and other
     * values clamp, so 0.1 gives 0.25 and 4.5 gives 3.0. Rotations wrap into [0, 360) and both tau
     * values clamp to [0.05, 2.0].
     */
    private static void sanitizeAdvanced(FogConfig cfg) {
        if (cfg.sunTextureScale < 0.25F || cfg.sunTextureScale > 3.0F) {
            cfg.sunTextureScale = Mth.clamp(cfg.sunTextureScale <= 0.0F ? 1.0F : cfg.sunTextureScale, 0.25F, 3.0F);
        }
        if (cfg.moonTextureScale < 0.25F || cfg.moonTextureScale > 3.0F) {
            cfg.moonTextureScale = Mth.clamp(cfg.moonTextureScale <= 0.0F ? 1.0F : cfg.moonTextureScale, 0.25F, 3.0F);
        }
        cfg.sunTextureRotation = normalizeDegrees(cfg.sunTextureRotation);
        cfg.moonTextureRotation = normalizeDegrees(cfg.moonTextureRotation);
        if (cfg.transitionColorTau < 0.05F) cfg.transitionColorTau = 0.05F;
        if (cfg.transitionColorTau > 2.0F) cfg.transitionColorTau = 2.0F;
        if (cfg.transitionDistanceTau < 0.05F) cfg.transitionDistanceTau = 0.05F;
        if (cfg.transitionDistanceTau > 2.0F) cfg.transitionDistanceTau = 2.0F;
    }

    /**
     * Overwrites the target fields below from source; both must be non-null. Day-cycle windows,
     * sandstorm weather and wind streaks are copied through copy(). Sky, haze, clouds, stars,
     * comets, weather, saved colors, selected biomes and the biome map are assigned by reference,
     * so target and source share those objects afterwards and edits through either reach both.
     */
    public static void copyInto(FogConfig target, FogConfig source) {
        target.version = source.version;
        target.sodiumFogOcclusionAutoDisabled = source.sodiumFogOcclusionAutoDisabled;
        target.sodiumCloudDistanceAutoSet = source.sodiumCloudDistanceAutoSet;
        target.masterEnabled = source.masterEnabled;
        target.disableTwilightRing = source.disableTwilightRing;
        target.removeSkyInVoid = source.removeSkyInVoid;
        target.twilightColor = source.twilightColor;
        target.twilightFogColor = source.twilightFogColor;
        target.twilightHazeColor = source.twilightHazeColor;
        target.twilightSkyColor = source.twilightSkyColor;
        target.twilightCloudColor = source.twilightCloudColor;
        target.nightSkyColor = source.nightSkyColor;
        target.nightCloudColor = source.nightCloudColor;
        target.globalNightColors = source.globalNightColors;
        target.violetSkyColor = source.violetSkyColor;
        target.violetFogColor = source.violetFogColor;
        target.violetHazeColor = source.violetHazeColor;
        target.fogTime = source.fogTime == null ? null : source.fogTime.copy();
        target.nightFogTime = source.nightFogTime == null ? null : source.nightFogTime.copy();
        target.hazeTime = source.hazeTime == null ? null : source.hazeTime.copy();
        target.nightHazeTime = source.nightHazeTime == null ? null : source.nightHazeTime.copy();
        target.skyTime = source.skyTime == null ? null : source.skyTime.copy();
        target.twilightSunsetTime = source.twilightSunsetTime == null ? null : source.twilightSunsetTime.copy();
        target.twilightSunriseTime = source.twilightSunriseTime == null ? null : source.twilightSunriseTime.copy();
        target.twilightCloudSunsetTime = source.twilightCloudSunsetTime == null ? null : source.twilightCloudSunsetTime.copy();
        target.twilightCloudSunriseTime = source.twilightCloudSunriseTime == null ? null : source.twilightCloudSunriseTime.copy();
        target.violetSunsetTime = source.violetSunsetTime == null ? null : source.violetSunsetTime.copy();
        target.violetSunriseTime = source.violetSunriseTime == null ? null : source.violetSunriseTime.copy();
        target.violetFogSunsetTime = source.violetFogSunsetTime == null ? null : source.violetFogSunsetTime.copy();
        target.violetFogSunriseTime = source.violetFogSunriseTime == null ? null : source.violetFogSunriseTime.copy();
        target.violetHazeSunsetTime = source.violetHazeSunsetTime == null ? null : source.violetHazeSunsetTime.copy();
        target.violetHazeSunriseTime = source.violetHazeSunriseTime == null ? null : source.violetHazeSunriseTime.copy();
        target.sunTextureScale = source.sunTextureScale;
        target.moonTextureScale = source.moonTextureScale;
        target.sunTextureRotation = source.sunTextureRotation;
        target.moonTextureRotation = source.moonTextureRotation;
        target.sunTextureEnabled = source.sunTextureEnabled;
        target.fogDensity = source.fogDensity;
        target.hazeYOffset = source.hazeYOffset;
        target.airHazeEnabled = source.airHazeEnabled;
        target.transitionColorTau = source.transitionColorTau;
        target.transitionDistanceTau = source.transitionDistanceTau;
        target.debugBiomeOnly = source.debugBiomeOnly;
        target.resourcePackPromptSeenFingerprint = source.resourcePackPromptSeenFingerprint;
        // From here the assignments share the source's objects rather than copying them, apart
        // from sandstorm weather and wind streaks.
        target.sky = source.sky;
        target.haze = source.haze;
        target.clouds = source.clouds;
        target.stars = source.stars;
        target.comets = source.comets;
        target.weather = source.weather;
        target.sandstormWeather = source.sandstormWeather == null ? null : source.sandstormWeather.copy();
        target.windStreaks = source.windStreaks == null ? null : source.windStreaks.copy();
        target.savedColors = source.savedColors;
        target.selectedBiomes = source.selectedBiomes;
        target.biomes = source.biomes;
    }
}
