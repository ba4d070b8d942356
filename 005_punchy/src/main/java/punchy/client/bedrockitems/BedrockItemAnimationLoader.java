/*
 * Reads one Bedrock-style animation JSON resource and turns each object under "animations" into an
 * AnimationClip. For each clip, the length and loop mode are read first. Then each bone's
 * rotation, position and scale channels are merged by keyframe time into builders and turned into
 * keyframes on a BoneTrack. Channel components may be numbers or expression strings, and some axes
 * have their sign flipped on the way in. Timeline strings become lowercased clip effects, and any
 * exception while reading ends loading but keeps the clips already collected.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
import punchy.client.animation.data.AnimationExpression;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.animation.data.VectorExpression;

final class BedrockItemAnimationLoader {

    /**
     * Only static helpers are used, so the private constructor blocks instances.
     */
    private BedrockItemAnimationLoader() {}

    /**
     * Each clip is stored under two keys that point to the same object. For example, name "walk"
     * from namespace "punchy" gives both "walk" and "punchy:walk". A null manager or id returns an
     * empty map.
     */
    static Map<String, AnimationClip> loadAll(ResourceManager manager, Identifier id) {
        Map<String, AnimationClip> result = new HashMap<>();
        if (manager == null || id == null) return result;

        // The catch below covers a missing resource, malformed JSON, a non-object root and
        // number-format errors from keyframe time keys, so a failure partway keeps every clip put
        // before it.
        try {
            Resource resource = manager.getResourceOrThrow(id);
            JsonObject json;
            try (InputStreamReader reader = new InputStreamReader(resource.open())) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            JsonObject animationsObj = json.getAsJsonObject("animations");
            if (animationsObj == null) return result;

            for (Map.Entry<String, JsonElement> entry : animationsObj.entrySet()) {
                // Animation entries that are not JSON objects are skipped without making a clip.
                if (!entry.getValue().isJsonObject()) continue;

                String name = entry.getKey();
                AnimationClip clip = buildClip(name, entry.getValue().getAsJsonObject());
                if (clip != null) {
                    result.put(name, clip);
                    result.put(id.getNamespace() + ":" + name, clip);
                }
            }

        } catch (Exception e) {
            // Missing or unreadable file: return whatever was loaded so far.
        }

        return result;
    }

    private static AnimationClip buildClip(String name, JsonObject animData) {
        if (animData == null) return null;

        // Without "animation_length" the clip length is 0.
        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0.0f;

        // A boolean loop value is used as it is. For a string, "hold_on_last_frame" sets hold and
        // keeps loop false, and any other text goes through Boolean.parseBoolean after
        // lowercasing, so "TRUE" gives true and "yes" gives false. A numeric loop value is
        // ignored.
        boolean loop = false;
        boolean holdOnLastFrame = false;
        if (animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl != null && loopEl.isJsonPrimitive()) {
                JsonPrimitive prim = loopEl.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    loop = prim.getAsBoolean();
                } else if (prim.isString()) {
                    String value = prim.getAsString().trim().toLowerCase(Locale.ROOT);
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                        loop = false;
                    } else {
                        loop = Boolean.parseBoolean(value);
                    }
                }
            }
        }

        AnimationClip clip = new AnimationClip(name, length, loop);
        if (holdOnLastFrame) {
            clip.setHoldOnLastFrame(true);
        }

        // A clip without "bones" is still returned, with its timeline effects.
        if (!animData.has("bones")) {
            parseTimelineEffects(clip, animData);
            return clip;
        }

        // A "bones" value that is not an object makes getAsJsonObject throw, and loadAll catches
        // it.
        JsonObject bonesObj = animData.getAsJsonObject("bones");
        for (Map.Entry<String, JsonElement> entry : bonesObj.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            BoneTrack track = parseBoneTrack(entry.getKey(), entry.getValue().getAsJsonObject());
            if (track != null) clip.addTrack(track);
        }

        parseTimelineEffects(clip, animData);

        return clip;
    }

    /**
     * Keys of an object channel are times in seconds, and an array channel is one keyframe at time
     * 0. The TreeMap keeps times in ascending order, so keyframes are added in time order, and
     * channels that share a time fill the same builder.
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        if (boneName == null || data == null) return null;
        BoneTrack track = new BoneTrack(boneName);
        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

        if (data.has("rotation")) {
            JsonElement rotEl = data.get("rotation");
            if (rotEl.isJsonArray()) {
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                ParsedVec3 parsed = parseRotation(rotEl);
                b.rotationEuler = parsed.value;
                b.rotationExpression = parsed.expression;
                // The quaternion is built from the Euler angles after their sign flips, so both
                // forms agree.
                b.rotation = parseEuler(parsed.value);
            } else if (rotEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : rotEl.getAsJsonObject().entrySet()) {
                    // A non-numeric time key throws NumberFormatException here, which reaches
                    // loadAll's catch.
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    ParsedVec3 parsed = parseRotation(entry.getValue());
                    b.rotationEuler = parsed.value;
                    b.rotationExpression = parsed.expression;
                    b.rotation = parseEuler(parsed.value);
                }
            }
        }

        if (data.has("position")) {
            JsonElement posEl = data.get("position");
            if (posEl.isJsonArray()) {
                ParsedVec3 parsed = parsePosition(posEl);
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                b.position = parsed.value;
                b.positionExpression = parsed.expression;
            } else if (posEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : posEl.getAsJsonObject().entrySet()) {
                    ParsedVec3 parsed = parsePosition(entry.getValue());
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.position = parsed.value;
                    b.positionExpression = parsed.expression;
                }
            }
        }

        if (data.has("scale")) {
            JsonElement scaleEl = data.get("scale");
            if (scaleEl.isJsonArray()) {
                ParsedVec3 parsed = parseScale(scaleEl);
                KeyframeBuilder b = getBuilder(builders, 0.0f);
                b.scale = parsed.value;
                b.scaleExpression = parsed.expression;
            } else if (scaleEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : scaleEl.getAsJsonObject().entrySet()) {
                    ParsedVec3 parsed = parseScale(entry.getValue());
                    KeyframeBuilder b = getBuilder(builders, Float.parseFloat(entry.getKey()));
                    b.scale = parsed.value;
                    b.scaleExpression = parsed.expression;
                }
            }
        }

        // Vectors are copied into each Keyframe, and interpolation is always "linear". A channel
        // with no key at a given time stays null in that keyframe.
        for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
            KeyframeBuilder b = entry.getValue();
            Vector3f pos        = b.position      != null ? new Vector3f(b.position)      : null;
            Vector3f rotEuler   = b.rotationEuler != null ? new Vector3f(b.rotationEuler) : null;
            Quaternionf rot     = b.rotation      != null ? new Quaternionf(b.rotation)   : null;
            Vector3f scl        = b.scale         != null ? new Vector3f(b.scale)         : null;
            track.addKeyframe(new Keyframe(entry.getKey(), pos, rotEuler, rot, scl, "linear",
                    b.positionExpression, b.rotationExpression, b.scaleExpression));
        }

        return track;
    }

    /**
     * Keys are float values, so "0.5" and "0.50" both land on the same builder.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    /**
     * A value that is not an array after unwrapping gives a zero vector with no expression. Only
     * the x component is flipped: [1, 2, 3] becomes (-1, 2, 3), and the x expression goes through
     * negate.
     */
    private static ParsedVec3 parsePosition(JsonElement el) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new ParsedVec3(new Vector3f(0.0f, 0.0f, 0.0f), null);
        }
        // Arrays with fewer than three entries throw here, and the exception reaches loadAll.
        ValueOrExpr x = parseValue(value.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(value.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(value.getAsJsonArray().get(2));
        return new ParsedVec3(
                new Vector3f((float) -x.value, (float) y.value, (float) z.value),
                new VectorExpression(negate(x.expr), y.expr, z.expr)
        );
    }

    /**
     * Angles are degrees converted to radians and applied in X, Y, Z order, so (90, 0, 0) becomes
     * a quarter turn about x.
     */
    private static Quaternionf parseEuler(Vector3f e) {
        float rx = (float) Math.toRadians(e.x);
        float ry = (float) Math.toRadians(e.y);
        float rz = (float) Math.toRadians(e.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    /**
     * Rotation flips both x and y: [10, 20, 30] becomes (-10, -20, 30) degrees, and the x and y
     * expressions are passed through negate.
     */
    private static ParsedVec3 parseRotation(JsonElement el) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new ParsedVec3(new Vector3f(0.0f, 0.0f, 0.0f), null);
        }
        ValueOrExpr x = parseValue(value.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(value.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(value.getAsJsonArray().get(2));
        return new ParsedVec3(
                new Vector3f((float) -x.value, (float) -y.value, (float) z.value),
                new VectorExpression(negate(x.expr), negate(y.expr), z.expr)
        );
    }

    /**
     * Scale defaults to (1, 1, 1) when the value is not an array and keeps all signs, so [2, 2, 2]
     * stays (2, 2, 2).
     */
    private static ParsedVec3 parseScale(JsonElement el) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value == null || !value.isJsonArray()) {
            return new ParsedVec3(new Vector3f(1.0f, 1.0f, 1.0f), null);
        }
        ValueOrExpr x = parseValue(value.getAsJsonArray().get(0));
        ValueOrExpr y = parseValue(value.getAsJsonArray().get(1));
        ValueOrExpr z = parseValue(value.getAsJsonArray().get(2));
        return new ParsedVec3(
                new Vector3f((float) x.value, (float) y.value, (float) z.value),
                new VectorExpression(x.expr, y.expr, z.expr)
        );
    }

    /**
     * For keyframe objects, "post" wins over "vector", which wins over "pre". An object with none
     * of these is returned unchanged, and the callers then treat it as a non-array and use their
     * defaults.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (!el.isJsonObject()) return el;

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post")) return obj.get("post");
        if (obj.has("vector")) return obj.get("vector");
        if (obj.has("pre")) return obj.get("pre");
        return el;
    }

    /**
     * Fields stay null until a channel writes a value at this builder's time.
     */
    private static class KeyframeBuilder {
        Vector3f position;
        Vector3f rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        VectorExpression positionExpression;
        VectorExpression rotationExpression;
        VectorExpression scaleExpression;
    }

    /**
     * Numbers are read directly. A string is first tried with AnimationExpression.compile, and
     * only when that returns null is it parsed as a double. Booleans, arrays, objects and any
     * parse failure give the constant 0.
     */
    private static ValueOrExpr parseValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new ValueOrExpr(0.0, null);
        }
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return new ValueOrExpr(element.getAsDouble(), null);
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String text = element.getAsString();
                if (text == null) {
                    return new ValueOrExpr(0.0, null);
                }
                AnimationExpression expr = AnimationExpression.compile(text);
                if (expr != null) {
                    // When an expression is present the constant part is 0, so the value is only
                    // meaningful when expr is null.
                    return new ValueOrExpr(0.0, expr);
                }
                return new ValueOrExpr(Double.parseDouble(text), null);
            }
        } catch (Exception ignored) {
            // Fall through to constant zero.
        }
        return new ValueOrExpr(0.0, null);
    }

    private static AnimationExpression negate(AnimationExpression expr) {
        return AnimationExpression.negated(expr);
    }

    /**
     * Either the constant value or the expression carries the component; expr is null for plain
     * constants.
     */
    private record ValueOrExpr(double value, AnimationExpression expr) {}
    /**
     * Holds the constant vector and the per-axis expressions for one channel value.
     */
    private record ParsedVec3(Vector3f value, VectorExpression expression) {}

    /**
     * Each timeline key is parsed as a time, and a "timeline" value that is not an object throws
     * in getAsJsonObject.
     */
    private static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null || !animData.has("timeline")) return;
        JsonObject timeline = animData.getAsJsonObject("timeline");
        for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
            float time = parseTime(entry.getKey());
            collectTimelineEffects(clip, time, entry.getValue());
        }
    }

    /**
     * Walks the value recursively and uses every string. A string is split on ";", trimmed and
     * lowercased, so "A; b ;;" adds "a" and "b" at the same time. Object keys are ignored and only
     * their values are visited, while numbers and booleans add nothing.
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        if (clip == null || element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;
            String[] parts = value.split(";");
            for (String part : parts) {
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
     * Empty or non-numeric keys fall back to time 0 instead of failing the load.
     */
    private static float parseTime(String key) {
        if (key == null || key.isEmpty()) return 0.0f;
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0.0f;
        }
    }
}
