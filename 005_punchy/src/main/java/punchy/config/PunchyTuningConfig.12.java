package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;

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

	private static List<CustomAnimationEntry> payloadCustomItemAnimations(MixSlotPayload payload) {
		if (payload == null) {
			return null;
		}
		if (payload.groupEntry != null) {
			return payload.groupEntry.customItemAnimations;
		}
		if (payload.emptyHandEntry != null) {
			return payload.emptyHandEntry.customItemAnimations;
		}
		if (payload.specificEntry != null) {
			return payload.specificEntry.customItemAnimations;
		}
		return null;
	}

	private static void setPayloadCustomAnimation(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
		if (payload == null) {
			return;
		}
		if (payload.groupEntry != null) {
			payload.groupEntry.customAnimation = entries;
		} else if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customAnimation = entries;
		} else if (payload.specificEntry != null) {
			payload.specificEntry.customAnimation = entries;
		}
	}

	private static void setPayloadCustomItemAnimations(MixSlotPayload payload, List<CustomAnimationEntry> entries) {
		if (payload == null) {
			return;
		}
		if (payload.groupEntry != null) {
			payload.groupEntry.customItemAnimations = entries;
		} else if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customItemAnimations = entries;
		} else if (payload.specificEntry != null) {
			payload.specificEntry.customItemAnimations = entries;
		}
	}

	private static MixSlotPayload payloadFromGroup(GroupEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.groupEntry = copyGroupEntry(entry);
		if (payload.groupEntry != null) {
			payload.groupEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.groupEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static MixSlotPayload payloadFromEmptyHand(EmptyHandEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.emptyHandEntry = copyEmptyHandEntry(entry);
		if (payload.emptyHandEntry != null) {
			payload.emptyHandEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.emptyHandEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static MixSlotPayload payloadFromSpecific(SpecificEntry entry, VanillaFirstPersonItemLayer.ToolKind kind, String mixPackOption) {
		MixSlotPayload payload = new MixSlotPayload();
		payload.kind = kind;
		payload.specificEntry = copySpecificEntry(entry);
		if (payload.specificEntry != null) {
			payload.specificEntry.customAnimation = copyCustomAnimationList(entry.customAnimation, mixPackOption);
			payload.specificEntry.customItemAnimations = copyCustomAnimationList(entry.customItemAnimations, mixPackOption);
		}
		return payload;
	}

	private static List<CustomAnimationEntry> copyCustomAnimationList(List<CustomAnimationEntry> input, String mixPackOption) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		List<CustomAnimationEntry> copy = new ArrayList<>(input.size());
		String normalizedOption = normalizeMixOption(mixPackOption);
		for (CustomAnimationEntry entry : input) {
			if (entry == null) {
				continue;
			}
			// Deep copy through a JSON round trip, then tag the copy with its pack option.
			CustomAnimationEntry cloned = GSON.fromJson(GSON.toJsonTree(entry), CustomAnimationEntry.class);
			cloned.mix_pack_option = normalizedOption;
			copy.add(cloned);
		}
		return copy.isEmpty() ? null : copy;
	}

	private static String summarizeEntryTypes(List<CustomAnimationEntry> entries) {
		if (entries == null || entries.isEmpty()) {
			return "[]";
		}
		LinkedHashSet<String> types = new LinkedHashSet<>();
		for (CustomAnimationEntry entry : entries) {
			String type = normalizeEntryType(entry == null ? null : entry.type);
			if (type != null) {
				types.add(type);
			}
		}
		return types.toString();
	}

	private static String summarizeSideSet(SideSet set) {
		if (set == null) {
			return "none";
		}
		return "R=" + (set.right != null) + ",L=" + (set.left != null);
	}

	private static String summarizeGroupEntry(GroupEntry entry) {
		if (entry == null) {
			return "null";
		}
		List<String> particles = readCompatParticleEffects(entry);
		return "transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " particles=" + (particles == null ? 0 : particles.size())
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizeEmptyHandEntry(EmptyHandEntry entry) {
		if (entry == null) {
			return "null";
		}
		return "transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizeSpecificEntry(SpecificEntry entry) {
		if (entry == null) {
			return "null";
		}
		List<String> particles = readCompatParticleEffects(entry);
		return "kind=" + entry.kind
				+ " armKind=" + entry.armKind
				+ " renamed=" + entry.renamed
				+ " model=" + entry.model
				+ " cmd=" + entry.customModelData
				+ " transforms{" + summarizeSideSet(entry.transforms) + "}"
				+ " arm{" + summarizeSideSet(entry.armTransforms) + "}"
				+ " physics=" + (entry.physics != null && !entry.physics.isJsonNull())
				+ " anim=" + (entry.customAnimation == null ? 0 : entry.customAnimation.size()) + summarizeEntryTypes(entry.customAnimation)
				+ " itemAnim=" + (entry.customItemAnimations == null ? 0 : entry.customItemAnimations.size()) + summarizeEntryTypes(entry.customItemAnimations)
				+ " particles=" + (particles == null ? 0 : particles.size())
				+ " betterCombat=" + (entry.betterCombat == null ? 0 : entry.betterCombat.size())
				+ " flags={disable=" + entry.disableSprintLateralTilt
				+ ",keep=" + entry.keepArmTuning
				+ ",keepMain=" + entry.keepTriggerArmTuning
				+ ",keepL=" + entry.keepArmTuningL
				+ ",keepR=" + entry.keepArmTuningR + "}";
	}

	private static String summarizePayload(MixSlotPayload payload) {
		if (payload == null) {
			return "null";
		}
		if (payload.groupEntry != null) {
			return "kind=" + payload.kind + " group{" + summarizeGroupEntry(payload.groupEntry) + "}";
		}
		if (payload.emptyHandEntry != null) {
			return "kind=" + payload.kind + " empty{" + summarizeEmptyHandEntry(payload.emptyHandEntry) + "}";
		}
		if (payload.specificEntry != null) {
			return "kind=" + payload.kind + " specific{" + summarizeSpecificEntry(payload.specificEntry) + "}";
		}
		return "kind=" + payload.kind + " emptyPayload=true";
	}

	private static String summarizeData(Data data) {
		if (data == null) {
			return "null";
		}
		StringJoiner joiner = new StringJoiner("; ");
		if (data.emptyHand != null) {
			joiner.add("emptyHand{" + summarizeEmptyHandEntry(data.emptyHand) + "}");
		}
		if (data.item != null && !data.item.isEmpty()) {
			int count = 0;
			StringJoiner items = new StringJoiner(", ", "items[", "]");
			for (Map.Entry<String, GroupEntry> entry : data.item.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				items.add(entry.getKey() + "{" + summarizeGroupEntry(entry.getValue()) + "}");
				if (++count >= 6) {
					break;
				}
			}
			joiner.add(items.toString());
		}
		if (data.itemSpecific != null && !data.itemSpecific.isEmpty()) {
			int count = 0;
			StringJoiner specifics = new StringJoiner(", ", "specific[", "]");
			for (Map.Entry<String, SpecificEntry> entry : data.itemSpecific.entrySet()) {
				if (entry == null || entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				specifics.add(entry.getKey() + "{" + summarizeSpecificEntry(entry.getValue()) + "}");
				if (++count >= 6) {
					break;
				}
			}
			joiner.add(specifics.toString());
		}
		if (joiner.length() == 0) {
			return "empty";
		}
		return joiner.toString();
	}

	private static String prettySlotLabel(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part == null || part.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				builder.append(part.substring(1));
			}
		}
		return builder.toString();
	}

	private static VanillaFirstPersonItemLayer.ToolKind parseToolKind(String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			return VanillaFirstPersonItemLayer.ToolKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
		} catch (Exception ignored) {
			return null;
		}
	}

	private static VanillaFirstPersonItemLayer.ToolKind resolveKindForItem(Identifier itemId) {
		if (itemId == null) {
			return null;
		}
		Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
		if (item == null) {
			return null;
		}
		return resolveMixKindForStack(new ItemStack(item));
	}

	private static VanillaFirstPersonItemLayer.ToolKind resolveMixKindForStack(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
		}
		if (SpearStateMachine.isSpearStack(stack)) {
			return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
		}
		return ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
	}

	// Maps a raw pack id to a mix option id; vanilla and mod resources fall back to the default option.
	private static String normalizeMixOption(String packId) {
		if (packId == null || packId.isBlank()) {
			return "punchy_default";
		}
		String normalized = packId.trim().toLowerCase(Locale.ROOT);
		if ("punchy_default".equals(normalized)) {
			return "punchy_default";
		}
		if (normalized.startsWith("pack:")) {
			normalized = normalized.substring("pack:".length());
		}
		if (isPunchyDefaultPackId(normalized)) {
			return "pack:punchy:punchy";
		}
		if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
			return "punchy_default";
		}
		return "pack:" + normalized;
	}

	private static String resolveSelectedOption(MixSlotDef slot) {
		if (slot == null) {
			return "punchy_default";
		}
		List<String> allowedOptions = PunchyTuningConfig.getMixPackSlotOptionIds(slot.slotId);
		String rawSelected = PunchyConfig.getAnimationPackSelection(slot.slotId);
		if (rawSelected != null && !rawSelected.isBlank()) {
			String selected = normalizeMixOption(rawSelected);
			if ("punchy_default".equals(selected)) {
				if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
					return slot.resourceOrderOption;
				}
				for (String optionId : allowedOptions) {
					if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
						continue;
					}
					return optionId;
				}
				return "punchy_default";
			}
			if (selected != null && allowedOptions.contains(selected)) {
				return selected;
			}
			if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
				return slot.resourceOrderOption;
			}
			for (String optionId : allowedOptions) {
				if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
					continue;
				}
				return optionId;
			}
			return "punchy_default";
		}
		if (slot.resourceOrderOption != null && allowedOptions.contains(slot.resourceOrderOption)) {
			return slot.resourceOrderOption;
		}
		for (String optionId : allowedOptions) {
			if (optionId == null || optionId.isBlank() || "punchy_default".equals(optionId)) {
				continue;
			}
			return optionId;
		}
		return "punchy_default";
	}

	private static String resolveSelectedTypeOption(MixSlotDef slot, String normalizedType, String selectedMain) {
		if (slot == null || normalizedType == null) {
			return "punchy_default";
		}
		MixSlotPayload baselinePayload = baselinePayloadForSlot(slot);
		boolean baselineHasType = payloadHasType(baselinePayload, normalizedType);
		boolean enforceGlobalMain = isGlobalHandType(normalizedType);
		String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
		if (enforceGlobalMain) {
			if (selected != null && !selected.isBlank()
					&& !"punchy_default".equals(selected)
					&& slot.optionOrder.contains(selected)
					&& optionDefinesTypeExactly(slot, selected, normalizedType)) {
				return selected;
			}
			if (selectedMain != null && !selectedMain.isBlank() && optionDefinesTypeExactly(slot, selectedMain, normalizedType)) {
				return selectedMain;
			}
			String globalOption = PunchyTuningConfig.getGlobalMixPriorityOptionId();
			if (globalOption != null && !globalOption.isBlank()) {
				return globalOption;
			}
			return "punchy_default";
		}
		if (selected != null && !selected.isBlank()) {
			if ("punchy_default".equals(selected)) {
				if (baselineHasType) {
					return "punchy_default";
				}
				return "punchy_default";
			}
			if (!slot.optionOrder.contains(selected) || !optionSupportsType(slot, selected, normalizedType)) {
				if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain)) {
					return selectedMain;
				}
				return baselineHasType ? "punchy_default" : "punchy_default";
			}
			return selected;
		}
		if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain) && optionSupportsType(slot, selectedMain, normalizedType)) {
			return selectedMain;
		}
		String fallback = resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, optionId -> null);
		if (fallback != null && !fallback.isBlank()) {
			return fallback;
		}
		if (selectedMain != null && !selectedMain.isBlank() && !"punchy_default".equals(selectedMain)) {
			return selectedMain;
		}
		return "punchy_default";
	}

	private static String resolveSelectedAnimationTypeOption(MixSlotDef slot, String normalizedType, String selectedMain,
			List<CustomAnimationEntry> baselineEntries, Function<String, List<CustomAnimationEntry>> entriesForOption) {
		if (slot == null || normalizedType == null || entriesForOption == null) {
			return "punchy_default";
		}
		boolean baselineHasType = listHasType(baselineEntries, normalizedType);
		boolean enforceGlobalMain = isGlobalHandType(normalizedType);
		boolean mainHasType = selectedMain != null && !selectedMain.isBlank()
				&& (listHasType(entriesForOption.apply(selectedMain), normalizedType)
				|| optionSupportsType(slot, selectedMain, normalizedType));
		String rawSelected = PunchyConfig.getAnimationPackTypeSelection(slot.slotId, normalizedType);
		String selected = rawSelected == null || rawSelected.isBlank() ? null : normalizeMixOption(rawSelected);
		if (enforceGlobalMain) {
			if (selected != null && !selected.isBlank()
					&& !"punchy_default".equals(selected)
					&& slot.optionOrder.contains(selected)
					&& listHasExactType(entriesForOption.apply(selected), normalizedType)) {
				return selected;
			}
			if (selectedMain != null && !selectedMain.isBlank() && listHasExactType(entriesForOption.apply(selectedMain), normalizedType)) {
				return selectedMain;
			}
			String globalOption = PunchyTuningConfig.getGlobalMixPriorityOptionId();
			if (globalOption != null && !globalOption.isBlank()) {
				return globalOption;
			}
			return "punchy_default";
		}
		if (selected != null && !selected.isBlank()) {
			if ("punchy_default".equals(selected)) {
				if (baselineHasType) {
					return "punchy_default";
				}
				return "punchy_default";
			}
			if (slot.optionOrder.contains(selected)
					&& (listHasType(entriesForOption.apply(selected), normalizedType)
					|| optionSupportsType(slot, selected, normalizedType))) {
				return selected;
			}
			if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
				return selectedMain;
			}
			return baselineHasType ? "punchy_default" : "punchy_default";
		}
		if (mainHasType && selectedMain != null && !selectedMain.isBlank()) {
			return selectedMain;
		}
		return resolveAnimationTypeFallbackOption(slot, normalizedType, selectedMain, baselineHasType, entriesForOption);
	}

}
