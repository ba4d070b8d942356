package punchy.config;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {

    public static final class SideSet {
        public Pose right;
        public Pose left;
    }

    public static final class AnimationRef {
        public String type;
        public String name;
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

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();
    }

    public static class SpecificEntry {
        public String kind;
        public String armKind;
        public String renamed;
        public JsonElement physics;
        @SerializedName(value = "disable_sprint_lateral_tilt", alternate = {"disableSprintLateralTilt"})
        public Boolean disableSprintLateralTilt;
        @SerializedName(value = "keep_arm_tuning", alternate = {"keepArmTuning"})
        public Boolean keepArmTuning;
        @SerializedName(value = "keep_trigger_arm_tuning", alternate = {"keepTriggerArmTuning", "keep_main_arm_tuning", "keepMainArmTuning"})
        public Boolean keepTriggerArmTuning;
        @SerializedName(value = "keep_arm_tuning_l", alternate = {"keepArmTuningL"})
        public Boolean keepArmTuningL;
        @SerializedName(value = "keep_arm_tuning_r", alternate = {"keepArmTuningR"})
        public Boolean keepArmTuningR;
        public String model;
        @SerializedName(value = "customModelData", alternate = {"custom_model_data", "custommodeldata"})
        public Integer customModelData;
        public List<AnimationRef> animation;
        public List<CustomAnimationEntry> customAnimation;
        public List<CustomAnimationEntry> customItemAnimations;
        @SerializedName(value = "disable_walk_on_water", alternate = {"disable_walkonwater", "disable_walk_on_water_v2", "disable_walk_on_water_animation"})
        public Boolean disableWalkOnWater;
        @SerializedName(value = "disable_dry_out", alternate = {"disable_dryout", "disable_dryout_animation"})
        public Boolean disableDryOut;
        @SerializedName(value = "disable_swiming", alternate = {"disable_swimming", "disable_swim", "disable_swim_animation"})
        public Boolean disableSwiming;
        @SerializedName(value = "particle_emitters", alternate = {"particleEmitters"})
        public JsonElement particleEmitters;
        public JsonElement particle;
        public JsonElement particles;
        @SerializedName(value = "particle_effects", alternate = {"particleEffects"})
        public JsonElement particleEffects;
        @SerializedName(value = "particle_emission", alternate = {"particleEmission"})
        public JsonElement particleEmission;
        @SerializedName(value = "bone_physics", alternate = {"bonePhysics"})
        public JsonElement bonePhysics;
        public List<BetterCombatEntry> betterCombat;
        @SerializedName(value = "enchantment_variants", alternate = {"enchantmentVariants"})
        public List<EnchantmentVariant> enchantmentVariants;
        public SideSet transforms;
        public SideSet armTransforms;
    }

    public static final class EnchantmentVariant extends SpecificEntry {
        public JsonElement enchantments;
        public String match;
        public Integer priority;
    }

    private static final Map<String, List<String>> REGISTRY_CUSTOM_GROUPS = new HashMap<>();
    private static MixCatalog MIX_CATALOG = new MixCatalog();
    private static Set<String> MIX_COMPAT_OPTION_IDS = new LinkedHashSet<>();
    private static Set<String> MIX_PUNCHY_OPTION_IDS = new LinkedHashSet<>();
    private static final EnumMap<VanillaFirstPersonItemLayer.ToolKind, ItemRuntimeFlags> GROUP_RUNTIME_FLAGS = new EnumMap<>(VanillaFirstPersonItemLayer.ToolKind.class);
    private static final Map<Identifier, ItemRuntimeFlags> SPECIFIC_RUNTIME_FLAGS = new HashMap<>();

    private static final Set<String> SPEAR_MIX_CLIP_NAMES = Set.of(
            "attack_spear",
            "use_spear_pose_1",
            "use_spear_pose_2",
            "use_spear_pose_3",
            "use_spear_pose_3_left",
            "use_spear_pose_3_right"
    );

    private static final Set<String> SWORD_PASSIVE_CLIP_NAMES = Set.of(
            "attack",
            "attack_sword",
            "mining",
            "mining_foward",
            "mining_forward",
            "mining_sideways",
            "mining_digging",
            "mining_use_foward",
            "mining_use_forward",
            "mining_use_digging",
            "use_item",
            "useitem",
            "interaction",
            "interact",
            "inspect",
            "hand_in",
            "hand_out"
    );

    private static final Set<String> GENERIC_PASSIVE_CLIP_NAMES = Set.of(
            "attack",
            "use_item",
            "useitem",
            "interaction",
            "interact",
            "inspect",
            "hand_in",
            "hand_out"
    );

    private static final Map<String, List<String>> MIX_TYPE_CLIP_ALIASES = createMixTypeClipAliases();

    private PunchyTuningConfig() {
    }

    private static final class ItemRuntimeFlags {
        Boolean disableWalkOnWater;
        Boolean disableDryOut;
        Boolean disableSwiming;
    }

    private static void diag(String message) {
    }

    private static Map<String, List<String>> createMixTypeClipAliases() {
        Map<String, List<String>> aliases = new HashMap<>();
        aliases.put("attack", List.of("attack", "attack_sword", "attack_spear"));
        aliases.put("mining", List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        aliases.put("mining_v2", List.of("mining", "mining_foward", "mining_forward", "mining_sideways", "mining_digging"));
        aliases.put("useitem", List.of("use_item", "useitem", "interaction", "interact", "mining_use_foward", "mining_use_forward", "mining_use_digging"));
        aliases.put("interaction", List.of("interaction", "interact", "use_item", "useitem"));
        aliases.put("spear_charge", List.of("use_spear_pose_1", "use_spear_pose_1_left", "use_spear_pose_1_right", "use_spear_pose_2", "use_spear_pose_2_left", "use_spear_pose_2_right", "use_spear_pose_3", "use_spear_pose_3_left", "use_spear_pose_3_right"));
        aliases.put("inspect", List.of("inspect"));
        aliases.put("hand_in", List.of("hand_in", "handin"));
        aliases.put("hand_out", List.of("hand_out", "handout"));
        aliases.put("falling", List.of("falling"));
        aliases.put("triggerable", List.of("triggerable"));
        aliases.put("use_shield", List.of("use_shield"));
        aliases.put("use_bow", List.of("use_bow"));
        aliases.put("use_crossbow", List.of("use_crossbow"));
        aliases.put("use_crossbow_shot", List.of("use_crossbow_shot"));
        aliases.put("useeat", List.of("use_eat", "useeat"));
        aliases.put("usedrink", List.of("use_drink", "usedrink"));
        aliases.put("idle", List.of("idle"));
        return aliases;
    }

    private static boolean isMixThePacksEnabled() {
        // Resource-pack mixing is always enabled.
        return true;
    }

    public static List<String> getMixPackSlotIds() {
        if (!isMixThePacksEnabled()) {
            return List.of();
        }
        if (MIX_CATALOG.slots.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(MIX_CATALOG.slots.keySet());
    }

    public static String getMixPackSlotLabel(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return "";
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return slotId;
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            return slot.label + " (Inherit Kind)";
        }
        return slot.label;
    }

    public static List<String> getMixPackSlotOptionIds(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        Set<String> activeOptions = getActiveMixPackOptionIds();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        List<String> ids = new ArrayList<>();
        ids.add("punchy_default");
        unique.add("punchy_default");
        if (slot.optionOrder == null || slot.optionOrder.isEmpty()) {
            return ids;
        }
        for (String optionId : slot.optionOrder) {
            if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
                continue;
            }
            if (!activeOptions.contains(optionId)) {
                continue;
            }
            if (!slotHasOptionPayload(slot, optionId)) {
                continue;
            }
            if (unique.add(optionId)) {
                ids.add(optionId);
            }
        }
        return ids;
    }

    private static boolean slotHasOptionPayload(MixSlotDef slot, String optionId) {
        if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
            return false;
        }
        MixSlotPayload payload = slot.optionPayloads.get(optionId);
        if (payload != null) {
            return true;
        }
        Map<Identifier, MixSlotPayload> specificPayloads = slot.optionSpecificPayloads.get(optionId);
        return specificPayloads != null && !specificPayloads.isEmpty();
    }

    public static boolean isMixCompatOption(String optionId) {
        String normalized = normalizeMixOption(optionId);
        if (normalized == null || normalized.isBlank() || "punchy_default".equals(normalized)) {
            return false;
        }
        return MIX_COMPAT_OPTION_IDS.contains(normalized);
    }

    private static boolean isUserResourcePackId(String packId) {
        String normalized = normalizeMixOption(packId);
        return normalized != null && !normalized.isBlank() && !"punchy_default".equals(normalized);
    }

    public static String getMixPackSelectedOption(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return "punchy_default";
        }
        if (slot.type == MixSlotType.SPECIFIC && !isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
            String inherited = resolveInheritedKindOption(slot);
            return inherited == null ? "punchy_default" : inherited;
        }
        return resolveSelectedOption(slot);
    }

    public static boolean setMixPackSelection(String slotId, String optionId) {
        if (!isMixThePacksEnabled()) {
            return false;
        }
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return false;
        }
        String normalized = normalizeMixOption(optionId);
        if (normalized == null) {
            return false;
        }
        List<String> allowedOptions = getMixPackSlotOptionIds(slotId);
        if (!"punchy_default".equals(normalized) && !allowedOptions.contains(normalized)) {
            return false;
        }
        PunchyConfig.getAnimationPackSelection(slot.slotId);
        PunchyConfig.setAnimationPackSelection(slot.slotId, normalized);

        // Changing main selection should reset all per-type overrides for this slot.
        PunchyConfig.clearAnimationPackTypeSelections(slot.slotId);
        if (slot.type == MixSlotType.SPECIFIC) {
            boolean force = !"punchy_default".equals(normalized);
            PunchyConfig.setMixSpecificForceOverride(slot.slotId, force);
        }
        persistMixSelectionsToActiveProfile();
        return true;
    }

    public static List<String> getMixPackSlotEntryTypes(String slotId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        if (slot == null) {
            return List.of();
        }
        LinkedHashSet<String> types = new LinkedHashSet<>();
        MixSlotPayload baseline = baselinePayloadForSlot(slot);
        collectEntryTypes(types, payloadCustomAnimation(baseline));
        collectEntryTypes(types, payloadCustomItemAnimations(baseline));
        for (MixSlotPayload payload : slot.optionPayloads.values()) {
            collectEntryTypes(types, payloadCustomAnimation(payload));
            collectEntryTypes(types, payloadCustomItemAnimations(payload));
        }
        return new ArrayList<>(types);
    }

    public static List<String> getMixPackExpandableEntryTypes(String slotId) {
        List<String> types = getMixPackSlotEntryTypes(slotId);
        if (types.isEmpty()) {
            return List.of();
        }
        List<String> expandable = new ArrayList<>();
        for (String type : types) {
            if (getMixPackSlotEntryTypeOptionIds(slotId, type).size() > 1) {
                expandable.add(type);
            }
        }
        return expandable;
    }

    public static List<String> getMixPackSlotEntryTypeOptionIds(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return List.of();
        }
        Set<String> activeOptions = getActiveMixPackOptionIds();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add("punchy_default");
        for (String optionId : slot.optionOrder) {
            if (!activeOptions.contains(optionId)) {
                continue;
            }
            if (optionSupportsType(slot, optionId, normalizedType)) {
                ids.add(optionId);
            }
        }
        return new ArrayList<>(ids);
    }

    public static String getMixPackSelectedEntryTypeOption(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String selectedMain = getMixPackSelectedOption(slotId);
        return resolveSelectedTypeOption(slot, normalizedType, selectedMain);
    }

    public static boolean hasMixPackEntryTypeOverride(String slotId, String entryType) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String selected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        return selected != null && !selected.isBlank();
    }

    public static boolean setMixPackEntryTypeSelection(String slotId, String entryType, String optionId) {
        MixSlotDef slot = MIX_CATALOG.slots.get(slotId);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return false;
        }
        String normalizedOption = normalizeMixOption(optionId);
        if (normalizedOption == null) {
            return false;
        }
        List<String> allowed = getMixPackSlotEntryTypeOptionIds(slotId, normalizedType);
        String mainOption = getMixPackSelectedOption(slotId);
        if (!allowed.contains(normalizedOption) && (mainOption == null || mainOption.isBlank() || !mainOption.equals(normalizedOption))) {
            return false;
        }

        PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        if (normalizedOption.equals(mainOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else if ("punchy_default".equals(normalizedOption)) {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, null);
        } else {
            PunchyConfig.setAnimationPackTypeSelection(slot.slotId, normalizedType, normalizedOption);
        }
        persistMixSelectionsToActiveProfile();
        PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
        return true;
    }

    public static String getMixPreferredOptionForStack(ItemStack stack) {
        MixSlotDef slot = resolveMixSlotForStack(stack);
        if (slot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(slot);
    }

    public static String getGlobalMixPriorityOptionId() {
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                return optionId;
            }
        }
        return "punchy_default";
    }

    public static String getMixPreferredOptionForType(ItemStack stack, String entryType) {
        MixSlotDef slot = resolveMixSlotForStack(stack);
        String normalizedType = normalizeEntryType(entryType);
        if (slot == null || normalizedType == null) {
            return "punchy_default";
        }
        String selectedMain = resolveSelectedOption(slot);
        return resolveSelectedTypeOption(slot, normalizedType, selectedMain);
    }

    public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
        if (entry != null && entry.mix_pack_option != null && !entry.mix_pack_option.isBlank()) {
            String normalized = normalizeMixOption(entry.mix_pack_option);
            if (normalized != null && !normalized.isBlank()) {
                return normalized;
            }
        }
        MixSlotDef slot = resolveMixSlotForStack(stack);
        if (slot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(slot);
    }

    private static MixSlotDef resolveMixSlotForStack(ItemStack stack) {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) return null;
        if (stack == null || stack.isEmpty()) {
            return MIX_CATALOG.slots.get("kind:empty_hand");
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        String specificSlotId = "specific:" + itemId;
        MixSlotDef specificSlot = MIX_CATALOG.slots.get(specificSlotId);
        if (specificSlot != null && (isSpecificSlotForced(specificSlot) || shouldAutoUseSpecificSlot(specificSlot))) {
            return specificSlot;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = resolveMixKindForStack(stack);
        if (kind == null) {
            return null;
        }
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        return MIX_CATALOG.slots.get(kindSlotId);
    }

    public static void resetMixPackSelectionsToResourcepackOrder() {
        // Clears user/profile overrides so slot selectors fall back to resource-pack order.
        PunchyConfig.clearAnimationPackSelections();
        persistMixSelectionsToActiveProfile();
    }

    public static void clearGroupsRegistry() {
        REGISTRY_CUSTOM_GROUPS.clear();
    }

    public static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || items == null || items.isEmpty()) return false;
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String current = itemId == null ? null : itemId.toString();
        if (current == null || current.isBlank()) return false;
        for (String entry : items) {
            if (entry == null) continue;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            // Custom group reference
            List<String> groupItems = resolveCustomGroupItems(trimmed);
            if (groupItems != null && groupItems.contains(current)) return true;
            // Direct id match
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current.equals(parsed.toString())) return true;
        }
        return false;
    }

    private static List<String> resolveCustomGroupItems(String name) {
        if (name == null) return null;
        List<String> items = REGISTRY_CUSTOM_GROUPS.get(name);
        if (items != null) return items;
        for (Map.Entry<String, List<String>> entry : REGISTRY_CUSTOM_GROUPS.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void applyItemLevelFishingRodFlags(List<CustomAnimationEntry> entries, Boolean disableWalkOnWater, Boolean disableDryOut, Boolean disableSwiming) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            String normalized = entry.type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
            if (!"fishingrod".equals(normalized)) {
                continue;
            }
            if (entry.disable_walk_on_water == null && disableWalkOnWater != null) {
                entry.disable_walk_on_water = disableWalkOnWater;
            }
            if (entry.disable_dry_out == null && disableDryOut != null) {
                entry.disable_dry_out = disableDryOut;
            }
            if (entry.disable_swim_animation == null && disableSwiming != null) {
                entry.disable_swim_animation = disableSwiming;
            }
        }
    }
}
