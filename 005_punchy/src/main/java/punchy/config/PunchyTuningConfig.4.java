package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import punchy.client.render.ToolTuning;
import punchy.client.tuning.TuningProfileManager;

public final class PunchyTuningConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Identifier DEFAULTS_ID = Identifier.fromNamespaceAndPath("punchy", "default_tuning.json");
    private static Data INITIAL_STATE;
    // Resource-based defaults only: default_tuning.json + compat profiles.
    private static Data DEFAULTS_RESOURCE_STATE = null;

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations = null;
        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups = null;
    }

    public static final class PhysicsEntry {
        public String name;
        public Float limitDeg;
        public Float limitDegUp;
        public Float limitDegDown;
        public Float force;
        public Float speed;
        public Float cameraSens;
        public Float gravity;
        public Float motionSens;
        public Boolean invert;
        public Boolean handSpace;
        public Boolean enableCreaturePhysics;
    }

    @SuppressWarnings("unused")
    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }
    private static final class CompatResourceEntry {
        final Identifier id;
        final String profile;
        final Resource resource;
        final int packPriority;
        final int discoveryOrder;
        final int stackOrder;

        CompatResourceEntry(Identifier id, String profile, Resource resource, int packPriority, int discoveryOrder, int stackOrder) {
            this.id = id;
            this.profile = profile;
            this.resource = resource;
            this.packPriority = packPriority;
            this.discoveryOrder = discoveryOrder;
            this.stackOrder = stackOrder;
        }
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static MixCatalog MIX_CATALOG = new MixCatalog();
    private static Set<String> MIX_COMPAT_OPTION_IDS = new LinkedHashSet<>();
    private static Set<String> MIX_PUNCHY_OPTION_IDS = new LinkedHashSet<>();

    public static void loadAndApply(ResourceManager resourceManager) {
        try {
            // Глобальная инвалидация кэша: сработает при смене профиля/режима/рел.паков
            invalidateSelectedResourcePackCache();
            clearGroupsRegistry();
            resetAllTunings();
            DEFAULTS_RESOURCE_STATE = null;

            JsonObject activeProfileJson = null;
            Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
            if (activeProfile != null && Files.isRegularFile(activeProfile)) {
                try (FileReader reader = new FileReader(activeProfile.toFile())) {
                    JsonElement el = GSON.fromJson(reader, JsonElement.class);
                    if (el != null && el.isJsonObject()) activeProfileJson = el.getAsJsonObject();
                }
            }

            Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
            List<CompatResourceEntry> compatEntries = collectCompatResourceEntries(resourceManager, compatResources);
            Set<Identifier> compatIds = compatResources.keySet();
            Set<String> compatOptionIds = resolveMixCompatOptionIds(compatEntries);
            Data baseData = buildBaseDefaults(resourceManager, compatEntries);
            DEFAULTS_RESOURCE_STATE = copyData(baseData);
            if (baseData != null) {
                if (baseData.customGroups != null) {
                    for (CustomGroupDefinition g : baseData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(baseData));
            }

            Data activeProfileData = parseData(activeProfileJson);
            if (activeProfileData != null) {
                if (activeProfileData.customGroups != null) {
                    for (CustomGroupDefinition g : activeProfileData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(activeProfileData));
                saveData(activeProfileData);
            }

            MIX_COMPAT_OPTION_IDS = compatOptionIds;
            MIX_PUNCHY_OPTION_IDS = discoverPunchyOptionIds(resourceManager, compatIds);
            MIX_CATALOG = buildMixCatalog(resourceManager, discoverCompatProfilesFromResourcePacks(resourceManager));
            applyMixSelections();
            reapplyActiveProfileSpecificTransforms(activeProfileData);
            rememberBaseline();
            INITIAL_STATE = captureCurrent();

        } catch (Exception ignored) {
        }
    }

    /**
     * Быстрое применение базовых дефолтов без опроса Mix-совместимости.
     */
    public static void applyLoadedDefaultsOnly() {
        try {
            clearGroupsRegistry();
            resetAllTunings();
            if (DEFAULTS_RESOURCE_STATE != null) {
                Data defaults = copyData(DEFAULTS_RESOURCE_STATE);
                if (defaults != null && defaults.customGroups != null) {
                    for (CustomGroupDefinition g : defaults.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(defaults);
            }
            // Применяем выбор Mix (в том числе "disabled") даже в fast-path.
            applyMixSelections();
            rememberBaseline();
            INITIAL_STATE = captureCurrent();
        } catch (Exception ignored) {
        }
    }

    /**
     * Быстрое переключение профиля без полного resource-oriented reload.
     * Применяет только защищённые resource-defaults и активный JSON-профиль + Mix-selection.
     */
    public static boolean applyProfileFromFileLight(Path profileFile) {
        if (profileFile == null || !Files.isRegularFile(profileFile)) return false;
        try {
            applyLoadedDefaultsOnly();
            Data activeProfileData = readDataFile(profileFile);
            if (activeProfileData != null) {
                if (activeProfileData.customGroups != null) {
                    for (CustomGroupDefinition g : activeProfileData.customGroups) {
                        if (g != null && g.name != null && g.items != null) {
                            REGISTRY_CUSTOM_GROUPS.put(g.name, g.items);
                        }
                    }
                }
                applyData(copyData(activeProfileData));
                reapplyActiveProfileSpecificTransforms(activeProfileData);
            }
            rememberBaseline();
            INITIAL_STATE = captureCurrent();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Применяет только Mix совместимость поверх уже загруженных данных.
     */
    public static void applyMixSelectionsOnly() {
        try {
            applyMixSelections();
        } catch (Exception ignored) {
        }
    }

    private static JsonObject loadDefaultsJsonFromResource(ResourceManager resourceManager) {
        if (resourceManager == null) return null;
        try {
            Resource resource = resourceManager.getResourceOrThrow(DEFAULTS_ID);
            try (InputStream input = resource.open();
                 InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonElement el = GSON.fromJson(reader, JsonElement.class);
                if (el != null && el.isJsonObject()) return el.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Data buildBaseDefaults(ResourceManager resourceManager, List<CompatResourceEntry> compatEntries) {
        Data resourceDefaults = parseData(loadDefaultsJsonFromResource(resourceManager));
        Data mergedCompat = buildMergedCompatOverlay(compatEntries);
        return mergeData(copyData(resourceDefaults), copyData(mergedCompat));
    }

    private static boolean isPunchyDefaultPackId(String packId) {
        if (packId == null || packId.isBlank()) return false;
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return "punchy".equals(normalized)
                || normalized.startsWith("punchy:")
                || normalized.endsWith(":punchy")
                || normalized.endsWith("/punchy")
                || normalized.endsWith("\\punchy")
                || "builtin/punchy".equals(normalized)
                || "builtin\\punchy".equals(normalized);
    }

    private static Data parseData(JsonObject json) {
        return json == null ? null : GSON.fromJson(json, Data.class);
    }

    private static JsonObject deepMergeJson(JsonObject base, JsonObject overlay) {
        if (base == null) return overlay == null ? null : overlay.deepCopy();
        JsonObject merged = base.deepCopy();
        if (overlay == null) return merged;

        for (Map.Entry<String, JsonElement> entry : overlay.entrySet()) {
            JsonElement overlayValue = entry.getValue();
            if (overlayValue == null || overlayValue.isJsonNull()) {
                merged.add(entry.getKey(), JsonNull.INSTANCE);
                continue;
            }

            JsonElement baseValue = merged.get(entry.getKey());
            if (baseValue != null && baseValue.isJsonObject() && overlayValue.isJsonObject()) {
                merged.add(entry.getKey(), deepMergeJson(baseValue.getAsJsonObject(), overlayValue.getAsJsonObject()));
            } else {
                merged.add(entry.getKey(), overlayValue.deepCopy());
            }
        }

        return merged;
    }

    private static PhysicsEntry resolvePhysicsEntry(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                final String name = element.getAsString();
                if (name == null || name.isBlank()) return null;
                PhysicsEntry entry = new PhysicsEntry();
                entry.name = name;
                return entry;
            }
            if (element.isJsonObject()) {
                PhysicsEntry entry = GSON.fromJson(element, PhysicsEntry.class);
                if (entry != null && entry.name != null && entry.name.isBlank()) {
                    entry.name = null;
                }
                return entry;
            }
            if (element.isJsonArray()) {
                // First element that resolves to a named entry wins.
                for (JsonElement entryElement : element.getAsJsonArray()) {
                    PhysicsEntry resolved = resolvePhysicsEntry(entryElement);
                    if (resolved != null && resolved.name != null && !resolved.name.isBlank()) {
                        return resolved;
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    private static ToolTuning.PhysicsMode resolvePhysicsMode(PhysicsEntry entry) {
        if (entry == null || entry.name == null || entry.name.isBlank()) {
            return null;
        }
        try {
            return ToolTuning.PhysicsMode.valueOf(entry.name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static ToolTuning.PhysicsSettings resolvePhysicsSettings(PhysicsEntry entry) {
        if (entry == null) return null;
        ToolTuning.PhysicsSettings settings = new ToolTuning.PhysicsSettings();
        boolean hasValue = false;

        if (entry.limitDeg != null) {
            settings.limitDeg = entry.limitDeg;
            hasValue = true;
        }
        if (entry.limitDegUp != null) {
            settings.limitDegUp = entry.limitDegUp;
            hasValue = true;
        }
        if (entry.limitDegDown != null) {
            settings.limitDegDown = entry.limitDegDown;
            hasValue = true;
        }
        if (entry.force != null) {
            settings.force = entry.force;
            hasValue = true;
        }
        if (entry.speed != null) {
            settings.speed = entry.speed;
            hasValue = true;
        }
        if (entry.cameraSens != null) {
            settings.cameraSens = entry.cameraSens;
            hasValue = true;
        }
        if (entry.gravity != null) {
            settings.gravity = entry.gravity;
            hasValue = true;
        }
        if (entry.motionSens != null) {
            settings.motionSens = entry.motionSens;
            hasValue = true;
        }
        if (entry.invert != null) {
            settings.invert = entry.invert;
            hasValue = true;
        }
        if (entry.handSpace != null) {
            settings.handSpace = entry.handSpace;
            hasValue = true;
        }
        if (entry.enableCreaturePhysics != null) {
            settings.enableCreaturePhysics = entry.enableCreaturePhysics;
            hasValue = true;
        }

        return hasValue ? settings : null;
    }

    private static void applyData(Data data) {
        applyData(data, true);
    }

}
