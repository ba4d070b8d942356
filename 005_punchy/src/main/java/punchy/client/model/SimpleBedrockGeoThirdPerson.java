/*
 * Builds the third-person rig with the same bone reader as the first-person one. It records each
 * part, its parent name and its rest world matrix in three static maps, which load clears first.
 * World matrices are computed only after every part and parent link is in place, because restWorld
 * walks up the parent chain.
 */
package punchy.client.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

import punchy.client.modelparts.util.ModelPartMath;

/** The third-person rig (player_3_per.geo.json): its parts, their parents and their world matrices at rest. */
public final class SimpleBedrockGeoThirdPerson {
    public static final Map<String, ModelPart> loadedParts = new HashMap<>();
    public static final Map<String, String> parentByName = new HashMap<>();
    public static final Map<String, Matrix4f> restWorldByName = new HashMap<>();

    private SimpleBedrockGeoThirdPerson() {
    }

    public static void load(Identifier id) {
        loadedParts.clear();
        parentByName.clear();
        restWorldByName.clear();
        for (SimpleBedrockGeo.Bone bone : SimpleBedrockGeo.readBones(id)) {
            loadedParts.put(bone.name(), bone.toPart());
            if (bone.parent() != null) {
                parentByName.put(bone.name(), bone.parent());
            }
        }
        for (String name : loadedParts.keySet()) {
            restWorldByName.put(name, restWorld(name));
        }
    }

    /**
     * Composes the parent's world matrix times the local matrix, walking up the chain. A bone with
     * no parent, or whose parent is not loaded, is its own root.
     */
    private static Matrix4f restWorld(String name) {
        Matrix4f local = ModelPartMath.getLocalMatrix(loadedParts.get(name));
        String parent = parentByName.get(name);
        if (parent == null || !loadedParts.containsKey(parent)) {
            return local;
        }
        return restWorld(parent).mul(local);
    }
}
