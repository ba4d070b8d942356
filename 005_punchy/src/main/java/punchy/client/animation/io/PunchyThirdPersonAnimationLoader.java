/*
 * Reads third-person player animation clips from a JSON animation resource into a map from each
 * clip's name to its AnimationClip. loadAll tries a resource under the punchy namespace first and
 * falls back to a second location only when the first yields no clips. Each entry under
 * "animations" is turned into a clip with loop settings, one bone track per bone and effects
 * parsed by PunchyAnimationLoader. Parse and lookup failures are swallowed, so callers get an
 * empty or partly filled map instead of an exception.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

public class PunchyThirdPersonAnimationLoader {
    /**
     * Returns a fresh map that is never null. It is empty when the manager is null or neither
     * resource gives a clip.
     */
    public static Map<String, AnimationClip> loadAll(ResourceManager manager) {
        Map<String, AnimationClip> result = new HashMap<>();
        if (manager == null) {
            return result;
        }
        loadFromManager(manager, Identifier.fromNamespaceAndPath("punchy", "animations/player_3_p.animation.json"), result);
        // The fallback runs only when the first file produced nothing. A first file with even one
        // clip means the second location is never read.
        if (result.isEmpty()) {
            loadFromManager(manager, Identifier.fromNamespaceAndPath("minecraft", "punchy/animations/player_3_p.animation.json"), result);
        }
        return result;
    }

    private static void loadFromManager(ResourceManager manager, Identifier id, Map<String, AnimationClip> result) {
        if (manager == null || id == null || result == null) {
            return;
        }
        try {
            // getResourceOrThrow throws for a missing resource. The catch below turns that into a
            // silent no-op, leaving result unchanged.
            Resource resource = manager.getResourceOrThrow(id);
            if (resource == null) {
                return;
            }
            loadFromResource(resource, result);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void loadFromResource(Resource resource, Map<String, AnimationClip> result) {
        if (resource == null || result == null) {
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            // A top-level value that is not an object throws here and is caught below, so nothing
            // is added.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) {
                return;
            }
            // The catch is outside this loop. An exception in one clip stops the loop, but clips
            // already put into result stay there.
            for (var entry : animationsObj.entrySet()) {
                if (entry == null || entry.getKey() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                AnimationClip clip = buildClip(entry.getKey(), entry.getValue().getAsJsonObject());
                if (clip != null) {
                    // A name seen again overwrites the earlier clip.
                    result.put(entry.getKey(), clip);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (name == null || animData == null) {
            return null;
        }
        // A missing length becomes 0. lengthDefined and loopDefined record whether the keys were
        // present, so a default can be told apart from an explicit value.
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0f;
        LoopInfo loopInfo = parseLoopInfo(animData);
        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop);
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame);
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                // A bone value that is not an object throws here. The exception reaches
                // loadFromResource and abandons this clip and any later ones in the file.
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData));
            }
        }

        // Effects are parsed after the tracks have been added to the clip.
        PunchyAnimationLoader.parseEffects(clip, animData);
        PunchyAnimationLoader.parseTimelineEffects(clip, animData);
        return clip;
    }

    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData == null || !animData.has("loop")) {
            // Missing loop metadata means a one-shot clip.
            return new LoopInfo(false, false);
        }
        JsonElement loopEl = animData.get("loop");
        // Only booleans and strings count. A number or any other string leaves both flags false.
        if (loopEl.isJsonPrimitive()) {
            if (loopEl.getAsJsonPrimitive().isBoolean()) {
                loop = loopEl.getAsBoolean();
            } else if (loopEl.getAsJsonPrimitive().isString()) {
                // For example, " Hold_On_Last_Frame " becomes "hold_on_last_frame", which sets
                // hold without loop. The strings "loop" and "true" both set loop.
                String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                if ("hold_on_last_frame".equals(value)) {
                    holdOnLastFrame = true;
                } else if ("loop".equals(value) || "true".equals(value)) {
                    loop = true;
                }
            }
        }
        return new LoopInfo(loop, holdOnLastFrame);
    }

    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }

    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        BoneTrack track = new BoneTrack(boneName);
        // A TreeMap keyed by time emits keyframes in ascending time order. Rotation, position and
        // scale given at the same timestamp merge into one keyframe.
        Map<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            // A bare array is treated as a single keyframe at time 0.
            if (rotEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0f);
                b.rotationEuler = parseRotation(rotEl);
                b.rotation = parseEuler(rotEl);
            } else if (rotEl.isJsonObject()) {
                for (var entry : rotEl.getAsJsonObject().entrySet()) {
                    // Keys such as "0.5" are parsed as seconds. A non-numeric key throws
                    // NumberFormatException and aborts the clip.
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.rotationEuler = parseRotation(entry.getValue());
                    b.rotation = parseEuler(entry.getValue());
                }
            }
        }
        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                getBuilder(builders, 0f).position = parsePosition(posEl, boneName);
            } else if (posEl.isJsonObject()) {
                for (var entry : posEl.getAsJsonObject().entrySet()) {
                    getBuilder(builders, Float.parseFloat(entry.getKey())).position = parsePosition(entry.getValue(), boneName);
                }
            }
        }
        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                getBuilder(builders, 0f).scale = parseScale(scaleEl, boneName);
            } else if (scaleEl.isJsonObject()) {
                for (var entry : scaleEl.getAsJsonObject().entrySet()) {
                    getBuilder(builders, Float.parseFloat(entry.getKey())).scale = parseScale(entry.getValue(), boneName);
                }
            }
        }

        // A channel not keyed at a given time stays null in that keyframe. Each vector and
        // quaternion is copied before it is handed to Keyframe.
        for (var entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            Vector3f pos = b.position != null ? new Vector3f(b.position) : null;
            Vector3f rotEuler = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot = b.rotation != null ? new Quaternionf(b.rotation) : null;
            Vector3f scl = b.scale != null ? new Vector3f(b.scale) : null;
            // Interpolation is always "linear", whatever the source data says.
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, "linear"));
        }
        return track;
    }

    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    private static Vector3f parsePosition(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            // Axes are remapped. [1,2,3] becomes (1,-3,-2) for ordinary bones and (-1,-3,2) for
            // bones whose name contains "itemgrip".
            if (shouldFlipGripZ(boneName)) {
                return new Vector3f(-x, -z, y);
            }
            return new Vector3f(x, -z, -y);
        }
        // A missing or non-array value gives the zero vector. An array with fewer than three
        // elements throws instead.
        return new Vector3f(0);
    }

    private static Quaternionf parseEuler(JsonElement el) {
        Vector3f e = parseRotation(el);
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        // Degrees are converted to radians first, so [90,0,0] gives rx = π/2. In JOML, rotationZYX
        // equals rotationZ(rz).rotateY(ry).rotateX(rx).
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    /**
     * Unlike position, the raw degree values are kept without any axis remap or sign change. This
     * lets callers store them as rotationEuler beside the quaternion.
     */
    private static Vector3f parseRotation(JsonElement el) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            return new Vector3f(x, y, z);
        }
        return new Vector3f(0);
    }

    private static Vector3f parseScale(JsonElement el, String boneName) {
        el = unwrapKeyframeElement(el);
        if (el != null && el.isJsonArray()) {
            float x = el.getAsJsonArray().get(0).getAsFloat();
            float y = el.getAsJsonArray().get(1).getAsFloat();
            float z = el.getAsJsonArray().get(2).getAsFloat();
            // Bones whose name contains "item" swap y and z, so [1,2,3] becomes (1,3,2). Because
            // "itemgrip" contains "item", grip bones get this swap as well as the position flip.
            if (shouldSwapScaleAxes(boneName)) {
                return new Vector3f(x, z, y);
            }
            return new Vector3f(x, y, z);
        }
        // A missing or non-array value gives unit scale rather than zero.
        return new Vector3f(1f, 1f, 1f);
    }

    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) {
            return false;
        }
        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null) {
            return false;
        }
        String name = boneName.toLowerCase(Locale.ROOT);
        // The match is case-insensitive on a substring, so any bone name containing "ItemGrip" in
        // any casing matches.
        return name.contains("itemgrip");
    }

    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonObject()) {
            return el;
        }
        JsonObject obj = el.getAsJsonObject();
        // The order of preference is "post", then "vector", then "pre". An object with none of
        // these is returned as is, and callers then fall back to their default vector.
        if (obj.has("post")) {
            return obj.get("post");
        }
        if (obj.has("vector")) {
            return obj.get("vector");
        }
        if (obj.has("pre")) {
            return obj.get("pre");
        }
        return el;
    }

    private static void loadBundledDefaults(Map<String, AnimationClip> result) {
    }

    /**
     * Collects the channels for one timestamp while parsing. A null field means that channel was
     * not keyed at that time.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
    }
}
