/*
 * Parses a block-model style item JSON into elements, textures, a bone hierarchy and a
 * first-person display transform. parse reads the groups first, so each element index already
 * knows its enclosing group; each element then becomes a bone of its own, with its box stored
 * relative to its pivot. Once every bone is known, one Pose per arm is built: a flat map of
 * ModelParts at their rest offsets, with the hierarchy kept separately in parentByBone. getPose
 * hands out that arm's parts reset to rest, so the same parts are reused on every call.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

/**
 * A pack item model in block-model form (elements, groups, faces, textures, display, texture_size), rigged as bones:
 * each group and each element is a bone resting at its pivot relative to its parent's, and each element's box is
 * given relative to its own bone's pivot.
 */
public final class ItemModelDefinition {
    private final String namespace;
    /**
     * Elements, in the order they appear in the JSON "elements" array.
     */
    private final List<Element> elements = new ArrayList<>();
    private final Map<String, String> textures = new HashMap<>();
    /**
     * Insertion ordered: groups in the order they are nested in the file, then element bones, so
     * newPose builds parts in that order.
     */
    private final Map<String, BoneRest> bones = new LinkedHashMap<>();
    /**
     * Only bones with a parent appear here; a missing key means a top-level bone.
     */
    private final Map<String, String> parentByBone = new HashMap<>();
    /**
     * Each arm owns a separate set of parts, so animating one arm never moves the parts of the
     * other.
     */
    private final EnumMap<HumanoidArm, Pose> poses = new EnumMap<>(HumanoidArm.class);
    private DisplayTransform firstPersonDisplay;
    private int textureWidth = 16;
    private int textureHeight = 16;

    /**
     * The rest pivot in model units and the rotation in degrees, exactly as read from the JSON.
     */
    private record BoneRest(Vector3f pivot, Vector3f rotation) {
    }

    private ItemModelDefinition(String namespace) {
        this.namespace = namespace;
    }

    public static ItemModelDefinition parse(String namespace, JsonObject json) {
        ItemModelDefinition model = new ItemModelDefinition(namespace);
        // "texture_size" is read as [width, height]; without it both stay at 16.
        if (json.has("texture_size")) {
            JsonArray size = json.getAsJsonArray("texture_size");
            model.textureWidth = size.get(0).getAsInt();
            model.textureHeight = size.get(1).getAsInt();
        }
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("textures").entrySet()) {
                model.textures.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Maps an element index to the name of the group that lists it; an index that no group
        // lists maps to nothing, so that element becomes a top-level bone.
        Map<Integer, String> elementGroups = new HashMap<>();
        if (json.has("groups")) {
            // Groups must be read before elements so that each element can find its group, and so
            // that an element whose name is already taken by a group gets renamed.
            model.readGroups(json.getAsJsonArray("groups"), null, elementGroups);
        }
        JsonArray elements = json.has("elements") ? json.getAsJsonArray("elements") : new JsonArray();
        for (int i = 0; i < elements.size(); i++) {
            model.readElement(elements.get(i).getAsJsonObject(), i, elementGroups.get(i));
        }
        // Only "firstperson_righthand" is read; without it the display transform stays null.
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
        if (display != null && display.has("firstperson_righthand")) {
            JsonObject right = display.getAsJsonObject("firstperson_righthand");
            model.firstPersonDisplay = new DisplayTransform(readVec3(right, "translation", 0.0f),
                    readVec3(right, "rotation", 0.0f), readVec3(right, "scale", 1.0f));
        }
        // Poses are built last, because they need every group and element bone to be present.
        for (HumanoidArm arm : HumanoidArm.values()) {
            model.poses.put(arm, model.newPose());
        }
        return model;
    }

    private void readGroups(JsonArray groups, String parent, Map<Integer, String> elementGroups) {
        for (JsonElement child : groups) {
            // A bare number in a group's list is an element index owned by that group; at the top
            // level the owner is null.
            if (child.isJsonPrimitive()) {
                elementGroups.put(child.getAsInt(), parent);
            } else if (child.isJsonObject() && child.getAsJsonObject().has("name")) {
                JsonObject group = child.getAsJsonObject();
                String name = group.get("name").getAsString();
                addBone(name, parent, readVec3(group, "origin", 0.0f), readVec3(group, "rotation", 0.0f));
                if (group.has("children")) {
                    readGroups(group.getAsJsonArray("children"), name, elementGroups);
                }
            }
        }
    }

