/*
 * Builds the first-person rig from a Bedrock geometry JSON. readBones parses the first geometry's
 * bones into Bone records whose pivots are relative to their parents. load turns each record into
 * a bare ModelPart, with no cubes and no children, posed at that pivot and rotation. Results go
 * into two public static maps keyed by bone name, which load empties first;
 * SimpleBedrockGeoThirdPerson reuses readBones.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Vector3f;

/** The first-person rig (player.geo.json): one part per bone, resting at its pivot relative to its parent. */
public final class SimpleBedrockGeo {
    /**
     * Flat by name: the parts are not attached to one another, so parent links are not kept here.
     */
    public static final Map<String, ModelPart> loadedParts = new HashMap<>();
    public static final Map<String, Vector3f> bedrockLocalPivots = new HashMap<>();

    private SimpleBedrockGeo() {
    }

    public static void load(Identifier id) {
        // Cleared before reading, so a failed read leaves both maps empty rather than stale.
        loadedParts.clear();
        bedrockLocalPivots.clear();
        for (Bone bone : readBones(id)) {
            loadedParts.put(bone.name(), bone.toPart());
            bedrockLocalPivots.put(bone.name(), bone.localPivot());
        }
    }

    /** A bone of a Bedrock geometry: its pivot minus its parent's, and its rotation in degrees. */
    record Bone(String name, String parent, Vector3f localPivot, Vector3f rotation) {
        ModelPart toPart() {
            ModelPart part = new ModelPart(new ArrayList<>(), new HashMap<>());
            part.setPos(localPivot.x, localPivot.y, localPivot.z);
            // Bedrock rotations are in degrees and ModelPart takes radians, so 90 becomes about
            // 1.5708.
            part.setRotation((float) Math.toRadians(rotation.x), (float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.z));
            // Records this pose as the part's initial pose, so resetting the part returns it here.
            part.setInitialPose();
            return part;
        }
    }

    /** The bones of `minecraft:geometry[0]` in the file, or none when it is missing or unreadable. */
    static List<Bone> readBones(Identifier id) {
        List<Bone> out = new ArrayList<>();
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) {
            return out;
        }
        try (Reader reader = new InputStreamReader(resource.get().open())) {
            JsonArray bones = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
            // The first pass collects every absolute pivot, so a child finds its parent's pivot
            // whatever order the bones appear in the file.
            Map<String, Vector3f> pivots = new HashMap<>();
            for (JsonElement element : bones) {
                JsonObject bone = element.getAsJsonObject();
                pivots.put(bone.get("name").getAsString(), ItemModelDefinition.readVec3(bone, "pivot", 0.0f));
            }
            for (JsonElement element : bones) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
                // Copied so the subtraction does not alter the absolute pivot that other children
                // of the same bone still subtract.
                Vector3f local = new Vector3f(pivots.get(name));
                // A missing or unknown parent leaves the pivot absolute. For example, pivot
                // (0,24,0) under a parent at (0,12,0) becomes (0,12,0).
                if (parent != null && pivots.containsKey(parent)) {
                    local.sub(pivots.get(parent));
                }
                out.add(new Bone(name, parent, local, ItemModelDefinition.readVec3(bone, "rotation", 0.0f)));
            }
        } catch (Exception e) {
            // Any structural problem, such as a bone without a name, discards the bones already
            // read, so callers get all of them or none.
            out.clear();
        }
        return out;
    }
}
