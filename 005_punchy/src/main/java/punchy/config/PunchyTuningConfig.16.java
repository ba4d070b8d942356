package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.EnchantParticleProxyTuning;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.FluidProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;

public final class PunchyTuningConfig {
    // ==================== Data Model ====================

    private static final String[] BUNDLED_COMPAT_PROFILES = {
            "items_compat"
    };

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = { "defaultAnimations" })
        public List<CustomAnimationEntry> default_animations;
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
        @SerializedName(value = "customGroups", alternate = { "custom_groups" })
        public List<CustomGroupDefinition> customGroups;
    }

    public static final class CustomGroupDefinition {
        public String name;
        public List<String> items;
    }

    /**
     * Resolves a custom group by name. Returns the "items" list, or null.
     */
    private static List<String> resolveCustomGroupItems(List<CustomGroupDefinition> customGroups, String name) {
        if (customGroups == null || customGroups.isEmpty() || name == null) return null;
        for (CustomGroupDefinition cg : customGroups) {
            if (cg == null || cg.name == null || cg.items == null) continue;
            if (cg.name.equalsIgnoreCase(name)) {
                return cg.items;
            }
        }
        return null;
    }

    private static boolean hasSideSetData(SideSet set) {
        return set != null && (set.right != null || set.left != null);
    }

    private static List<CustomGroupDefinition> mergeCustomGroupsPreferBase(List<CustomGroupDefinition> base, List<CustomGroupDefinition> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CustomGroupDefinition group : base) {
            if (group == null || group.name == null || group.name.isBlank()) continue;
            seen.add(group.name.toLowerCase(Locale.ROOT));
        }
        for (CustomGroupDefinition group : overlay) {
            if (group == null) continue;
            if (group.name == null || group.name.isBlank()) {
                base.add(group);
                continue;
            }
            String key = group.name.toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                base.add(group);
            }
        }
        return base;
    }

    private static Data mergeData(Data target, Data overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;
        target.globalItem = mergeSideSet(target.globalItem, overlay.globalItem);
        target.globalArm = mergeSideSet(target.globalArm, overlay.globalArm);
        target.default_animations = mergeCustomAnimationEntryLists(target.default_animations, overlay.default_animations);
        target.emptyHand = mergeEmptyHand(target.emptyHand, overlay.emptyHand);
        target.item = mergeGroupEntryMap(target.item, overlay.item);
        target.armMesh = mergeSideSetMap(target.armMesh, overlay.armMesh);
        target.chestProxy = mergePoseMap(target.chestProxy, overlay.chestProxy);
        target.fluidProxy = mergePoseMap(target.fluidProxy, overlay.fluidProxy);
        target.enchantParticleProxy = mergePoseMap(target.enchantParticleProxy, overlay.enchantParticleProxy);
        target.paddleProxy = mergePoseMap(target.paddleProxy, overlay.paddleProxy);
        target.fishingLineProxy = mergePoseMap(target.fishingLineProxy, overlay.fishingLineProxy);
        target.itemSpecific = mergeSpecificMap(target.itemSpecific, overlay.itemSpecific);
        if (overlay.customGroups != null && !overlay.customGroups.isEmpty()) {
            if (target.customGroups == null) target.customGroups = new ArrayList<>();
            target.customGroups.addAll(overlay.customGroups);
        }
        return target;
    }

    private static SideSet mergeSideSet(SideSet target, SideSet overlay) {
        if (overlay == null || (overlay.right == null && overlay.left == null)) return target;
        if (target == null) target = new SideSet();
        if (overlay.right != null) target.right = overlay.right;
        if (overlay.left != null) target.left = overlay.left;
        return target;
    }

    private static EmptyHandEntry mergeEmptyHand(EmptyHandEntry target, EmptyHandEntry overlay) {
        if (overlay == null) return target;
        if (target == null) target = new EmptyHandEntry();
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        return target;
    }

    private static Map<String, SideSet> mergeSideSetMap(Map<String, SideSet> target, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            target.put(entry.getKey(), entry.getValue());
        }
        return target;
    }

    private static Map<String, Pose> mergePoseMap(Map<String, Pose> target, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            target.put(entry.getKey(), entry.getValue());
        }
        return target;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMap(Map<String, GroupEntry> target, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntry(target.get(entry.getKey()), entry.getValue());
            target.put(entry.getKey(), merged);
        }
        return target;
    }

    private static GroupEntry mergeGroupEntry(GroupEntry target, GroupEntry overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;

        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        if (overlay.disableWalkOnWater != null) target.disableWalkOnWater = overlay.disableWalkOnWater;
        if (overlay.disableDryOut != null) target.disableDryOut = overlay.disableDryOut;
        if (overlay.disableSwiming != null) target.disableSwiming = overlay.disableSwiming;
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) target.particleEmitters = overlay.particleEmitters;
        if (overlay.particle != null && !overlay.particle.isJsonNull()) target.particle = overlay.particle;
        if (overlay.particles != null && !overlay.particles.isJsonNull()) target.particles = overlay.particles;
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) target.particleEffects = overlay.particleEffects;
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) target.particleEmission = overlay.particleEmission;
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        return target;
    }

    private static Map<String, SpecificEntry> mergeSpecificMap(Map<String, SpecificEntry> target, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return target;
        if (target == null) target = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            SpecificEntry merged = mergeSpecificEntry(target.get(entry.getKey()), entry.getValue());
            target.put(entry.getKey(), merged);
        }
        return target;
    }

    private static SpecificEntry mergeSpecificEntry(SpecificEntry target, SpecificEntry overlay) {
        if (overlay == null) return target;
        if (target == null) return overlay;
        if (overlay.kind != null) target.kind = overlay.kind;
        if (overlay.armKind != null) target.armKind = overlay.armKind;
        if (overlay.renamed != null) target.renamed = overlay.renamed;
        if (overlay.model != null) target.model = overlay.model;
        if (overlay.customModelData != null) target.customModelData = overlay.customModelData;
        if (overlay.physics != null && !overlay.physics.isJsonNull()) target.physics = overlay.physics;
        if (overlay.disableSprintLateralTilt != null) target.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (overlay.keepArmTuning != null) target.keepArmTuning = overlay.keepArmTuning;
        if (overlay.keepTriggerArmTuning != null) target.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (overlay.keepArmTuningL != null) target.keepArmTuningL = overlay.keepArmTuningL;
        if (overlay.keepArmTuningR != null) target.keepArmTuningR = overlay.keepArmTuningR;
        if (overlay.animation != null && !overlay.animation.isEmpty()) target.animation = overlay.animation;
        // Merge animation lists
        target.customAnimation = mergeCustomAnimationEntryLists(target.customAnimation, overlay.customAnimation);
        target.customItemAnimations = mergeCustomAnimationEntryLists(target.customItemAnimations, overlay.customItemAnimations);
        if (overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) target.particleEmitters = overlay.particleEmitters;
        if (overlay.particle != null && !overlay.particle.isJsonNull()) target.particle = overlay.particle;
        if (overlay.particles != null && !overlay.particles.isJsonNull()) target.particles = overlay.particles;
        if (overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) target.particleEffects = overlay.particleEffects;
        if (overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) target.particleEmission = overlay.particleEmission;
        if (overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) target.betterCombat = overlay.betterCombat;
        target.transforms = mergeSideSet(target.transforms, overlay.transforms);
        target.armTransforms = mergeSideSet(target.armTransforms, overlay.armTransforms);
        return target;
    }

    private static Identifier resolveSpecificItemId(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) return null;
        String key = rawKey.trim();
        Identifier id = Identifier.tryParse(key);
        if (id != null) return id;

        int cut = -1;
        int hash = key.indexOf('#');
        int bar = key.indexOf('|');
        int at = key.indexOf('@');
        if (hash > 0) cut = hash;
        if (bar > 0 && (cut < 0 || bar < cut)) cut = bar;
        if (at > 0 && (cut < 0 || at < cut)) cut = at;
        if (cut <= 0) return null;
        String base = key.substring(0, cut).trim();
        return Identifier.tryParse(base);
    }

    private static boolean specificKeyTargetsItem(String rawKey, Identifier targetItemId) {
        if (targetItemId == null) return false;
        Identifier keyId = resolveSpecificItemId(rawKey);
        return keyId != null && keyId.equals(targetItemId);
    }

    private static Data finalizeCompatData(String compatName, Data compatData) {
        return compatData;
    }

    private static java.nio.file.Path getCompatDirectory() {
        java.nio.file.Path configDir = getConfigDirectory();
        return configDir.resolve("minecraft/punchy/compat");
    }

    /**
     * Resets all in-memory tuning values to their defaults.
     */
    private static void resetAllTunings() {
        ToolTuning.resetDefaults();
        ArmToolTuning.resetDefaults();
        ArmMeshTuning.resetDefaults();

        for (ChestProxyTuning.Kind kind : ChestProxyTuning.Kind.values()) {
            ChestProxyTuning.reset(kind);
        }
        for (FluidProxyTuning.Kind kind : FluidProxyTuning.Kind.values()) {
            FluidProxyTuning.reset(kind);
        }
        for (EnchantParticleProxyTuning.Kind kind : EnchantParticleProxyTuning.Kind.values()) {
            EnchantParticleProxyTuning.reset(kind, false);
            EnchantParticleProxyTuning.reset(kind, true);
        }
        for (PaddleProxyTuning.Kind kind : PaddleProxyTuning.Kind.values()) {
            PaddleProxyTuning.reset(kind, false);
            PaddleProxyTuning.reset(kind, true);
        }
        for (FishingLineProxyTuning.Kind kind : FishingLineProxyTuning.Kind.values()) {
            FishingLineProxyTuning.reset(kind, false);
            FishingLineProxyTuning.reset(kind, true);
        }
    }

    private static java.nio.file.Path getConfigDirectory() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            return client.gameDirectory.toPath().resolve("config");
        }
        return java.nio.file.Path.of("config");
    }

    private static void installBundledCompatProfiles() {
        for (String name : BUNDLED_COMPAT_PROFILES) {
            copyBundledCompatProfile(name);
        }
    }

    private static void copyBundledCompatProfile(String name) {
        try (InputStream in = openBundledCompatStream(name)) {
            if (in == null) return;
            java.nio.file.Path target = getCompatDirectory();
            Files.createDirectories(target);
            java.nio.file.Path file = target.resolve(name + ".json");
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Best-effort copy; failures are ignored.
        }
    }

    private static InputStream openBundledCompatStream(String name) {
        return null;
    }
}
