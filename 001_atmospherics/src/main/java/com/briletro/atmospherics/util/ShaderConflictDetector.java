/*
 * Finds which mod or resource pack supplies the vanilla cloud and sky shader files this mod relies
 * on, so that conflicts can be reported and logged. getActiveConflicts reads the client's resource
 * manager and checks each feature's shader files in turn. The first source that is not this mod
 * becomes a ShaderConflict, classed as a mod, a resource pack or unknown. Every public query
 * rebuilds this list from the current resources, and nothing is cached between calls.
 */
package com.briletro.atmospherics.util;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ShaderConflictDetector {
    private static final String MOD_ID = "atmospherics";
    private static final Identifier CLOUD_SHADER_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/rendertype_clouds.vsh");
    private static final Identifier CLOUD_INCLUDE_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/include/mcsm.glsl");
    private static final Identifier SKY_VERTEX_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.vsh");
    private static final Identifier SKY_FRAGMENT_ID = Identifier.fromNamespaceAndPath("minecraft", "shaders/core/sky.fsh");

    /**
     * These mods are checked first for story clouds, so that a match reports the mod itself rather
     * than whatever pack id supplies the file.
     */
    private static final String[] KNOWN_STORY_CLOUD_CONFLICT_MODS = new String[] { "bedrockify" };

    private ShaderConflictDetector() {
    }

    public static List<ShaderConflict> getActiveConflicts() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return List.of();
        }

        ResourceManager manager = client.getResourceManager();
        List<ShaderConflict> conflicts = new ArrayList<>();

        // A known mod takes precedence for story clouds: when a listed mod is loaded and its id
        // appears in the source of either cloud file, the generic check is skipped for this
        // feature.
        String knownStoryConflict = getKnownConflictMod(manager, KNOWN_STORY_CLOUD_CONFLICT_MODS, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        if (knownStoryConflict != null) {
            conflicts.add(toKnownModConflict(Feature.STORY_CLOUDS, knownStoryConflict));
        } else {
            addConflictIfPresent(conflicts, Feature.STORY_CLOUDS, manager, CLOUD_SHADER_ID, CLOUD_INCLUDE_ID);
        }

        // The cloud vertex shader is checked again on its own, so one overriding source can be
        // reported under both STORY_CLOUDS and CLOUD_SHADER.
        addConflictIfPresent(conflicts, Feature.CLOUD_SHADER, manager, CLOUD_SHADER_ID);
        addConflictIfPresent(conflicts, Feature.SKY_SHADER, manager, SKY_VERTEX_ID, SKY_FRAGMENT_ID);

        return conflicts;
    }

    /**
     * getActiveConflicts adds at most one entry per feature, so the first STORY_CLOUDS match is
     * the only one; null means none was found.
     */
    public static ShaderConflict getStoryCloudConflict() {
        for (ShaderConflict conflict : getActiveConflicts()) {
            if (conflict.feature == Feature.STORY_CLOUDS) {
                return conflict;
            }
        }
        return null;
    }

    public static int getConflictCount() {
        return getActiveConflicts().size();
    }

    /**
     * Logs where each of the four tracked shader files currently comes from, whether or not it
     * counts as a conflict.
     */
    public static void logDiagnostics() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getResourceManager() == null) {
            return;
        }

        ResourceManager manager = client.getResourceManager();
        AtmosphericsClient.logShaderDiagnostic(CLOUD_SHADER_ID, getResourceSource(manager, CLOUD_SHADER_ID));
        AtmosphericsClient.logShaderDiagnostic(CLOUD_INCLUDE_ID, getResourceSource(manager, CLOUD_INCLUDE_ID));
        AtmosphericsClient.logShaderDiagnostic(SKY_VERTEX_ID, getResourceSource(manager, SKY_VERTEX_ID));
        AtmosphericsClient.logShaderDiagnostic(SKY_FRAGMENT_ID, getResourceSource(manager, SKY_FRAGMENT_ID));
    }

    public static Component featureLabel(Feature feature) {
        // The switch is exhaustive over Feature, so adding a constant needs a new case and a
        // translation key.
        MutableComponent component = switch (feature) {
            case STORY_CLOUDS -> Component.translatable("screen.ambientfog.conflict.feature.story_clouds");
            case CLOUD_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.cloud_shader");
            case SKY_SHADER -> Component.translatable("screen.ambientfog.conflict.feature.sky_shader");
        };
        return component;
    }

    /**
     * Only the first file in ids whose source is not this mod is classified, and later files are
     * not inspected. A mod-id match wins over the resource pack heuristics, and any other source
     * becomes UNKNOWN with the raw source as its name.
     */
    private static void addConflictIfPresent(List<ShaderConflict> conflicts, Feature feature, ResourceManager manager, Identifier... ids) {
        String offendingSource = null;
        for (Identifier id : ids) {
            String source = getResourceSource(manager, id);
            if (!isAtmosphericsSource(source)) {
                offendingSource = source;
                break;
            }
        }

        if (offendingSource == null) {
            return;
        }

        String modName = resolveModNameBySource(offendingSource);
        if (modName != null) {
            conflicts.add(new ShaderConflict(feature, ConflictType.MOD, modName, offendingSource));
            return;
        }

        if (isResourcePackSource(offendingSource)) {
            conflicts.add(new ShaderConflict(feature, ConflictType.RESOURCE_PACK, extractResourcePackName(offendingSource), offendingSource));
            return;
        }

        conflicts.add(new ShaderConflict(feature, ConflictType.UNKNOWN, offendingSource, offendingSource));
    }

    /**
     * The name is the mod's display name when Fabric has a container for the id, or else the id
     * itself; the id also serves as the source.
     */
    private static ShaderConflict toKnownModConflict(Feature feature, String modId) {
        return new ShaderConflict(
            feature,
            ConflictType.MOD,
            FabricLoader.getInstance().getModContainer(modId).map(container -> container.getMetadata().getName()).orElse(modId),
            modId
        );
    }

    /**
     * Returns the first loaded mod in the list whose lowercased id is a substring of either file's
     * lowercased source.
     */
    private static String getKnownConflictMod(ResourceManager manager, String[] modIds, Identifier... ids) {
        for (String modId : modIds) {
            if (!FabricLoader.getInstance().isModLoaded(modId)) {
                continue;
            }

            for (Identifier id : ids) {
                String source = getResourceSource(manager, id);
                if (source == null) {
                    continue;
                }

                String normalized = source.toLowerCase();
                if (normalized.contains(modId.toLowerCase())) {
                    return modId;
                }
            }
        }

        return null;
    }

    /**
     * A file absent from every pack yields the literal "missing", which isAtmosphericsSource
     * rejects, so an absent file is also reported as a conflict.
     */
    private static String getResourceSource(ResourceManager manager, Identifier id) {
        return manager.getResource(id)
            .map(ShaderConflictDetector::describeResourceSource)
            .orElse("missing");
    }

    /**
     * Prefers the pack id, and falls back to the resource's toString when the id is null, blank or
     * reading it throws.
     */
    private static String describeResourceSource(Resource resource) {
        try {
            String packId = resource.sourcePackId();
            if (packId != null && !packId.isBlank()) {
                return packId;
            }
        } catch (Throwable ignored) {
        }

        return resource.toString();
    }

    /**
     * Any source containing the mod id counts as this mod's, including longer pack ids that merely
     * include it.
     */
    private static boolean isAtmosphericsSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }

        return source.equals(MOD_ID) || source.contains(MOD_ID);
    }

    private static String resolveModNameBySource(String source) {
        if (source == null || source.isBlank()) {
            return null;
        }

        String normalized = source.toLowerCase();
        // Returns the first mod, in loader order, whose lowercased id is a substring of the
        // source, so a short id can match inside a longer source.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String modId = mod.getMetadata().getId();
            if (modId == null || modId.isBlank()) {
                continue;
            }

            String idLower = modId.toLowerCase();
            if (normalized.equals(idLower) || normalized.contains(idLower)) {
                return mod.getMetadata().getName();
            }
        }

        return null;
    }

    private static boolean isResourcePackSource(String source) {
        if (source == null || source.isBlank()) {
            return false;
        }

        String s = source.toLowerCase();
        // These are name-based guesses: a path-like "file/" or "file\" prefix, a ".zip" anywhere,
        // the word "resourcepack", or a "server/" prefix.
        return s.startsWith("file/")
            || s.startsWith("file\\")
            || s.contains(".zip")
            || s.contains("resourcepack")
            || s.startsWith("server/");
    }

    /**
     * Keeps the part after the last slash and drops a ".zip" suffix: "file\\Foo.zip" becomes
     * "file/Foo.zip", then "Foo.zip", then "Foo". A trailing slash keeps the whole string, as does
     * a bare ".zip".
     */
    private static String extractResourcePackName(String source) {
        if (source == null || source.isBlank()) {
            return "unknown";
        }

        String normalized = source.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String tail = slash >= 0 && slash + 1 < normalized.length() ? normalized.substring(slash + 1) : normalized;

        if (tail.endsWith(".zip") && tail.length() > 4) {
            tail = tail.substring(0, tail.length() - 4);
        }

        return tail.isBlank() ? source : tail;
    }

    public enum Feature {
        STORY_CLOUDS,
        CLOUD_SHADER,
        SKY_SHADER
    }

    public enum ConflictType {
        MOD,
        RESOURCE_PACK,
        UNKNOWN
    }

    /**
     * The name is display text (a mod name, pack name or raw source), while source is the raw pack
     * id or, for known mods, the mod id.
     */
    public record ShaderConflict(Feature feature, ConflictType type, String name, String source) {
    }
}
