package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.tuning.TuningProfileManager;

public final class PunchyTuningConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static List<String> cachedSelectedResourcePackIdsHighToLow = null;
    private static ResourceManager cachedSelectedResourcePackResourceManager = null;
    private static String cachedActiveBuiltInPackId = null;
    private static ResourceManager cachedActiveBuiltInPackResourceManager = null;

    private static long selectedPackLookupWindowStartedNanos = 0L;
    private static int selectedPackLookupCount = 0;
    private static int selectedPackCacheMissCount = 0;
    private static int builtInPackLookupCount = 0;

    // Copy of the base defaults built from compat resources.
    private static Data DEFAULTS_RESOURCE_STATE;

    public static final class Data {
        public Map<String, GroupEntry> item = new HashMap<>();
        @SerializedName(value = "default_animations", alternate = {"defaultAnimations"})
        public List<CustomAnimationEntry> default_animations;

        public Map<String, SideSet> armMesh = new HashMap<>();
        public SideSet globalItem;
        public SideSet globalArm;

        public EmptyHandEntry emptyHand;

        // Proxy-part pose overrides.
        public Map<String, Pose> chestProxy = new HashMap<>();
        public Map<String, Pose> fluidProxy = new HashMap<>();
        public Map<String, Pose> enchantParticleProxy = new HashMap<>();
        public Map<String, Pose> paddleProxy = new HashMap<>();
        public Map<String, Pose> fishingLineProxy = new HashMap<>();

        // Item-specific configurations keyed by item id.
        public Map<String, SpecificEntry> itemSpecific = new HashMap<>();
        @SerializedName(value = "customGroups", alternate = {"custom_groups"})
        public List<CustomGroupDefinition> customGroups;
    }

    private static final class MixCatalog {
        final LinkedHashMap<String, MixSlotDef> slots = new LinkedHashMap<>();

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

    private static MixCatalog MIX_CATALOG = new MixCatalog();
    private static Set<String> MIX_COMPAT_OPTION_IDS = new LinkedHashSet<>();
    private static Set<String> MIX_PUNCHY_OPTION_IDS = new LinkedHashSet<>();

    private static void applyCompatOverlays(ResourceManager resourceManager) {
        Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
        List<CompatResourceEntry> compatEntries = collectCompatResourceEntries(resourceManager, compatResources);
        Set<Identifier> compatIds = compatResources.keySet();
        Set<String> compatOptionIds = resolveMixCompatOptionIds(compatEntries);

        Data baseData = buildBaseDefaults(resourceManager, compatEntries);
        DEFAULTS_RESOURCE_STATE = copyData(baseData);

        if (baseData != null) {
            applyData(copyData(baseData));
        }

        MIX_COMPAT_OPTION_IDS = compatOptionIds;
        MIX_PUNCHY_OPTION_IDS = discoverPunchyOptionIds(resourceManager, compatIds);

        MIX_CATALOG = buildMixCatalog(resourceManager, discoverCompatProfilesFromResourcePacks(resourceManager));
        applyMixSelections();

    }

    private static void reapplyActiveProfilePostCompatOverrides() {
        Data activeOverrides = readActiveProfilePostCompatOverrides();
        if (activeOverrides == null || isDataEmpty(activeOverrides)) {
            return;
        }

        try {
            applyData(activeOverrides, /* resetRuntimeFlags */ false);
        } catch (Exception ignored) {
        }
    }

    private static Data readActiveProfilePostCompatOverrides() {
        Path activeProfile = TuningProfileManager.getActiveProfileFilePath();
        if (activeProfile == null || !Files.isRegularFile(activeProfile)) {
            return null;
        }

        Data active;
        try (FileReader reader = new FileReader(activeProfile.toFile())) {
            active = GSON.fromJson(reader, Data.class);
        } catch (Exception ignored) {
            return null;
        }

        if (active == null) {
            return null;
        }

        Data overrides = new Data();
        if (hasEmptyHandOverrideData(active.emptyHand)) {
            overrides.emptyHand = copyEmptyHandEntry(active.emptyHand);
        }
        if (active.item != null) {
            GroupEntry emptyGroup = active.item.get(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name());
            if (hasGroupOverrideData(emptyGroup)) {
                overrides.item = new HashMap<>();
                overrides.item.put(VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name(), copyGroupEntry(emptyGroup));
            }
        }
        if (active.itemSpecific != null && !active.itemSpecific.isEmpty()) {
            for (Map.Entry<String, SpecificEntry> entry : active.itemSpecific.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (!hasMixPayload(entry.getValue())) {
                    continue;
                }
                if (overrides.itemSpecific == null) {
                    overrides.itemSpecific = new HashMap<>();
                }
                overrides.itemSpecific.put(entry.getKey(), copySpecificEntry(entry.getValue()));
            }
        }

        pruneEmptyCollections(overrides);
        return isDataEmpty(overrides) ? null : overrides;
    }

    private static boolean hasEmptyHandOverrideData(EmptyHandEntry entry) {
        return entry != null && (
                entry.transforms != null
                        || entry.armTransforms != null
                        || hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static boolean hasGroupOverrideData(GroupEntry entry) {
        return entry != null && (
                entry.transforms != null
                        || entry.armTransforms != null
                        || hasAnimationPayload(entry.customAnimation, entry.customItemAnimations)
                        || (entry.physics != null && !entry.physics.isJsonNull())
                        || entry.disableSprintLateralTilt != null
                        || entry.keepArmTuning != null
                        || entry.keepTriggerArmTuning != null
                        || entry.keepArmTuningL != null
                        || entry.keepArmTuningR != null
                        || (entry.betterCombat != null && !entry.betterCombat.isEmpty())
        );
    }

    private static Data buildMergedCompatOverlay(ResourceManager resourceManager) {
        List<CompatResourceEntry> entries = collectCompatResourceEntries(resourceManager);
        return buildMergedCompatOverlay(entries);
    }

    private static Data buildMergedCompatOverlay(List<CompatResourceEntry> entries) {
        if (entries.isEmpty()) {
            return null;
        }

        // When an external pack supplies default_tuning, the built-in tuning_template is skipped.
        boolean externalDefaultTuningPresent = hasExternalDefaultTuning(entries);

        Data merged = null;
        for (CompatResourceEntry entry : entries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            if (externalDefaultTuningPresent && isBuiltInTuningTemplate(entry)) {
                continue;
            }
            Data data = readCompatResource(entry.resource);
            if (data == null) {
                continue;
            }
            merged = mergeDataPreferBase(merged, copyData(data));
        }

        return finalizeCompatData("selected", merged);
    }

    private static boolean hasExternalDefaultTuning(List<CompatResourceEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (CompatResourceEntry entry : entries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            if (!"default_tuning".equals(entry.profile)) {
                continue;
            }
            if (!isPunchyDefaultPackId(entry.resource.sourcePackId())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBuiltInTuningTemplate(CompatResourceEntry entry) {
        return entry != null
                && entry.resource != null
                && "tuning_template".equals(entry.profile)
                && isPunchyDefaultPackId(entry.resource.sourcePackId());
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager resourceManager) {
        Map<Identifier, String> compatResources = discoverCompatResourceIds(resourceManager);
        return collectCompatResourceEntries(resourceManager, compatResources);
    }

    private static List<CompatResourceEntry> collectCompatResourceEntries(ResourceManager resourceManager, Map<Identifier, String> compatResources) {
        if (compatResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolveCompatPackPriorities(resourceManager, compatResources.keySet());
        List<CompatResourceEntry> entries = new ArrayList<>();
        AtomicInteger nextFallbackPriority = new AtomicInteger(
                packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1
        );

        int discoveryOrder = 0;
        for (Map.Entry<Identifier, String> compatEntry : compatResources.entrySet()) {
            Identifier id = compatEntry.getKey();
            String profile = compatEntry.getValue();
            // Use stack access to recover all overlapping resources for the same ID when available.
            List<Resource> stack = tryGetResourceStack(resourceManager, id);
            if ((stack == null || stack.isEmpty()) && resourceManager != null) {
                String searchPath = id.getPath().contains("/")
                        ? id.getPath().substring(0, id.getPath().lastIndexOf('/'))
                        : id.getPath();
                Map<Identifier, List<Resource>> stacks = tryListResourceStacks(resourceManager, searchPath);
                if (stacks != null && !stacks.isEmpty()) {
                    stack = stacks.get(id);
                }
            }
            if (stack != null && !stack.isEmpty()) {
                int stackOrder = 0;
                // Walk the stack from its last entry to its first.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Resource resource = stack.get(i);
                    if (resource == null) {
                        continue;
                    }
                    int packPriority = getOrAllocatePackPriority(packPriorities, resource.sourcePackId(), nextFallbackPriority);
                    entries.add(new CompatResourceEntry(id, profile, resource, packPriority, discoveryOrder, stackOrder++));
                }
                discoveryOrder++;
            } else {
                // Fallback when stack lookup is unavailable.
                try {
                    Optional<Resource> resource = resourceManager.getResource(id);
                    if (resource.isPresent()) {
                        Resource resolved = resource.get();
                        int packPriority = getOrAllocatePackPriority(packPriorities, resolved.sourcePackId(), nextFallbackPriority);
                        entries.add(new CompatResourceEntry(id, profile, resolved, packPriority, discoveryOrder, 0));
                    }
                } catch (Exception ignored) {
                }
                discoveryOrder++;
            }
        }

        entries.sort(Comparator
                .comparingInt((CompatResourceEntry entry1) -> entry1.packPriority).reversed()
                .thenComparingInt(entry1 -> entry1.discoveryOrder)
                .thenComparingInt(entry1 -> entry1.stackOrder)
                .thenComparing(entry1 -> entry1.id.toString()));

        if (!entries.isEmpty()) {
            StringJoiner joiner = new StringJoiner(" | ");
            for (CompatResourceEntry entry : entries) {
                if (entry == null || entry.resource == null) {
                    continue;
                }
                joiner.add(entry.resource.sourcePackId()
                        + "#" + entry.id.getPath()
                        + "(p=" + entry.packPriority
                        + ",d=" + entry.discoveryOrder
                        + ",s=" + entry.stackOrder + ")");
            }
        }

        return entries;
    }

    private static int getOrAllocatePackPriority(Map<String, Integer> packPriorities, String packId, AtomicInteger nextFallbackPriority) {
        if (packId == null || packId.isBlank()) {
            return nextFallbackPriority.getAndDecrement();
        }
        Integer existing = packPriorities.get(packId);
        if (existing != null) {
            return existing;
        }
        int allocated = nextFallbackPriority.getAndDecrement();
        packPriorities.put(packId, allocated);
        return allocated;
    }

    private static Map<Identifier, String> discoverCompatResourceIds(ResourceManager resourceManager) {
        Map<Identifier, String> result = new LinkedHashMap<>();
        if (resourceManager == null) {
            return result;
        }

        // Accept both minecraft:punchy/compat/* and punchy:compat/*.
        collectCompatResourceIds(resourceManager, "punchy/compat", "minecraft", "punchy/compat/", result);
        collectCompatResourceIds(resourceManager, "compat", "punchy", "compat/", result);
        return result;
    }

    private static void collectCompatResourceIds(ResourceManager manager,
                                                 String searchPath,
                                                 String namespace,
                                                 String prefix,
                                                 Map<Identifier, String> result) {
        Map<Identifier, Resource> found = manager.listResources(searchPath,
                loc -> loc.getNamespace().equals(namespace)
                        && loc.getPath().startsWith(prefix)
                        && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            String path = id.getPath();
            String file = path.substring(prefix.length());
            if (file.endsWith(".json")) {
                file = file.substring(0, file.length() - 5);
            }
            if (!file.isBlank()) {
                result.putIfAbsent(id, file.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static Map<String, Integer> resolveCompatPackPriorities(ResourceManager resourceManager, Set<Identifier> compatIds) {
        Map<String, Integer> priorities = new LinkedHashMap<>();
        // Selected pack IDs are high->low, so earlier entries get higher weights.
        List<String> selected = getSelectedResourcePackIdsHighToLow();
        int weight = selected.size();
        for (String packId : selected) {
            if (packId == null || packId.isBlank()) {
                continue;
            }
            priorities.putIfAbsent(packId, weight--);
        }
        return priorities;
    }

    private static Set<String> resolveMixCompatOptionIds(ResourceManager resourceManager, Set<Identifier> compatIds) {
        return resolveMixCompatOptionIds(collectCompatResourceEntries(resourceManager));
    }

    private static Set<String> resolveMixCompatOptionIds(List<CompatResourceEntry> compatEntries) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (CompatResourceEntry entry : compatEntries) {
            if (entry == null || entry.resource == null) {
                continue;
            }
            String optionId = normalizeMixOption(entry.resource.sourcePackId());
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                result.add(optionId);
            }
        }
        return result;
    }

    private static Set<String> discoverPunchyOptionIds(ResourceManager resourceManager, Set<Identifier> compatIds) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                result.add(optionId);
            }
        }
        result.addAll(resolveMixCompatOptionIds(resourceManager, compatIds));
        return result;
    }

    private static List<String> getSelectedResourcePackIds() {
        List<String> highToLow = getSelectedResourcePackIdsHighToLow();
        if (highToLow.isEmpty()) {
            return List.of();
        }

        List<String> lowToHigh = new ArrayList<>(highToLow);
        Collections.reverse(lowToHigh);
        return lowToHigh;
    }

    private static List<String> getSelectedResourcePackIdsHighToLow() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return List.of();
        }

        ResourceManager resourceManager = client.getResourceManager();
        if (cachedSelectedResourcePackIdsHighToLow != null
                && cachedSelectedResourcePackResourceManager == resourceManager) {
            recordSelectedPackLookup(false);
            return cachedSelectedResourcePackIdsHighToLow;
        }

        recordSelectedPackLookup(true);

        List<String> result = new ArrayList<>();
        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository != null) {
                // getSelectedIds() order is low -> high; reversed below to high -> low.
                for (String packId : repository.getSelectedIds()) {
                    if (packId == null || packId.isBlank()) {
                        continue;
                    }
                    result.add(packId);
                }
            }
        } catch (Exception ignored) {
        }

        Collections.reverse(result);

        String builtinPackId = resolveActiveBuiltInPackId(client);
        if (builtinPackId != null && !builtinPackId.isBlank() && !result.contains(builtinPackId)) {
            result.add(0, builtinPackId);
        }

        cachedSelectedResourcePackResourceManager = resourceManager;
        cachedSelectedResourcePackIdsHighToLow = List.copyOf(result);
        return cachedSelectedResourcePackIdsHighToLow;
    }

    private static Set<String> getActiveMixPackOptionIds() {
        LinkedHashSet<String> active = new LinkedHashSet<>();
        for (String packId : getSelectedResourcePackIdsHighToLow()) {
            String optionId = normalizeMixOption(packId);
            if (optionId != null && !optionId.isBlank() && !"punchy_default".equals(optionId)) {
                active.add(optionId);
            }
        }
        return active;
    }

    private static String resolveActiveBuiltInPackId(Minecraft client) {
        if (client == null || client.getResourceManager() == null) {
            return null;
        }

        ResourceManager resourceManager = client.getResourceManager();
        if (cachedActiveBuiltInPackResourceManager == resourceManager) {
            return cachedActiveBuiltInPackId;
        }

        builtInPackLookupCount++;
        try {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "punchy/compat/default_tuning.json");
            cachedActiveBuiltInPackResourceManager = resourceManager;
            cachedActiveBuiltInPackId = resourceManager.getResource(id)
                    .map(Resource::sourcePackId)
                    .filter(packId -> packId != null && !packId.isBlank())
                    .orElse(null);
            return cachedActiveBuiltInPackId;
        } catch (Exception ignored) {
            cachedActiveBuiltInPackResourceManager = resourceManager;
            cachedActiveBuiltInPackId = null;
            return null;
        }
    }

    /**
     * Drop cached resource-pack lookups.
     */
    private static void invalidateSelectedResourcePackCache() {
        if (cachedSelectedResourcePackIdsHighToLow == null
                && cachedActiveBuiltInPackResourceManager != null) {
        }
        cachedSelectedResourcePackIdsHighToLow = null;
        cachedSelectedResourcePackResourceManager = null;
        cachedActiveBuiltInPackId = null;
        cachedActiveBuiltInPackResourceManager = null;
    }

    private static void recordSelectedPackLookup(boolean cacheMiss) {
        long now = System.nanoTime();
        if (selectedPackLookupWindowStartedNanos == 0L) {
            selectedPackLookupWindowStartedNanos = now;
        }

        selectedPackLookupCount++;
        if (cacheMiss) {
            selectedPackCacheMissCount++;
        }

        long elapsedNanos = now - selectedPackLookupWindowStartedNanos;
        if (elapsedNanos < 1_000_000_000L) {
            return;
        }

        if (selectedPackLookupCount <= 120
                && selectedPackCacheMissCount <= 1
                && builtInPackLookupCount > 0) {
        }

        selectedPackLookupWindowStartedNanos = now;
        selectedPackLookupCount = 0;
        selectedPackCacheMissCount = 0;
        builtInPackLookupCount = 0;
    }

    private static String describeSelectedPackLookupCaller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className.equals(PunchyTuningConfig.class.getName())
                    || className.equals(Thread.class.getName())) {
                continue;
            }
            return element.toString();
        }
        return "unknown";
    }

    private static Set<String> discoverCompatProfilesFromResourcePacks(ResourceManager resourceManager) {
        return new LinkedHashSet<>(discoverCompatResourceIds(resourceManager).values());
    }

    private static MixCatalog buildMixCatalog(ResourceManager resourceManager, Set<String> profiles) {
        MixCatalog catalog = new MixCatalog();

        // Register the baseline defaults under the built-in option ids.
        if (DEFAULTS_RESOURCE_STATE != null) {
            collectMixSlotsFromData(catalog, DEFAULTS_RESOURCE_STATE, "punchy_default");
            collectMixSlotsFromData(catalog, copyData(DEFAULTS_RESOURCE_STATE), "pack:punchy:punchy");
        }

        if (profiles != null) {
            for (String profile : profiles) {
                if (profile == null || profile.isBlank()) {
                    continue;
                }
                collectMixCatalogProfile(resourceManager, catalog, profile, "minecraft", "punchy/compat/" + profile + ".json");
                collectMixCatalogProfile(resourceManager, catalog, profile, "punchy", "compat/" + profile + ".json");
            }
        }

        finalizeMixCatalog(resourceManager, catalog);
        return catalog;
    }

}
