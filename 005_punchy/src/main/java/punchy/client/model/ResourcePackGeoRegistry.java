/*
 * Reads Bedrock geometry files, JSON block/item model files and mapping files from a resource
 * manager into static maps, then answers lookups from a target id to a geometry id, a model id or
 * a parsed bone hierarchy. load empties all five maps and refills them from geometry files, model
 * files and mapping files in turn, so every lookup reflects only the most recent load. A mapping
 * pairs a target id with a geometry id, a model id, or both, and a model entry may be gated on an
 * enchantment; the ItemStack lookup tries the gated entries before the plain one. Both parsers
 * produce BedrockBone entries whose local pivot is the absolute pivot minus the parent's pivot.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.joml.Vector3f;

public final class ResourcePackGeoRegistry {
    /**
     * Keyed by the full resource id that listResources reports, such as a path under geo/ ending
     * in .geo.json, not by a short name.
     */
    private static final Map<Identifier, BedrockGeoModel> GEO_MODELS = new HashMap<Identifier, BedrockGeoModel>();
    /**
     * Keyed by full ids under models/ ending in .json; resolveModelId rewrites mapping model
     * strings into this same form so the two sides match.
     */
    private static final Map<Identifier, BedrockGeoModel> MODEL_BONES = new HashMap<Identifier, BedrockGeoModel>();
    /**
     * When several mapping entries name the same target, the last one read replaces earlier ones
     * here and in TARGET_TO_MODEL.
     */
    private static final Map<Identifier, Identifier> TARGET_TO_GEO = new HashMap<Identifier, Identifier>();
    private static final Map<Identifier, Identifier> TARGET_TO_MODEL = new HashMap<Identifier, Identifier>();
    /**
     * Each list keeps mapping-file order, and the ItemStack lookup returns the first entry whose
     * enchantment the stack has.
     */
    private static final Map<Identifier, List<ModelCondition>> TARGET_TO_CONDITIONAL_MODEL = new HashMap<Identifier, List<ModelCondition>>();

    /**
     * One enchantment-gated model choice for a target.
     */
    private static final class ModelCondition {
        private final Identifier modelId;
        private final Identifier requiredEnchant;

        private ModelCondition(Identifier modelId, Identifier requiredEnchant) {
            this.modelId = modelId;
            this.requiredEnchant = requiredEnchant;
        }
    }

    private ResourcePackGeoRegistry() {
    }

    /**
     * Clearing happens before the null check, so a null manager leaves the registry empty rather
     * than keeping the previous contents.
     */
    public static void load(ResourceManager manager) {
        GEO_MODELS.clear();
        MODEL_BONES.clear();
        TARGET_TO_GEO.clear();
        TARGET_TO_MODEL.clear();
        TARGET_TO_CONDITIONAL_MODEL.clear();
        if (manager == null) {
            return;
        }
        loadGeoModels(manager);
        loadModelBones(manager);
        loadMappings(manager);
    }

    public static BedrockGeoModel getGeoModel(Identifier geoId) {
        return geoId != null ? GEO_MODELS.get(geoId) : null;
    }

    public static Identifier getGeoForTarget(Identifier targetId) {
        return targetId != null ? TARGET_TO_GEO.get(targetId) : null;
    }

    public static Identifier getModelForTarget(Identifier targetId) {
        return targetId != null ? TARGET_TO_MODEL.get(targetId) : null;
    }

    /**
     * The target id is built from the item's registry key with item/ prefixed to the path, so
     * minecraft:diamond_sword becomes minecraft:item/diamond_sword, which is the form mapping
     * files must use in their target field.
     */
    public static Identifier getModelForTarget(ItemStack stack, Player player) {
        if (stack == null || stack.isEmpty() || player == null) {
            return null;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        Identifier targetId = Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath());
        List<ModelCondition> conditional = TARGET_TO_CONDITIONAL_MODEL.get(targetId);
        // Enchantment-conditional models take precedence over the plain mapping
        if (conditional != null && !conditional.isEmpty()) {
            for (ModelCondition entry : conditional) {
                if (entry == null || entry.modelId == null) {
                    continue;
                }
                // Entries with a null enchantment are never stored by loadMappings, but such an
                // entry would match unconditionally here.
                if (entry.requiredEnchant == null || hasEnchantment(player, stack, entry.requiredEnchant)) {
                    return entry.modelId;
                }
            }
        }
        // Reached when no gated entry matches, which includes a stack lacking every required
        // enchantment; returns null if the target has no plain model either.
        return TARGET_TO_MODEL.get(targetId);
    }

    /**
     * Returns a fresh list wrapped read-only, holding plain models followed by gated ones; the
     * same model id appears once per mapping that names it.
     */
    public static Collection<Identifier> getMappedModelIds() {
        ArrayList<Identifier> ids = new ArrayList<Identifier>(TARGET_TO_MODEL.values());
        for (List<ModelCondition> entries : TARGET_TO_CONDITIONAL_MODEL.values()) {
            if (entries == null) {
                continue;
            }
            for (ModelCondition entry : entries) {
                if (entry != null && entry.modelId != null) {
                    ids.add(entry.modelId);
                }
            }
        }
        return Collections.unmodifiableCollection(ids);
    }

    /**
     * The geometry mapping wins; if a geometry id is mapped but no geometry file parsed under it,
     * this falls back to the plain model mapping, never to enchantment-gated models.
     */
    public static BedrockGeoModel getBonesForTarget(Identifier targetId) {
        Identifier geoId = getGeoForTarget(targetId);
        if (geoId != null) {
            BedrockGeoModel geo = getGeoModel(geoId);
            if (geo != null) {
                return geo;
            }
        }
        Identifier modelId = getModelForTarget(targetId);
        return modelId != null ? MODEL_BONES.get(modelId) : null;
    }

    /**
     * A file that fails to open or parse is skipped on its own through the empty catch, and the
     * remaining files still load.
     */
    private static void loadGeoModels(ResourceManager manager) {
        Map<Identifier, Resource> geos = manager.listResources("geo", loc -> loc.getPath().startsWith("geo/") && loc.getPath().endsWith(".geo.json"));
        for (Map.Entry<Identifier, Resource> entry : geos.entrySet()) {
            Identifier id = entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().open())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseGeo(json);
                if (model == null) continue;
                GEO_MODELS.put(id, model);
            }
            catch (Exception ignored) {
            }
        }
    }

    private static void loadModelBones(ResourceManager manager) {
        Map<Identifier, Resource> models = manager.listResources("models", loc -> loc.getPath().startsWith("models/") && loc.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> entry : models.entrySet()) {
            Identifier id = entry.getKey();
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().open())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                BedrockGeoModel model = parseModelAsBones(json);
                if (model == null) continue;
                MODEL_BONES.put(id, model);
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Only the first entry of the minecraft:geometry array is read. A bone without a name, or a
     * pivot or rotation array shorter than three, throws, and the caller then drops the whole
     * file.
     */
    private static BedrockGeoModel parseGeo(JsonObject json) {
        if (json == null) {
            return null;
        }
        JsonArray geos = json.getAsJsonArray("minecraft:geometry");
        if (geos == null || geos.isEmpty()) {
            return null;
        }
        JsonObject geo = geos.get(0).getAsJsonObject();
        JsonArray bones = geo.getAsJsonArray("bones");
        if (bones == null) {
            return null;
        }
        // First pass: collect absolute pivots so children can be made relative to their parent
        HashMap<String, float[]> pivotByName = new HashMap<String, float[]>();
        // Pivots are gathered before any bone is built because a child bone may be listed before
        // its parent; with duplicate names the later bone's pivot is kept.
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            float px = 0.0f;
            float py = 0.0f;
            float pz = 0.0f;
            if (bone.has("pivot")) {
                JsonArray pivot = bone.getAsJsonArray("pivot");
                px = pivot.get(0).getAsFloat();
                py = pivot.get(1).getAsFloat();
                pz = pivot.get(2).getAsFloat();
            }
            pivotByName.put(name, new float[]{px, py, pz});
        }
        BedrockGeoModel model = new BedrockGeoModel();
        for (JsonElement boneEl : bones) {
            JsonObject bone = boneEl.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parentName = bone.has("parent") ? bone.get("parent").getAsString() : null;
            float px = 0.0f;
            float py = 0.0f;
            float pz = 0.0f;
            float rx = 0.0f;
            float ry = 0.0f;
            float rz = 0.0f;
            if (bone.has("pivot")) {
                JsonArray pivot = bone.getAsJsonArray("pivot");
                px = pivot.get(0).getAsFloat();
                py = pivot.get(1).getAsFloat();
                pz = pivot.get(2).getAsFloat();
            }
            if (bone.has("rotation")) {
                JsonArray rotation = bone.getAsJsonArray("rotation");
                rx = rotation.get(0).getAsFloat();
                ry = rotation.get(1).getAsFloat();
                rz = rotation.get(2).getAsFloat();
            }
            float localX = px;
            float localY = py;
            float localZ = pz;
            if (parentName != null) {
                float[] pPivot = pivotByName.get(parentName);
                // If the named parent is absent, the local pivot stays equal to the absolute one.
                // Example: parent pivot (0, 24, 0), child pivot (2, 26, 0), so the local pivot is
                // (2, 2, 0).
                if (pPivot != null) {
                    localX = px - pPivot[0];
                    localY = py - pPivot[1];
                    localZ = pz - pPivot[2];
                }
            }
            BedrockBone bedrockBone = new BedrockBone(name, parentName, new Vector3f(px, py, pz), new Vector3f(rx, ry, rz), new Vector3f(localX, localY, localZ));
            model.addBone(bedrockBone);
        }
        return model;
    }

    /**
     * Groups are walked before elements so that elementParents already maps each element index to
     * its owning group when the elements are built.
     */
    private static BedrockGeoModel parseModelAsBones(JsonObject json) {
        // The && binds tighter than ||, so null is returned only for a null object or one with
        // neither elements nor groups.
        if (json == null || !json.has("elements") && !json.has("groups")) {
            return null;
        }
        JsonArray elements = json.getAsJsonArray("elements");
        JsonArray groups = json.getAsJsonArray("groups");
        HashMap<Integer, String> elementParents = new HashMap<Integer, String>();
        HashMap<String, Vector3f> groupPivots = new HashMap<String, Vector3f>();
        HashMap<String, String> groupParents = new HashMap<String, String>();
        BedrockGeoModel model = new BedrockGeoModel();
        if (groups != null) {
            parseGroups(groups, null, groupPivots, groupParents, elementParents, model);
        }
        int index = 0;
        // A model with groups but no elements still yields a model holding just the group bones.
        if (elements == null) {
            return model;
        }
        for (JsonElement el : elements) {
            JsonObject elem = el.getAsJsonObject();
            // The counter advances for every element, named or not, so it stays aligned with the
            // numeric element indices listed in group children.
            String name = elem.has("name") ? elem.get("name").getAsString() : "cube_" + index;
            Vector3f from = ResourcePackGeoRegistry.readVec3(elem, "from", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f to = ResourcePackGeoRegistry.readVec3(elem, "to", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f rotation = new Vector3f(0.0f, 0.0f, 0.0f);
            Vector3f pivot = null;
            if (elem.has("rotation")) {
                JsonObject rot = elem.getAsJsonObject("rotation");
                float angle = rot.has("angle") ? rot.get("angle").getAsFloat() : 0.0f;
                // A missing axis means y, and an axis other than x, y or z leaves the rotation at
                // zero while a pivot is still set below.
                String axis = rot.has("axis") ? rot.get("axis").getAsString() : "y";
                if ("x".equals(axis)) {
                    rotation.x = angle;
                }
                if ("y".equals(axis)) {
                    rotation.y = angle;
                }
                if ("z".equals(axis)) {
                    rotation.z = angle;
                }
                if (rot.has("origin")) {
                    JsonArray origin = rot.getAsJsonArray("origin");
                    pivot = new Vector3f(origin.get(0).getAsFloat(), origin.get(1).getAsFloat(), origin.get(2).getAsFloat());
                } else {
                    // Example: from (0, 0, 0) to (16, 8, 4) gives the center (8, 4, 2).
                    pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
                }
            } else {
                // Without a rotation origin the element's center serves as its pivot
                pivot = new Vector3f((from.x + to.x) * 0.5f, (from.y + to.y) * 0.5f, (from.z + to.z) * 0.5f);
            }
            String parent = elementParents.get(index);
            Vector3f localPivot = pivot;
            if (parent != null) {
                Vector3f parentPivot = groupPivots.get(parent);
                if (parentPivot != null) {
                    // Relative to the owning group's origin, e.g. element pivot (8, 4, 2) under a
                    // group at (8, 0, 0) gives local (0, 4, 2).
                    localPivot = new Vector3f(pivot.x - parentPivot.x, pivot.y - parentPivot.y, pivot.z - parentPivot.z);
                }
            }
            BedrockBone bone = new BedrockBone(name, parent, pivot, rotation, localPivot);
            model.addBone(bone);
            ++index;
        }
        return model;
    }

    /**
     * Adds one bone per named group, depth first, recording each group's origin so descendants can
     * be made relative to it. A group without a name is skipped together with all of its children.
     */
    private static void parseGroups(JsonArray groups, String parentName, Map<String, Vector3f> groupPivots, Map<String, String> groupParents, Map<Integer, String> elementParents, BedrockGeoModel model) {
        for (JsonElement groupEl : groups) {
            if (!groupEl.isJsonObject()) continue;
            JsonObject group = groupEl.getAsJsonObject();
            if (!group.has("name")) continue;
            String name = group.get("name").getAsString();
            Vector3f origin = ResourcePackGeoRegistry.readVec3(group, "origin", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f rotation = ResourcePackGeoRegistry.readVec3(group, "rotation", new Vector3f(0.0f, 0.0f, 0.0f));
            Vector3f localPivot = origin;
            if (parentName != null) {
                Vector3f parentPivot = groupPivots.get(parentName);
                if (parentPivot != null) {
                    localPivot = new Vector3f(origin.x - parentPivot.x, origin.y - parentPivot.y, origin.z - parentPivot.z);
                }
            }
            // Stored only after this group's own local pivot is computed, yet before its children
            // are visited, so nested groups find it under this name.
            groupPivots.put(name, origin);
            if (parentName != null) {
                groupParents.put(name, parentName);
            }
            model.addBone(new BedrockBone(name, parentName, origin, rotation, localPivot));
            if (!group.has("children")) continue;
            JsonArray children = group.getAsJsonArray("children");
            // Numeric children are element indices; object children are nested groups
            for (JsonElement childEl : children) {
                JsonArray nested;
                if (childEl.isJsonPrimitive() && childEl.getAsJsonPrimitive().isNumber()) {
                    // Records that the element at this index belongs to this group; if several
                    // groups list the same index, the last one visited wins.
                    elementParents.put(childEl.getAsInt(), name);
                    continue;
                }
                if (!childEl.isJsonObject()) continue;
                // A nested group is wrapped in a one-element array so the same loop can handle it
                // with this group's name as its parent.
                nested = new JsonArray();
                nested.add(childEl);
                ResourcePackGeoRegistry.parseGroups(nested, name, groupPivots, groupParents, elementParents, model);
            }
        }
    }

    /**
     * Returns the fallback when the key is absent or holds fewer than three values; values beyond
     * the first three are ignored.
     */
    private static Vector3f readVec3(JsonObject obj, String key, Vector3f fallback) {
        if (!obj.has(key)) {
            return fallback;
        }
        JsonArray arr = obj.getAsJsonArray(key);
        if (arr == null || arr.size() < 3) {
            return fallback;
        }
        return new Vector3f(arr.get(0).getAsFloat(), arr.get(1).getAsFloat(), arr.get(2).getAsFloat());
    }

    /**
     * Reads every file under punchy/ whose name ends in rp_geo_map.json. An entry that throws ends
     * the processing of that file, but entries already stored from it stay, and other files still
     * load.
     */
    private static void loadMappings(ResourceManager manager) {
        Map<Identifier, Resource> maps = manager.listResources("punchy", loc -> loc.getPath().startsWith("punchy/") && loc.getPath().endsWith("rp_geo_map.json"));
        for (Map.Entry<Identifier, Resource> entry : maps.entrySet()) {
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().open())) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray mappings = json.getAsJsonArray("mappings");
                if (mappings == null) continue;
                for (JsonElement mapEl : mappings) {
                    Identifier modelId;
                    Identifier targetId;
                    JsonObject map = mapEl.getAsJsonObject();
                    // Entries without a parseable target are skipped whole, including any geo or
                    // model they name.
                    if (!map.has("target") || (targetId = Identifier.tryParse(map.get("target").getAsString())) == null) continue;
                    if (map.has("geo")) {
                        Identifier geoId = Identifier.tryParse(map.get("geo").getAsString());
                        if (geoId != null) {
                            TARGET_TO_GEO.put(targetId, geoId);
                        }
                    }
                    // The geo and model parts are independent, so one entry can fill both maps.
                    if (map.has("model") && (modelId = ResourcePackGeoRegistry.resolveModelId(map.get("model").getAsString())) != null) {
                        Identifier requiredEnchant = null;
                        if (map.has("require_enchant")) {
                            requiredEnchant = Identifier.tryParse(map.get("require_enchant").getAsString());
                        }
                        // A require_enchant value that does not parse leaves this null, so that
                        // entry becomes an ungated plain mapping.
                        if (requiredEnchant != null) {
                            TARGET_TO_CONDITIONAL_MODEL.computeIfAbsent(targetId, key -> new ArrayList<>()).add(new ModelCondition(modelId, requiredEnchant));
                            continue;
                        }
                        TARGET_TO_MODEL.put(targetId, modelId);
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds the models/ prefix and .json suffix only when missing, so mymod:item/sword and
     * mymod:models/item/sword.json both give mymod:models/item/sword.json.
     */
    private static Identifier resolveModelId(String modelId) {
        Identifier raw = Identifier.tryParse(modelId);
        if (raw == null) {
            return null;
        }
        String path = raw.getPath();
        if (!path.startsWith("models/")) {
            path = "models/" + path;
        }
        if (!path.endsWith(".json")) {
            path = path + ".json";
        }
        return Identifier.fromNamespaceAndPath(raw.getNamespace(), path);
    }

    /**
     * Any failure, including an enchantment id absent from the level's registry, where getOrThrow
     * throws, is caught and reported as not enchanted.
     */
    private static boolean hasEnchantment(Player player, ItemStack stack, Identifier enchantId) {
        try {
            if (player == null || stack == null || stack.isEmpty() || enchantId == null) {
                return false;
            }
            Registry<Enchantment> registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, enchantId);
            Holder.Reference<Enchantment> holder = registry.getOrThrow(key);
            // Any level above zero counts, so the mapping cannot require a particular level.
            return EnchantmentHelper.getItemEnchantmentLevel(holder, stack) > 0;
        }
        catch (Throwable t) {
            return false;
        }
    }
}