    private void readElement(JsonObject json, int index, String group) {
        // Unnamed elements become "cube_<index>". A name already used by a group or an earlier
        // element gets "_<index>" appended, so element 3 named "blade" beside a group "blade"
        // becomes "blade_3".
        String name = json.has("name") ? json.get("name").getAsString() : "cube_" + index;
        if (bones.containsKey(name)) {
            name = name + "_" + index;
        }
        Vector3f from = readVec3(json, "from", 0.0f);
        Vector3f to = readVec3(json, "to", 0.0f);
        // Without a rotation origin, the element's bone is pivoted at the centre of its box: from
        // (4, 0, 4) and to (12, 8, 12) give (8, 4, 8).
        Vector3f pivot = new Vector3f(from).add(to).mul(0.5f);
        Vector3f rotation = new Vector3f();
        if (json.has("rotation")) {
            JsonObject rot = json.getAsJsonObject("rotation");
            float angle = rot.has("angle") ? rot.get("angle").getAsFloat() : 0.0f;
            String axis = rot.has("axis") ? rot.get("axis").getAsString() : "y";
            // Only one axis is rotated; "x" sets component 0, "z" component 2, and any other
            // value, including a missing axis, sets y.
            rotation.setComponent("x".equals(axis) ? 0 : "z".equals(axis) ? 2 : 1, angle);
            // A rotation origin replaces the box centre as the bone pivot.
            if (rot.has("origin")) {
                pivot = readVec3(rot, "origin", 0.0f);
            }
        }
        addBone(name, group, pivot, rotation);
        // from and to are stored relative to the pivot; with the centre pivot above, the box spans
        // -4 to 4 in x and z and -4 to 4 in y.
        Element element = new Element(name, new Vector3f(from).sub(pivot), new Vector3f(to).sub(pivot));
        // light_emission is clamped to 0..15; 20 becomes 15 and -3 becomes 0.
        element.lightEmission = json.has("light_emission") ? Math.max(0, Math.min(15, json.get("light_emission").getAsInt())) : 0;
        element.worldLight = json.has("world_light") && json.get("world_light").getAsBoolean();
        if (json.has("faces")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("faces").entrySet()) {
                Direction direction = Direction.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
                JsonObject face = entry.getValue().getAsJsonObject();
                JsonArray uv = face.has("uv") ? face.getAsJsonArray("uv") : null;
                // A face "uv" is read as [u0, v0, u1, v1] and reordered into the record's (u0, u1,
                // v0, v1); without "uv" the face spans 0 to 16 on both axes.
                element.faces.put(direction, new Face(
                        face.has("texture") ? face.get("texture").getAsString() : null,
                        uv != null ? uv.get(0).getAsFloat() : 0.0f, uv != null ? uv.get(2).getAsFloat() : 16.0f,
                        uv != null ? uv.get(1).getAsFloat() : 0.0f, uv != null ? uv.get(3).getAsFloat() : 16.0f,
                        face.has("rotation") ? face.get("rotation").getAsInt() : 0));
            }
        }
        elements.add(element);
    }

    /**
     * Adding a bone under an existing name replaces its rest values; the parent link is only ever
     * added, never removed.
     */
    private void addBone(String name, String parent, Vector3f pivot, Vector3f rotation) {
        bones.put(name, new BoneRest(pivot, rotation));
        if (parent != null) {
            parentByBone.put(name, parent);
        }
    }

    /**
     * Each part rests at its pivot minus its parent's pivot, the same convention as the element
     * boxes; a parent name with no bone leaves the absolute pivot. The parts get no children, so
     * the tree exists only through parentByBone.
     */
    private Pose newPose() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (Map.Entry<String, BoneRest> entry : bones.entrySet()) {
            BoneRest rest = entry.getValue();
            // For a top-level bone the parent lookup is null, and looking up null in the bones map
            // finds no entry.
            BoneRest parent = bones.get(parentByBone.get(entry.getKey()));
            Vector3f offset = new Vector3f(rest.pivot());
            if (parent != null) {
                offset.sub(parent.pivot());
            }
            ModelPart part = new ModelPart(new ArrayList<>(), new HashMap<>());
            part.setPos(offset.x, offset.y, offset.z);
            part.setRotation((float) Math.toRadians(rest.rotation().x), (float) Math.toRadians(rest.rotation().y), (float) Math.toRadians(rest.rotation().z));
            part.setInitialPose();
            parts.put(entry.getKey(), part);
        }
        // Every pose shares this model's parentByBone map rather than a copy of it.
        return new Pose(parts, parentByBone);
    }

    /**
     * A missing key or fewer than three values gives a fresh vector with the fallback in all three
     * components; a present key that is not an array throws.
     */
    static Vector3f readVec3(JsonObject json, String key, float fallback) {
        JsonArray array = json.has(key) ? json.getAsJsonArray(key) : null;
        if (array == null || array.size() < 3) {
            return new Vector3f(fallback);
        }
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    public List<Element> getElements() {
        return elements;
    }

    /** That arm's own set of parts, put back at rest for the animation to be applied on top. */
    public Pose getPose(HumanoidArm arm) {
        // Resets the parts in place and returns the same Pose object each time, so whatever the
        // previous caller posed is undone.
        Pose pose = poses.get(arm);
        for (ModelPart part : pose.getParts().values()) {
            part.resetPose();
        }
        return pose;
    }

    /** The right-hand first-person display; the caller mirrors it for the left arm. */
    public DisplayTransform getDisplayTransform(HumanoidArm arm) {
        // The arm argument is not used: both arms receive the same right-hand transform, or null
        // when the model has none.
        return firstPersonDisplay;
    }

    public Map<String, String> getTextures() {
        return textures;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * The parts and the bone-to-parent map the caller needs to chain them into world transforms.
     */
    public static final class Pose {
        private final Map<String, ModelPart> parts;
        private final Map<String, String> parentByBone;

        private Pose(Map<String, ModelPart> parts, Map<String, String> parentByBone) {
            this.parts = parts;
            this.parentByBone = parentByBone;
        }

        public Map<String, ModelPart> getParts() {
            return parts;
        }

        public Map<String, String> getParentByBone() {
            return parentByBone;
        }
    }

    /**
     * One cuboid, named after its bone, with faces keyed by direction; only the directions listed
     * in the JSON have a face.
     */
    public static final class Element {
        private final String boneName;
        private final Vector3f from;
        private final Vector3f to;
        private final EnumMap<Direction, Face> faces = new EnumMap<>(Direction.class);
        private int lightEmission;
        private boolean worldLight;

        private Element(String boneName, Vector3f from, Vector3f to) {
            this.boneName = boneName;
            this.from = from;
            this.to = to;
        }

        public String getBoneName() {
            return boneName;
        }

        public EnumMap<Direction, Face> getFaces() {
            return faces;
        }

        public Vector3f getFrom() {
            return from;
        }

        public Vector3f getTo() {
            return to;
        }

        /** 0-15, from the element's `light_emission`. */
        public int getLightEmission() {
            return lightEmission;
        }

        /** The element's `world_light`: its emission also lights the world around the holder. */
        public boolean hasWorldLight() {
            return worldLight;
        }
    }

    /**
     * Texture coordinates as given in the JSON, in pixels, with the texture reference as written,
     * which may name a key of getTextures.
     */
    public record Face(String textureRef, float u0, float u1, float v0, float v1, int rotation) {
        public String getTextureRef() {
            return textureRef;
        }

        public float getU0() {
            return u0;
        }

        public float getU1() {
            return u1;
        }

        public float getV0() {
            return v0;
        }

        public float getV1() {
            return v1;
        }

        public int getRotation() {
            return rotation;
        }
    }

    /**
     * Translation, rotation in degrees and scale for the right hand in first person; a missing
     * vector defaults to zeros, or to ones for scale.
     */
    public record DisplayTransform(Vector3f translation, Vector3f rotation, Vector3f scale) {
        public Vector3f getTranslation() {
            return translation;
        }

        public Vector3f getRotation() {
            return rotation;
        }

        public Vector3f getScale() {
            return scale;
        }
    }
}
