/*
 * Loads a Bedrock geometry JSON into a BedrockItemGeoModel. load finds and parses the resource and
 * turns any failure into null. parse makes a first pass that collects every bone pivot, so a bone
 * may name a parent listed after it. A second pass builds each bone as a ModelPart placed relative
 * to its parent's pivot, records its rest matrix, and reads its cubes through readCube. A last
 * pass links the parts into a tree under an empty root. Cube corners, pivots and UVs are converted
 * to bone-relative, radian and per-face forms here, and readVec3 supplies defaults for missing
 * vectors.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.modelparts.util.ModelPartMath;

/** Reads a Bedrock `.geo.json` (`minecraft:geometry[0]`: description, bones, cubes with box or per-face UVs). */
public final class BedrockItemGeoLoader {
    private BedrockItemGeoLoader() {
    }

    /** The model, or null when the file is missing or can't be read. */
    public static BedrockItemGeoModel load(ResourceManager manager, Identifier id) {
        // A missing resource gives null without any parsing.
        Optional<Resource> resource = manager.getResource(id);
        if (resource.isEmpty()) {
            return null;
        }
        // Only the first entry of "minecraft:geometry" is read; any further geometries in the file
        // are ignored.
        try (Reader reader = new InputStreamReader(resource.get().open())) {
            JsonObject geometry = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            return parse(geometry);
        } catch (Exception e) {
            return null;
        }
    }

    private static BedrockItemGeoModel parse(JsonObject geometry) {
        JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : new JsonObject();
        // A missing texture size defaults to 16 by 16 pixels.
        int textureWidth = description.has("texture_width") ? description.get("texture_width").getAsInt() : 16;
        int textureHeight = description.has("texture_height") ? description.get("texture_height").getAsInt() : 16;
        JsonArray bones = geometry.has("bones") ? geometry.getAsJsonArray("bones") : new JsonArray();

        // Pivots are gathered before any part is built, so a parent's pivot is known whatever its
        // position in the bones array; a bone without a pivot rests at (0, 0, 0).
        Map<String, Vector3f> pivots = new HashMap<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            pivots.put(bone.get("name").getAsString(), readVec3(bone, "pivot", new Vector3f()));
        }

        Map<String, ModelPart> parts = new LinkedHashMap<>();
        Map<String, Map<String, ModelPart>> childrenByBone = new HashMap<>();
        Map<String, Matrix4f> localBoneTransforms = new HashMap<>();
        Map<String, String> parentByBone = new HashMap<>();
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
            Vector3f pivot = pivots.get(name);
            // The part's position is its pivot minus its parent's pivot. A bone pivoted at (0, 24,
            // 0) under a parent at (0, 12, 0) sits at (0, 12, 0).
            Vector3f offset = new Vector3f(pivot);
            // A parent name with no matching bone is dropped, so that bone is placed by its
            // absolute pivot and joins the root.
            if (parent != null && pivots.containsKey(parent)) {
                offset.sub(pivots.get(parent));
                parentByBone.put(name, parent);
            }
            Vector3f rotation = readVec3(bone, "rotation", new Vector3f());
            Map<String, ModelPart> children = new HashMap<>();
            ModelPart part = new ModelPart(new ArrayList<>(), children);
            part.setPos(offset.x, offset.y, offset.z);
            // Bedrock gives rotations in degrees; ModelPart takes radians.
            part.setRotation((float) Math.toRadians(rotation.x), (float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.z));
            // Records this pivot and rotation as the rest pose, which
            // BedrockItemGeoModel.resetPose later restores.
            part.setInitialPose();
            parts.put(name, part);
            childrenByBone.put(name, children);
            // The rest matrix is taken now, before any animation can move the part.
            localBoneTransforms.put(name, ModelPartMath.getLocalMatrix(part));

