package punchy.config;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;

public final class PunchyTuningConfig {
	private static final Set<String> MIX_HIDDEN_SPECIFIC_IDS = Set.of(
			"adorablehamsterpets:cheese"
	);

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

	private static final class MixCatalogOrdering {
		final LinkedHashMap<String, Integer> optionPriorities = new LinkedHashMap<>();
		final ArrayList<String> selectedOptionIdsByPriority = new ArrayList<>();
	}

	private static Set<String> MIX_PUNCHY_OPTION_IDS = new LinkedHashSet<>();
	private static final Set<String> SPEAR_MIX_CLIP_NAMES = Set.of(
			"attack_spear",
			"use_spear_pose_1",
			"use_spear_pose_2",
			"use_spear_pose_3",
			"use_spear_pose_3_left",
			"use_spear_pose_3_right"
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

	private static void collectMixCatalogProfile(ResourceManager resourceManager, MixCatalog catalog, String profile, String namespace, String path) {
		Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
		List<Resource> stack = tryGetResourceStack(resourceManager, id);
		if (stack == null || stack.isEmpty()) {
			if (resourceManager != null) {
				String searchPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : path;
				Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
				if (stacks != null && !stacks.isEmpty()) {
					stack = stacks.get(id);
				}
			}
		}
		if (stack == null || stack.isEmpty()) {
			// Fall back to the single top-most resource when no stack is available
			try {
				Optional<Resource> resource = resourceManager.getResource(id);
				if (resource.isEmpty()) {
					return;
				}
				Data data = readCompatResource(resource.get());
				if (data == null) {
					return;
				}
				String optionId = normalizeMixOption(resource.get().sourcePackId());
				collectMixSlotsFromData(catalog, data, optionId);
				return;
			} catch (Exception e) {
				return;
			}
		}
		for (int i = 0; i < stack.size(); i++) {
			Resource resource = stack.get(i);
			if (resource == null) {
				continue;
			}
			Data data = readCompatResource(resource);
			if (data == null) {
				continue;
			}
			String optionId = normalizeMixOption(resource.sourcePackId());
			collectMixSlotsFromData(catalog, copyData(data), optionId);
		}
	}

	private static void collectMixSlotsFromData(MixCatalog catalog, Data data, String optionId) {
		if (catalog == null || data == null || optionId == null || optionId.isBlank()) {
			return;
		}
		if (data.item != null) {
			for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				GroupEntry group = entry.getValue();
				if (!hasAnimationMixPayload(group)) {
					continue;
				}
				VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(entry.getKey());
				if (kind == null) {
					continue;
				}
				String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
				MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
					MixSlotDef def = new MixSlotDef();
					def.slotId = key;
					def.type = MixSlotType.KIND;
					def.kind = kind;
					def.label = prettySlotLabel(kind.name());
					return def;
				});
				if (!"punchy_default".equals(optionId)) {
					registerMixSlotOption(slot, optionId);
					registerMixSlotPayload(slot, optionId, payloadFromGroup(group, kind, optionId));
				}
			}
		}
		if (data.emptyHand != null && hasAnimationMixPayload(data.emptyHand)) {
			VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND;
			String slotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
			MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
				MixSlotDef def = new MixSlotDef();
				def.slotId = key;
				def.type = MixSlotType.KIND;
				def.kind = kind;
				def.label = prettySlotLabel(kind.name());
				return def;
			});
			if (!"punchy_default".equals(optionId)) {
				registerMixSlotOption(slot, optionId);
				registerMixSlotPayload(slot, optionId, payloadFromEmptyHand(data.emptyHand, kind, optionId));
			}
		}
		if (data.itemSpecific == null) {
			return;
		}
		for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			SpecificEntry specific = entry.getValue();
			if (!hasAnimationMixPayload(specific)) {
				continue;
			}
			Identifier itemId = resolveSpecificItemId(entry.getKey());
			if (itemId == null || isMixSpecificHidden(itemId)) {
				continue;
			}
			VanillaFirstPersonItemLayer.ToolKind kind = parseToolKind(specific.kind);
			if (kind == null) {
				kind = resolveKindForItem(itemId);
			}
			if (kind != null) {
				// Specific items with a known kind are merged into that kind's slot
				final VanillaFirstPersonItemLayer.ToolKind resolvedKind = kind;
				String kindSlotId = "kind:" + kind.name().toLowerCase(Locale.ROOT);
				MixSlotDef slot = catalog.slots.computeIfAbsent(kindSlotId, key -> {
					MixSlotDef def = new MixSlotDef();
					def.slotId = key;
					def.type = MixSlotType.KIND;
					def.kind = resolvedKind;
					def.label = prettySlotLabel(resolvedKind.name());
					return def;
				});
				slot.mergedSpecificItems.add(itemId);
				if (!"punchy_default".equals(optionId)) {
					registerMixSlotOption(slot, optionId);
					registerMixSlotSpecificPayload(slot, optionId, itemId, payloadFromSpecific(specific, resolvedKind, optionId));
				}
				continue;
			}
			String slotId = "specific:" + itemId;
			MixSlotDef slot = catalog.slots.computeIfAbsent(slotId, key -> {
				MixSlotDef def = new MixSlotDef();
				def.slotId = key;
				def.type = MixSlotType.SPECIFIC;
				def.itemId = itemId;
				def.label = "Item Specific: " + itemId;
				return def;
			});
			if (!"punchy_default".equals(optionId)) {
				registerMixSlotOption(slot, optionId);
				registerMixSlotPayload(slot, optionId, payloadFromSpecific(specific, null, optionId));
			}
		}
	}

	private static boolean isMixSpecificHidden(Identifier itemId) {
		if (itemId == null) {
			return false;
		}
		return MIX_HIDDEN_SPECIFIC_IDS.contains(itemId.toString().toLowerCase(Locale.ROOT));
	}

	private static void registerMixSlotOption(MixSlotDef slot, String optionId) {
		if (slot == null || optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
			return;
		}
		if (!slot.optionOrder.contains(optionId)) {
			slot.optionOrder.add(optionId);
		}
	}

	private static void finalizeMixCatalog(ResourceManager resourceManager, MixCatalog catalog) {
		if (catalog == null || catalog.slots.isEmpty()) {
			return;
		}
		MixCatalogOrdering ordering = resolveMixCatalogOrdering(resourceManager);
		registerAnimationOnlyOptions(catalog, ordering, resourceManager);
		for (MixSlotDef slot : catalog.slots.values()) {
			if (slot == null || slot.optionOrder.isEmpty()) {
				continue;
			}
			List<String> sortedOptions = new ArrayList<>(slot.optionOrder);
			// Higher priority first, then alphabetical
			sortedOptions.sort((left, right) -> {
				int leftPriority = ordering.optionPriorities.getOrDefault(left, Integer.MIN_VALUE);
				int rightPriority = ordering.optionPriorities.getOrDefault(right, Integer.MIN_VALUE);
				if (leftPriority != rightPriority) {
					return Integer.compare(rightPriority, leftPriority);
				}
				return left.compareTo(right);
			});
			slot.optionOrder.clear();
			slot.optionOrder.addAll(sortedOptions);
			slot.resourceOrderOption = resolveResourceOrderOption(sortedOptions, ordering);
		}
	}

	private static String resolveResourceOrderOption(List<String> sortedOptions, MixCatalogOrdering ordering) {
		if (sortedOptions == null || sortedOptions.isEmpty()) {
			return null;
		}
		if (ordering != null && !ordering.selectedOptionIdsByPriority.isEmpty()) {
			for (String optionId : ordering.selectedOptionIdsByPriority) {
				if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
					continue;
				}
				if (sortedOptions.contains(optionId)) {
					return optionId;
				}
			}
		}
		return sortedOptions.getFirst();
	}

	private static MixCatalogOrdering resolveMixCatalogOrdering(ResourceManager resourceManager) {
		MixCatalogOrdering ordering = new MixCatalogOrdering();
		List<String> selected = getSelectedResourcePackIdsHighToLow();
		int priority = selected.size();
		for (String packId : selected) {
			String optionId = normalizeMixOption(packId);
			if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
				continue;
			}
			ordering.selectedOptionIdsByPriority.add(optionId);
			ordering.optionPriorities.putIfAbsent(optionId, priority--);
		}
		return ordering;
	}

	private static void registerAnimationOnlyOptions(MixCatalog catalog, MixCatalogOrdering ordering, ResourceManager resourceManager) {
		if (catalog == null || ordering == null || resourceManager == null) {
			return;
		}
		Map<String, LinkedHashMap<String, AnimationClip>> variants = PunchyAnimationLoader.loadAllWithPackVariants(resourceManager);
		if (variants.isEmpty()) {
			return;
		}

		for (MixSlotDef slot : catalog.slots.values()) {
			if (slot == null) {
				continue;
			}
			Set<String> clipNames = collectReferencedClipNamesForSlot(slot);
			if (clipNames.isEmpty()) {
				continue;
			}
			for (String clipName : clipNames) {
				LinkedHashMap<String, AnimationClip> clipVariants = variants.get(clipName);
				if (clipVariants == null || clipVariants.isEmpty()) {
					continue;
				}
				for (String optionId : clipVariants.keySet()) {
					String normalizedOption = normalizeMixOption(optionId);
					if (normalizedOption == null || normalizedOption.isBlank()) {
						continue;
					}
					registerMixSlotClipVariant(slot, normalizedOption, clipName);
					if ("punchy_default".equals(normalizedOption)) {
						continue;
					}
					if (!MIX_PUNCHY_OPTION_IDS.isEmpty() && !MIX_PUNCHY_OPTION_IDS.contains(normalizedOption)) {
						continue;
					}
					registerMixSlotOption(slot, normalizedOption);
					ordering.optionPriorities.putIfAbsent(normalizedOption, ordering.optionPriorities.size());
				}
			}
		}
	}

	private static void registerMixSlotClipVariant(MixSlotDef slot, String optionId, String clipName) {
		if (slot == null || optionId == null || optionId.isBlank() || clipName == null) {
			return;
		}
		String normalizedClip = clipName.trim().toLowerCase(Locale.ROOT);
		if (normalizedClip.isBlank()) {
			return;
		}
		LinkedHashSet<String> names = slot.optionClipNames.computeIfAbsent(optionId, ignored -> new LinkedHashSet<>());
		names.add(normalizedClip);
	}

	private static Set<String> collectReferencedClipNamesForSlot(MixSlotDef slot) {
		if (slot == null) {
			return Set.of();
		}
		LinkedHashSet<String> names = new LinkedHashSet<>();
		collectPayloadClipNames(names, baselinePayloadForSlot(slot));
		for (MixSlotPayload payload : slot.optionPayloads.values()) {
			collectPayloadClipNames(names, payload);
		}
		if (slot.optionSpecificPayloads != null && !slot.optionSpecificPayloads.isEmpty()) {
			for (Map<Identifier, MixSlotPayload> specificMap : slot.optionSpecificPayloads.values()) {
				if (specificMap == null || specificMap.isEmpty()) {
					continue;
				}
				for (MixSlotPayload payload : specificMap.values()) {
					collectPayloadClipNames(names, payload);
				}
			}
		}
		collectPassiveDefaultClipNamesForSlot(slot, names);
		return names;
	}

	private static void collectPassiveDefaultClipNamesForSlot(MixSlotDef slot, Set<String> names) {
		if (slot == null || names == null) {
			return;
		}
		names.addAll(GENERIC_PASSIVE_CLIP_NAMES);
		if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
			names.addAll(SPEAR_MIX_CLIP_NAMES);
			return;
		}
		if (slot.kind == VanillaFirstPersonItemLayer.ToolKind.SWORD) {
			names.addAll(SWORD_PASSIVE_CLIP_NAMES);
		}
	}

	private static void collectPayloadClipNames(Set<String> out, MixSlotPayload payload) {
		if (out == null || payload == null) {
			return;
		}
		collectEntryClipNames(out, payloadCustomAnimation(payload));
		collectEntryClipNames(out, payloadCustomItemAnimations(payload));
	}

	private static void collectEntryClipNames(Set<String> out, List<CustomAnimationEntry> entries) {
		if (out == null || entries == null || entries.isEmpty()) {
			return;
		}
		for (CustomAnimationEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			addClipName(out, entry.name);
			addClipName(out, entry.animation);
			addClipName(out, entry.start);
			addClipName(out, entry.looping);
			addClipName(out, entry.end);
			addClipName(out, entry.keep_looping);
			addClipName(out, entry.stage_1);
			addClipName(out, entry.stage_2);
			addClipName(out, entry.stage_3);
			addClipName(out, entry.var_1);
			addClipName(out, entry.var_2);
			addClipName(out, entry.var_3);
			addClipName(out, entry.critical_hit);
		}
	}

	private static void addClipName(Set<String> out, String clipName) {
		if (out == null || clipName == null) {
			return;
		}
		String normalized = clipName.trim();
		if (normalized.isBlank()) {
			return;
		}
		out.add(normalized);
	}

	private static void registerMixSlotPayload(MixSlotDef slot, String optionId, MixSlotPayload payload) {
		if (slot == null || optionId == null || optionId.isBlank() || payload == null) {
			return;
		}
		MixSlotPayload existing = slot.optionPayloads.get(optionId);
		slot.optionPayloads.put(optionId, mergeMixSlotPayload(existing, payload));
	}

	private static void registerMixSlotSpecificPayload(MixSlotDef slot, String optionId, Identifier itemId, MixSlotPayload payload) {
		if (slot == null || optionId == null || optionId.isBlank() || itemId == null || payload == null) {
			return;
		}
		LinkedHashMap<Identifier, MixSlotPayload> items = slot.optionSpecificPayloads.computeIfAbsent(optionId, key -> new LinkedHashMap<>());
		MixSlotPayload existing = items.get(itemId);
		items.put(itemId, mergeMixSlotPayload(existing, payload));
	}

	private static MixSlotPayload mergeMixSlotPayload(MixSlotPayload base, MixSlotPayload overlay) {
		if (overlay == null) {
			return base;
		}
		if (base == null) {
			MixSlotPayload copy = new MixSlotPayload();
			copy.kind = overlay.kind;
			copy.groupEntry = copyGroupEntry(overlay.groupEntry);
			copy.emptyHandEntry = copyEmptyHandEntry(overlay.emptyHandEntry);
			copy.specificEntry = copySpecificEntry(overlay.specificEntry);
			return copy;
		}

		MixSlotPayload merged = new MixSlotPayload();
		merged.kind = overlay.kind != null ? overlay.kind : base.kind;
		merged.groupEntry = mergeGroupEntry(copyGroupEntry(base.groupEntry), copyGroupEntry(overlay.groupEntry));
		merged.emptyHandEntry = mergeEmptyHand(copyEmptyHandEntry(base.emptyHandEntry), copyEmptyHandEntry(overlay.emptyHandEntry));
		merged.specificEntry = mergeSpecificEntry(copySpecificEntry(base.specificEntry), copySpecificEntry(overlay.specificEntry));
		return merged;
	}

	private static boolean hasAnimationPayload(List<CustomAnimationEntry> customAnimation, List<CustomAnimationEntry> customItemAnimations) {
		return (customAnimation != null && !customAnimation.isEmpty())
				|| (customItemAnimations != null && !customItemAnimations.isEmpty());
	}

	private static boolean hasMixPayload(GroupEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| readCompatParticleEffects(entry) != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(GroupEntry entry) {
		return entry != null
				&& hasAnimationPayload(entry.customAnimation, entry.customItemAnimations);
	}

	private static boolean hasMixPayload(EmptyHandEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(EmptyHandEntry entry) {
		return entry != null
				&& hasAnimationPayload(entry.customAnimation, entry.customItemAnimations);
	}

	private static boolean hasMixPayload(SpecificEntry entry) {
		return entry != null
				&& (hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
						|| entry.kind != null
						|| entry.armKind != null
						|| entry.renamed != null
						|| entry.model != null
						|| entry.customModelData != null
						|| (entry.physics != null && !entry.physics.isJsonNull())
						|| entry.disableSprintLateralTilt != null
						|| entry.keepArmTuning != null
						|| entry.keepTriggerArmTuning != null
						|| entry.keepArmTuningL != null
						|| entry.keepArmTuningR != null
						|| (entry.animation != null && !entry.animation.isEmpty())
						|| entry.transforms != null
						|| entry.armTransforms != null
						|| readCompatParticleEffects(entry) != null
						|| (entry.betterCombat != null && !entry.betterCombat.isEmpty()));
	}

	private static boolean hasAnimationMixPayload(SpecificEntry entry) {
		return hasMixPayload(entry);
	}

	private static List<CustomAnimationEntry> payloadCustomAnimation(MixSlotPayload payload) {
		if (payload == null) {
			return null;
		}
		if (payload.groupEntry != null) {
			return payload.groupEntry.customAnimation;
		}
		if (payload.emptyHandEntry != null) {
			return payload.emptyHandEntry.customAnimation;
		}
		if (payload.specificEntry != null) {
			return payload.specificEntry.customAnimation;
		}
		return null;
	}

}
