package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Data DEFAULTS_RESOURCE_STATE;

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

    public static final class BetterCombatEntry {
        public String type;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    private enum MixSlotType {
        KIND,
        SPECIFIC
    }

    private static final class MixSlotPayload {
        VanillaFirstPersonItemLayer.ToolKind kind;
        GroupEntry groupEntry;
        EmptyHandEntry emptyHandEntry;
        SpecificEntry specificEntry;
    }

    private static final class MixSlotDef {
        String slotId;
        String label;
        MixSlotType type;
        VanillaFirstPersonItemLayer.ToolKind kind;
        Identifier itemId;
        final LinkedHashSet<String> optionOrder = new LinkedHashSet<>();
        final LinkedHashMap<String, MixSlotPayload> optionPayloads = new LinkedHashMap<>();
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        final LinkedHashMap<String, LinkedHashSet<String>> optionClipNames = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static void reapplyActiveProfileSpecificTransforms(Data activeProfileData) {
        if (activeProfileData == null
                || activeProfileData.itemSpecific == null
                || activeProfileData.itemSpecific.isEmpty()) {
            return;
        }
        Data overrides = new Data();
        overrides.itemSpecific = new HashMap<>();
        for (Map.Entry<String, SpecificEntry> entry : activeProfileData.itemSpecific.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            SpecificEntry src = entry.getValue();
            boolean hasTransforms = hasSideSetData(src.transforms);
            boolean hasArmTransforms = hasSideSetData(src.armTransforms);
            boolean hasPhysics = src.physics != null && !src.physics.isJsonNull();
            boolean hasMetadata = src.disableSprintLateralTilt != null
                    || src.keepArmTuning != null
                    || src.keepTriggerArmTuning != null
                    || src.keepArmTuningL != null
                    || src.keepArmTuningR != null;
            if (!hasTransforms && !hasArmTransforms && !hasPhysics && !hasMetadata) {
                continue;
            }

            SpecificEntry copy = new SpecificEntry();
            copy.kind = src.kind;
            copy.armKind = src.armKind;
            copy.customModelData = src.customModelData;
            copy.renamed = src.renamed;
            copy.model = src.model;
            copy.transforms = copySideSet(src.transforms);
            copy.armTransforms = copySideSet(src.armTransforms);
            copy.physics = copyJson(src.physics);
            copy.disableSprintLateralTilt = src.disableSprintLateralTilt;
            copy.keepArmTuning = src.keepArmTuning;
            copy.keepTriggerArmTuning = src.keepTriggerArmTuning;
            copy.keepArmTuningL = src.keepArmTuningL;
            copy.keepArmTuningR = src.keepArmTuningR;
            overrides.itemSpecific.put(entry.getKey(), copy);
        }
        if (overrides.itemSpecific.isEmpty()) {
            return;
        }
        try {
            applyData(overrides, false);
        } catch (Exception ignored) {
        }
    }

    private static JsonObject collectSelectedAnimationTypesForSlot(MixSlotDef slot, Set<String> suppressedTypes) {
        JsonObject animations = new JsonObject();
        if (slot == null || slot.slotId == null || slot.slotId.isBlank()) {
            return animations;
        }
        List<String> types = getMixPackSlotEntryTypes(slot.slotId);
        if (types == null || types.isEmpty()) {
            return animations;
        }
        for (String type : types) {
            String outputType = type == null ? null : type.trim();
            if (outputType == null || outputType.isBlank()) {
                continue;
            }
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null || normalizedType.isBlank()) {
                continue;
            }
            if (suppressedTypes != null && suppressedTypes.contains(normalizedType)) {
                continue;
            }
            String selectedPack = getMixPackSelectedEntryTypeOption(slot.slotId, normalizedType);
            if (selectedPack == null || selectedPack.isBlank()) {
                continue;
            }
            if (!isGlobalHandType(normalizedType) && !optionDefinesTypeExactly(slot, selectedPack, normalizedType)) {
                continue;
            }
            animations.addProperty(outputType, selectedPack);
        }
        return animations;
    }

    private static boolean optionDefinesTypeExactly(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }
        MixSlotPayload payload = "punchy_default".equals(optionId)
                ? baselinePayloadForSlot(slot)
                : slot.optionPayloads.get(optionId);
        if (payload == null) {
            return false;
        }
        return listHasExactType(payloadCustomAnimation(payload), normalizedType)
                || listHasExactType(payloadCustomItemAnimations(payload), normalizedType);
    }

    private static boolean listHasExactType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }
        for (CustomAnimationEntry entry : entries) {
            if (normalizedType.equals(normalizeEntryType(entry == null ? null : entry.type))) {
                return true;
            }
        }
        return false;
    }

    private static String summarizeEntryByType(List<CustomAnimationEntry> entries, String type) {
        if (entries == null || entries.isEmpty()) {
            return "none";
        }
        String normalizedType = normalizeEntryType(type);
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || !Objects.equals(normalizedType, normalizeEntryType(entry.type))) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("type=").append(entry.type);
            if (entry.name != null) builder.append(",name=").append(entry.name);
            if (entry.start != null) builder.append(",start=").append(entry.start);
            if (entry.looping != null) builder.append(",looping=").append(entry.looping);
            if (entry.end != null) builder.append(",end=").append(entry.end);
            if (entry.var_1 != null) builder.append(",var_1=").append(entry.var_1);
            if (entry.mix_pack_option != null) builder.append(",mix=").append(entry.mix_pack_option);
            return builder.toString();
        }
        return "missing";
    }

    private static List<BetterCombatEntry> extractDefaultBetterCombatFromDefaultAnimations(List<CustomAnimationEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        List<BetterCombatEntry> out = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.betterCombat != null && !entry.betterCombat.isEmpty()) {
                for (BetterCombatEntry nested : entry.betterCombat) {
                    if (nested == null) {
                        continue;
                    }
                    if (!isMeleeComboType(nested.type)) {
                        continue;
                    }
                    if (allBlank(nested.attack_1, nested.attack_2, nested.attack_3, nested.attack_4, nested.attack_5, nested.attack_6)) {
                        continue;
                    }
                    out.add(nested);
                }
            }
            if (!isMeleeComboType(entry.type)) {
                continue;
            }
            BetterCombatEntry combo = toBetterCombatEntry(entry);
            if (combo != null) {
                out.add(combo);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static List<CustomAnimationEntry> stripBetterCombatFromDefaultAnimations(List<CustomAnimationEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        List<CustomAnimationEntry> filtered = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (entry != null && entry.betterCombat != null && !entry.betterCombat.isEmpty()) {
                continue;
            }
            if (isMeleeComboType(entry == null ? null : entry.type)) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered.isEmpty() ? null : filtered;
    }

    private static boolean isMeleeComboType(String type) {
        if (type == null) {
            return false;
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
        return "meleecombo".equals(normalized);
    }

    private static BetterCombatEntry toBetterCombatEntry(CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        BetterCombatEntry out = new BetterCombatEntry();
        out.type = "melee_combo";
        out.attack_1 = firstNonBlank(entry.attack_1, entry.var_1);
        out.attack_2 = firstNonBlank(entry.attack_2, entry.var_2);
        out.attack_3 = firstNonBlank(entry.attack_3, entry.var_3);
        out.attack_4 = firstNonBlank(entry.attack_4, null);
        out.attack_5 = firstNonBlank(entry.attack_5, null);
        out.attack_6 = firstNonBlank(entry.attack_6, null);
        if (allBlank(out.attack_1, out.attack_2, out.attack_3, out.attack_4, out.attack_5, out.attack_6)) {
            return null;
        }
        return out;
    }

    private static String firstNonBlank(String primary, String fallback) {
        if (primary != null && !primary.isBlank()) {
            return primary;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return null;
    }

    private static boolean allBlank(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return false;
            }
        }
        return true;
    }

    private static String summarizeGroupTypeEntry(Data data, VanillaFirstPersonItemLayer.ToolKind kind, String type) {
        if (data == null || kind == null || type == null || data.item == null) {
            return "none";
        }
        GroupEntry group = data.item.get(kind.name());
        if (group == null) {
            return "group-missing";
        }
        String fromAnim = summarizeEntryByType(group.customAnimation, type);
        String fromItemAnim = summarizeEntryByType(group.customItemAnimations, type);
        return "anim={" + fromAnim + "} itemAnim={" + fromItemAnim + "}";
    }

    private static MixSlotPayload resolveSelectedPayload(MixSlotDef slot, String selected) {
        if (slot == null) {
            return null;
        }
        if (selected == null || selected.isBlank() || "punchy_default".equals(selected)) {
            return baselinePayloadForSlot(slot);
        }
        int selectedIndex = new ArrayList<>(slot.optionOrder).indexOf(selected);
        if (selectedIndex >= 0) {
            // Layer options from the last one up to the selected one on top of the baseline
            MixSlotPayload merged = mergeMixSlotPayload(null, baselinePayloadForSlot(slot));
            List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
            for (int index = orderedOptions.size() - 1; index >= selectedIndex; index--) {
                String optionId = orderedOptions.get(index);
                MixSlotPayload optionPayload = slot.optionPayloads.get(optionId);
                merged = mergeMixSlotPayload(merged, optionPayload);
            }
            return merged;
        }
        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        if (baseline == null) {
            return null;
        }
        return mergeMixSlotPayload(null, baseline);
    }

    private static MixSlotPayload resolveSelectedSpecificPayload(MixSlotDef slot, String selected, Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (slot == null || itemId == null) {
            return null;
        }
        MixSlotPayload merged = mergeMixSlotPayload(null, baselineSpecificPayloadForItem(itemId, fallbackKind));
        if (selected == null || selected.isBlank() || "punchy_default".equals(selected)) {
            return merged;
        }
        List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
        int selectedIndex = orderedOptions.indexOf(selected);
        if (selectedIndex < 0) {
            return merged;
        }
        for (int index = orderedOptions.size() - 1; index >= selectedIndex; index--) {
            String optionId = orderedOptions.get(index);
            Map<Identifier, MixSlotPayload> optionPayloads = slot.optionSpecificPayloads.get(optionId);
            MixSlotPayload optionPayload = optionPayloads == null ? null : optionPayloads.get(itemId);
            merged = mergeMixSlotPayload(merged, optionPayload);
        }
        return merged;
    }

    private static MixSlotPayload baselineSpecificPayloadForItem(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind) {
        if (itemId == null || DEFAULTS_RESOURCE_STATE == null || DEFAULTS_RESOURCE_STATE.itemSpecific == null || DEFAULTS_RESOURCE_STATE.itemSpecific.isEmpty()) {
            return null;
        }
        SpecificEntry entry = DEFAULTS_RESOURCE_STATE.itemSpecific.get(itemId.toString());
        if (entry == null) {
            // No exact key; fall back to the first key that targets this item
            for (Map.Entry<String, SpecificEntry> candidate : DEFAULTS_RESOURCE_STATE.itemSpecific.entrySet()) {
                if (candidate == null || candidate.getKey() == null || candidate.getValue() == null) {
                    continue;
                }
                if (specificKeyTargetsItem(candidate.getKey(), itemId)) {
                    entry = candidate.getValue();
                    break;
                }
            }
        }
        if (entry == null) {
            return null;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
        if (kind == null) {
            kind = fallbackKind != null ? fallbackKind : resolveKindForItem(itemId);
        }
        return payloadFromSpecific(entry, kind, "punchy_default");
    }

    private static void applySpecificPayload(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind fallbackKind, MixSlotPayload payload) {
        if (itemId == null) {
            return;
        }
        clearSpecificMixState(itemId);
        if (payload == null) {
            return;
        }
        SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
        if (entry == null) {
            return;
        }
        if ((entry.kind == null || entry.kind.isBlank()) && fallbackKind != null) {
            entry.kind = fallbackKind.name();
        }
        Data temp = new Data();
        temp.itemSpecific.put(itemId.toString(), entry);
        applyData(temp, false);
    }

    private static MixSlotPayload baselinePayloadForSlot(MixSlotDef slot) {
        if (slot == null || DEFAULTS_RESOURCE_STATE == null) {
            return null;
        }
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND && DEFAULTS_RESOURCE_STATE.emptyHand != null) {
                return payloadFromEmptyHand(
                        DEFAULTS_RESOURCE_STATE.emptyHand,
                        VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND,
                        "punchy_default");
            }
            if (DEFAULTS_RESOURCE_STATE.item == null || slot.kind == null) {
                return null;
            }
            GroupEntry entry = DEFAULTS_RESOURCE_STATE.item.get(slot.kind.name());
            if (entry == null) {
                return null;
            }
            return payloadFromGroup(entry, slot.kind, "punchy_default");
        }
        if (slot.type == MixSlotType.SPECIFIC && slot.itemId != null && DEFAULTS_RESOURCE_STATE.itemSpecific != null) {
            SpecificEntry entry = DEFAULTS_RESOURCE_STATE.itemSpecific.get(slot.itemId.toString());
            if (entry == null) {
                for (Map.Entry<String, SpecificEntry> base : DEFAULTS_RESOURCE_STATE.itemSpecific.entrySet()) {
                    if (base == null || base.getKey() == null || base.getValue() == null) {
                        continue;
                    }
                    if (specificKeyTargetsItem(base.getKey(), slot.itemId)) {
                        entry = base.getValue();
                        break;
                    }
                }
            }
            if (entry == null) {
                return null;
            }
            VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.kind);
            if (kind == null) {
                kind = slot.kind != null ? slot.kind : resolveKindForItem(slot.itemId);
            }
            return payloadFromSpecific(entry, kind, "punchy_default");
        }
        return null;
    }

    private static void applyMixSlotPayload(MixSlotDef slot, MixSlotPayload payload) {
        if (slot == null) {
            return;
        }
        if (slot.type == MixSlotType.KIND) {
            if (slot.kind == null) {
                return;
            }
            resetKindMixState(slot.kind);
            if (payload == null) {
                return;
            }
            Data temp = new Data();
            if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND) {
                EmptyHandEntry emptyPayload = payload.emptyHandEntry != null
                        ? copyEmptyHandEntry(payload.emptyHandEntry)
                        : emptyHandEntryFromGroup(payload.groupEntry);
                if (emptyPayload == null) {
                    return;
                }
                stripEmptyHandPoseOverridesForMix(emptyPayload);
                temp.emptyHand = emptyPayload;
            } else {
                if (payload.groupEntry == null) {
                    return;
                }
                GroupEntry groupEntry = copyGroupEntry(payload.groupEntry);
                stripGroupPoseOverridesForMix(groupEntry);
                temp.item.put(slot.kind.name(), groupEntry);
            }
            applyData(temp, false);
            return;
        }
        if (slot.type == MixSlotType.SPECIFIC) {
            if (slot.itemId == null) {
                return;
            }
            clearSpecificMixState(slot.itemId);
            if (payload == null) {
                return;
            }
            SpecificEntry entry = payload.specificEntry != null ? copySpecificEntry(payload.specificEntry) : null;
            if (entry == null) {
                return;
            }
            if ((entry.kind == null || entry.kind.isBlank()) && slot.kind != null) {
                entry.kind = slot.kind.name();
            }
            Data temp = new Data();
            temp.itemSpecific.put(slot.itemId.toString(), entry);
            applyData(temp, false);
        }
    }

    private static void stripGroupPoseOverridesForMix(GroupEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
        entry.right = null;
        entry.left = null;
    }

    private static void stripSpecificPoseOverridesForMix(SpecificEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
    }

    private static void stripEmptyHandPoseOverridesForMix(EmptyHandEntry entry) {
        if (entry == null) {
            return;
        }
        entry.transforms = null;
        entry.armTransforms = null;
    }

    private static EmptyHandEntry emptyHandEntryFromGroup(GroupEntry group) {
        if (group == null) {
            return null;
        }
        try {
            return GSON.fromJson(GSON.toJsonTree(group), EmptyHandEntry.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void clearSpecificMixState(Identifier itemId) {
        if (itemId == null) {
            return;
        }
        ToolTuning.clearSpecificOverride(itemId);
    }

    private static void resetKindMixState(VanillaFirstPersonItemLayer.ToolKind kind) {
        if (kind == null) {
            return;
        }
        ToolTuning.setGroupAnimation(kind, null);
        ToolTuning.setGroupItemAnimation(kind, null);
    }

    private static void collectCompatProfiles(ResourceManager manager, String searchPath, String namespace, String prefix, Set<String> result) {
        Map<Identifier, Resource> found = manager.listResources(
                searchPath,
                loc -> loc.getNamespace().equals(namespace) && loc.getPath().startsWith(prefix) && loc.getPath().endsWith(".json")
        );
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.add(file.toLowerCase(java.util.Locale.ROOT));
            }
        }
    }

    private static SideSet resolveGlobalArm(Data data) {
        if (data == null) {
            return null;
        }
        return data.globalArm;
    }

}
