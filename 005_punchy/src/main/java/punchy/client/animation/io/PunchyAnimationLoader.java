/*
 * Loads bone animation clips from JSON resources and groups them by the resource pack that
 * supplied them, so a caller can choose a pack variant for each clip name. loadAllWithPackVariants
 * drives the flow. collectAnimationResourceEntries finds the animation files, expands each into
 * every pack's copy and ranks the copies by the client's pack order. readClipsFromResource then
 * turns each copy into clips through buildClip and parseBoneTrack. The first clip met for a name
 * becomes its default entry. loadAll reduces that result to one clip per name, and load reads a
 * single file; parse and lookup failures are swallowed into empty maps or null.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

public class PunchyAnimationLoader {
    /**
     * Option id under which the highest-priority clip for each name is stored; optionIdFromPackId
     * also maps blank, "vanilla" and "mod_resources" pack ids to it.
     */
    public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";
    /**
     * Option id given to files under the punchy namespace's animations/ folder and to any pack id
     * that isPunchyBuiltInPackId accepts.
     */
    private static final String BUILTIN_PACK_OPTION_ID = "pack:punchy:punchy";

    private static final List<Identifier> INTERNAL_ANIMATION_IDS = List.of(
            Identifier.fromNamespaceAndPath("punchy", "animations/player_3_p.animation.json"),
            Identifier.fromNamespaceAndPath("minecraft", "punchy/animations/player.animation.json"));

    /**
     * Returns null for null or blank arguments, a missing resource, any exception or an absent
     * key. The requested name is trimmed, but clip keys are stored exactly as written in the JSON.
     */
    public static AnimationClip load(ResourceManager manager, Identifier id, String animationNameInJson) {
        if (manager == null || id == null || animationNameInJson == null || animationNameInJson.isBlank())
            return null;
        try {
            Resource resource = manager.getResourceOrThrow(id);
            Map<String, AnimationClip> clips = readClipsFromResource(resource);
            return clips.get(animationNameInJson.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the default-option clip for each name, falling back to the first inserted variant when
     * a map has no default entry, and skips names whose variant map is empty.
     */
    public static Map<String, AnimationClip> loadAll(ResourceManager manager) {
        Map<String, AnimationClip> selected = new HashMap<>();
        Map<String, LinkedHashMap<String, AnimationClip>> variants = loadAllWithPackVariants(manager);
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : variants.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty())
                continue;
            AnimationClip clip = entry.getValue().get(DEFAULT_PACK_OPTION_ID);
            if (clip == null)
                clip = entry.getValue().values().iterator().next();
            if (clip != null) {
                selected.put(entry.getKey(), AnimationClip.copyOf(clip));
            }
        }
        return selected;
    }

    /**
     * Builds a map from clip name to a map from option id to clip. Entries arrive sorted highest
     * priority first, so putIfAbsent keeps the first clip per name and option, and
     * selectedByPriority keeps the single top clip per name. Example: if a user pack ranked above
     * the built-in pack and both define "idle", the result is {punchy_default: user clip,
     * pack:<user id>: user clip, pack:punchy:punchy: built-in clip}.
     */
    public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(ResourceManager manager) {
        Map<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();
        if (manager == null)
            return result;

        List<AnimationResourceEntry> entries = collectAnimationResourceEntries(manager);
        Map<String, AnimationClip> selectedByPriority = new HashMap<>();

        for (AnimationResourceEntry entry : entries) {
            if (entry == null || entry.resource == null)
                continue;
            // A file that fails to parse yields an empty map and is skipped here.
            Map<String, AnimationClip> clips = readClipsFromResource(entry.resource);
            if (clips.isEmpty())
                continue;

            // One option id per resource, shared by every clip in that file.
            String optionId = optionIdForAnimationEntry(entry);
            for (Map.Entry<String, AnimationClip> clipEntry : clips.entrySet()) {
                if (clipEntry == null || clipEntry.getKey() == null || clipEntry.getValue() == null)
                    continue;
                String clipName = clipEntry.getKey().trim();
                if (clipName.isBlank())
                    continue;

                LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(clipName,
                        ignored -> new LinkedHashMap<>());
                variants.putIfAbsent(optionId, AnimationClip.copyOf(clipEntry.getValue()));
                selectedByPriority.putIfAbsent(clipName, AnimationClip.copyOf(clipEntry.getValue()));
            }
        }

        // Second pass: each name's variants are rebuilt so that the default option comes first in
        // LinkedHashMap iteration order.
        for (Map.Entry<String, AnimationClip> entry : selectedByPriority.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null)
                continue;
            LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(),
                    ignored -> new LinkedHashMap<>());
            LinkedHashMap<String, AnimationClip> ordered = new LinkedHashMap<>();
            // This put runs before the variant loop, so a variant whose own option id is already
            // punchy_default (for example from a vanilla source) is replaced by the priority
            // winner.
            ordered.put(DEFAULT_PACK_OPTION_ID, AnimationClip.copyOf(entry.getValue()));
            for (Map.Entry<String, AnimationClip> variant : variants.entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null)
                    continue;
                ordered.putIfAbsent(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            result.put(entry.getKey(), ordered);
        }

        return result;
    }

    /**
     * Files under the punchy namespace's animations/ folder are labelled built-in whichever pack
     * supplied them; all other files are labelled by their source pack id.
     */
    private static String optionIdForAnimationEntry(AnimationResourceEntry entry) {
        if (entry != null && entry.id != null
                && "punchy".equals(entry.id.getNamespace())
                && entry.id.getPath() != null
                && entry.id.getPath().startsWith("animations/")) {
            return BUILTIN_PACK_OPTION_ID;
        }
        return optionIdFromPackId(entry != null && entry.resource != null ? entry.resource.sourcePackId() : null);
    }

    /**
     * Produces one entry per pack copy of each discovered file, sorted for
     * loadAllWithPackVariants. Packs unknown to resolvePackPriorities get a fallback priority
     * below every known weight.
     */
    private static List<AnimationResourceEntry> collectAnimationResourceEntries(ResourceManager manager) {
        Map<Identifier, Boolean> animationResources = discoverAnimationResourceIds(manager);
        if (animationResources.isEmpty())
            return Collections.emptyList();

        Map<String, Integer> packPriorities = resolvePackPriorities();
        // Example: known weights {3, 2, 1} give a fallback that starts at 0; with no known packs
        // it starts at -1.
        int nextFallbackPriority = packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1;
        int discoveryOrder = 0;
        List<AnimationResourceEntry> entries = new ArrayList<>();
        for (Identifier id : animationResources.keySet()) {
            List<Resource> stack = tryGetResourceStack(manager, id);
            // Without a usable stack, only the top resource is used, with stackOrder 0. If that
            // lookup throws, the id is dropped, but discoveryOrder still advances.
            if (stack == null || stack.isEmpty()) {
                try {
                    Resource resource = manager.getResourceOrThrow(id);
                    // getOrDefault evaluates its default argument on every call, so the fallback
                    // counter drops for each resource, known pack or not. Unknown packs therefore
                    // get distinct values that fall in the order they are met.
                    int priority = packPriorities.getOrDefault(resource.sourcePackId(), nextFallbackPriority--);
                    entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, 0));
                } catch (Exception ignored) {
                }
                discoveryOrder++;
                continue;
            }

            int stackOrder = 0;
            // Walks the stack from its last element, so stackOrder 0 belongs to the stack's final
            // resource.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource resource = stack.get(i);
                if (resource == null)
                    continue;
                int priority = packPriorities.getOrDefault(resource.sourcePackId(), nextFallbackPriority--);
                entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, stackOrder++));
            }
            discoveryOrder++;
        }
        // reversed() applies only to the priority key, because it comes before the thenComparing
        // calls. Priority sorts descending; discovery order, stack position and id string then
        // sort ascending as tie-breakers.
        entries.sort(Comparator
                .comparingInt((AnimationResourceEntry entry) -> entry.packPriority)
                .reversed()
                .thenComparingInt(entry -> entry.discoveryOrder)
                .thenComparingInt(entry -> entry.stackOrder)
                .thenComparing(entry -> entry.id.toString()));
        return entries;
    }

    /**
     * Scans "animations" in the punchy namespace and "punchy/animations" in the minecraft
     * namespace. The LinkedHashMap keeps the first folder's ids first, and the Boolean values only
     * mark presence.
     */
    private static Map<Identifier, Boolean> discoverAnimationResourceIds(ResourceManager manager) {
        Map<Identifier, Boolean> result = new LinkedHashMap<>();
        if (manager == null)
            return result;

        collectAnimationResourceIds(manager, "animations", "punchy", "animations/", result);
        collectAnimationResourceIds(manager, "punchy/animations", "minecraft", "punchy/animations/", result);
        return result;
    }

    private static void collectAnimationResourceIds(
            ResourceManager manager,
            String searchPath,
            String namespace,
            String prefix,
            Map<Identifier, Boolean> result) {
        // listResources narrows by folder; the predicate then keeps only the given namespace, the
        // path prefix and the .json suffix.
        Map<Identifier, Resource> found = manager.listResources(searchPath, loc -> loc.getNamespace().equals(namespace)
                && loc.getPath().startsWith(prefix)
                && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            result.putIfAbsent(id, Boolean.TRUE);
        }
    }

    /**
     * Null covers null arguments, an empty stack and any exception alike, so the caller has one
     * "no stack" case.
     */
    private static List<Resource> tryGetResourceStack(ResourceManager manager, Identifier id) {
        if (manager == null || id == null)
            return null;
        try {
            List<Resource> stack = manager.getResourceStack(id);
            if (stack == null || stack.isEmpty())
                return null;
            // The stack is placed in a new ArrayList before it is returned.
            return new ArrayList<>(stack);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Gives weights counting down from the list size: with three selected ids the first gets 3,
     * then 2, then 1. A repeated id keeps its first, higher weight.
     */
    private static Map<String, Integer> resolvePackPriorities() {
        Map<String, Integer> priorities = new HashMap<>();
        List<String> selected = getSelectedResourcePackIdsHighToLow();
        int weight = selected.size();
        for (String packId : selected) {
            if (packId == null || packId.isBlank())
                continue;
            priorities.putIfAbsent(packId, weight--);
        }
        return priorities;
    }

    /**
     * Reverses the repository's selected-id order, then puts the built-in pack's id at the front
     * when it is not already listed, which gives it the top weight. An exception while reading the
     * repository keeps whatever ids were collected before it.
     */
    private static List<String> getSelectedResourcePackIdsHighToLow() {
        Minecraft client = Minecraft.getInstance();
        if (client == null)
            return List.of();

        List<String> result = new ArrayList<>();
        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository != null) {
                for (String packId : repository.getSelectedIds()) {
                    if (packId == null || packId.isBlank())
                        continue;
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
        return result;
    }

    /**
     * Treats the source pack of one probe resource as the active built-in pack. Returns null when
     * that resource is absent, its pack id is blank or the lookup throws.
     */
    private static String resolveActiveBuiltInPackId(Minecraft client) {
        if (client == null || client.getResourceManager() == null)
            return null;
        try {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "punchy/compat/default_tuning.json");
            return client.getResourceManager().getResource(id)
                    .map(Resource::sourcePackId)
                    .filter(packId -> packId != null && !packId.isBlank())
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the top-level "animations" object and makes one clip per object-valued key. Any
     * exception stops the rest of the file, but clips already built remain in the returned map.
     */
    private static Map<String, AnimationClip> readClipsFromResource(Resource resource) {
        Map<String, AnimationClip> clips = new HashMap<>();
        if (resource == null)
            return clips;
        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null)
                return clips;
            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                // Non-object values, such as strings or arrays, are skipped.
                if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject())
                    continue;
                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    clips.put(entry.getKey(), clip);
                }
            }
        } catch (Exception ignored) {
        }
        return clips;
    }

    /**
     * Merges the rotation, position and scale channels into keyframes keyed by float time in a
     * TreeMap, so output is in ascending time and channels at the same time share one keyframe.
     * The array form is a single keyframe at time 0; the object form maps time strings to values.
     * A non-numeric time key throws NumberFormatException, which ends the file's parse in
     * readClipsFromResource.
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data, float animationLength,
            boolean stretchToLength) {
        BoneTrack track = new BoneTrack(boneName);

        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                // Each rotation is stored twice: as a remapped Euler vector with its quaternion,
                // and as raw V2 Euler angles whose pre and post values are equal here.
                KeyframeBuilder b = getBuilder(builders, 0f);
                b.rotationEuler = parseRotation(rotEl);
                b.rotation = parseEuler(rotEl);
                Vector3f rotV2 = parseRotationV2(rotEl);
                b.rotationPreEulerV2 = (rotV2 != null) ? new Vector3f(rotV2) : null;
                b.rotationPostEulerV2 = (rotV2 != null) ? new Vector3f(rotV2) : null;
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    // The legacy Euler and quaternion come from the unwrapped value, so "post" is
                    // preferred over "vector" and "pre".
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                    // For an array value, both endpoint calls return the raw angles. For an object
                    // without pre or post, the fallback below unwraps "vector", or gives a zero
                    // vector.
                    Vector3f preV2 = parseRotationEndpointV2(entry.getValue(), "pre");
                    Vector3f postV2 = parseRotationEndpointV2(entry.getValue(), "post");
                    if (preV2 == null && postV2 == null) {
                        Vector3f rotV2 = parseRotationV2(entry.getValue());
                        if (rotV2 != null) {
                            b.rotationPreEulerV2 = new Vector3f(rotV2);
                            b.rotationPostEulerV2 = new Vector3f(rotV2);
                        }
                    } else {
                        // When only one endpoint is given, a separate copy of it fills the other.
                        b.rotationPreEulerV2 = (preV2 != null) ? preV2 : (postV2 != null ? new Vector3f(postV2) : null);
                        b.rotationPostEulerV2 = (postV2 != null) ? postV2 : (preV2 != null ? new Vector3f(preV2) : null);
                    }
                    // Interpolation is shared by all channels at a time; the last channel parsed
                    // wins, so scale beats position, and position beats rotation.
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null)
                        b.interpolation = interpolation;
                }
            }
        }

        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0f);
                b.position = parsePosition(posEl, boneName);
                b.positionV2 = parsePositionV2(posEl);
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.position = parsePosition(entry.getValue(), boneName);
                    b.positionV2 = parsePositionV2(entry.getValue());
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null)
                        b.interpolation = interpolation;
                }
            }
        }

        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.scale = parseScale(entry.getValue(), boneName);
                    String interpolation = readInterpolation(entry.getValue());
                    if (interpolation != null)
                        b.interpolation = interpolation;
                }
            }
        }

        // Move the final keyframe onto the clip end so a held clip rests on it
        if (stretchToLength && animationLength > 0f && !builders.isEmpty()) {
            Float lastTime = builders.lastKey();
            // Example: with length 2.0 and last key 1.5, that keyframe moves to 2.0. Nothing moves
            // when the gap is 0.0001 or less, when the last key is past the length, or when a key
            // already sits at the length.
            if (lastTime != null && (animationLength - lastTime) > 0.0001f && !builders.containsKey(animationLength)) {
                KeyframeBuilder last = builders.remove(lastTime);
                if (last != null)
                    builders.put(animationLength, last);
            }
        }

        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            // Each vector is passed to Keyframe as a new instance built from the builder's value.
            // Interpolation defaults to "linear", and the last three Keyframe arguments are null
            // in this loader.
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            String interpolation = b.interpolation != null ? b.interpolation : "linear";
            Vector3f posV2 = b.positionV2 != null ? new Vector3f(b.positionV2) : null;
            Vector3f rotPreV2 = b.rotationPreEulerV2 != null ? new Vector3f(b.rotationPreEulerV2) : null;
            Vector3f rotPostV2 = b.rotationPostEulerV2 != null ? new Vector3f(b.rotationPostEulerV2) : null;
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, interpolation, posV2, rotPreV2,
                    rotPostV2, null, null, null));
        }

        return track;
    }

    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        // Times merge only on exact float equality; "0" and "0.0" parse to the same key.
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f positionV2;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        String interpolation;
        Vector3f rotationPreEulerV2;
        Vector3f rotationPostEulerV2;
    }

    /**
     * Remaps legacy position axes: [1,2,3] becomes (1,-3,-2), or (-1,-3,2) when the bone name
     * contains "itemgrip" in any case. A missing or non-array value gives zero, and an array
     * shorter than three elements throws.
     */
    private static Vector3f parsePosition(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray())
            return new Vector3f(0);
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        if (shouldFlipGripZ(boneName)) {
            return new Vector3f(-x, -z, y);
        }
        return new Vector3f(x, -z, -y);
    }

    /**
     * V2 positions only negate y: [1,2,3] becomes (1,-2,3).
     */
    private static Vector3f parsePositionV2(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray())
            return new Vector3f(0);
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, -y, z);
    }

    /**
     * Converts the remapped degrees to radians. JOML's rotationZYX(z, y, x) equals
     * rotationZ(z).rotateY(y).rotateX(x).
     */
    private static Quaternionf parseEuler(JsonElement el) {
        Vector3f e = parseRotation(el);
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * A non-object value is parsed directly. For an object, the named member is parsed, or null is
     * returned when the member is absent or JSON null.
     */
    private static Vector3f parseRotationEndpoint(JsonElement el, String member) {
        if (el == null || el.isJsonNull())
            return null;
        if (!el.isJsonObject())
            return parseRotation(el);
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has(member))
            return null;
        JsonElement endpoint = obj.get(member);
        if (endpoint == null || endpoint.isJsonNull())
            return null;
        return parseRotation(endpoint);
    }

    /**
     * Mirrors parseRotationEndpoint but keeps the raw V2 axes.
     */
    private static Vector3f parseRotationEndpointV2(JsonElement el, String member) {
        if (el == null || el.isJsonNull())
            return null;
        if (!el.isJsonObject())
            return parseRotationV2(el);
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has(member))
            return null;
        JsonElement endpoint = obj.get(member);
        if (endpoint == null || endpoint.isJsonNull())
            return null;
        return parseRotationV2(endpoint);
    }

    /**
     * Remaps legacy rotation axes: [10,20,30] becomes (10,-30,20). A missing or non-array value
     * gives zero.
     */
    private static Vector3f parseRotation(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray())
            return new Vector3f(0);
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, -z, y);
    }

    /**
     * Keeps the axes exactly as written, with zero for a missing or non-array value.
     */
    private static Vector3f parseRotationV2(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray())
            return new Vector3f(0);
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        return new Vector3f(x, y, z);
    }

    /**
     * Defaults to unit scale. Bones whose name contains "item", which includes "itemgrip" bones,
     * swap y and z: [1,2,3] becomes (1,3,2).
     */
    private static Vector3f parseScale(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el == null || !el.isJsonArray())
            return new Vector3f(1, 1, 1);
        float x = el.getAsJsonArray().get(0).getAsFloat();
        float y = el.getAsJsonArray().get(1).getAsFloat();
        float z = el.getAsJsonArray().get(2).getAsFloat();
        if (shouldSwapScaleAxes(boneName)) {
            return new Vector3f(x, z, y);
        }
        return new Vector3f(x, y, z);
    }

    /**
     * "lerp_mode" takes precedence over "easing", and the value is trimmed and lowercased. A plain
     * array value returns null, so the builder's earlier interpolation is kept.
     */
    private static String readInterpolation(JsonElement el) {
        if (el == null || !el.isJsonObject())
            return null;
        JsonObject obj = el.getAsJsonObject();
        if (obj.has("lerp_mode"))
            return obj.get("lerp_mode").getAsString().trim().toLowerCase(Locale.ROOT);
        if (obj.has("easing"))
            return obj.get("easing").getAsString().trim().toLowerCase(Locale.ROOT);
        return null;
    }

    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null)
            return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null)
            return false;
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * Picks "post" over "vector" over "pre". An object with none of these is returned unchanged,
     * so the parsers above fall back to their defaults.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull())
            return null;
        if (!el.isJsonObject())
            return el;

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post"))
            return obj.get("post");
        if (obj.has("vector"))
            return obj.get("vector");
        if (obj.has("pre"))
            return obj.get("pre");
        return el;
    }

    /**
     * Gathers clip-wide effect strings from any of "effects", "effect", "events" and "event", in
     * that order, and timed sounds from "sound_effects".
     */
    static void parseEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null)
            return;
        if (animData.has("effects")) {
            collectEffectStrings(clip, animData.get("effects"));
        }
        if (animData.has("effect")) {
            collectEffectStrings(clip, animData.get("effect"));
        }
        if (animData.has("events")) {
            collectEffectStrings(clip, animData.get("events"));
        }
        if (animData.has("event")) {
            collectEffectStrings(clip, animData.get("event"));
        }
        if (animData.has("sound_effects")) {
            collectSoundEffects(clip, animData.get("sound_effects"));
        }
    }

    static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null)
            return;
        if (!animData.has("timeline"))
            return;
        // A non-object "timeline" value throws here; readClipsFromResource catches that and stops
        // parsing the file.
        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
            // Keys are times, and a non-numeric key becomes time 0 through parseTime.
            float time = parseTime(entry.getKey());
            collectTimelineEffects(clip, time, entry.getValue());
        }
    }

    /**
     * Recurses through arrays and object values, ignoring object keys. Strings are split on ';',
     * trimmed and lowercased, so "Shake; Flash;" adds "shake" and "flash". Non-string primitives
     * are ignored.
     */
    private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull())
            return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty())
                return;
            for (String part : value.split(";")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectEffectStrings(clip, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectEffectStrings(clip, entry.getValue());
            }
        }
    }

    /**
     * Same walk as collectEffectStrings, except that each effect is tagged with the timeline time.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull())
            return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty())
                return;
            for (String part : value.split(";")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addTimelineEffect(time, trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Keys are times; each value is either a string or an object with an "effect" string. Arrays
     * and objects without "effect" are skipped. Sound names are trimmed but, unlike other effects,
     * not lowercased.
     */
    private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull())
            return;
        if (!element.isJsonObject())
            return;
        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            float time = parseTime(entry.getKey());
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                JsonObject soundObj = value.getAsJsonObject();
                if (soundObj.has("effect")) {
                    String effect = soundObj.get("effect").getAsString();
                    if (effect != null && !effect.isBlank()) {
                        clip.addSoundEffect(time, effect.trim());
                    }
                }
            } else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                String effect = value.getAsString();
                if (effect != null && !effect.isBlank()) {
                    clip.addSoundEffect(time, effect.trim());
                }
            }
        }
    }

    /**
     * Example: "1.5" gives 1.5, while "" or "start" gives 0.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty())
            return 0f;
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0f;
        }
    }

    /**
     * Boolean true, "loop" or "true" (in any case) sets loop; "hold_on_last_frame" sets only the
     * hold flag. Numbers and other strings leave both false, so at most one of the two flags is
     * true.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData != null && animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl.isJsonPrimitive()) {
                if (loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean();
                } else if (loopEl.getAsJsonPrimitive().isString()) {
                    String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                    } else if ("loop".equals(value) || "true".equals(value)) {
                        loop = true;
                    }
                }
            }
        }
        return new LoopInfo(loop, holdOnLastFrame);
    }

    /**
     * The length defaults to 0 when absent, and the defined flags record whether each key was
     * present, apart from the values used. The hold flag becomes parseBoneTrack's stretchToLength.
     * A bone value that is not an object throws, ending the file's parse.
     */
    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null)
            return null;
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0f;
        LoopInfo loopInfo = parseLoopInfo(animData);
        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData, length, loopInfo.holdOnLastFrame));
            }
        }
        parseEffects(clip, animData);
        parseTimelineEffects(clip, animData);
        return clip;
    }

    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }

    /**
     * One pack's copy of one animation file, together with the three sort keys used by
     * collectAnimationResourceEntries.
     */
    private record AnimationResourceEntry(
        Identifier id,
        Resource resource,
        int packPriority,
        int discoveryOrder,
        int stackOrder
    ) {
    }

    /**
     * Example mappings: null or " Vanilla " gives punchy_default, "file/MyPack.zip" gives
     * "pack:file/mypack.zip", and "pack:x" is kept. The built-in check runs before the prefix
     * check, so "pack:punchy:punchy" maps to itself through the ":punchy" suffix rule.
     */
    public static String optionIdFromPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return DEFAULT_PACK_OPTION_ID;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if (isPunchyBuiltInPackId(normalized)) {
            return BUILTIN_PACK_OPTION_ID;
        }
        if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
            return DEFAULT_PACK_OPTION_ID;
        }
        if (normalized.startsWith("pack:")) {
            return normalized;
        }
        return "pack:" + normalized;
    }

    /**
     * Matches, after trimming and lowercasing, ids equal to "punchy", starting with "punchy:", or
     * ending with ":punchy", "/punchy" or "\punchy".
     */
    private static boolean isPunchyBuiltInPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return false;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return "punchy".equals(normalized)
                || normalized.startsWith("punchy:")
                || normalized.endsWith(":punchy")
                || normalized.endsWith("/punchy")
                || normalized.endsWith("\\punchy")
                || "builtin/punchy".equals(normalized)
                || "builtin\\punchy".equals(normalized);
    }
}
