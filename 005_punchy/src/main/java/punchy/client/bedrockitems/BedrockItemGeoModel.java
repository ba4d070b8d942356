package punchy.client.bedrockitems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;

/** A pack item's Bedrock geometry: one part per bone, resting at its pivot relative to its parent's, and the cubes of each bone. */
public final class BedrockItemGeoModel {
    private final ModelPart root;
    private final Map<String, ModelPart> parts;
    private final Map<String, Matrix4f> localBoneTransforms;
    private final Map<String, String> parentByBone;
    private final Map<String, List<BedrockCube>> cubesByBone;
    private final int textureWidth;
    private final int textureHeight;

    BedrockItemGeoModel(ModelPart root, Map<String, ModelPart> parts, Map<String, Matrix4f> localBoneTransforms,
                        Map<String, String> parentByBone, Map<String, List<BedrockCube>> cubesByBone,
                        int textureWidth, int textureHeight) {
        this.root = root;
        this.parts = parts;
        this.localBoneTransforms = localBoneTransforms;
        this.parentByBone = parentByBone;
        this.cubesByBone = cubesByBone;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public ModelPart getRoot() {
        return root;
    }

    /** Puts every bone back at rest. */
    public void resetPose() {
        root.resetPose();
    }

    public Map<String, ModelPart> getParts() {
        return parts;
    }

    /** Each bone's matrix at rest, relative to its parent. */
    public Map<String, Matrix4f> getLocalBoneTransforms() {
        return localBoneTransforms;
    }

    public Map<String, String> getParentByBone() {
        return parentByBone;
    }

    public Map<String, List<BedrockCube>> getCubesByBone() {
        return cubesByBone;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /** A box in its bone's space (relative to the bone's pivot), with an optional rotation about its own pivot (radians). */
    public static final class BedrockCube {
        public float x1, y1, z1, x2, y2, z2;
        public float pivotX, pivotY, pivotZ;
        public float rotX, rotY, rotZ;
        public boolean mirror;
        public boolean hasRotation;
        public Map<Direction, BedrockFace> faces = new LinkedHashMap<>();
    }

    /** A face's texture area in pixels and its rotation in degrees. */
    public static final class BedrockFace {
        public float u, v, uSize, vSize;
        public int rotation;

        BedrockFace(float u, float v, float uSize, float vSize, int rotation) {
            this.u = u;
            this.v = v;
            this.uSize = uSize;
            this.vSize = vSize;
            this.rotation = rotation;
        }
    }
}