            // A bone's mirror flag is the default for its cubes; a cube's own "mirror" key wins
            // over it.
            boolean boneMirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
            List<BedrockItemGeoModel.BedrockCube> cubes = new ArrayList<>();
            if (bone.has("cubes")) {
                for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
                    cubes.add(readCube(cubeElement.getAsJsonObject(), pivot, boneMirror));
                }
            }
            // Bones without cubes still get a part and a transform but no entry in cubesByBone.
            if (!cubes.isEmpty()) {
                cubesByBone.put(name, cubes);
            }
        }

        Map<String, ModelPart> rootChildren = new LinkedHashMap<>();
        // Linking happens after all parts exist, so a child may come before its parent in the
        // file. Parts iterate in file order, so each children map receives bones in that order.
        for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
            String parent = parentByBone.get(entry.getKey());
            (parent == null ? rootChildren : childrenByBone.get(parent)).put(entry.getKey(), entry.getValue());
        }
        // The root holds no cubes and carries no transform of its own; it only groups the
        // top-level bones.
        ModelPart root = new ModelPart(new ArrayList<>(), rootChildren);
        return new BedrockItemGeoModel(root, parts, localBoneTransforms, parentByBone, cubesByBone, textureWidth, textureHeight);
    }

    private static BedrockItemGeoModel.BedrockCube readCube(JsonObject json, Vector3f bonePivot, boolean boneMirror) {
        Vector3f origin = readVec3(json, "origin", new Vector3f());
        Vector3f size = readVec3(json, "size", new Vector3f());
        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0.0f;
        BedrockItemGeoModel.BedrockCube cube = new BedrockItemGeoModel.BedrockCube();
        // Corners are made relative to the bone pivot and pushed out by inflate on every side.
        // Origin (-1, 0, -1), size (2, 4, 2), bone pivot (0, 0, 0), inflate 0.5 give x from -1.5
        // to 1.5, y from -0.5 to 4.5 and z from -1.5 to 1.5.
        cube.x1 = origin.x - bonePivot.x - inflate;
        cube.y1 = origin.y - bonePivot.y - inflate;
        cube.z1 = origin.z - bonePivot.z - inflate;
        cube.x2 = origin.x - bonePivot.x + size.x + inflate;
        cube.y2 = origin.y - bonePivot.y + size.y + inflate;
        cube.z2 = origin.z - bonePivot.z + size.z + inflate;
        cube.mirror = json.has("mirror") ? json.get("mirror").getAsBoolean() : boneMirror;

        Vector3f rotation = readVec3(json, "rotation", new Vector3f());
        // hasRotation is set only for a non-zero angle, so an unrotated cube carries that flag as
        // false.
        cube.hasRotation = rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f;
        cube.rotX = (float) Math.toRadians(rotation.x);
        cube.rotY = (float) Math.toRadians(rotation.y);
        cube.rotZ = (float) Math.toRadians(rotation.z);
        // Without its own "pivot", a cube rotates about the centre of its uninflated box; the
        // pivot is then moved into bone space like the corners.
        Vector3f center = new Vector3f(origin).add(new Vector3f(size).mul(0.5f));
        Vector3f pivot = readVec3(json, "pivot", center).sub(bonePivot);
        cube.pivotX = pivot.x;
        cube.pivotY = pivot.y;
        cube.pivotZ = pivot.z;

        JsonElement uv = json.get("uv");
        // A uv object gives each face its own rectangle; a missing uv_size makes that face 0 by 0,
        // and a missing uv_rotation makes it 0.
        if (uv != null && uv.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : uv.getAsJsonObject().entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                JsonArray at = face.getAsJsonArray("uv");
                JsonArray faceSize = face.has("uv_size") ? face.getAsJsonArray("uv_size") : null;
                // Face keys such as "north" become Direction constants; a key that is not a
                // direction throws, and load then returns null for the whole model.
                cube.faces.put(Direction.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), new BedrockItemGeoModel.BedrockFace(
                        at.get(0).getAsFloat(), at.get(1).getAsFloat(),
                        faceSize != null ? faceSize.get(0).getAsFloat() : 0.0f,
                        faceSize != null ? faceSize.get(1).getAsFloat() : 0.0f,
                        face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0));
            }
        } else if (uv != null && uv.isJsonArray()) {
            // Box UV: the usual unfolded layout of a w×h×d box starting at (u, v).
            float u = uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv.getAsJsonArray().get(1).getAsFloat();
            float w = size.x;
            float h = size.y;
            float d = size.z;
            // Face sizes come from the uninflated box. With u = 0, v = 0 and a 2 by 4 by 2 box, UP
            // starts at (2, 0) and DOWN at (4, 0), both 2 by 2; WEST, NORTH, EAST and SOUTH start
            // at (0, 2), (2, 2), (4, 2) and (6, 2), each 2 wide and 4 high.
            cube.faces.put(Direction.UP, new BedrockItemGeoModel.BedrockFace(u + d, v, w, d, 0));
            cube.faces.put(Direction.DOWN, new BedrockItemGeoModel.BedrockFace(u + d + w, v, w, d, 0));
            cube.faces.put(Direction.WEST, new BedrockItemGeoModel.BedrockFace(u, v + d, d, h, 0));
            cube.faces.put(Direction.NORTH, new BedrockItemGeoModel.BedrockFace(u + d, v + d, w, h, 0));
            cube.faces.put(Direction.EAST, new BedrockItemGeoModel.BedrockFace(u + d + w, v + d, d, h, 0));
            cube.faces.put(Direction.SOUTH, new BedrockItemGeoModel.BedrockFace(u + d + w + d, v + d, w, h, 0));
        }
        return cube;
    }

    private static Vector3f readVec3(JsonObject json, String key, Vector3f fallback) {
        // A missing key, a non-array value or fewer than three numbers returns the given fallback
        // object itself, not a copy.
        JsonArray array = json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : null;
        if (array == null || array.size() < 3) {
            return fallback;
        }
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
