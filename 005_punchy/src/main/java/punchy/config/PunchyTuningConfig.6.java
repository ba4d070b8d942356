package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import punchy.Punchy;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data BASELINE_STATE;
    private static Data INITIAL_STATE;
    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class Data {
        // Group name -> group entry
        public Map<String, GroupEntry> item = new HashMap<>();

        // Optional global animation definitions saved with the tuning file.
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations;

        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;

        // Proxy mode tuning data
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();

        // Specific item tuning: item id -> overrides
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();

        // Custom groups
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    private static void expandPatternMatchingEntries(Data data) {
        if (data == null || data.item == null || data.item.isEmpty()) return;
        if (data.itemSpecific == null) data.itemSpecific = new LinkedHashMap<>();

        List<Map.Entry<String, GroupEntry>> patterns = new ArrayList<>();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            GroupEntry group = entry.getValue();
            if (group == null) continue;
            if (group.patternMatching == null || group.patternMatching.isBlank()) continue;
            patterns.add(entry);
        }

        patterns.sort(Comparator
                .comparingInt((Map.Entry<String, GroupEntry> e) -> e.getValue().patternMatching.trim().length()).reversed()
                .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER));

        for (Map.Entry<String, GroupEntry> patternEntry : patterns) {
            String pattern = patternEntry.getValue().patternMatching.trim().toLowerCase(java.util.Locale.ROOT);
            VanillaFirstPersonItemLayer.ToolKind kind = resolvePatternKind(patternEntry.getKey());
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
                if (itemId == null || item == null) continue;
                if (!patternMatchesItem(pattern, itemId, item)) continue;
                String itemKey = itemId.toString();
                if (data.itemSpecific.containsKey(itemKey)) continue; // Specific entries take precedence.
                data.itemSpecific.put(itemKey, patternEntryToSpecific(patternEntry.getValue(), kind));
            }
        }
    }

    private static VanillaFirstPersonItemLayer.ToolKind resolvePatternKind(String key) {
        if (key != null) {
            try {
                return VanillaFirstPersonItemLayer.ToolKind.valueOf(key.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
    }

    private static boolean patternMatchesItem(String pattern, Identifier itemId, Item item) {
        if (pattern == null || pattern.isBlank() || itemId == null || item == null) return false;
        String id = itemId.toString().toLowerCase(java.util.Locale.ROOT);
        String path = itemId.getPath().toLowerCase(java.util.Locale.ROOT);
        String translationKey = item.getDescriptionId().toLowerCase(java.util.Locale.ROOT);
        String displayName = new ItemStack(item).getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
        return id.contains(pattern)
                || path.contains(pattern)
                || translationKey.contains(pattern)
                || displayName.contains(pattern);
    }

    private static SpecificEntry patternEntryToSpecific(GroupEntry group, VanillaFirstPersonItemLayer.ToolKind kind) {
        SpecificEntry specific = new SpecificEntry();
        specific.kind = kind == null ? null : kind.name();
        specific.physics = group.physics;
        specific.disableSprintLateralTilt = group.disableSprintLateralTilt;
        specific.keepArmTuning = group.keepArmTuning;
        specific.keepTriggerArmTuning = group.keepTriggerArmTuning;
        specific.keepArmTuningL = group.keepArmTuningL;
        specific.keepArmTuningR = group.keepArmTuningR;
        specific.transforms = group.transforms;
        specific.armTransforms = group.armTransforms;
        specific.customAnimation = group.customAnimation;
        specific.customItemAnimations = group.customItemAnimations;
        specific.disableWalkOnWater = group.disableWalkOnWater;
        specific.disableDryOut = group.disableDryOut;
        specific.disableSwiming = group.disableSwiming;
        specific.particleEmitters = group.particleEmitters;
        specific.particle = group.particle;
        specific.particles = group.particles;
        specific.particleEffects = group.particleEffects;
        specific.particleEmission = group.particleEmission;
        specific.betterCombat = group.betterCombat;
        return specific;
    }

    private static void applyChestProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            ChestProxyTuning.Kind kind = parseChestProxyKind(entry.getKey());
            if (kind == null) continue;
            ChestProxyTuning.Profile profile = entry.getValue().toChestProxy();
            ChestProxyTuning.apply(kind, profile);
        }
    }

    private static void applyFluidProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FluidProxyTuning.Kind kind = parseFluidProxyKind(entry.getKey());
            if (kind == null) continue;
            FluidProxyTuning.Profile profile = entry.getValue().toFluidProxy();
            FluidProxyTuning.apply(kind, profile);
        }
    }

    private static void applyEnchantParticleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            EnchantParticleProxySide side = parseEnchantParticleProxySide(entry.getKey());
            EnchantParticleProxyTuning.Kind kind = parseEnchantParticleProxyKind(entry.getKey());
            if (kind == null) continue;
            EnchantParticleProxyTuning.Profile profile = entry.getValue().toEnchantParticleProxy();
            if (side == EnchantParticleProxySide.LEFT) {
                EnchantParticleProxyTuning.apply(kind, true, profile);
            } else if (side == EnchantParticleProxySide.RIGHT) {
                EnchantParticleProxyTuning.apply(kind, false, profile);
            } else {
                EnchantParticleProxyTuning.apply(kind, false, profile);
                EnchantParticleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyPaddleProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            PaddleProxySide side = parsePaddleProxySide(entry.getKey());
            PaddleProxyTuning.Kind kind = parsePaddleProxyKind(entry.getKey());
            if (kind == null) continue;
            PaddleProxyTuning.Profile profile = entry.getValue().toPaddleProxy();
            if (side == PaddleProxySide.LEFT) {
                PaddleProxyTuning.apply(kind, true, profile);
            } else if (side == PaddleProxySide.RIGHT) {
                PaddleProxyTuning.apply(kind, false, profile);
            } else {
                PaddleProxyTuning.apply(kind, false, profile);
                PaddleProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static void applyFishingLineProxy(Map<String, Pose> proxyData) {
        if (proxyData == null) return;
        for (Map.Entry<String, Pose> entry : proxyData.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            FishingLineProxySide side = parseFishingLineProxySide(entry.getKey());
            FishingLineProxyTuning.Kind kind = parseFishingLineProxyKind(entry.getKey());
            if (kind == null) continue;
            FishingLineProxyTuning.Profile profile = entry.getValue().toFishingLineProxy();
            if (side == FishingLineProxySide.LEFT) {
                FishingLineProxyTuning.apply(kind, true, profile);
            } else if (side == FishingLineProxySide.RIGHT) {
                FishingLineProxyTuning.apply(kind, false, profile);
            } else {
                FishingLineProxyTuning.apply(kind, false, profile);
                FishingLineProxyTuning.apply(kind, true, profile);
            }
        }
    }

    private static Map<String, Pose> captureChestProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.Profile profile = ChestProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(java.util.Locale.ROOT), Pose.fromChestProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureFluidProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.Profile profile = FluidProxyTuning.get(kind);
            if (profile == null) continue;
            out.put(kind.name().toLowerCase(java.util.Locale.ROOT), Pose.fromFluidProxy(profile));
        }
        return out;
    }

    private static Map<String, Pose> captureEnchantParticleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.Profile right = EnchantParticleProxyTuning.get(kind, false);
            EnchantParticleProxyTuning.Profile left = EnchantParticleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromEnchantParticleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromEnchantParticleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> capturePaddleProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.Profile right = PaddleProxyTuning.get(kind, false);
            PaddleProxyTuning.Profile left = PaddleProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromPaddleProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromPaddleProxy(left));
        }
        return out;
    }

    private static Map<String, Pose> captureFishingLineProxy() {
        Map<String, Pose> out = new HashMap<>();
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.Profile right = FishingLineProxyTuning.get(kind, false);
            FishingLineProxyTuning.Profile left = FishingLineProxyTuning.get(kind, true);
            if (right != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_right", Pose.fromFishingLineProxy(right));
            if (left != null) out.put(kind.name().toLowerCase(java.util.Locale.ROOT) + "_left", Pose.fromFishingLineProxy(left));
        }
        return out;
    }

    private static ChestProxyTuning.Kind parseChestProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        return switch (key) {
            case "boat" -> ChestProxyTuning.Kind.BOAT;
            case "raft" -> ChestProxyTuning.Kind.RAFT;
            case "minecart" -> ChestProxyTuning.Kind.MINECART;
            default -> null;
        };
    }

    private static FluidProxyTuning.Kind parseFluidProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        return switch (key) {
            case "water" -> FluidProxyTuning.Kind.WATER;
            case "lava" -> FluidProxyTuning.Kind.LAVA;
            case "milk" -> FluidProxyTuning.Kind.MILK;
            default -> null;
        };
    }

    private static EnchantParticleProxyTuning.Kind parseEnchantParticleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "book" -> EnchantParticleProxyTuning.Kind.BOOK;
            default -> null;
        };
    }

    private static PaddleProxyTuning.Kind parsePaddleProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "boat" -> PaddleProxyTuning.Kind.BOAT;
            case "raft" -> PaddleProxyTuning.Kind.RAFT;
            default -> null;
        };
    }

    private static FishingLineProxyTuning.Kind parseFishingLineProxyKind(String raw) {
        if (raw == null) return null;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_right")) key = key.substring(0, key.length() - "_right".length());
        else if (key.endsWith("_left")) key = key.substring(0, key.length() - "_left".length());
        return switch (key) {
            case "rod", "fishing_rod" -> FishingLineProxyTuning.Kind.ROD;
            default -> null;
        };
    }

    private enum PaddleProxySide {
        LEFT, RIGHT, BOTH
    }

    private static PaddleProxySide parsePaddleProxySide(String raw) {
        if (raw == null) return PaddleProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return PaddleProxySide.LEFT;
        if (key.endsWith("_right")) return PaddleProxySide.RIGHT;
        return PaddleProxySide.BOTH;
    }

    private enum FishingLineProxySide {
        LEFT, RIGHT, BOTH
    }

    private static FishingLineProxySide parseFishingLineProxySide(String raw) {
        if (raw == null) return FishingLineProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return FishingLineProxySide.LEFT;
        if (key.endsWith("_right")) return FishingLineProxySide.RIGHT;
        return FishingLineProxySide.BOTH;
    }

    private enum EnchantParticleProxySide {
        LEFT, RIGHT, BOTH
    }

    private static EnchantParticleProxySide parseEnchantParticleProxySide(String raw) {
        if (raw == null) return EnchantParticleProxySide.BOTH;
        String key = raw.toLowerCase(java.util.Locale.ROOT);
        if (key.endsWith("_left")) return EnchantParticleProxySide.LEFT;
        if (key.endsWith("_right")) return EnchantParticleProxySide.RIGHT;
        return EnchantParticleProxySide.BOTH;
    }

    public static void saveCurrent() {
        try {
            Data data = captureCurrent();

            // Session helper contains only the changes since the initial state.
            if (INITIAL_STATE != null) {
                Data sessionDelta = computeDelta(INITIAL_STATE, data);
                sessionDelta.globalItem = null;
                sessionDelta.globalArm = null;
                sessionDelta.armMesh = null;
                saveHelperData(sessionDelta);
            }

            String compatTarget = Punchy.ACTIVE_COMPAT_EDIT_TARGET;
            if (compatTarget == null || compatTarget.isBlank()) {
                Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
                if (activeProfile != null) {
                    saveCurrentProfileDeltaToFile(activeProfile);
                } else {
                    // Fallback when no profile file is available.
                    Data toSave = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, data) : data;
                    saveData(toSave);
                }
                BASELINE_STATE = data;
            } else {
                // Compat mode saves the delta against the baseline.
                Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, data) : data;
                saveCompatData(compatTarget, toSave);
            }
        } catch (Exception ignore) {
        }
    }

    public static boolean saveCurrentDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave = BASELINE_STATE != null ? computeDelta(BASELINE_STATE, current) : current;
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            INITIAL_STATE = copyData(current);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean saveCurrentProfileDeltaToFile(Path targetFile) {
        if (targetFile == null) return false;
        try {
            Data current = captureCurrent();
            Data toSave = buildProfileSaveData(targetFile, current);
            if (toSave == null) toSave = new Data();
            pruneEmptyCollections(toSave);

            Path parent = targetFile.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (FileWriter writer = new FileWriter(targetFile.toFile())) {
                GSON.toJson(toSave, writer);
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private static Data buildProfileSaveData(Path targetFile, Data current) {
        Data sessionDelta = INITIAL_STATE != null ? computeDelta(INITIAL_STATE, current) : copyData(current);
        if (sessionDelta == null) sessionDelta = new Data();

        Data mergedProfile = mergeData(readDataFile(targetFile), copyData(sessionDelta));
        if (mergedProfile == null) mergedProfile = new Data();

        // Without a defaults resource, the merged profile is stored as is.
        if (DEFAULTS_RESOURCE_STATE == null) {
            pruneEmptyCollections(mergedProfile);
            return mergedProfile;
        }

        Data effective = mergeData(copyData(DEFAULTS_RESOURCE_STATE), copyData(mergedProfile));
        Data canonical = computeDelta(DEFAULTS_RESOURCE_STATE, effective);
        if (canonical == null) canonical = new Data();

        // Item-specific entries of the merged profile are kept whole rather than diffed.
        if (mergedProfile.itemSpecific != null && !mergedProfile.itemSpecific.isEmpty()) {
            canonical.itemSpecific = copySpecificMapForProfile(mergedProfile.itemSpecific);
        }

        pruneEmptyCollections(canonical);
        return canonical;
    }

    private static Map<String, SpecificEntry> copySpecificMapForProfile(Map<String, SpecificEntry> source) {
        if (source == null || source.isEmpty()) return null;
        Map<String, SpecificEntry> copy = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : source.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            copy.put(entry.getKey(), copySpecificEntryForProfile(entry.getValue()));
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Data readDataFile(Path file) {
        if (file == null || !Files.isRegularFile(file)) return null;
        try (FileReader reader = new FileReader(file.toFile())) {
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignore) {
            return null;
        }
    }
}
