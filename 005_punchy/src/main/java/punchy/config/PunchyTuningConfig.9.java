package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.resources.Identifier;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data BASELINE_STATE; // Reference for minimal baseline tracking

    // ----------------------
    // DTOs
    // ----------------------
    public static final class SideSet {
        public Pose right, left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();

        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
        public List<CustomAnimationEntry> default_animations;

        public Map<String, SideSet> armMesh = new HashMap<>();

        public SideSet globalItem;
        public SideSet globalArm;
        public EmptyHandEntry emptyHand;

        // Proxy transforms keyed by proxy name
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();

        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();

        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }

    /** True when a resolved specific entry carries no info beyond the current defaults for its kinds,
     *  so it can be pruned from the saved JSON. */
    private static boolean isRedundantResolvedSpecificEntry(String itemKey, SpecificEntry entry) {
        if (entry == null) return false;
        if (hasExplicitSpecificMetadata(entry)) return false;

        Identifier itemId = Identifier.tryParse(itemKey);

        // Stored kind names win; otherwise resolve from the item's current kinds
        VanillaFirstPersonItemLayer.ToolKind resolvedItemKind = entry.kind != null ? parseItemKind(entry.kind)
                : resolveCurrentItemKind(itemId);
        PlayerArmModelLayer.ToolKind resolvedArmKind = entry.armKind != null ? parseArmKind(entry.armKind)
                : resolveCurrentArmKind(itemId);
        String resolvedItemKindName = resolvedItemKind != null ? resolvedItemKind.name() : null;
        String resolvedArmKindName = resolvedArmKind != null ? resolvedArmKind.name() : null;

        if (!Objects.equals(entry.kind, resolvedItemKindName)) return false;
        if (!Objects.equals(entry.armKind, resolvedArmKindName)) return false;

        SideSet itemBase = captureResolvedSpecificItemBase(resolvedItemKind);
        if (!isSideSetEqual(entry.transforms, itemBase)) return false;

        SideSet armBase = captureResolvedSpecificArmBase(resolvedArmKind);
        return isSideSetEqual(entry.armTransforms, armBase);
    }

    /** Parse {@code VanillaFirstPersonItemLayer.ToolKind} name, or {@code null} when missing/invalid. */
    private static punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind parseItemKind(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Parse {@code PlayerArmModelLayer.ToolKind} name, or {@code null} when missing/invalid. */
    private static punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind parseArmKind(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Item side base built from the current tool tuning snapshots. */
    private static SideSet captureResolvedSpecificItemBase(punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();
        set.right = Pose.fromTool(punchy.client.render.ToolTuning.snapshot(kind, false));
        set.left = Pose.fromTool(punchy.client.render.ToolTuning.snapshot(kind, true));
        return (set.right == null && set.left == null) ? null : set;
    }

    /** Arm side base built from the current arm profiles, normalized as for serialization. */
    private static SideSet captureResolvedSpecificArmBase(punchy.client.renderer.layer.PlayerArmModelLayer.ToolKind kind) {
        if (kind == null) return null;
        SideSet set = new SideSet();

        ArmToolTuning.Profile right = ArmToolTuning.get(kind, false);
        ArmToolTuning.Profile left = ArmToolTuning.get(kind, true);

        if (right != null) {
            set.right = Pose.fromArm(
                    normalizeSpecificArmProfileForSerialization(kind, false, right)
            );
        }

        if (left != null) {
            set.left = Pose.fromArm(
                    normalizeSpecificArmProfileForSerialization(kind, true, left)
            );
        }

        return (set.right == null && set.left == null) ? null : set;
    }

    /** Metadata that makes a specific entry worth saving beyond plain transforms. */
    private static boolean hasExplicitSpecificMetadata(SpecificEntry entry) {
        return entry.renamed != null
                || entry.model != null
                || entry.customModelData != null
                || entry.animation != null
                || (entry.customAnimation != null && !entry.customAnimation.isEmpty())
                || (entry.customItemAnimations != null && !entry.customItemAnimations.isEmpty())
                || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
                || (entry.physics != null && !entry.physics.isJsonNull())
                || (entry.particleEmitters != null && !entry.particleEmitters.isJsonNull())
                || (entry.particle != null && !entry.particle.isJsonNull())
                || (entry.particles != null && !entry.particles.isJsonNull())
                || (entry.particleEffects != null && !entry.particleEffects.isJsonNull())
                || (entry.particleEmission != null && !entry.particleEmission.isJsonNull())
                || entry.disableSprintLateralTilt != null
                || entry.keepArmTuning != null
                || entry.keepTriggerArmTuning != null
                || entry.keepArmTuningL != null
                || entry.keepArmTuningR != null;
    }

    /** Store a side set only if any side differs from base; null result means omit whole key. */
    private static SideSet diffSideSet(SideSet current, SideSet base) {
        if (current == null) return null;

        SideSet diff = new SideSet();

        if (current.right != null) {
            diff.right = diffPose(current.right, base != null ? base.right : null);
        }

        if (current.left != null) {
            diff.left = diffPose(current.left, base != null ? base.left : null);
        }

        return (diff.right == null && diff.left == null) ? null : diff;
    }

    /** Diff a pose map; a key is kept only when its pose differs from the base at the same key. */
    private static Map<String, Pose> diffPoseMap(Map<String, Pose> current, Map<String, Pose> base) {
        if (current == null) return null;

        Map<String, Pose> diff = new HashMap<>();

        for (Map.Entry<String, Pose> entry : current.entrySet()) {
            if (entry == null) continue;

            Pose value = entry.getValue();
            if (value == null) continue;

            Pose baseValue = base != null ? base.get(entry.getKey()) : null;
            Pose delta = diffPose(value, baseValue);

            if (delta != null) {
                diff.put(entry.getKey(), delta);
            }
        }

        return diff.isEmpty() ? null : diff;
    }
    
    /** Deep copy of current when it differs from base (null base = always kept), else null. */
    private static JsonElement diffJson(JsonElement current, JsonElement base) {
        if (current == null || current.isJsonNull()) return null;
        
        if (base != null && !base.isJsonNull()) {
            if (current.equals(base)) {
                return null; // Values are identical, no diff
            }
        }
        
        // Values differ or base is null, include current (deep copy)
        return current.deepCopy();
    }

    /** Deep copy so saved Data holds its own tree. */
    private static JsonElement copyJson(JsonElement src) {
        return (src == null || src.isJsonNull()) ? null : src.deepCopy();
    }

    /** Current value when it differs from base, else null. */
    private static <T> T diffNullable(T current, T base) {
        return java.util.Objects.equals(current, base) ? null : current;
    }

    private static SpecificEntry copySpecificEntryForProfile(SpecificEntry src) {
        if (src == null) return null;

        SpecificEntry copy = new SpecificEntry();

        copy.kind = src.kind;
        copy.armKind = src.armKind;
        copy.renamed = src.renamed;
        copy.model = src.model;
        copy.customModelData = src.customModelData;

        copy.animation = src.animation;
        copy.customAnimation = src.customAnimation;
        copy.customItemAnimations = src.customItemAnimations;

        // JsonElements are cloned, never shared
        copy.particleEmitters = copyJson(src.particleEmitters);
        copy.particle = copyJson(src.particle);
        copy.particles = copyJson(src.particles);
        copy.particleEffects = copyJson(src.particleEffects);
        copy.particleEmission = copyJson(src.particleEmission);

        copy.betterCombat = src.betterCombat;
        copy.physics = copyJson(src.physics);

        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;

        copy.transforms = copySideSet(src.transforms);
        copy.armTransforms = copySideSet(src.armTransforms);

        return copy;
    }

    private static ToolTuning.Profile copyToolProfile(ToolTuning.Profile src) {
        if (src == null) return null;

        ToolTuning.Profile copy = new ToolTuning.Profile(
                src.scale, src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ,
                src.physicsMode
        );

        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;

        if (src.physicsSettings != null) {
            copy.physicsSettings = src.physicsSettings.copy();
        }

        return copy;
    }

    /** Copy of the pose when it differs from base (null base = always kept), else null. */
    private static Pose diffPose(Pose current, Pose base) {
        if (current == null) return null;
        if (base != null && poseEquals(current, base)) {
            return null;
        }
        return copyPose(current);
    }

    private static Pose copyPose(Pose src) {
        if (src == null) return null;

        Pose copy = new Pose(
                src.scale,
                src.offX, src.offY, src.offZ,
                src.rotX, src.rotY, src.rotZ,
                src.pivotX, src.pivotY, src.pivotZ,
                src.physics
        );
        copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
        copy.keepArmTuning = src.keepArmTuning;
        copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
        copy.keepArmTuningL = src.keepArmTuningL;
        copy.keepArmTuningR = src.keepArmTuningR;
        return copy;
    }

    private static SideSet copySideSet(SideSet src) {
        if (src == null) return null;

        SideSet copy = new SideSet();
        copy.right = copyPose(src.right);
        copy.left = copyPose(src.left);

        return (copy.right == null && copy.left == null) ? null : copy;
    }

    private static boolean poseEquals(Pose a, Pose b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return nearlyEqual(a.scale, b.scale)
                && nearlyEqual(a.offX, b.offX)
                && nearlyEqual(a.offY, b.offY)
                && nearlyEqual(a.offZ, b.offZ)
                && nearlyEqual(a.rotX, b.rotX)
                && nearlyEqual(a.rotY, b.rotY)
                && nearlyEqual(a.rotZ, b.rotZ)
                && nearlyEqual(a.pivotX, b.pivotX)
                && nearlyEqual(a.pivotY, b.pivotY)
                && nearlyEqual(a.pivotZ, b.pivotZ)
                && java.util.Objects.equals(a.physics, b.physics)
                && java.util.Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && java.util.Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && java.util.Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && java.util.Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && java.util.Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }

    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) <= 1.0e-6f;
    }

    private static Boolean resolveSideKeepArmTuning(Boolean shared, Boolean side) {
        return side != null ? side : shared;
    }

    private static void pruneEmptyCollections(Data d) {
        if (d.item != null && d.item.isEmpty()) {
            d.item = null;
        }

        if (d.armMesh != null && d.armMesh.isEmpty()) {
            d.armMesh = null;
        }

        if (d.chestProxy != null && d.chestProxy.isEmpty()) {
            d.chestProxy = null;
        }

        if (d.fluidProxy != null && d.fluidProxy.isEmpty()) {
            d.fluidProxy = null;
        }

        if (d.enchantParticleProxy != null && d.enchantParticleProxy.isEmpty()) {
            d.enchantParticleProxy = null;
        }

        if (d.paddleProxy != null && d.paddleProxy.isEmpty()) {
            d.paddleProxy = null;
        }

        if (d.fishingLineProxy != null && d.fishingLineProxy.isEmpty()) {
            d.fishingLineProxy = null;
        }

        if (d.itemSpecific != null && d.itemSpecific.isEmpty()) {
            d.itemSpecific = null;
        }
    }

    private static boolean isSideSetEqual(SideSet a, SideSet b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return poseEquals(a.right, b.right) && poseEquals(a.left, b.left);
    }

    private static boolean isGroupEntryEqual(GroupEntry a, GroupEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return isSideSetEqual(a.transforms, b.transforms)
                && isSideSetEqual(a.armTransforms, b.armTransforms)
                && java.util.Objects.equals(a.disableSprintLateralTilt, b.disableSprintLateralTilt)
                && java.util.Objects.equals(a.keepArmTuning, b.keepArmTuning)
                && java.util.Objects.equals(a.keepTriggerArmTuning, b.keepTriggerArmTuning)
                && java.util.Objects.equals(a.keepArmTuningL, b.keepArmTuningL)
                && java.util.Objects.equals(a.keepArmTuningR, b.keepArmTuningR);
    }
    
    private static boolean isDataEmpty(Data d) {
        if (d == null) return true;
        
        boolean globalEmpty = (d.globalItem == null || (d.globalItem.right == null && d.globalItem.left == null))
                           && (d.globalArm == null || (d.globalArm.right == null && d.globalArm.left == null));
        
        boolean groupsEmpty = (d.item == null || d.item.isEmpty()) 
                           && (d.itemSpecific == null || d.itemSpecific.isEmpty())
                           && (d.chestProxy == null || d.chestProxy.isEmpty())
                           && (d.fluidProxy == null || d.fluidProxy.isEmpty())
                           && (d.enchantParticleProxy == null || d.enchantParticleProxy.isEmpty())
                           && (d.paddleProxy == null || d.paddleProxy.isEmpty())
                           && (d.fishingLineProxy == null || d.fishingLineProxy.isEmpty());
        
        return globalEmpty && groupsEmpty;
    }

    /** Remove every entry identical to BASELINE_STATE, prune maps left empty. */
    private static void stripRedundantEntries(Data d) {
        if (d == null || BASELINE_STATE == null) return;

        // Side sets equal to baseline = key removed
        if (isSideSetEqual(d.globalItem, BASELINE_STATE.globalItem)) {
            d.globalItem = null;
        }

        if (isSideSetEqual(d.globalArm, BASELINE_STATE.globalArm)) {
            d.globalArm = null;
        }

        // Per-key maps: purge entry whose value equals baseline at same key, else entry stays
        if (d.item != null) {
            Map<String, GroupEntry> base = BASELINE_STATE.item;
            d.item.entrySet().removeIf(e -> isGroupEntryEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.item.isEmpty()) d.item = null;
        }

        if (d.armMesh != null) {
            Map<String, SideSet> base = BASELINE_STATE.armMesh;
            d.armMesh.entrySet().removeIf(e -> isSideSetEqual(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.armMesh.isEmpty()) d.armMesh = null;
        }

        if (d.chestProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.chestProxy;
            d.chestProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.chestProxy.isEmpty()) d.chestProxy = null;
        }

        if (d.fluidProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fluidProxy;
            d.fluidProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.fluidProxy.isEmpty()) d.fluidProxy = null;
        }

        if (d.enchantParticleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.enchantParticleProxy;
            d.enchantParticleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.enchantParticleProxy.isEmpty()) d.enchantParticleProxy = null;
        }

        if (d.paddleProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.paddleProxy;
            d.paddleProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.paddleProxy.isEmpty()) d.paddleProxy = null;
        }

        if (d.fishingLineProxy != null) {
            Map<String, Pose> base = BASELINE_STATE.fishingLineProxy;
            d.fishingLineProxy.entrySet().removeIf(e -> poseEquals(e.getValue(), base != null ? base.get(e.getKey()) : null));
            if (d.fishingLineProxy.isEmpty()) d.fishingLineProxy = null;
        }

        if (d.itemSpecific != null) {
            Map<String, SpecificEntry> base = BASELINE_STATE.itemSpecific;
            d.itemSpecific.entrySet().removeIf(e -> {
                SpecificEntry b = base != null ? base.get(e.getKey()) : null;
                boolean kindMatch = java.util.Objects.equals(e.getValue().kind, b != null ? b.kind : null);
                boolean armKindMatch = java.util.Objects.equals(e.getValue().armKind, b != null ? b.armKind : null);
                boolean renamedMatch = java.util.Objects.equals(e.getValue().renamed, b != null ? b.renamed : null);
                boolean disableSprintMatch = java.util.Objects.equals(e.getValue().disableSprintLateralTilt, b != null ? b.disableSprintLateralTilt : null);
                boolean keepMatch = java.util.Objects.equals(e.getValue().keepArmTuning, b != null ? b.keepArmTuning : null);
                boolean keepTriggerMatch = java.util.Objects.equals(e.getValue().keepTriggerArmTuning, b != null ? b.keepTriggerArmTuning : null);
                boolean keepLeftMatch = java.util.Objects.equals(e.getValue().keepArmTuningL, b != null ? b.keepArmTuningL : null);
                boolean keepRightMatch = java.util.Objects.equals(e.getValue().keepArmTuningR, b != null ? b.keepArmTuningR : null);
                boolean transformsMatch = isSideSetEqual(e.getValue().transforms, b != null ? b.transforms : null);
                boolean armTransformsMatch = isSideSetEqual(e.getValue().armTransforms, b != null ? b.armTransforms : null);
                return kindMatch && armKindMatch && renamedMatch && disableSprintMatch && keepMatch
                        && keepTriggerMatch && keepLeftMatch && keepRightMatch
                        && transformsMatch && armTransformsMatch;
            });
            if (d.itemSpecific.isEmpty()) d.itemSpecific = null;
        }

        // After stripping, remove any still-empty maps
        pruneEmptyCollections(d);
    }

    private static void saveData(Data d) {
        File file = getFile();

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (FileWriter w = new FileWriter(file)) {
            GSON.toJson(d, w);
        } catch (Exception ignored) {
            // Persisting is best-effort
        }
    }

    // Write a compat profile to the compat directory, then mirror it into dev resources
    private static void saveCompatData(String profileName, Data d) {
        Path target = getCompatDirectory();
        try {
            Files.createDirectories(target);
            Path targetFile = target.resolve(profileName + ".json");
            try (FileWriter w = new FileWriter(targetFile.toFile())) {
                GSON.toJson(d, w);
            }
            mirrorCompatResource(profileName, targetFile);
        } catch (Exception ignored) {}
    }

    private static void mirrorCompatResource(String profileName, Path configFile) {
        if (!"items_compat".equals(profileName)) return;
        if (configFile == null) return;
        try {
            Path root = Path.of("").toAbsolutePath();
            // Only runs where a src directory exists in the working directory (development workspace)
            Path srcRoot = root.resolve("src");
            if (!Files.exists(srcRoot)) return;
            Path resourcesDir = srcRoot.resolve("main").resolve("resources")
                    .resolve("assets").resolve("minecraft")
                    .resolve("punchy").resolve("compat");
            Files.createDirectories(resourcesDir);
            Path staticFile = resourcesDir.resolve(configFile.getFileName());
            Files.copy(configFile, staticFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }


}
