package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }
    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = "defaultAnimations")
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
        @SerializedName(value = "customGroups", alternate = "custom_groups")
        public List<CustomGroupDefinition> customGroups;
    }
    private static SideSet resolveGlobalItem(Data data) {
        if (data == null) return null;
        return data.globalItem;
    }

    private static Data loadCompatProfile(ResourceManager resourceManager, String profile) {
        String normalized = profile.endsWith(".json") ? profile.substring(0, profile.length() - 5) : profile;
        Data merged = null;
        Path compatDir = getCompatDirectory();
        try {
            Files.createDirectories(compatDir);
        } catch (Exception ignored) {
        }
        Path filePath = compatDir.resolve(normalized + ".json");
        if (Files.exists(filePath)) {
            try (FileReader reader = new FileReader(filePath.toFile())) {
                Data local = GSON.fromJson(reader, Data.class);
                merged = mergeData(merged, local);
            } catch (Exception ignored) {
            }
        }
        return finalizeCompatData(normalized, merged);
    }

    private static Data loadCompatProfileFromResource(ResourceManager resourceManager, String namespace, String path, String profile) {
        return null;
    }

    private static List<Resource> tryGetResourceStack(ResourceManager resourceManager, Identifier id) {
        if (resourceManager == null || id == null) return null;
        try {
            List<Resource> stack = resourceManager.getResourceStack(id);
            if (stack == null || stack.isEmpty()) return null;
            return new ArrayList<>(stack);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Map<Identifier, List<Resource>> tryListResourceStacks(ResourceManager resourceManager, String searchPath) {
        if (resourceManager == null || searchPath == null || searchPath.isBlank()) return null;
        try {
            Map<Identifier, List<Resource>> value = resourceManager.listResourceStacks(searchPath, loc -> true);
            if (value == null || value.isEmpty()) return null;
            Map<Identifier, List<Resource>> result = new LinkedHashMap<>();
            for (Map.Entry<Identifier, List<Resource>> entry : value.entrySet()) {
                Identifier id = entry.getKey();
                List<Resource> list = entry.getValue();
                if (id == null || list == null || list.isEmpty()) continue;
                result.put(id, new ArrayList<>(list));
            }
            return result.isEmpty() ? null : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data readCompatResource(Resource resource) {
        if (resource == null) return null;
        try (InputStream stream = resource.open(); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Data copyData(Data input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), Data.class);
    }

    private static GroupEntry copyGroupEntry(GroupEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), GroupEntry.class);
    }

    private static EmptyHandEntry copyEmptyHandEntry(EmptyHandEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), EmptyHandEntry.class);
    }

    private static SpecificEntry copySpecificEntry(SpecificEntry input) {
        if (input == null) return null;
        return GSON.fromJson(GSON.toJsonTree(input), SpecificEntry.class);
    }

    private static Data mergeDataPreferBase(Data base, Data overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;
        base.globalItem = mergeSideSetPreferBase(base.globalItem, overlay.globalItem);
        base.globalArm = mergeSideSetPreferBase(base.globalArm, overlay.globalArm);
        base.default_animations = mergeCustomAnimationEntryListsPreferBase(base.default_animations, overlay.default_animations);
        base.emptyHand = mergeEmptyHandPreferBase(base.emptyHand, overlay.emptyHand);
        base.item = mergeGroupEntryMapPreferBase(base.item, overlay.item);
        base.armMesh = mergeSideSetMapPreferBase(base.armMesh, overlay.armMesh);
        base.chestProxy = mergePoseMapPreferBase(base.chestProxy, overlay.chestProxy);
        base.fluidProxy = mergePoseMapPreferBase(base.fluidProxy, overlay.fluidProxy);
        base.enchantParticleProxy = mergePoseMapPreferBase(base.enchantParticleProxy, overlay.enchantParticleProxy);
        base.paddleProxy = mergePoseMapPreferBase(base.paddleProxy, overlay.paddleProxy);
        base.fishingLineProxy = mergePoseMapPreferBase(base.fishingLineProxy, overlay.fishingLineProxy);
        base.itemSpecific = mergeSpecificMapPreferBase(base, base.itemSpecific, overlay.itemSpecific);
        base.customGroups = mergeCustomGroupsPreferBase(base.customGroups, overlay.customGroups);
        return base;
    }

    private static SideSet mergeSideSetPreferBase(SideSet base, SideSet overlay) {
        if (overlay == null || (overlay.right == null && overlay.left == null)) return base;
        if (base == null) base = new SideSet();
        if (base.right == null && overlay.right != null) base.right = overlay.right;
        if (base.left == null && overlay.left != null) base.left = overlay.left;
        return base;
    }

    private static EmptyHandEntry mergeEmptyHandPreferBase(EmptyHandEntry base, EmptyHandEntry overlay) {
        if (overlay == null) return base;
        if (base == null) base = new EmptyHandEntry();
        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SideSet> mergeSideSetMapPreferBase(Map<String, SideSet> base, Map<String, SideSet> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SideSet> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            SideSet existing = base.get(entry.getKey());
            if (existing == null) {
                base.put(entry.getKey(), entry.getValue());
                continue;
            }
            base.put(entry.getKey(), mergeSideSetPreferBase(existing, entry.getValue()));
        }
        return base;
    }

    private static Map<String, Pose> mergePoseMapPreferBase(Map<String, Pose> base, Map<String, Pose> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, Pose> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            base.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return base;
    }

    private static Map<String, GroupEntry> mergeGroupEntryMapPreferBase(Map<String, GroupEntry> base, Map<String, GroupEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, GroupEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            GroupEntry merged = mergeGroupEntryPreferBase(base.get(entry.getKey()), entry.getValue());
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static GroupEntry mergeGroupEntryPreferBase(GroupEntry base, GroupEntry overlay) {
        if (overlay == null) return base;
        if (base == null) return overlay;
        // Loose right/left poses on the overlay are folded into its transforms before merging.
        if (overlay.transforms == null && (overlay.right != null || overlay.left != null)) {
            overlay.transforms = new SideSet();
            overlay.transforms.right = overlay.right;
            overlay.transforms.left = overlay.left;
        }
        base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        if (base.disableWalkOnWater == null) base.disableWalkOnWater = overlay.disableWalkOnWater;
        if (base.disableDryOut == null) base.disableDryOut = overlay.disableDryOut;
        if (base.disableSwiming == null) base.disableSwiming = overlay.disableSwiming;
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        return base;
    }

    private static Map<String, SpecificEntry> mergeSpecificMapPreferBase(Data baseData, Map<String, SpecificEntry> base, Map<String, SpecificEntry> overlay) {
        if (overlay == null || overlay.isEmpty()) return base;
        if (base == null) base = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : overlay.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            Identifier itemId = resolveSpecificItemId(entry.getKey());
            boolean protectedTransforms = hasHigherPriorityTransformsForItem(baseData, itemId);
            boolean protectedArmTransforms = hasHigherPriorityArmTransformsForItem(baseData, itemId);
            SpecificEntry merged = mergeSpecificEntryPreferBase(base.get(entry.getKey()), entry.getValue(), protectedTransforms, protectedArmTransforms);
            base.put(entry.getKey(), merged);
        }
        return base;
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(SpecificEntry base, SpecificEntry overlay) {
        return mergeSpecificEntryPreferBase(base, overlay, false, false);
    }

    private static SpecificEntry mergeSpecificEntryPreferBase(
            SpecificEntry base,
            SpecificEntry overlay,
            boolean protectTransforms,
            boolean protectArmTransforms
    ) {
        if (overlay == null) return base;
        if (base == null) {
            if (!protectTransforms && !protectArmTransforms) return overlay;
            SpecificEntry copy = copySpecificEntry(overlay);
            if (protectTransforms) copy.transforms = null;
            if (protectArmTransforms) copy.armTransforms = null;
            return copy;
        }
        if (protectTransforms && protectArmTransforms) return base;
        if (base.kind == null) base.kind = overlay.kind;
        if (base.armKind == null) base.armKind = overlay.armKind;
        if (base.renamed == null) base.renamed = overlay.renamed;
        if (base.model == null) base.model = overlay.model;
        if (base.customModelData == null) base.customModelData = overlay.customModelData;
        if ((base.physics == null || base.physics.isJsonNull()) && overlay.physics != null && !overlay.physics.isJsonNull()) {
            base.physics = overlay.physics;
        }
        if (base.disableSprintLateralTilt == null) base.disableSprintLateralTilt = overlay.disableSprintLateralTilt;
        if (base.keepArmTuning == null) base.keepArmTuning = overlay.keepArmTuning;
        if (base.keepTriggerArmTuning == null) base.keepTriggerArmTuning = overlay.keepTriggerArmTuning;
        if (base.keepArmTuningL == null) base.keepArmTuningL = overlay.keepArmTuningL;
        if (base.keepArmTuningR == null) base.keepArmTuningR = overlay.keepArmTuningR;
        if ((base.animation == null || base.animation.isEmpty()) && overlay.animation != null && !overlay.animation.isEmpty()) {
            base.animation = overlay.animation;
        }
        base.customAnimation = mergeCustomAnimationEntryListsPreferBase(base.customAnimation, overlay.customAnimation);
        base.customItemAnimations = mergeCustomAnimationEntryListsPreferBase(base.customItemAnimations, overlay.customItemAnimations);
        if ((base.particleEmitters == null || base.particleEmitters.isJsonNull()) && overlay.particleEmitters != null && !overlay.particleEmitters.isJsonNull()) {
            base.particleEmitters = overlay.particleEmitters;
        }
        if ((base.particle == null || base.particle.isJsonNull()) && overlay.particle != null && !overlay.particle.isJsonNull()) {
            base.particle = overlay.particle;
        }
        if ((base.particles == null || base.particles.isJsonNull()) && overlay.particles != null && !overlay.particles.isJsonNull()) {
            base.particles = overlay.particles;
        }
        if ((base.particleEffects == null || base.particleEffects.isJsonNull()) && overlay.particleEffects != null && !overlay.particleEffects.isJsonNull()) {
            base.particleEffects = overlay.particleEffects;
        }
        if ((base.particleEmission == null || base.particleEmission.isJsonNull()) && overlay.particleEmission != null && !overlay.particleEmission.isJsonNull()) {
            base.particleEmission = overlay.particleEmission;
        }
        if ((base.betterCombat == null || base.betterCombat.isEmpty()) && overlay.betterCombat != null && !overlay.betterCombat.isEmpty()) {
            base.betterCombat = overlay.betterCombat;
        }
        if (!protectTransforms) {
            base.transforms = mergeSideSetPreferBase(base.transforms, overlay.transforms);
        }
        if (!protectArmTransforms) {
            base.armTransforms = mergeSideSetPreferBase(base.armTransforms, overlay.armTransforms);
        }
        return base;
    }

    private static boolean hasHigherPriorityTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) return false;
        if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
                if (!specificKeyTargetsItem(entry.getKey(), itemId)) continue;
                if (hasSideSetData(entry.getValue().transforms)) return true;
            }
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.transforms);
    }

    private static boolean hasHigherPriorityArmTransformsForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null) return false;
        if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
                if (entry == null || entry.getValue() == null) continue;
                if (!specificKeyTargetsItem(entry.getKey(), itemId)) continue;
                if (hasSideSetData(entry.getValue().armTransforms)) return true;
            }
        }
        GroupEntry group = resolveHighestPriorityGroupEntryForItem(data, itemId);
        return group != null && hasSideSetData(group.armTransforms);
    }

    private static GroupEntry resolveHighestPriorityGroupEntryForItem(Data data, Identifier itemId) {
        if (data == null || itemId == null || data.item == null || data.item.isEmpty()) return null;
        String itemKey = itemId.toString();
        for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            if (groupEntryMatchesItem(data, entry.getKey(), itemKey, itemId)) return entry.getValue();
        }
        return null;
    }

    private static boolean groupEntryMatchesItem(Data data, String groupKey, String itemKey, Identifier itemId) {
        if (groupKey == null || itemKey == null || itemId == null) return false;
        List<String> customGroupItems = resolveCustomGroupItems(data != null ? data.customGroups : null, groupKey);
        if (customGroupItems != null && customGroupItems.contains(itemKey)) return true;
        try {
            VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(groupKey);
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            if (item == Items.AIR) return false;
            ItemStack stack = new ItemStack(item);
            VanillaFirstPersonItemLayer.ToolKind resolvedKind = stack != null ? ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT) : VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            return resolvedKind == kind;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
