/*
 * Draws a held item from a bone-based custom model instead of a flat item model, returning false
 * without touching the pose stack when the stack, player, arm, model id, model or its element list
 * is missing. tryRender resolves the model, animates the arm's pose parts, builds the root
 * transform, positions and draws particles on the bones, then submits every textured face as
 * custom geometry. Bone world matrices come from computeWorldMatrix, which walks the parent chain
 * and memoizes results in a map owned by the caller. Face textures resolve through "#" references
 * in the model's texture table before being looked up in the item atlas.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.math.Quadrant;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.model.ItemModelDefinition;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.modelparts.util.ModelPartMath;

public final class CustomItemModelRenderer {
    private static final Identifier ITEM_ATLAS_ID = Identifier.fromNamespaceAndPath("minecraft", "items");
    private static final Identifier ITEM_ATLAS_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");
    /**
     * Model coordinates are in sixteenths of a block, so scaling by this maps a 16-unit span to 1.
     */
    private static final float MODEL_UNIT = 1.0f / 16.0f;
    /**
     * Emission above this is clamped; with the value 15 the normalizing factor in applyEmission is
     * exactly 1, so emissions from 1 to 15 pass through unchanged.
     */
    private static final int MAX_MODEL_EMISSION = 15;

    private CustomItemModelRenderer() {
    }

    /**
     * Same as the full overload with the per-arm display transform applied.
     */
    public static boolean tryRender(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                    SubmitNodeCollector buffer, int packedLight, float partialTicks) {
        return tryRender(stack, player, arm, poseStack, buffer, packedLight, partialTicks, true);
    }

    public static boolean tryRender(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                    SubmitNodeCollector buffer, int packedLight, float partialTicks, boolean applyDisplay) {
        if (stack == null || stack.isEmpty() || player == null || arm == null) {
            return false;
        }

        Identifier modelId = ModelPartsSystem.get().resolveItemModelId(stack, player);
        if (modelId == null) {
            return false;
        }

        ItemModelDefinition model = ModelPartsSystem.get().getItemModel(modelId);
        if (model == null || model.getElements().isEmpty()) {
            return false;
        }

        ItemModelDefinition.Pose pose = model.getPose(arm);
        // The animation writes into the pose's parts, so it must run before any bone matrix is
        // computed below, or this frame would draw last frame's pose.
        ItemAnimationManager.applyToParts(arm, pose.getParts(), partialTicks);

        poseStack.pushPose();
        poseStack.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        if (applyDisplay) {
            applyDisplayTransform(model, arm, poseStack);
        }
        // Runs after the display transform, so display rotation and scale pivot about the point
        // before this offset.
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        // Memo for the particle bone pass only; renderElements builds its own, so the two passes
        // never share cached matrices.
        Map<String, Matrix4f> particleBoneMatrices = new HashMap<>();
        // Root matrix is read after scale, display transform and offset, so particle bone matrices
        // share the space the faces are drawn in.
        Map<String, Matrix4f> renderBoneTransforms = collectRenderBoneTransforms(pose, particleBoneMatrices, poseStack.last().pose());

        ModelPartsParticleSystem.setRenderRoot(arm, poseStack.last().pose());
        // Emitters must be placed against this frame's bone matrices before renderForArm draws the
        // arm's particles.
        ModelPartsParticleSystem.emitDefinitionForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms,
                ToolTuning.getParticleEmitters(stack));
        ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms);
        ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, packedLight);

        renderElements(model, pose, poseStack, buffer, packedLight);

        // Restores the caller's stack; every successful path pushes once and pops once.
        poseStack.popPose();
        return true;
    }

    /**
     * Returns root × boneWorld for each bone in the pose, skipping bones with no resolvable
     * matrix; an empty map on null input. The cache is filled as a side effect.
     */
    private static Map<String, Matrix4f> collectRenderBoneTransforms(ItemModelDefinition.Pose pose,
                                                                     Map<String, Matrix4f> cache,
                                                                     Matrix4f rootRenderMatrix) {
        Map<String, Matrix4f> out = new HashMap<>();
        if (pose == null || rootRenderMatrix == null) {
            return out;
        }
        for (String boneName : pose.getParts().keySet()) {
            Matrix4f boneMatrix = computeWorldMatrix(boneName, pose, cache);
            if (boneMatrix == null) {
                continue;
            }
            // Copying first matters because mul mutates its receiver; without the copy the root
            // matrix or a cached bone matrix would be overwritten.
            Matrix4f finalMatrix = new Matrix4f(rootRenderMatrix).mul(boneMatrix);
            out.put(boneName, finalMatrix);
        }
        return out;
    }

    private static void renderElements(ItemModelDefinition model, ItemModelDefinition.Pose pose,
                                       PoseStack poseStack, SubmitNodeCollector buffer, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // Throws if the item atlas is not loaded, rather than rendering nothing.
        TextureAtlas atlas = mc.getAtlasManager().getAtlasOrThrow(ITEM_ATLAS_ID);
        // Used as a sentinel below: faces resolving to the missing sprite are skipped instead of
        // drawn with the placeholder texture.
        TextureAtlasSprite missing = atlas.getSprite(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation());
        Map<String, Matrix4f> boneMatrices = new HashMap<>();

        for (ItemModelDefinition.Element element : model.getElements()) {
            // Elements whose bone is absent from the pose are not drawn.
            Matrix4f boneMatrix = computeWorldMatrix(element.getBoneName(), pose, boneMatrices);
            if (boneMatrix == null) {
                continue;
            }

            EnumMap<Direction, ItemModelDefinition.Face> faces = element.getFaces();
            if (faces == null || faces.isEmpty()) {
                continue;
            }

            // Each element gets its own push so one bone's transform never leaks into the next
            // element.
            poseStack.pushPose();
            poseStack.last().pose().mul(boneMatrix);
            // The normal matrix receives the bone's upper 3×3 so lighting normals follow the
            // bone's rotation.
            poseStack.last().normal().mul(new Matrix3f(boneMatrix));
            // Computed once per element and shared by all its faces.
            int elementPackedLight = applyEmission(packedLight, element.getLightEmission());

            for (Map.Entry<Direction, ItemModelDefinition.Face> entry : faces.entrySet()) {
                ItemModelDefinition.Face face = entry.getValue();
                if (face == null) {
                    continue;
                }
                Identifier spriteId = resolveTexture(model, face.getTextureRef());
                TextureAtlasSprite sprite = spriteId != null ? atlas.getSprite(spriteId) : missing;
                if (sprite == null || sprite == missing) {
                    continue;
                }
                // The lambda captures this face's direction, bounds, sprite and light; the
                // collector supplies the pose entry and consumer it writes the four vertices into.
                buffer.submitCustomGeometry(
                        poseStack,
                        RenderTypes.entityTranslucent(ITEM_ATLAS_TEXTURE),
                        (poseEntry, consumer) -> emitFace(poseEntry, consumer, entry.getKey(), element.getFrom(), element.getTo(),
                                face, sprite, elementPackedLight, model.getTextureWidth(), model.getTextureHeight())
                );
            }
            poseStack.popPose();
        }
    }

    /**
     * Example: emission 20 clamps to 15 and stays 15; emission 7 stays 7; zero or negative leaves
     * the packed light as given.
     */
    private static int applyEmission(int packedLight, int emission) {
        if (emission <= 0) {
            return packedLight;
        }
        int normalized = Math.round(Math.min(emission, MAX_MODEL_EMISSION) * (15.0f / MAX_MODEL_EMISSION));
        return LightCoordsUtil.lightCoordsWithEmission(packedLight, normalized);
    }

    /**
     * Returns parentWorld × local, recursing up the parent map and caching every result by bone
     * name. A parent missing from the pose is ignored and the bone is treated as a root. The
     * parent chain must be acyclic, since each level recurses before anything is cached.
     */
    private static Matrix4f computeWorldMatrix(String boneName, ItemModelDefinition.Pose pose, Map<String, Matrix4f> cache) {
        if (boneName == null || pose == null) {
            return null;
        }
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return cached;
        }
        Map<String, ModelPart> parts = pose.getParts();
        ModelPart part = parts.get(boneName);
        if (part == null) {
            return null;
        }
        Matrix4f local = ModelPartMath.getLocalMatrix(part);
        String parent = pose.getParentByBone().get(boneName);
        Matrix4f world;
        if (parent != null) {
            Matrix4f parentMatrix = computeWorldMatrix(parent, pose, cache);
            // Copy keeps the cached parent matrix from being mutated by mul.
            world = parentMatrix == null ? local : new Matrix4f(parentMatrix).mul(local);
        } else {
            world = local;
        }
        cache.put(boneName, world);
        return world;
    }

    /**
     * Applies translate, then X, Y, Z rotations in degrees, then scale. For the left arm the pose
     * is mirrored across the YZ plane: translation (2,0,0) with rotation (0,30,10) becomes tx =
     * -2/16, ry = -30, rz = -10.
     */
    private static void applyDisplayTransform(ItemModelDefinition model, HumanoidArm arm, PoseStack poseStack) {
        ItemModelDefinition.DisplayTransform transform = model.getDisplayTransform(arm);
        if (transform == null) {
            return;
        }
        Vector3f translation = transform.getTranslation();
        Vector3f rotation = transform.getRotation();
        Vector3f scale = transform.getScale();

        float tx = translation.x * MODEL_UNIT;
        float ty = translation.y * MODEL_UNIT;
        float tz = translation.z * MODEL_UNIT;
        float rx = rotation.x;
        float ry = rotation.y;
        float rz = rotation.z;

        if (arm == HumanoidArm.LEFT) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        poseStack.translate(tx, ty, tz);
        poseStack.mulPose(Axis.XP.rotationDegrees(rx));
        poseStack.mulPose(Axis.YP.rotationDegrees(ry));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rz));
        poseStack.scale(scale.x, scale.y, scale.z);
    }

    /**
     * Builds the conventional item model id in the item's own namespace, for example
     * minecraft:stick becomes minecraft:item/stick.
     */
    private static Identifier resolveTargetId(ItemStack stack) {
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        return Identifier.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath());
    }

    /**
     * Follows "#key" references through the model's texture table, at most six hops, stopping
     * early when a key is not found. Example: "#body" → "#base" → "punchy:item/sword" parses
     * directly; a bare path without namespace falls back to the model's namespace.
     */
    private static Identifier resolveTexture(ItemModelDefinition model, String ref) {
        if (model == null || ref == null || ref.isBlank()) {
            return null;
        }
        String lookup = ref;
        Map<String, String> textures = model.getTextures();
        int guard = 0;
        while (lookup.startsWith("#") && guard++ < 6) {
            String key = lookup.substring(1);
            String next = textures.get(key);
            if (next == null) {
                break;
            }
            lookup = next;
        }
        Identifier id = Identifier.tryParse(lookup);
        if (id != null) {
            return id;
        }
        return Identifier.fromNamespaceAndPath(model.getNamespace(), lookup);
    }

    private static void emitFace(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, Vector3f from, Vector3f to,
                                 ItemModelDefinition.Face face, TextureAtlasSprite sprite, int packedLight,
                                 int textureWidth, int textureHeight) {
        float u0 = face.getU0();
        float u1 = face.getU1();
        float v0 = face.getV0();
        float v1 = face.getV1();

        // UVs are treated as texture pixels when any coordinate magnitude exceeds 16 and rescaled
        // into the 0–16 range. Example: width 64 and u1 = 32 gives scaleU = 16/64 = 0.25, so u1
        // becomes 8; all UVs within 16 are kept as given.
        float maxUv = Math.max(Math.max(Math.abs(u0), Math.abs(u1)), Math.max(Math.abs(v0), Math.abs(v1)));
        // A non-positive texture size leaves the scale at 1 rather than dividing by zero.
        float scaleU = (maxUv > 16.0f && textureWidth > 0) ? (16.0f / textureWidth) : 1.0f;
        float scaleV = (maxUv > 16.0f && textureHeight > 0) ? (16.0f / textureHeight) : 1.0f;

        CuboidFace.UVs uvs = new CuboidFace.UVs(
                u0 * scaleU, v0 * scaleV,
                u1 * scaleU, v1 * scaleV
        );

        // The face rotation is applied to UVs only; vertex positions are not rotated.
        Quadrant rotation = Quadrant.parseJson(face.getRotation());
        FaceInfo faceInfo = FaceInfo.fromFacing(direction);

        // The unit step of the face direction is the flat normal, for example NORTH gives
        // (0,0,-1).
        float nx = direction.getStepX();
        float ny = direction.getStepY();
        float nz = direction.getStepZ();

        for (int i = 0; i < 4; i++) {
            // FaceInfo picks each corner's x, y, z from either from or to, giving the face's four
            // corners in a fixed winding order.
            Vector3f vertex = faceInfo.getVertexInfo(i).select(from, to);
            float u = CuboidFace.getU(uvs, rotation, i);
            float v = CuboidFace.getV(uvs, rotation, i);
            addVertex(pose, consumer, vertex.x, vertex.y, vertex.z, sprite.getU(u), sprite.getV(v), packedLight, nx, ny, nz);
        }
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v,
                                  int packedLight, float nx, float ny, float nz) {
        // Vertices are opaque white with no overlay; passing the pose to setNormal transforms the
        // normal by its normal matrix.
        consumer
                .addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }
}
