package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

/**
 * Punchy tuning config API.
 */
public final class PunchyTuningConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Typed resource pack slot catalog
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
        // For kind slots, the specific item targets merged into this slot
        final LinkedHashSet<Identifier> mergedSpecificItems = new LinkedHashSet<>();
        // Resolved specific payloads for kind slots (specific sub-slot section).
        // Keyed by optionId, then by target itemId.
        final LinkedHashMap<String, LinkedHashMap<Identifier, MixSlotPayload>> optionSpecificPayloads = new LinkedHashMap<>();
        final LinkedHashMap<String, LinkedHashSet<String>> optionClipNames = new LinkedHashMap<>();
        String resourceOrderOption;
    }

    private static MixCatalog MIX_CATALOG = new MixCatalog();
    private static final Map<String, List<String>> MIX_TYPE_CLIP_ALIASES = createMixTypeClipAliases();

    private static String resolveAnimationTypeFallbackOption(
            MixSlotDef slot,
            String normalizedType,
            String selectedMain,
            boolean baselineHasType,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || normalizedType == null || entriesForOption == null) {
            return baselineHasType ? "punchy_default" : "punchy_default";
        }

        List<String> orderedOptions = new ArrayList<>(slot.optionOrder);
        for (int i = 0; i < orderedOptions.size(); i++) {
            String optionId = orderedOptions.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> candidateEntries = entriesForOption.apply(optionId);
            if (listHasType(candidateEntries, normalizedType)) {
                return optionId;
            }
        }

        for (int i = 0; i < orderedOptions.size(); i++) {
            String optionId = orderedOptions.get(i);
            if (optionId == null || optionId.isBlank() || optionId.equals(selectedMain)) {
                continue;
            }

            if (optionSupportsType(slot, optionId, normalizedType)) {
                return optionId;
            }
        }

        // Always stay vanilla/default baseline when no real custom animation exists
        return "punchy_default";
    }

    private static boolean optionSupportsType(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }

        if ("punchy_default".equals(optionId)) {
            MixSlotPayload baseline = baselinePayloadForSlot(slot);
            return payloadHasType(baseline, normalizedType);
        }

        MixSlotPayload payload = slot.optionPayloads.get(optionId);
        if (payloadHasType(payload, normalizedType)) {
            return true;
        }

        return false;
    }

    private static boolean slotOptionHasTypeFallbackClip(MixSlotDef slot, String optionId, String normalizedType) {
        if (slot == null || optionId == null || optionId.isBlank() || normalizedType == null || normalizedType.isBlank()) {
            return false;
        }

        List<String> aliases = MIX_TYPE_CLIP_ALIASES.get(normalizedType);
        if (aliases == null || aliases.isEmpty()) {
            return false;
        }

        Set<String> names = slot.optionClipNames.get(optionId);
        if (names == null || names.isEmpty()) {
            return false;
        }

        for (String alias : aliases) {
            if (alias != null && !alias.isBlank() && names.contains(alias.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeEntryType(String entryType) {
        if (entryType == null || entryType.isBlank()) {
            return null;
        }

        return entryType.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isGlobalHandType(String normalizedType) {
        return false;
    }

    private static String normalizeEntryTypeFamily(String entryType) {
        String normalized = normalizeEntryType(entryType);
        if (normalized == null || normalized.isBlank()) {
            return null;
        }

        String compact = normalized.replace("_", "").replace("-", "").replace(" ", "");
        if ("mining".equals(compact) || "miningv2".equals(compact)) {
            return "mining";
        }

        return compact;
    }

    private static boolean isSameEntryTypeFamily(String leftType, String rightType) {
        String leftFamily = normalizeEntryTypeFamily(leftType);
        String rightFamily = normalizeEntryTypeFamily(rightType);
        return leftFamily != null && leftFamily.equals(rightFamily);
    }

    private static void collectEntryTypes(Set<String> out, List<CustomAnimationEntry> entries) {
        if (out == null || entries == null || entries.isEmpty()) {
            return;
        }

        for (CustomAnimationEntry entry : entries) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null) {
                out.add(type);
            }
        }
    }

    private static boolean payloadHasType(MixSlotPayload payload, String normalizedType) {
        if (payload == null || normalizedType == null) {
            return false;
        }

        return listHasType(payloadCustomAnimation(payload), normalizedType)
                || listHasType(payloadCustomItemAnimations(payload), normalizedType);
    }

    private static boolean listHasType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return false;
        }

        for (CustomAnimationEntry entry : entries) {
            if (isSameEntryTypeFamily(normalizedType, entry == null ? null : entry.type)) {
                return true;
            }
        }

        return false;
    }

    private static List<CustomAnimationEntry> composeCustomAnimationByType(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> base,
            Function<String, List<CustomAnimationEntry>> entriesForOption
    ) {
        if (slot == null || entriesForOption == null) {
            return null;
        }

        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        List<String> entryTypes = getMixPackSlotEntryTypes(slot.slotId);

        if (entryTypes.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overrides = new LinkedHashMap<>();
        for (String type : entryTypes) {
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null) {
                continue;
            }

            String selectedForType = resolveSelectedAnimationTypeOption(slot, normalizedType, selectedMain, safeBase, entriesForOption);

            if (selectedForType == null || selectedForType.isBlank() || selectedForType.equals(selectedMain)) {
                continue;
            }

            List<CustomAnimationEntry> source = entriesForOption.apply(selectedForType);
            List<CustomAnimationEntry> entriesForType = filterCustomAnimationByType(source, normalizedType);
            if (entriesForType.isEmpty()) {
                continue;
            }

            overrides.put(normalizedType, entriesForType);
        }

        return mergeCustomAnimationByType(safeBase, overrides);
    }

    private static MixSlotPayload composePayloadByType(MixSlotDef slot, String selectedMain, MixSlotPayload payload) {
        if (slot == null || payload == null) {
            return payload;
        }

        MixSlotPayload composed = mergeMixSlotPayload(null, payload);
        setPayloadCustomAnimation(composed, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomAnimation(payload),
                optionId -> {
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot)
                            : slot.optionPayloads.get(optionId);
                    return payloadCustomAnimation(source);
                }
        ));
        setPayloadCustomItemAnimations(composed, composeCustomAnimationByType(
                slot,
                selectedMain,
                payloadCustomItemAnimations(payload),
                optionId -> {
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselinePayloadForSlot(slot)
                            : slot.optionPayloads.get(optionId);
                    return payloadCustomItemAnimations(source);
                }
        ));
        logTypeComposition(slot, selectedMain, payloadCustomAnimation(composed), payloadCustomItemAnimations(composed));
        return composed;
    }

    private static MixSlotPayload composeMergedSpecificPayloadByType(
            MixSlotDef hostSlot,
            String selectedMain,
            Identifier itemId,
            MixSlotPayload payload
    ) {
        if (hostSlot == null || itemId == null || payload == null) {
            return payload;
        }

        MixSlotPayload composed = mergeMixSlotPayload(null, payload);
        setPayloadCustomAnimation(composed, composeCustomAnimationByType(
                hostSlot,
                selectedMain,
                payloadCustomAnimation(payload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionPayloads = hostSlot.optionSpecificPayloads.get(optionId);
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, hostSlot.kind)
                            : (optionPayloads == null ? null : optionPayloads.get(itemId));
                    return payloadCustomAnimation(source);
                }
        ));
        setPayloadCustomItemAnimations(composed, composeCustomAnimationByType(
                hostSlot,
                selectedMain,
                payloadCustomItemAnimations(payload),
                optionId -> {
                    Map<Identifier, MixSlotPayload> optionPayloads = hostSlot.optionSpecificPayloads.get(optionId);
                    MixSlotPayload source = "punchy_default".equals(optionId)
                            ? baselineSpecificPayloadForItem(itemId, hostSlot.kind)
                            : (optionPayloads == null ? null : optionPayloads.get(itemId));
                    return payloadCustomItemAnimations(source);
                }
        ));
        logTypeComposition(hostSlot, selectedMain, payloadCustomAnimation(composed), payloadCustomItemAnimations(composed));
        return composed;
    }

    private static void logTypeComposition(
            MixSlotDef slot,
            String selectedMain,
            List<CustomAnimationEntry> customAnimation,
            List<CustomAnimationEntry> customItemAnimations
    ) {
        if (slot == null) {
            return;
        }

        for (String type : getMixPackSlotEntryTypes(slot.slotId)) {
            String normalizedType = normalizeEntryType(type);
            if (normalizedType == null) {
                continue;
            }

            String selectedType = resolveSelectedTypeOption(slot, normalizedType, selectedMain);
            if (selectedType == null || selectedType.isBlank() || selectedType.equals(selectedMain)) {
                continue;
            }

            filterCustomAnimationByType(customAnimation, normalizedType).size();
            filterCustomAnimationByType(customItemAnimations, normalizedType).size();
        }
    }

    private static List<CustomAnimationEntry> filterCustomAnimationByType(List<CustomAnimationEntry> entries, String normalizedType) {
        if (entries == null || entries.isEmpty() || normalizedType == null) {
            return List.of();
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        for (CustomAnimationEntry entry : entries) {
            if (isSameEntryTypeFamily(normalizedType, entry == null ? null : entry.type)) {
                result.add(entry);
            }
        }

        return result;
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationByType(
            List<CustomAnimationEntry> base,
            Map<String, List<CustomAnimationEntry>> overrides
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overrides == null || overrides.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        HashSet<String> appliedTypes = new HashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            String type = normalizeEntryType(entry == null ? null : entry.type);
            if (type != null && overrides.containsKey(type)) {
                if (!appliedTypes.contains(type)) {
                    List<CustomAnimationEntry> replacement = overrides.get(type);
                    if (replacement != null && !replacement.isEmpty()) {
                        result.addAll(replacement);
                    }
                    appliedTypes.add(type);
                }
                continue;
            }

            result.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> override : overrides.entrySet()) {
            if (override == null || override.getKey() == null || appliedTypes.contains(override.getKey())) {
                continue;
            }

            List<CustomAnimationEntry> replacement = override.getValue();
            if (replacement != null && !replacement.isEmpty()) {
                result.addAll(replacement);
            }
        }

        return result.isEmpty() ? null : result;
    }

    private static String customAnimationMergeKey(CustomAnimationEntry entry) {
        String familyType = normalizeEntryTypeFamily(entry == null ? null : entry.type);
        return familyType != null ? familyType : "__untyped__";
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationEntryLists(
            List<CustomAnimationEntry> base,
            List<CustomAnimationEntry> overlay
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overlay == null || overlay.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        LinkedHashMap<String, List<CustomAnimationEntry>> overlayGroups = new LinkedHashMap<>();
        for (CustomAnimationEntry entry : overlay) {
            String key = customAnimationMergeKey(entry);
            overlayGroups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }

        List<CustomAnimationEntry> result = new ArrayList<>();
        HashSet<String> applied = new HashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            String key = customAnimationMergeKey(entry);
            if (overlayGroups.containsKey(key)) {
                if (applied.add(key)) {
                    result.addAll(overlayGroups.get(key));
                }
                continue;
            }

            result.add(entry);
        }

        for (Map.Entry<String, List<CustomAnimationEntry>> entry : overlayGroups.entrySet()) {
            if (entry == null || entry.getKey() == null || !applied.add(entry.getKey())) {
                continue;
            }

            result.addAll(entry.getValue());
        }

        return result.isEmpty() ? null : result;
    }

    private static List<CustomAnimationEntry> mergeCustomAnimationEntryListsPreferBase(
            List<CustomAnimationEntry> base,
            List<CustomAnimationEntry> overlay
    ) {
        List<CustomAnimationEntry> safeBase = base == null ? List.of() : base;
        if (overlay == null || overlay.isEmpty()) {
            return safeBase.isEmpty() ? null : new ArrayList<>(safeBase);
        }

        if (safeBase.isEmpty()) {
            return new ArrayList<>(overlay);
        }

        LinkedHashSet<String> existing = new LinkedHashSet<>();
        for (CustomAnimationEntry entry : safeBase) {
            existing.add(customAnimationMergeKey(entry));
        }

        List<CustomAnimationEntry> result = new ArrayList<>(safeBase);
        for (CustomAnimationEntry entry : overlay) {
            if (entry == null) {
                continue;
            }

            String key = customAnimationMergeKey(entry);
            if (existing.contains(key)) {
                continue;
            }

            result.add(entry);
            existing.add(key);
        }

        return result.isEmpty() ? null : result;
    }

    private static boolean isSpecificSlotForced(MixSlotDef slot) {
        if (slot == null || slot.type != MixSlotType.SPECIFIC) {
            return false;
        }
        return PunchyConfig.isMixSpecificForceOverride(slot.slotId);
    }

    /**
     * Auto-use applies only when forced override is OFF and the slot's only option
     * is its resource order option.
     */
    private static boolean shouldAutoUseSpecificSlot(MixSlotDef slot) {
        return slot != null
                && slot.type == MixSlotType.SPECIFIC
                && !isSpecificSlotForced(slot)
                && slot.optionOrder.size() == 1
                && slot.resourceOrderOption != null
                && slot.optionOrder.contains(slot.resourceOrderOption);
    }

    private static String resolveInheritedKindOption(MixSlotDef slot) {
        if (slot == null) {
            return null;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = slot.kind;
        if (kind == null && slot.itemId != null) {
            kind = resolveKindForItem(slot.itemId);
        }
        if (kind == null) {
            return null;
        }
        String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
        MixSlotDef kindSlot = MIX_CATALOG.slots.get(kindSlotId);
        if (kindSlot == null) {
            return "punchy_default";
        }
        return resolveSelectedOption(kindSlot);
    }

    private static void applyMixSelections() {
        if (MIX_CATALOG == null || MIX_CATALOG.slots.isEmpty()) {
            writeMergedAnimationSelectionSnapshot();
            return;
        }

        // Clear the specific state of items merged into kind slots before reapplying.
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot != null && slot.type == MixSlotType.KIND && !slot.mergedSpecificItems.isEmpty()) {
                for (Identifier itemId : slot.mergedSpecificItems) {
                    if (itemId == null) {
                        continue;
                    }
                    clearSpecificMixState(itemId);
                }
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) {
                continue;
            }

            boolean forced = isSpecificSlotForced(slot);
            boolean autoUse = shouldAutoUseSpecificSlot(slot);

            if (!forced && !autoUse) {
                // Neither forced nor auto-used: keep vanilla/default.
                clearSpecificMixState(slot.itemId);
            }
        }

        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.KIND) {
                continue;
            }

            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload = resolveSelectedPayload(slot, selected);
            MixSlotPayload composedPayload = composePayloadByType(slot, selected, payload);
            applyMixSlotPayload(slot, composedPayload);

            // Apply merged SPECIFIC items with the resolved payload.
            if (!slot.mergedSpecificItems.isEmpty()) {
                for (Identifier itemId : slot.mergedSpecificItems) {
                    if (itemId == null) continue;
                    MixSlotPayload specificPayload = resolveSelectedSpecificPayload(slot, selected, itemId, slot.kind);
                    specificPayload = composeMergedSpecificPayloadByType(slot, selected, itemId, specificPayload);
                    applySpecificPayload(itemId, slot.kind, specificPayload);
                }
            }
        }

        // Forced SPECIFIC slots override inherited/baseline state.
        // Non-forced SPECIFIC slots are only active in auto-use mode (single resource_order option).
        for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
            if (slot == null || slot.type != MixSlotType.SPECIFIC) {
                continue;
            }
            if (!isSpecificSlotForced(slot) && !shouldAutoUseSpecificSlot(slot)) {
                continue;
            }

            String selected = resolveSelectedOption(slot);
            MixSlotPayload payload = resolveSelectedPayload(slot, selected);
            payload = composePayloadByType(slot, selected, payload);
            applyMixSlotPayload(slot, payload);
        }

        writeMergedAnimationSelectionSnapshot();
    }

    private static void writeMergedAnimationSelectionSnapshot() {
        try {
            Path outputDir = getConfigDirectory().resolve("punchy");
            Files.createDirectories(outputDir);
            Path output = outputDir.resolve("merged_animation_selection.json");

            JsonObject root = new JsonObject();
            JsonArray selectedAnimations = new JsonArray();
            root.add("selected_animations", selectedAnimations);

            Map<String, Set<String>> exportedItemTypesByKindSlot = new LinkedHashMap<>();

            if (MIX_CATALOG != null && MIX_CATALOG.slots != null && !MIX_CATALOG.slots.isEmpty()) {
                for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
                    if (slot == null || slot.type != MixSlotType.KIND || slot.kind == null) {
                        continue;
                    }

                    JsonObject animations = collectSelectedAnimationTypesForSlot(slot, null);
                    if (animations.size() == 0) {
                        continue;
                    }

                    JsonObject entry = new JsonObject();
                    entry.addProperty("kind", "item");
                    entry.addProperty("definition", slot.kind.name());
                    entry.add("animations", animations);
                    selectedAnimations.add(entry);

                    Set<String> keys = new LinkedHashSet<>();
                    for (Map.Entry<String, JsonElement> animationEntry : animations.entrySet()) {
                        if (animationEntry == null || animationEntry.getKey() == null) {
                            continue;
                        }

                        String normalized = normalizeEntryType(animationEntry.getKey());
                        if (normalized == null || normalized.isBlank()) {
                            continue;
                        }

                        keys.add(normalized);
                    }

                    exportedItemTypesByKindSlot.put(slot.slotId, keys);
                }

                for (MixSlotDef slot : MIX_CATALOG.slots.values()) {
                    if (slot == null || slot.type != MixSlotType.SPECIFIC || slot.itemId == null) {
                        continue;
                    }

                    JsonObject animations = collectSelectedAnimationTypesForSlot(slot, null);
                    if (animations.size() == 0) {
                        continue;
                    }

                    JsonObject entry = new JsonObject();
                    entry.addProperty("kind", "itemSpecific");
                    entry.addProperty("definition", slot.itemId.toString());
                    entry.add("animations", animations);
                    selectedAnimations.add(entry);
                }

            }

            try (FileWriter writer = new FileWriter(output.toFile())) {
                GSON.toJson(root, writer);
            }
        } catch (Exception ignored) {
        }
    }
}
