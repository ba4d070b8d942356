/*
 * Draws an item model built from named bones and cubes into a first-person hand, with per-bone
 * textures, texture-strip animation, physics motion, particles and glow. render checks its inputs,
 * resets and animates the bones, then builds the hand transform twice: once on the pose stack and
 * once on a bare matrix that holds only the item's own part of it. renderCubes turns every bone
 * into a world matrix, runs axolotl-style, pufferfish-style and per-bone physics on it, and emits
 * particles. It then submits a base pass and, unless a light-boost fallback is active, a glow
 * overlay pass and a larger blur copy. Each cube becomes quads through renderCubeFaces, emitFace
 * and addVertex. Shared static state is the last definition id per arm, a time-limited shader pack
 * name, and a cache of overlay render types.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.RenderPipelinesBridge;
import punchy.client.render.SlimeInHandPhysics;
import punchy.client.render.ToolTuning;
import punchy.client.render.UseAnimationSuppressor;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;
import punchy.mixin.client.accessor.RenderTypeAccessor;

/**
 * Renders Bedrock geometry items by applying the standard display transform and drawing model parts.
 */
final class BedrockItemRenderer {
    /**
     * Holds the last definition id drawn in each arm. render compares the new id with it so that
     * switching to a different definition in the same arm clears that arm's particles. Entries are
     * overwritten on every render and never removed.
     */
    private static final EnumMap<HumanoidArm, Identifier> LAST_RENDER_DEF_ID = new EnumMap<>(HumanoidArm.class);
    /**
     * Converts model pixel units to block units (1/16), so a 16-unit cube spans one block. Display
     * translations are multiplied by it as well, so a translation of 8 becomes 0.5 blocks.
     */
    private static final float MODEL_UNIT = 0.0625f;
    /**
     * Base uniform scale of the blur copy drawn around glowing bones. The blur step adds extraGlow
     * * 0.08 to it, so emission 100 (extraGlow 1) gives 1.16 and emission 15 or less keeps 1.08.
     */
    private static final float EMISSIVE_BLUR_SCALE = 1.08f;
    /**
     * Base alpha of the blur copy, multiplied by glowBoost and capped at 1. Emission 15 or less
     * gives 0.4; emission 100 gives glowBoost 2.5 and alpha min(1, 1.0) = 1.0.
     */
    private static final float EMISSIVE_BLUR_ALPHA = 0.4f;
    /**
     * Base color factor of the blur copy. It is raised by extraGlow * 0.4, multiplied by the
     * overlay colorScale and capped at 1, so at full glow the blur reaches full brightness.
     */
    private static final float EMISSIVE_BLUR_COLOR = 0.6f;
    /**
     * Multiplies pufferfish feedback pitch, roll and fin roll. Because of it, a 10 degree feedback
     * roll is drawn as 11.9 degrees.
     */
    private static final float PUFFER_INCLINATION_SCALE = 1.19f;
    /**
     * Extra multiplier used only on pufferfish pitch, on top of PUFFER_INCLINATION_SCALE, so pitch
     * is scaled by about 1.547 in total before any spec scales.
     */
    private static final float PUFFER_PITCH_BOOST = 1.30f;
    /**
     * Emission value that maps to the full light level 15 in emissionToLightLevel; higher emission
     * values are clamped to it.
     */
    private static final int MAX_MODEL_EMISSION = 100;
    /**
     * The cached shader pack name counts as fresh for 500,000,000 ns (half a second), so while a
     * name is found the reflective lookup runs at most about twice a second.
     */
    private static final long SHADER_NAME_CACHE_NANOS = 500_000_000L;
    /**
     * Bones outside both the head rig and the body rig that still get axolotl feedback in their
     * own local frame; any other bone outside those rigs is left unchanged.
     */
    private static final Set<String> AXOL_PHYSICS_BONES = Set.of(
        "fish",
        "head",
        "top_gills",
        "left_gills",
        "right_gills",
        "body",
        "legs_front",
        "leg1",
        "leg2",
        "leg4",
        "leg5"
    );
    /**
     * Last shader pack name that resolved to non-null. It stays null until a name is found, and a
     * later null lookup never clears it.
     */
    private static volatile String cachedShaderPackName;
    /**
     * System.nanoTime value taken when cachedShaderPackName was last stored; it is compared
     * against SHADER_NAME_CACHE_NANOS.
     */
    private static volatile long cachedShaderPackNameStamp;
    private static final Set<String> PUFFER_PHYSICS_BONES = Set.of(
        "fish",
        "body",
        "right_fin",
        "left_fin",
        "fin_top",
        "tail",
        "eye",
        "fin_left",
        "fin_right",
        "spikes"
    );
    /**
     * Pipeline for the glow overlay when no shader pack is active. It uses the entity shaders with
     * emissive, no-overlay and no-cardinal-lighting defines, translucent blending and culling off.
     * The depth test is less-or-equal with depth writes off, so overlay quads drawn on exactly the
     * base geometry pass the test, and the overlay and blur copies do not hide each other.
     */
    private static final RenderPipeline EMISSIVE_OVERLAY_PIPELINE = RenderPipelinesBridge.register(RenderPipeline.builder(
            RenderPipelinesBridge.getMatricesFogLightDirSnippet())
        .withLocation("pipeline/punchy_emissive_overlay")
        .withVertexShader("core/entity")
        .withFragmentShader("core/entity")
        .withShaderDefine("EMISSIVE")
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withSampler("Sampler0")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .withCull(false)
        .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS)
        .build());
    /**
     * Overlay render types keyed by texture, blur and clamp. emissiveOverlay fills it lazily, it
     * is never cleared, and it is used only when no shader pack is active.
     */
    private static final Map<EmissiveKey, RenderType> EMISSIVE_OVERLAY_TYPES = new HashMap<>();

    /**
     * Never instantiated; every member is static.
     */
    private BedrockItemRenderer() {
    }

    /**
     * Submits the definition's geometry for the stack in the given arm, drawn in the caller's
     * current pose. Returns false before touching the pose stack when the definition, stack,
     * player, arm, geometry, its root or the texture is missing; otherwise returns true with the
     * pose stack back at its entry depth. With applyDisplay false no display transform is added,
     * so the caller's pose alone places the model.
     */
    static boolean render(BedrockItemDefinition def,
                          ItemStack stack,
                          LocalPlayer player,
                          HumanoidArm arm,
                          PoseStack poseStack,
                          SubmitNodeCollector buffer,
                          int packedLight,
                          float partialTicks,
                          boolean applyDisplay) {
        // An empty stack counts as nothing to draw; the caller gets false and can fall back to its
        // own rendering.
        if (def == null || stack == null || stack.isEmpty() || player == null || arm == null) {
            return false;
        }
        BedrockItemGeoModel geo = def.getGeoModel();
        // A geometry model without a root part cannot be drawn by either the cube path or the
        // ModelPart fallback below.
        if (geo == null || geo.getRoot() == null) {
            return false;
        }
        Identifier texture = def.getTextureId();
        if (texture == null) {
            return false;
        }
        // All passes start from the definition's main texture; per-bone overrides are resolved
        // later in renderCubes.
        Identifier renderTexture = texture;

        // Detect definition change to reset particles
        Identifier currentDefId = def.getId();
        // Particles are reset only when both the old and new ids are non-null and differ. The
        // first render in an arm, or a null id, only records the value.
        Identifier lastDefId = LAST_RENDER_DEF_ID.get(arm);
        if (arm != null) {
            if (lastDefId != null && currentDefId != null && !lastDefId.equals(currentDefId)) {
                ModelPartsParticleSystem.resetArm(arm);
            }
            LAST_RENDER_DEF_ID.put(arm, currentDefId);
        }

        // Resetting first makes the animation act on the rest pose every frame; without it, part
        // rotations from the previous frame would build up.
        geo.resetPose();
        BedrockItemAnimationManager.applyToParts(arm, geo.getParts(), partialTicks);

        poseStack.pushPose();
        // Every pose stack step from here to the final -0.5 offset is repeated on this matrix, so
        // it holds the item-local transform without the caller's matrices. renderCubes uses it to
        // move the arm-level physics removal into the right space, so both sequences must change
        // together.
        Matrix4f internalTransform = new Matrix4f();

        // Scaling first means the translations that follow are in model units, not blocks.
        poseStack.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
        internalTransform.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);

        // This +0.5 in X and Z and the -0.5 on all axes further down enclose the display transform
        // and the left-hand mirror, so those rotate and flip about this offset point and not about
        // the model origin.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        internalTransform.translate(0.5f, 0.0f, 0.5f);

        // The display transform is applied to the pose stack and, in the same order, to
        // internalTransform, so the two never drift apart.
        if (applyDisplay) {
            applyDisplayTransform(def, stack, player, arm, poseStack);
            applyDisplayTransformMatrix(def, stack, player, arm, internalTransform);
        }

        // Maps the drawn arm to main or off hand. Slime deformation in custom bone physics is
        // sampled for that hand.
        InteractionHand interactionHand = resolveInteractionHand(player, arm);
        BedrockItemAnimationManager.isAnimMirrorActive(arm);
        // The left arm draws a mirror image by negating X. The normal matrix is flipped too, so
        // lighting follows the mirrored faces. internalTransform gets the same flip.
        if (arm == HumanoidArm.LEFT) {
            poseStack.scale(-1.0f, 1.0f, 1.0f);
            internalTransform.scale(-1.0f, 1.0f, 1.0f);
            poseStack.last().normal().scale(-1.0f, 1.0f, 1.0f);
        }

        // Moves the model so the enclosed transforms above pivot around the offset point set
        // earlier.
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        internalTransform.translate(-0.5f, -0.5f, -0.5f);

        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
        // Tells emitFace to negate normal X and swap two corners per quad for the left arm, which
        // puts the winding back after the X mirror.
        boolean flipNormalsX = arm == HumanoidArm.LEFT;
        // Without per-bone cube data the root ModelPart tree is drawn in one translucent submit
        // with the main texture. No emission, physics, particles or per-bone textures are used on
        // this path.
        if (cubesByBone == null || cubesByBone.isEmpty()) {
            ModelPart root = geo.getRoot();
            // The callback runs later with the collected pose. It loads that pose into the pose
            // stack for the moment, because ModelPart.render reads its transform from the pose
            // stack, then pops so the stack depth is unchanged.
            buffer.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(renderTexture), (pose, vertexConsumer) -> {
                poseStack.pushPose();
                poseStack.last().set(pose);
                root.render(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            });
            poseStack.popPose();
            return true;
        }
        // Ticks plus the partial fraction, for example 120 + 0.25 = 120.25. It drives which
        // texture-strip frame each bone shows.
        float animTime = player.tickCount + partialTicks;

        // Passes every per-bone setting of the definition, the compat particle emitters for the
        // stack and the item-local matrix, so renderCubes needs no further definition lookups for
        // the per-bone maps.
        renderCubes(geo, poseStack, buffer, packedLight, renderTexture, def.getBoneEmission(), def.getBoneTextures(),
            def.getBoneTextureAnim(), def.isBoneEmissionBlur(), def.isBoneEmissionClamp(),
            def.getBoneEmissionStrength(), def.getTextureAnimFrames(),
            def.getTextureAnimFrameTime(), def.getTextureAnimFrameHeight(), def.getTexturePixelWidth(), def.getTexturePixelHeight(), animTime, partialTicks, def, arm,
            interactionHand, stack, ToolTuning.getParticleEmitters(stack), internalTransform, flipNormalsX);
        poseStack.popPose();

        return true;
    }

    /**
     * Puts the definition's per-arm display transform on the pose stack: translation in model
     * pixels scaled to blocks, then rotation in degrees about X, Y and Z, then scale. When the
     * definition has none, the stack's vanilla first-person transform is used instead. For the
     * left arm, X translation and Y and Z rotation are negated to mirror the placement; transX 2
     * and rotY 30 become a translation of -0.125 and rotY -30.
     */
    private static void applyDisplayTransform(BedrockItemDefinition def,
                                              ItemStack stack,
                                              LocalPlayer player,
                                              HumanoidArm arm,
                                              PoseStack poseStack) {
        BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
        if (transform == null) {
            applyVanillaDisplayTransform(stack, player, arm, poseStack);
            return;
        }
        float tx = transform.transX * MODEL_UNIT;
        float ty = transform.transY * MODEL_UNIT;
        float tz = transform.transZ * MODEL_UNIT;
        float rx = transform.rotX;
        float ry = transform.rotY;
        float rz = transform.rotZ;

        // X rotation is kept as is for the left arm because mirroring across X does not change a
        // tilt about the X axis.
        if (arm == HumanoidArm.LEFT) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }

        poseStack.translate(tx, ty, tz);
        poseStack.mulPose(Axis.XP.rotationDegrees(rx));
        poseStack.mulPose(Axis.YP.rotationDegrees(ry));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rz));
        poseStack.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
    }

    /**
     * Same transform as applyDisplayTransform, written onto a bare matrix so internalTransform
     * matches the pose stack. JOML rotateXYZ multiplies X, then Y, then Z rotations onto the
     * matrix, which equals the three mulPose calls in that order, so the two stay in step. Any
     * change must be made in both methods and in the vanilla branch.
     */
    private static void applyDisplayTransformMatrix(BedrockItemDefinition def,
                                                    ItemStack stack,
                                                    LocalPlayer player,
                                                    HumanoidArm arm,
                                                    Matrix4f matrix) {
        // A null matrix leaves nothing to track; the pose stack side still gets its transform.
        if (matrix == null) {
            return;
        }
        BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
        if (transform == null) {
            // Looks up the same vanilla transform that applyVanillaDisplayTransform uses, so a
            // missing transform leaves the matrix unchanged, as it leaves the pose stack.
            ItemTransform vanilla = resolveVanillaTransform(stack,
                arm == HumanoidArm.LEFT ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                player);
            if (vanilla == null) {
                return;
            }
            Vector3fc rotation = vanilla.rotation();
            Vector3fc translation = vanilla.translation();
            Vector3fc scale = vanilla.scale();
            if (rotation == null || translation == null || scale == null) {
                return;
            }
            matrix.translate(translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
            matrix.rotateXYZ((float) Math.toRadians(rotation.x()), (float) Math.toRadians(rotation.y()), (float) Math.toRadians(rotation.z()));
            matrix.scale(scale.x(), scale.y(), scale.z());
            return;
        }
        float tx = transform.transX * MODEL_UNIT;
        float ty = transform.transY * MODEL_UNIT;
        float tz = transform.transZ * MODEL_UNIT;
        float rx = transform.rotX;
        float ry = transform.rotY;
        float rz = transform.rotZ;
        if (arm == HumanoidArm.LEFT) {
            tx = -tx;
            ry = -ry;
            rz = -rz;
        }
        matrix.translate(tx, ty, tz);
        matrix.rotateXYZ((float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz));
        matrix.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
    }

    /**
     * Fallback display transform taken from the item's own first-person model for the matching
     * hand. Translation is in model pixels multiplied by MODEL_UNIT, like definition transforms.
     * Any missing input or vector leaves the pose stack as it was.
     */
    private static void applyVanillaDisplayTransform(ItemStack stack,
                                                     LocalPlayer player,
                                                     HumanoidArm arm,
                                                     PoseStack poseStack) {
        if (stack == null || stack.isEmpty() || player == null || arm == null) {
            return;
        }
        // Left arm uses the left-hand first-person context, right arm the right-hand one. Nothing
        // is mirrored here, because the vanilla transform already differs per hand.
        ItemDisplayContext context = arm == HumanoidArm.LEFT
            ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        ItemTransform transform = resolveVanillaTransform(stack, context, player);
        if (transform == null) {
            return;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        if (rotation == null || translation == null || scale == null) {
            return;
        }
        poseStack.translate(translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
        poseStack.mulPose(Axis.XP.rotationDegrees(rotation.x()));
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation.y()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotation.z()));
        poseStack.scale(scale.x(), scale.y(), scale.z());
    }

    /**
     * Converts an arm to a hand based on the player's main arm. For a left-handed player the right
     * arm is the off hand and the left arm the main hand. Missing inputs default to the main hand.
     */
    private static InteractionHand resolveInteractionHand(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Builds a fresh render state through the item model resolver for the context and entity, then
     * reads the first layer that has a transform. The use-animation suppressor is forced on during
     * the update and set back to its earlier value in finally, even when the resolver throws. Any
     * throwable yields null, and callers then leave the transform unchanged.
     */
    private static ItemTransform resolveVanillaTransform(ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        if (stack == null || stack.isEmpty() || context == null || entity == null) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ItemModelResolver resolver = mc.getItemModelResolver();
        if (resolver == null) {
            return null;
        }
        ItemStackRenderState state = new ItemStackRenderState();
        // The earlier value is saved, not assumed false, so a caller that already forced the
        // suppressor keeps it forced afterward.
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(state, stack, context, entity);
        } catch (Throwable ignored) {
            return null;
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        return resolveLayerTransform(state);
    }

    /**
     * Scans active layers up to the smaller of the active count and the array length. The first
     * non-null transform wins: with count 3 and no transform on layer 0, layer 1's transform is
     * returned. Null state, null array or a count of zero or less gives null.
     */
    private static ItemTransform resolveLayerTransform(ItemStackRenderState state) {
        if (state == null) {
            return null;
        }
        // The double cast through Object lets the compiler accept a cast to the accessor
        // interface, which the render state class does not declare in its source.
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) (Object) layer).punchy$getItemTransform();
            if (transform != null) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Does the full per-bone draw. It detects the rig type, computes base world matrices with a
     * shared cache, adds axolotl, pufferfish and custom physics in that order, and stores each
     * bone's final matrix. It then emits and renders particles against those matrices, submits the
     * base pass at order 0 and, unless the light-boost fallback is active, the glow overlay at
     * 1000 and its blur copy at 1001. Every pass multiplies the same stored bone matrix onto the
     * pose stack.
     */
    private static void renderCubes(BedrockItemGeoModel geo,
                                    PoseStack poseStack,
                                    SubmitNodeCollector buffer,
                                    int packedLight,
                                    Identifier texture,
                                    Map<String, Integer> boneEmission,
                                    Map<String, Identifier> boneTextures,
                                    Map<String, BedrockItemDefinition.TextureAnimSpec> boneTextureAnim,
                                    boolean emissiveBlur,
                                    boolean emissiveClamp,
                                    int emissiveStrength,
                                    int textureAnimFrames,
                                    int textureAnimFrameTime,
                                    int textureAnimFrameHeight,
                                    int texturePixelWidth,
                                    int texturePixelHeight,
                                    float animTime,
                                    float partialTicks,
                                    BedrockItemDefinition def,
                                    HumanoidArm arm,
                                    InteractionHand interactionHand,
                                    ItemStack stack,
                                    List<String> compatParticleEffects,
                                    Matrix4f internalTransform,
                                    boolean flipNormalsX) {
        Map<String, ModelPart> parts = geo.getParts();
        Map<String, Matrix4f> localBoneTransforms = geo.getLocalBoneTransforms();
        Map<String, String> parentByBone = geo.getParentByBone();
        Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
        // The pufferfish check runs first, and axolotl detection is skipped when it matches, so a
        // model never gets both rig-level feedbacks.
        boolean pufferModel = isPufferModel(parts);
        boolean axolModel = pufferModel ? false : isAxolModel(parts, cubesByBone);
        // Shared by every computeWorldMatrix call in this render, including those made inside
        // custom bone physics, so each bone's base world matrix is computed once. Cached matrices
        // are handed out by reference, so callers copy before changing them.
        Map<String, Matrix4f> matrixCache = new HashMap<>();
        // Head and body world matrices are needed only for axolotl rigs. They are the pivots the
        // rig-level feedback turns around.
        Matrix4f headWorld = axolModel
            ? computeWorldMatrix("head", parts, localBoneTransforms, parentByBone, matrixCache)
            : null;
        Matrix4f bodyWorld = axolModel
            ? computeWorldMatrix("body", parts, localBoneTransforms, parentByBone, matrixCache)
            : null;
        // The fish world matrix is the pivot for the rig-level pufferfish feedback; it stays null
        // for other models.
        Matrix4f fishWorld = pufferModel
            ? computeWorldMatrix("fish", parts, localBoneTransforms, parentByBone, matrixCache)
            : null;
        int texW = geo.getTextureWidth();
        int texH = geo.getTextureHeight();
        // Null maps become empty maps, so later lookups need no null checks.
        Map<String, Integer> emissionByBone = boneEmission == null ? Map.of() : boneEmission;
        // Emission strength is a percent clamped to 0..1: 50 gives 0.5, 150 gives 1.0, and a
        // negative value gives 0, which turns off all glow.
        float strengthScale = Mth.clamp(emissiveStrength / 100.0f, 0.0f, 1.0f);
        // Static per-bone textures, with variant-driven overrides from the stack laid over them.
        Map<String, Identifier> texturesByBone = mergeDynamicBoneTextures(stack, def, boneTextures);
        // Per-render memo filled by resolveBoneTexture and shared by the base and glow passes, so
        // the second pass reuses the first pass's ancestor walks.
        Map<String, Identifier> resolvedTextureByBone = new HashMap<>();
        Map<String, BedrockItemDefinition.TextureAnimSpec> animByBone = boneTextureAnim == null ? Map.of() : boneTextureAnim;
        boolean shaderPackInUse = isShaderPackInUse();
        // When a shader pack whose name matches a fixed phrase is active, glowing bones are lit
        // brighter in the base pass and the separate overlay and blur passes are skipped.
        boolean useLikeVanillaEmissiveFallback = shaderPackInUse && isIrisLikeVanillaPackActive();
        // Bones drawn with camera-facing face culling, so from a given view only their outward
        // faces appear.
        Set<String> cameraTransparentBones = def != null ? def.getCameraTransparentBones() : Set.of();
        // The disabled-physics list of the active custom animation entry takes precedence over the
        // definition's list. Names are trimmed and blank ones dropped. A list that is present but
        // empty gives an empty set, which still replaces the definition's set.
        Set<String> noPhysicsBones = null;
        if (arm != null) {
            PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
            if (entry != null && entry.disable_physics_bones != null) {
                noPhysicsBones = new HashSet<>();
                for (String bone : entry.disable_physics_bones) {
                    if (bone != null && !bone.isBlank()) {
                        noPhysicsBones.add(bone.trim());
                    }
                }
            }
        }
        if (noPhysicsBones == null) {
            noPhysicsBones = def != null ? def.getDisablePhysicsBones() : Set.of();
        }
        // Matrix multiplied into suppressed bones to cancel the arm-level physics motion. The
        // system's current physics delta is copied as is; otherwise the inverse of the pendulum's
        // last applied matrix is used. It stays null when no bone is suppressed or neither source
        // exists.
        Matrix4f physicsRemoval = null;
        if (noPhysicsBones != null && !noPhysicsBones.isEmpty() && arm != null) {
            Matrix4f physicsDelta = BedrockItemSystem.getCurrentPhysicsDelta(arm);
            if (physicsDelta != null) {
                physicsRemoval = new Matrix4f(physicsDelta);
            } else {
                Matrix4f pendulum = PendulumPhysics.get().getLastAppliedMatrix(arm);
                if (pendulum != null) {
                    physicsRemoval = new Matrix4f(pendulum).invert();
                }
            }
        }
        Matrix4f internal = internalTransform != null
            ? new Matrix4f(internalTransform)
            : new Matrix4f();
        // Conjugating by internal moves the removal into the space the bone matrices use.
        // renderRoot already ends in internal, so renderRoot × internal⁻¹ × removal × internal ×
        // world reduces to callerPose × removal × internal × world: the removal acts directly
        // after the caller's pose, ahead of the item's own transform.
        Matrix4f internalInv = new Matrix4f(internal).invert();
        Matrix4f adjustedPhysicsRemoval = null;
        if (physicsRemoval != null) {
            adjustedPhysicsRemoval = new Matrix4f(internalInv).mul(physicsRemoval).mul(internal);
        }
        final Matrix4f adjustedRemoval = adjustedPhysicsRemoval == null ? null : new Matrix4f(adjustedPhysicsRemoval);
        // Feedback poses stay null unless the rig needs them. Identity poses are also set to null,
        // so the matrix work below is skipped entirely.
        BedrockAxolPhysicsStateMachine.FeedbackPose axolPose = null;
        BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose = null;
        Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics = mergeBonePhysics(
            def != null ? def.getBonePhysics() : null,
            ToolTuning.getSpecificBonePhysics(stack)
        );
        // Axolotl feedback needs the definition to enable physics feedback; the pufferfish
        // feedback below has no such check.
        if (def != null && def.isPhysicsFeedbackEnabled() && axolModel) {
            axolPose = BedrockItemSystem.get().getAxolPhysicsPose(arm, partialTicks);
            if (axolPose != null && axolPose.isIdentity()) {
                axolPose = null;
            }
        }
        // The pufferfish pose is also fetched for non-pufferfish models when any bone spec turns
        // on creature physics, because computeCustomBonePhysicsDelta applies it per bone.
        if (def != null && (pufferModel || hasCreatureBonePhysics(bonePhysics))) {
            pufferPose = BedrockItemSystem.get().getPufferPhysicsPose(arm, partialTicks);
            if (pufferPose != null && pufferPose.isIdentity()) {
                pufferPose = null;
            }
        }
        // Snapshot of the cube map, used in the same order by the base and glow passes.
        List<Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>>> entries = new ArrayList<>(cubesByBone.entrySet());
        Map<String, Matrix4f> adjustedWorldByBone = new HashMap<>();
        Map<String, Boolean> suppressPhysicsByBone = new HashMap<>();
        Map<String, Matrix4f> renderBoneTransforms = new HashMap<>();
        // Copy of the current pose: the caller's pose followed by the item-local steps, the
        // left-hand mirror and the final offset. It is taken before any per-bone push and is the
        // root of every bone's render transform.
        Matrix4f renderRoot = new Matrix4f(poseStack.last().pose());
        // Covers all model parts in their order, then cube bones not already listed. Bones without
        // cubes still get transforms so particles can attach to them, and every bone that gets a
        // world matrix also gets a stored adjusted matrix for both passes.
        Set<String> particleBoneNames = new LinkedHashSet<>(parts.keySet());
        particleBoneNames.addAll(cubesByBone.keySet());
        for (String boneName : particleBoneNames) {
            if (boneName == null) {
                continue;
            }
            // Bones with neither a ModelPart nor a stored local transform produce null and get no
            // entry; both passes later skip them.
            Matrix4f world = computeWorldMatrix(boneName, parts, localBoneTransforms, parentByBone, matrixCache);
            if (world == null) {
                continue;
            }
            // A bone is suppressed when it or any ancestor is in the disabled set.
            boolean suppressBonePhysics = noPhysicsBones != null && isPendulumSuppressed(boneName, parentByBone, noPhysicsBones);
            // Physics layers stack in a fixed order, each working on the result of the one before:
            // axolotl feedback, then pufferfish feedback, then custom per-bone specs.
            Matrix4f adjustedWorld = world;
            if (axolPose != null) {
                adjustedWorld = applyAxolPhysicsIfNeeded(adjustedWorld, boneName, axolPose, parentByBone, headWorld, bodyWorld);
            }
            if (pufferPose != null) {
                adjustedWorld = applyPufferPhysicsIfNeeded(adjustedWorld, boneName, pufferPose, parentByBone, fishWorld);
            }
            adjustedWorld = applyCustomBonePhysicsIfNeeded(
                adjustedWorld,
                boneName,
                bonePhysics,
                renderRoot,
                parts,
                localBoneTransforms,
                parentByBone,
                matrixCache,
                pufferPose,
                arm,
                interactionHand,
                partialTicks
            );
            adjustedWorldByBone.put(boneName, adjustedWorld);
            suppressPhysicsByBone.put(boneName, suppressBonePhysics);
            // renderRoot × optional removal × adjusted world is the same product the passes build
            // on the pose stack, so particles attach where the geometry is drawn.
            Matrix4f finalMatrix = new Matrix4f(renderRoot);
            if (adjustedRemoval != null && suppressBonePhysics) {
                finalMatrix.mul(adjustedRemoval);
            }
            finalMatrix.mul(adjustedWorld);
            renderBoneTransforms.put(boneName, finalMatrix);
        }

        // Gives the particle system the root pose, which it uses for the render-bone matrices
        // passed next.
        ModelPartsParticleSystem.setRenderRoot(arm, poseStack.last().pose());
        // Definition effects come first, followed by compat effects from the stack's tuning;
        // duplicates are kept.
        List<String> definitionParticleEffects = mergeParticleEffects(
            def == null ? List.of() : def.getDefinitionParticleEffects(),
            compatParticleEffects
        );
        // Particles are emitted and rendered only after the render-bone map holds every bone, and
        // before any cube geometry is submitted.
        ModelPartsParticleSystem.emitDefinitionForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms, definitionParticleEffects);
        ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms);
        ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, packedLight);

        // Base pass: every bone with cubes, its resolved texture and an adjusted world matrix is
        // drawn translucent at order 0.
        for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
            String boneName = entry.getKey();
            List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
            if (boneName == null || cubes == null || cubes.isEmpty()) {
                continue;
            }
            // A null result means neither an override nor the main texture exists, and the bone is
            // skipped.
            Identifier boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture);
            if (boneTexture == null) {
                continue;
            }
            RenderType baseRenderType = RenderTypes.entityTranslucent(boneTexture);
            // Animation is resolved against the bone's actual texture, so a per-bone texture with
            // a different pixel height can turn the strip animation off for that bone.
            TextureAnim anim = resolveAnimForBone(animByBone.get(boneName), textureAnimFrames, textureAnimFrameTime, textureAnimFrameHeight, def, boneTexture, texW, texH, animTime);
            Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
            if (adjustedWorld == null) {
                continue;
            }
            int boneEmissionLevel = getBoneEmission(emissionByBone, boneName);
            boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
            // A push for each bone keeps the removal and world matrix on top of renderRoot for
            // this bone only. The normal matrix is multiplied by the upper 3x3 of the same
            // matrices so lighting follows the rotation.
            poseStack.pushPose();
            if (adjustedRemoval != null && suppressBonePhysics) {
                poseStack.last().pose().mul(adjustedRemoval);
                poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
            }
            poseStack.last().pose().mul(adjustedWorld);
            poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
            // Camera-facing culling applies only when neither the bone nor any ancestor has a
            // physics spec, because findBonePhysicsSpec walks up the hierarchy.
            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null
                && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
            // In the fallback, glowing bones carry their emission in the packed light. Emission 10
            // at strength 100 gives round(10/100 × 15) = round(1.5) = 2.
            final int basePackedLight = useLikeVanillaEmissiveFallback && boneEmissionLevel > 0
                ? LightCoordsUtil.lightCoordsWithEmission(packedLight, emissionToLightLevel(boneEmissionLevel, strengthScale))
                : packedLight;
            // The callback captures the cubes, animation frame and flags; vertices are written
            // later, using the pose passed to it.
            buffer.order(0).submitCustomGeometry(poseStack, baseRenderType, (pose, vertexConsumer) -> {
                for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                    renderCubeFaces(pose, vertexConsumer, cube, basePackedLight, texW, texH, 1.0f, 1.0f, anim, flipNormalsX, cameraTransparent);
                }
            });
            poseStack.popPose();
        }

        // In the fallback, glow came from the light value in the base pass, so the overlay and
        // blur passes are not drawn.
        if (useLikeVanillaEmissiveFallback) {
            return;
        }

        // Glow pass: only bones with positive emission, drawn over the base pass with the overlay
        // render type.
        for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
            String boneName = entry.getKey();
            List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
            if (boneName == null || cubes == null || cubes.isEmpty()) {
                continue;
            }
            int emission = getBoneEmission(emissionByBone, boneName);
            if (emission <= 0) {
                continue;
            }
            Identifier boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture);
            if (boneTexture == null) {
                continue;
            }
            RenderType emissiveRenderType = emissiveOverlay(boneTexture, emissiveBlur, emissiveClamp, shaderPackInUse);
            TextureAnim anim = resolveAnimForBone(animByBone.get(boneName), textureAnimFrames, textureAnimFrameTime, textureAnimFrameHeight, def, boneTexture, texW, texH, animTime);
            Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
            if (adjustedWorld == null) {
                continue;
            }
            boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
            // Emission 1..15 gives base intensity e/15 and no extra glow. Above 15 the base is 1
            // and extra glow is (e-15)/85, capped at 1. Emission 57 at full strength gives base 1
            // and extra glow about 0.494; both values are then multiplied by strengthScale.
            float baseIntensity = emissionToBaseIntensity(emission) * strengthScale;
            float extraGlow = emissionToExtraGlow(emission) * strengthScale;
            // With positive emission this happens only when strengthScale is zero.
            if (baseIntensity <= 0.0f && extraGlow <= 0.0f) {
                continue;
            }
            // Sets the overlay's grey level; for example emission 6 at full strength gives 0.4.
            float colorScale = Math.min(1.0f, baseIntensity);
            poseStack.pushPose();
            if (adjustedRemoval != null && suppressBonePhysics) {
                poseStack.last().pose().mul(adjustedRemoval);
                poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
            }
            poseStack.last().pose().mul(adjustedWorld);
            poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
            boolean cameraTransparent = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) == null
                && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
            // Order 1000 puts the overlay after the base pass, which was submitted at order 0.
            buffer.order(1000).submitCustomGeometry(poseStack, emissiveRenderType, (pose, vertexConsumer) -> {
                for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                    // The overlay uses a fixed packed light value instead of the scene light, with
                    // alpha 1.
                    renderCubeFaces(pose, vertexConsumer, cube, 15728880, texW, texH, colorScale, 1.0f, anim, flipNormalsX, cameraTransparent);
                }
            });
            poseStack.popPose();

            // The blur copy is the same cubes scaled about the bone's local origin. Emission 57
            // (extra glow about 0.494) gives glowBoost about 1.741, blurScale about 1.120,
            // blurColor min(1, 0.798) and blurAlpha about 0.697.
            if (emissiveBlur) {
                float glowBoost = 1.0f + extraGlow * 1.5f;
                float blurScale = EMISSIVE_BLUR_SCALE + extraGlow * 0.08f;
                float blurColor = Math.min(1.0f, colorScale * (EMISSIVE_BLUR_COLOR + extraGlow * 0.4f));
                float blurAlpha = Math.min(1.0f, EMISSIVE_BLUR_ALPHA * glowBoost);
                poseStack.pushPose();
                if (adjustedRemoval != null && suppressBonePhysics) {
                    poseStack.last().pose().mul(adjustedRemoval);
                    poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
                }
                poseStack.last().pose().mul(adjustedWorld);
                poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
                // The scale comes after the world matrix, so the copy grows around the bone's own
                // pivot, not around the item origin.
                poseStack.scale(blurScale, blurScale, blurScale);
                // Order 1001 draws the blur copy after the sharp overlay.
                buffer.order(1001).submitCustomGeometry(poseStack, emissiveRenderType, (pose, vertexConsumer) -> {
                    for (BedrockItemGeoModel.BedrockCube cube : cubes) {
                        renderCubeFaces(pose, vertexConsumer, cube, 15728880, texW, texH, blurColor, blurAlpha, anim, flipNormalsX, cameraTransparent);
                    }
                });
                poseStack.popPose();
            }
        }
    }

    /**
     * Adds axolotl feedback to one bone. fish is left unchanged. head and its descendants get the
     * head feedback around the head's world frame, headWorld × feedback × headWorld⁻¹ × world,
     * which turns the whole subtree around the head pivot. body and its descendants get the body
     * feedback the same way, and leg1, leg2, leg4 and leg5 also get their own feedback in their
     * local frame. The head check comes first, so a bone under both head and body follows the
     * head.
     */
    private static Matrix4f applyAxolPhysicsIfNeeded(Matrix4f world,
                                                     String boneName,
                                                     BedrockAxolPhysicsStateMachine.FeedbackPose axolPose,
                                                     Map<String, String> parentByBone,
                                                     Matrix4f headWorld,
                                                     Matrix4f bodyWorld) {
        if (world == null || axolPose == null || boneName == null) {
            return world;
        }
        if ("fish".equals(boneName)) {
            return world;
        }
        boolean inHeadRig = headWorld != null
            && ("head".equals(boneName) || isBoneOrDescendantOf(boneName, "head", parentByBone));
        if (inHeadRig) {
            Matrix4f headFeedback = buildAxolPhysicsTransform("head", axolPose);
            Matrix4f invHead = new Matrix4f(headWorld).invert();
            return new Matrix4f(headWorld).mul(headFeedback).mul(invHead).mul(world);
        }
        boolean inBodyRig = bodyWorld != null
            && ("body".equals(boneName) || isBoneOrDescendantOf(boneName, "body", parentByBone));
        if (inBodyRig) {
            Matrix4f bodyFeedback = buildAxolPhysicsTransform("body", axolPose);
            Matrix4f invBody = new Matrix4f(bodyWorld).invert();
            Matrix4f adjusted = new Matrix4f(bodyWorld).mul(bodyFeedback).mul(invBody).mul(world);
            if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
                adjusted.mul(buildAxolPhysicsTransform(boneName, axolPose));
            }
            return adjusted;
        }
        // Outside both rigs, only the listed bones get feedback, and then in their own local
        // frame.
        if (!AXOL_PHYSICS_BONES.contains(boneName)) {
            return world;
        }
        Matrix4f fallbackFeedback = buildAxolPhysicsTransform(boneName, axolPose);
        return new Matrix4f(world).mul(fallbackFeedback);
    }

    /**
     * Scales the shared axolotl feedback pose by per-bone multipliers and adds fixed extras, then
     * builds translate, XYZ rotation in degrees, and scale. Scale deviation is blended: scaleX 1.2
     * with scaleMul 0.35 gives 1 + 0.2 × 0.35 = 1.07. Bones without a branch, such as the gill
     * bones, get the full pose.
     */
    private static Matrix4f buildAxolPhysicsTransform(String boneName, BedrockAxolPhysicsStateMachine.FeedbackPose axolPose) {
        float tyMul = 1.0f;
        float tzMul = 1.0f;
        float pitchMul = 1.0f;
        float rollMul = 1.0f;
        float scaleMul = 1.0f;
        float extraPitch = 0.0f;
        float extraYaw = 0.0f;
        float extraRoll = 0.0f;
        float extraTranslateX = 0.0f;
        float extraTranslateZ = 0.0f;
        float wf = axolPose.impactWave();
        float armGate = axolPose.armRaiseGate();
        axolPose.landingPunch();
        float walkPitch = axolPose.walkPitchDeg();
        float walkRollMul = 0.5f;
        // Head: translation is unscaled, pitch nearly full, roll boosted, and walk roll reversed.
        // A sideways move adds 31.2 degrees of roll per unit, and walking pitch moves the head
        // sideways: walkPitch 10 gives an X shift of -0.35.
        if ("head".equals(boneName)) {
            tyMul = 1.0f;
            tzMul = 1.0f;
            pitchMul = 0.975f;
            rollMul = 1.6575f;
            scaleMul = 0.45f;
            walkRollMul = -0.5f;
            extraTranslateX = -walkPitch * 0.035f;
            extraRoll += axolPose.translateXUnits() * 31.2f;
        } else if ("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) {
            tyMul = 0.65f;
            tzMul = 0.60f;
            pitchMul = 0.40f;
            rollMul = 0.55f;
            scaleMul = 0.35f;
            walkRollMul = 0.30f;
            extraRoll += axolPose.translateXUnits() * 12.0f;
        } else if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
            // Legs follow the body at reduced strength and swing with the arm-raise gate.
            tyMul = 0.25f;
            tzMul = 0.20f;
            pitchMul = 0.25f;
            rollMul = 0.30f;
            scaleMul = 0.20f;
            // leg2 and leg5 swing the opposite way (-1) from leg1 and leg4 (+1). With armGate 1
            // and wave 0.5, leg1 gets +24 pitch, +18 yaw, +6 roll and a Z shift of 0.08.
            float side = "leg2".equals(boneName) || "leg5".equals(boneName) ? -1.0f : 1.0f;
            extraPitch = 24.0f * armGate;
            extraYaw = 18.0f * armGate * side;
            extraRoll = 12.0f * wf * armGate * side;
            extraTranslateZ = 0.08f * armGate;
        } else if ("tail".equals(boneName)) {
            tyMul = 0.35f;
            tzMul = 0.30f;
            pitchMul = 0.45f;
            rollMul = 0.55f;
            scaleMul = 0.25f;
        }
        // X translation is never scaled per bone, and the high-fall lift is added to Y without
        // scaling.
        float tx = axolPose.translateXUnits();
        float ty = axolPose.translateYUnits() * tyMul + axolPose.highFallLiftUnits();
        float tz = axolPose.translateZUnits() * tzMul;
        float pitchBase = axolPose.pitchDeg();
        // For the body group a negative base pitch is cut to 32% before its multiplier: -20
        // becomes -6.4, then × 0.40 = -2.56.
        if (("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) && pitchBase < 0.0f) {
            pitchBase *= 0.32f;
        }
        float pitch = pitchBase * pitchMul + extraPitch;
        float yaw = extraYaw;
        // Roll adds the scaled pose roll, the walking pitch times its per-bone factor, and the
        // extra roll.
        float roll = axolPose.rollDeg() * rollMul + walkPitch * walkRollMul + extraRoll;
        float sx = 1.0f + (axolPose.scaleX() - 1.0f) * scaleMul;
        float sy = 1.0f + (axolPose.scaleY() - 1.0f) * scaleMul;
        float sz = 1.0f + (axolPose.scaleZ() - 1.0f) * scaleMul;
        return new Matrix4f()
            .translate(extraTranslateX + tx, ty, tz + extraTranslateZ)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(yaw),
                (float) Math.toRadians(roll))
            .scale(sx, sy, sz);
    }

    /**
     * Adds pufferfish feedback to a bone at or under fish; any other bone is returned unchanged.
     * fishWorld × base × fishWorld⁻¹ turns and scales the whole fish subtree around the fish
     * pivot; that step is skipped when there is no fish world matrix. A fin bone then gets an
     * inverse of the body scale plus its fin lift. Bones under a fin get the same pair in their
     * own frame, using the first matching anchor in the order right_fin, fin_right, left_fin,
     * fin_left.
     */
    private static Matrix4f applyPufferPhysicsIfNeeded(Matrix4f world,
                                                       String boneName,
                                                       BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
                                                       Map<String, String> parentByBone,
                                                       Matrix4f fishWorld) {
        if (world == null || boneName == null || pufferPose == null) {
            return world;
        }
        boolean underFish = isBoneOrDescendantOf(boneName, "fish", parentByBone);
        if (!underFish) {
            return world;
        }
        Matrix4f adjusted = new Matrix4f(world);
        if (fishWorld != null) {
            Matrix4f base = buildPufferBaseTransform(pufferPose);
            Matrix4f invFish = new Matrix4f(fishWorld).invert();
            adjusted = new Matrix4f(fishWorld).mul(base).mul(invFish).mul(adjusted);
        }
        // The inverse scale cancels the body's squash for the fin, so the fin keeps its size while
        // the body puffs up.
        if (isPufferFinBone(boneName)) {
            adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
            adjusted.mul(buildPufferFinTransform(boneName, pufferPose));
            return adjusted;
        }
        String finAnchor = null;
        if (isBoneOrDescendantOf(boneName, "right_fin", parentByBone)) {
            finAnchor = "right_fin";
        } else if (isBoneOrDescendantOf(boneName, "fin_right", parentByBone)) {
            finAnchor = "fin_right";
        } else if (isBoneOrDescendantOf(boneName, "left_fin", parentByBone)) {
            finAnchor = "left_fin";
        } else if (isBoneOrDescendantOf(boneName, "fin_left", parentByBone)) {
            finAnchor = "fin_left";
        }
        if (finAnchor != null) {
            adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
            adjusted.mul(buildPufferFinTransform(finAnchor, pufferPose));
        }
        return adjusted;
    }

    /**
     * Adds custom per-bone physics along the bone's chain, root first. Each ancestor, and the bone
     * itself, with a non-empty spec yields a world-space delta that is left-multiplied onto the
     * result, so an ancestor's motion carries down to the bone. With specs on root and tip, the
     * tip ends as deltaTip × deltaRoot × world. accumulatedDelta lets each lower spec apply at its
     * pivot as already moved by the ancestors above it.
     */
    private static Matrix4f applyCustomBonePhysicsIfNeeded(Matrix4f world,
                                                           String boneName,
                                                           Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
                                                           Matrix4f renderRoot,
                                                           Map<String, ModelPart> parts,
                                                           Map<String, Matrix4f> localBoneTransforms,
                                                           Map<String, String> parentByBone,
                                                           Map<String, Matrix4f> matrixCache,
                                                           BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
                                                           HumanoidArm arm,
                                                           InteractionHand hand,
                                                           float partialTicks) {
        if (world == null || boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
            return world;
        }
        // Returns the chain from root to bone including the bone itself, so it is empty only for a
        // null name.
        List<String> lineage = collectBoneLineage(boneName, parentByBone);
        if (lineage.isEmpty()) {
            return world;
        }
        Matrix4f adjusted = new Matrix4f(world);
        Matrix4f accumulatedDelta = new Matrix4f();
        for (String currentBone : lineage) {
            BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(currentBone);
            if (spec == null || spec.isEmpty()) {
                continue;
            }
            Matrix4f baseWorld = computeWorldMatrix(currentBone, parts, localBoneTransforms, parentByBone, matrixCache);
            if (baseWorld == null) {
                continue;
            }
            // inheritedWorld is the ancestor-moved frame the delta is applied in; baseWorld stays
            // the solver basis for the pendulum and for measuring inherited pitch.
            Matrix4f inheritedWorld = new Matrix4f(accumulatedDelta).mul(baseWorld);
            Matrix4f delta = computeCustomBonePhysicsDelta(
                inheritedWorld,
                baseWorld,
                renderRoot,
                spec,
                pufferPose,
                arm,
                hand,
                partialTicks,
                currentBone);
            if (delta == null) {
                continue;
            }
            // Left-multiplying applies each delta in world space, so later (lower) deltas stack on
            // top of earlier (higher) ones.
            adjusted = new Matrix4f(delta).mul(adjusted);
            accumulatedDelta = new Matrix4f(delta).mul(accumulatedDelta);
        }
        return adjusted;
    }

    /**
     * Builds applicationWorld × creature base × slime scale × pendulum and returns that ×
     * applicationWorld⁻¹, a delta to left-multiply onto world matrices. It gives null only for
     * missing input or an empty spec; if no effect applies, the delta is identity.
     */
    private static Matrix4f computeCustomBonePhysicsDelta(Matrix4f applicationWorld,
                                                          Matrix4f solverWorld,
                                                          Matrix4f renderRoot,
                                                          BedrockItemDefinition.BonePhysicsSpec spec,
                                                          BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
                                                          HumanoidArm arm,
                                                          InteractionHand hand,
                                                          float partialTicks,
                                                          String bonePhysicsChannel) {
        if (applicationWorld == null || solverWorld == null || spec == null || spec.isEmpty()) {
            return null;
        }
        Matrix4f adjusted = new Matrix4f(applicationWorld);
        // Creature motion needs a non-identity pufferfish pose, because identity poses were set to
        // null earlier.
        if (spec.enableCreaturePhysics() && pufferPose != null) {
            adjusted.mul(buildPufferBaseTransform(pufferPose, spec));
        }
        // A positive deformation is scaled by the fall scale, a negative one by the impact scale,
        // and magnitudes below 1e-4 are ignored. The resulting scale is the same on X and Z and
        // separate on Y.
        if (spec.enableSlimePhysics()) {
            float deform = SlimeInHandPhysics.get().sampleSlimeBlockDeform(hand, partialTicks);
            if (Math.abs(deform) > 1.0e-4f) {
                if (deform > 0.0f) {
                    deform *= spec.slimeFallScale();
                } else if (deform < 0.0f) {
                    deform *= spec.slimeImpactScale();
                }
                float horizontal = SlimeInHandPhysics.horizontalScaleForDeform(deform);
                float vertical = SlimeInHandPhysics.verticalScaleForDeform(deform);
                adjusted.scale(horizontal, vertical, horizontal);
            }
        }
        // The pendulum reference is renderRoot × the bone's base world, so the solver sees the
        // bone's render-space orientation without ancestor physics. Its angle limits are reduced
        // by the pitch those ancestors already add. Each bone uses its own name as the solver
        // channel.
        if (spec.pendulumMode() != null && spec.pendulumMode() != ToolTuning.PhysicsMode.NONE && arm != null) {
            Matrix4f pendulumSolverBasis = new Matrix4f(solverWorld);
            Matrix4f pendulumReference = renderRoot == null
                ? pendulumSolverBasis
                : new Matrix4f(renderRoot).mul(pendulumSolverBasis);
            float inheritedPitchDeg = extractInheritedPitchDeg(applicationWorld, solverWorld);
            ToolTuning.PhysicsSettings effectiveSettings = applyRemainingPendulumLimit(spec.pendulumSettings(), inheritedPitchDeg);
            Matrix4f pendulum = PendulumPhysics.get().computeAppliedMatrix(
                pendulumReference,
                spec.pendulumMode(),
                new Vector3f(),
                effectiveSettings,
                arm,
                partialTicks,
                bonePhysicsChannel,
                inheritedPitchDeg);
            if (pendulum != null) {
                adjusted.mul(pendulum);
            }
        }
        return adjusted.mul(new Matrix4f(applicationWorld).invert());
    }

    /**
     * Measures how far ancestor physics has pitched a bone. The rotation of application × solver⁻¹
     * is applied to +Z, and pitch = atan2(-y, horizontal length). A 30 degree turn about X moves
     * +Z to (0, -0.5, 0.866), which gives atan2(0.5, 0.866) = 30 degrees. A near-zero rotation
     * gives 0.
     */
    private static float extractInheritedPitchDeg(Matrix4f applicationWorld, Matrix4f solverWorld) {
        if (applicationWorld == null || solverWorld == null) {
            return 0.0f;
        }
        Matrix4f inheritedDelta = new Matrix4f(applicationWorld).mul(new Matrix4f(solverWorld).invert());
        Quaternionf rotation = inheritedDelta.getUnnormalizedRotation(new Quaternionf());
        if (rotation.lengthSquared() < 1.0e-8f) {
            return 0.0f;
        }
        rotation.normalize();
        Vector3f forward = rotation.transform(new Vector3f(0.0f, 0.0f, 1.0f));
        float horizontalLen = (float) Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        return (float) Math.toDegrees(Math.atan2(-forward.y, horizontalLen));
    }

    /**
     * Subtracts the absolute inherited pitch from each limit that is set, flooring at zero, on a
     * copy. limitDeg 45 with inherited -20 becomes 25, and limitDegUp 10 becomes 0. Settings
     * without any limit are returned unchanged and uncopied.
     */
    private static ToolTuning.PhysicsSettings applyRemainingPendulumLimit(ToolTuning.PhysicsSettings settings, float inheritedPitchDeg) {
        if (settings == null) {
            return null;
        }
        boolean hasAnyLimit = settings.limitDeg != null || settings.limitDegUp != null || settings.limitDegDown != null;
        if (!hasAnyLimit) {
            return settings;
        }
        ToolTuning.PhysicsSettings adjusted = settings.copy();
        float consumed = Math.abs(inheritedPitchDeg);
        if (adjusted.limitDeg != null) {
            adjusted.limitDeg = Math.max(0.0f, adjusted.limitDeg - consumed);
        }
        if (adjusted.limitDegUp != null) {
            adjusted.limitDegUp = Math.max(0.0f, adjusted.limitDegUp - consumed);
        }
        if (adjusted.limitDegDown != null) {
            adjusted.limitDegDown = Math.max(0.0f, adjusted.limitDegDown - consumed);
        }
        return adjusted;
    }

    /**
     * Walks parents up from the bone and reverses the list, so the result runs root first and ends
     * with the bone. At most 64 names are gathered; for a deeper chain the first entry is then not
     * the real root. A name missing from the parent map is treated as a root.
     */
    private static List<String> collectBoneLineage(String boneName, Map<String, String> parentByBone) {
        if (boneName == null) {
            return List.of();
        }
        List<String> reversed = new ArrayList<>();
        int guard = 0;
        String current = boneName;
        while (current != null && guard < 64) {
            reversed.add(current);
            current = parentByBone == null ? null : parentByBone.get(current);
            guard++;
        }
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Returns the nearest spec on the bone or an ancestor, checking the bone first, for up to 64
     * steps. An empty spec still counts as found, which is enough to stop camera-facing culling.
     */
    private static BedrockItemDefinition.BonePhysicsSpec findBonePhysicsSpec(String boneName,
                                                                             Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
                                                                             Map<String, String> parentByBone) {
        if (boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
            return null;
        }
        int guard = 0;
        String current = boneName;
        while (current != null && guard < 64) {
            BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(current);
            if (spec != null) {
                return spec;
            }
            current = parentByBone == null ? null : parentByBone.get(current);
            guard++;
        }
        return null;
    }

    /**
     * Definition specs come first; item-specific specs parsed from the stack's JSON are added on
     * top. When both exist for a bone, previous.merge(spec) combines them. Blank or null bone
     * names and null specs from the JSON are skipped.
     */
    private static Map<String, BedrockItemDefinition.BonePhysicsSpec> mergeBonePhysics(
        Map<String, BedrockItemDefinition.BonePhysicsSpec> definitionPhysics,
        JsonElement specificPhysicsJson) {
        Map<String, BedrockItemDefinition.BonePhysicsSpec> parsedSpecific = BedrockItemDefinition.parseBonePhysics(specificPhysicsJson);
        if ((definitionPhysics == null || definitionPhysics.isEmpty()) && parsedSpecific.isEmpty()) {
            return Map.of();
        }
        Map<String, BedrockItemDefinition.BonePhysicsSpec> merged = new HashMap<>();
        if (definitionPhysics != null && !definitionPhysics.isEmpty()) {
            merged.putAll(definitionPhysics);
        }
        for (Map.Entry<String, BedrockItemDefinition.BonePhysicsSpec> entry : parsedSpecific.entrySet()) {
            String bone = entry.getKey();
            BedrockItemDefinition.BonePhysicsSpec spec = entry.getValue();
            if (bone == null || bone.isBlank() || spec == null) {
                continue;
            }
            BedrockItemDefinition.BonePhysicsSpec previous = merged.get(bone);
            merged.put(bone, previous == null ? spec : previous.merge(spec));
        }
        return merged;
    }

    /**
     * True when any spec turns on creature physics; this pulls in the pufferfish pose even for
     * non-pufferfish models.
     */
    private static boolean hasCreatureBonePhysics(Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics) {
        if (bonePhysics == null || bonePhysics.isEmpty()) {
            return false;
        }
        for (BedrockItemDefinition.BonePhysicsSpec spec : bonePhysics.values()) {
            if (spec != null && spec.enableCreaturePhysics()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The sign of the pitch picks which spec scales apply: positive uses the impact scales,
     * negative the fall scales, and those scale both pitch and the Y and Z translation. X
     * translation and roll never use spec scales. A pose pitch of 10 becomes 10 × 1.19 × 1.30 =
     * 15.47 before any spec scale. There is no yaw.
     */
    private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
                                                     BedrockItemDefinition.BonePhysicsSpec spec) {
        float pitch = pufferPose.pitchDeg() * PUFFER_INCLINATION_SCALE * PUFFER_PITCH_BOOST;
        float translationScale = 1.0f;
        if (spec != null) {
            if (pitch > 0.0f) {
                pitch *= spec.impactInclinationScale();
                translationScale = spec.impactTranslationScale();
            } else if (pitch < 0.0f) {
                pitch *= spec.fallInclinationScale();
                translationScale = spec.fallTranslationScale();
            }
        }
        float tx = pufferPose.translateXUnits();
        float ty = pufferPose.translateYUnits() * translationScale;
        float tz = pufferPose.translateZUnits() * translationScale;
        float roll = pufferPose.rollDeg() * PUFFER_INCLINATION_SCALE;
        float sx = pufferPose.scaleX();
        float sy = pufferPose.scaleY();
        float sz = pufferPose.scaleZ();
        return new Matrix4f()
            .translate(tx, ty, tz)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                0.0f,
                (float) Math.toRadians(roll))
            .scale(sx, sy, sz);
    }

    /**
     * Rig-level pufferfish overload. It goes through the spec-aware builder with a fixed spec that
     * has creature physics on and pendulum mode NONE; its numeric fields are read through that
     * spec's own accessors.
     */
    private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        return buildPufferBaseTransform(pufferPose, new BedrockItemDefinition.BonePhysicsSpec(
            true, false, ToolTuning.PhysicsMode.NONE, null,
            100.0f, 100.0f, 100.0f,
            100.0f, 100.0f, 100.0f
        ));
    }

    /**
     * Undoes the pose scale per axis: scaleX 1.25 gives 0.8. Components within 1e-4 of zero use 1
     * so nothing is divided by zero.
     */
    private static Matrix4f buildPufferInverseScaleTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        float sx = pufferPose.scaleX();
        float sy = pufferPose.scaleY();
        float sz = pufferPose.scaleZ();
        float invX = Math.abs(sx) > 1.0e-4f ? 1.0f / sx : 1.0f;
        float invY = Math.abs(sy) > 1.0e-4f ? 1.0f / sy : 1.0f;
        float invZ = Math.abs(sz) > 1.0e-4f ? 1.0f / sz : 1.0f;
        return new Matrix4f().scale(invX, invY, invZ);
    }

    /**
     * Lifts a fin with a smoothstep of the clamped fin lift. right_fin and fin_right roll
     * positive; any other name rolls negative. Fin lift 0.5 gives curve 0.5, roll (16 + 3) × 1.19
     * = 22.61 degrees, and a shift of (0, 0.03, 0.0425).
     */
    private static Matrix4f buildPufferFinTransform(String boneName,
                                                    BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
        boolean rightFin = "right_fin".equals(boneName) || "fin_right".equals(boneName);
        float side = rightFin ? 1.0f : -1.0f;
        float fin = Mth.clamp(pufferPose.finLift(), 0.0f, 1.0f);
        float finCurve = fin * fin * (3.0f - 2.0f * fin);
        float liftRoll = 32.0f * finCurve * PUFFER_INCLINATION_SCALE;
        float sideRoll = 6.0f * finCurve * PUFFER_INCLINATION_SCALE;
        float yaw = 0.0f;
        float pitch = 0.0f;
        float roll = (liftRoll + sideRoll) * side;
        return new Matrix4f()
            .translate(0.0f, 0.06f * finCurve, 0.085f * finCurve)
            .rotateXYZ(
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(yaw),
                (float) Math.toRadians(roll));
    }

    /**
     * Accepts both spellings of each side's fin.
     */
    private static boolean isPufferFinBone(String boneName) {
        return "right_fin".equals(boneName)
            || "fin_right".equals(boneName)
            || "left_fin".equals(boneName)
            || "fin_left".equals(boneName);
    }

    /**
     * A pufferfish rig needs fish plus one right-fin and one left-fin bone in either spelling.
     */
    private static boolean isPufferModel(Map<String, ModelPart> parts) {
        if (parts == null || parts.isEmpty()) {
            return false;
        }
        return parts.containsKey("fish")
            && (parts.containsKey("right_fin") || parts.containsKey("fin_right"))
            && (parts.containsKey("left_fin") || parts.containsKey("fin_left"));
    }

    /**
     * An axolotl rig needs head, body or body_root, and legs_front or leg1, found either all among
     * model parts or all among cube bones. The two sources are not mixed.
     */
    private static boolean isAxolModel(Map<String, ModelPart> parts,
                                       Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone) {
        boolean hasHeadPart = parts != null && parts.containsKey("head");
        boolean hasBodyPart = parts != null && (parts.containsKey("body") || parts.containsKey("body_root"));
        boolean hasLegPart = parts != null && (parts.containsKey("legs_front") || parts.containsKey("leg1"));
        if (hasHeadPart && hasBodyPart && hasLegPart) {
            return true;
        }
        if (cubesByBone == null || cubesByBone.isEmpty()) {
            return false;
        }
        return cubesByBone.containsKey("head")
            && (cubesByBone.containsKey("body") || cubesByBone.containsKey("body_root"))
            && (cubesByBone.containsKey("legs_front") || cubesByBone.containsKey("leg1"));
    }

    /**
     * True when the bone is the ancestor or has it within 128 parent steps. A missing parent map
     * or a broken chain gives false.
     */
    private static boolean isBoneOrDescendantOf(String boneName, String ancestor, Map<String, String> parentByBone) {
        if (boneName == null || ancestor == null) {
            return false;
        }
        if (ancestor.equals(boneName)) {
            return true;
        }
        String current = boneName;
        int guard = 0;
        while (current != null && guard < 128) {
            current = parentByBone == null ? null : parentByBone.get(current);
            if (ancestor.equals(current)) {
                return true;
            }
            guard++;
        }
        return false;
    }

    /**
     * Recursively multiplies the parent's world matrix by the bone's local matrix. The ModelPart's
     * current local matrix is preferred; otherwise a copy of the stored local transform is used. A
     * parent whose matrix cannot be found makes the bone act as a root. Results, parents included,
     * go into the cache.
     */
    private static Matrix4f computeWorldMatrix(String boneName,
                                               Map<String, ModelPart> parts,
                                               Map<String, Matrix4f> localBoneTransforms,
                                               Map<String, String> parentByBone,
                                               Map<String, Matrix4f> cache) {
        Matrix4f cached = cache.get(boneName);
        if (cached != null) {
            return cached;
        }
        ModelPart part = parts.get(boneName);
        Matrix4f local;
        if (part != null) {
            local = ModelPartMath.getLocalMatrix(part);
        } else if (localBoneTransforms != null) {
            Matrix4f fallbackLocal = localBoneTransforms.get(boneName);
            local = fallbackLocal == null ? null : new Matrix4f(fallbackLocal);
        } else {
            return null;
        }
        if (local == null) {
            return null;
        }
        String parent = parentByBone.get(boneName);
        Matrix4f world;
        if (parent == null) {
            world = local;
        } else {
            Matrix4f parentMatrix = computeWorldMatrix(parent, parts, localBoneTransforms, parentByBone, cache);
            world = parentMatrix == null ? local : new Matrix4f(parentMatrix).mul(local);
        }
        cache.put(boneName, world);
        return world;
    }

    /**
     * Lays variant-driven textures over the static per-bone ones. Only specs that use axolotl
     * variants take part; the stack's variant is read once, on first need. The texture comes from
     * the variant's map entry, or else the spec's fallback, and is stored under the trimmed bone
     * name. With no dynamic specs the base map itself is returned.
     */
    private static Map<String, Identifier> mergeDynamicBoneTextures(ItemStack stack,
                                                                    BedrockItemDefinition def,
                                                                    Map<String, Identifier> baseTextures) {
        Map<String, Identifier> base = baseTextures == null ? Map.of() : baseTextures;
        if (def == null || def.getDynamicBoneTextures().isEmpty()) {
            return base;
        }
        Map<String, Identifier> merged = new HashMap<>(base);
        String axolVariant = null;
        for (BedrockItemDefinition.DynamicBoneTextureSpec spec : def.getDynamicBoneTextures()) {
            if (spec == null || spec.bone() == null || spec.bone().isBlank()) {
                continue;
            }
            if (!spec.usesAxolVariants()) {
                continue;
            }
            if (axolVariant == null) {
                axolVariant = resolveAxolotlVariant(stack);
            }
            Identifier texture = axolVariant == null ? null : spec.textureMap().get(axolVariant);
            if (texture == null) {
                texture = spec.fallbackTexture();
            }
            if (texture != null) {
                merged.put(spec.bone().trim(), texture);
            }
        }
        return merged;
    }

    /**
     * Prefers the variant's serialized name and falls back to its other name; a blank name on both
     * gives null, which leaves only the spec's fallback texture.
     */
    private static String resolveAxolotlVariant(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Axolotl.Variant variant = stack.get(DataComponents.AXOLOTL_VARIANT);
        if (variant == null) {
            return null;
        }
        String serialized = variant.getSerializedName();
        if (serialized != null && !serialized.isBlank()) {
            return serialized;
        }
        String name = variant.getName();
        return name == null || name.isBlank() ? null : name;
    }

    /**
     * A direct override on the bone beats the memo. Next comes the memo, then a walk up to 64
     * steps from the bone to its ancestors, then the fallback; every result other than null is
     * stored for the bone. A bone "gill" under "head", with a texture given only for head, gets
     * the head texture, which is then stored under "gill".
     */
    private static Identifier resolveBoneTexture(String boneName,
                                                 Map<String, Identifier> texturesByBone,
                                                 Map<String, String> parentByBone,
                                                 Map<String, Identifier> resolvedTextureByBone,
                                                 Identifier fallback) {
        if (boneName == null) {
            return fallback;
        }
        Identifier direct = findTextureOverride(texturesByBone, boneName);
        if (direct != null) {
            resolvedTextureByBone.put(boneName, direct);
            return direct;
        }
        Identifier cached = resolvedTextureByBone.get(boneName);
        if (cached != null) {
            return cached;
        }
        int guard = 0;
        String current = boneName;
        while (current != null && guard < 64) {
            Identifier found = findTextureOverride(texturesByBone, current);
            if (found != null) {
                resolvedTextureByBone.put(boneName, found);
                return found;
            }
            current = parentByBone == null ? null : parentByBone.get(current);
            guard++;
        }
        if (fallback != null) {
            resolvedTextureByBone.put(boneName, fallback);
        }
        return fallback;
    }

    /**
     * Matches in three steps: the exact key, then the trimmed bone name, then a scan that compares
     * trimmed keys ignoring case. A key " Head " matches the bone "head" only in that scan.
     */
    private static Identifier findTextureOverride(Map<String, Identifier> texturesByBone, String boneName) {
        if (texturesByBone == null || texturesByBone.isEmpty() || boneName == null) {
            return null;
        }
        Identifier direct = texturesByBone.get(boneName);
        if (direct != null) {
            return direct;
        }
        String trimmed = boneName.trim();
        if (!trimmed.equals(boneName)) {
            Identifier trimmedMatch = texturesByBone.get(trimmed);
            if (trimmedMatch != null) {
                return trimmedMatch;
            }
        }
        for (Map.Entry<String, Identifier> entry : texturesByBone.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (key.trim().equalsIgnoreCase(trimmed)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Draws each face of one cube, skipping null faces and those that computeThinFaceSkips marks
     * on flat cubes.
     */
    private static void renderCubeFaces(PoseStack.Pose pose,
                                        VertexConsumer vertexConsumer,
                                        BedrockItemGeoModel.BedrockCube cube,
                                        int packedLight,
                                        int texW,
                                        int texH,
                                        float colorScale,
                                        float alphaScale,
                                        TextureAnim anim,
                                        boolean flipNormalsX,
                                        boolean cameraTransparent) {
        Map<Direction, BedrockItemGeoModel.BedrockFace> faces = cube.faces;
        if (faces == null || faces.isEmpty()) {
            return;
        }
        Map<Direction, Boolean> skipFaces = computeThinFaceSkips(cube, faces);
        for (Map.Entry<Direction, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
            Direction direction = entry.getKey();
            BedrockItemGeoModel.BedrockFace face = entry.getValue();
            if (direction == null || face == null) {
                continue;
            }
            if (skipFaces != null && Boolean.TRUE.equals(skipFaces.get(direction))) {
                continue;
            }
            emitFace(pose, vertexConsumer, direction, cube, face, packedLight, texW, texH, colorScale, alphaScale, anim, flipNormalsX, cameraTransparent);
        }
    }

    /**
     * A cube whose extent on an axis is at most 0.001 counts as flat on that axis. With one flat
     * axis only the two faces across that axis are kept: flat in X keeps EAST and WEST. With two
     * or three flat axes only the face with the largest UV area is kept. A cube with volume gives
     * null, and all its faces are drawn.
     */
    private static Map<Direction, Boolean> computeThinFaceSkips(BedrockItemGeoModel.BedrockCube cube,
                                                               Map<Direction, BedrockItemGeoModel.BedrockFace> faces) {
        if (cube == null || faces == null || faces.isEmpty()) {
            return null;
        }
        float dx = Math.abs(cube.x2 - cube.x1);
        float dy = Math.abs(cube.y2 - cube.y1);
        float dz = Math.abs(cube.z2 - cube.z1);
        final float eps = 0.001f;
        if (dx > eps && dy > eps && dz > eps) {
            return null;
        }
        Map<Direction, Boolean> skip = new HashMap<>();
        boolean thinX = dx <= eps;
        boolean thinY = dy <= eps;
        boolean thinZ = dz <= eps;
        int thinCount = (thinX ? 1 : 0) + (thinY ? 1 : 0) + (thinZ ? 1 : 0);
        if (thinCount >= 2) {
            Direction keep = findLargestFace(faces);
            for (Direction dir : faces.keySet()) {
                if (dir != keep) {
                    skip.put(dir, true);
                }
            }
            return skip;
        }
        if (thinX) {
            skip.put(Direction.NORTH, true);
            skip.put(Direction.SOUTH, true);
            skip.put(Direction.UP, true);
            skip.put(Direction.DOWN, true);
            return skip;
        }
        if (thinY) {
            skip.put(Direction.NORTH, true);
            skip.put(Direction.SOUTH, true);
            skip.put(Direction.EAST, true);
            skip.put(Direction.WEST, true);
            return skip;
        }
        if (thinZ) {
            skip.put(Direction.EAST, true);
            skip.put(Direction.WEST, true);
            skip.put(Direction.UP, true);
            skip.put(Direction.DOWN, true);
            return skip;
        }
        return skip;
    }

    /**
     * Picks the face with the largest UV area. The first one wins a tie, in the map's order. It
     * returns null when every face is null, and then all faces are skipped.
     */
    private static Direction findLargestFace(Map<Direction, BedrockItemGeoModel.BedrockFace> faces) {
        Direction best = null;
        float bestArea = -1.0f;
        for (Map.Entry<Direction, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
            BedrockItemGeoModel.BedrockFace face = entry.getValue();
            if (face == null) {
                continue;
            }
            float area = Math.abs(face.uSize * face.vSize);
            if (area > bestArea) {
                bestArea = area;
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Turns one cube face into a quad. It finds UV corners normalized by texture size, orders them
     * for mirroring and quarter-turn rotation, picks the corners, fixes winding for the left arm,
     * and rotates corners and normal about the cube pivot. An optional camera-facing test can drop
     * the face. Otherwise it writes four vertices with clamped UVs, moved into the current
     * animation frame.
     */
    private static void emitFace(PoseStack.Pose pose,
                                 VertexConsumer vertexConsumer,
                                 Direction direction,
                                 BedrockItemGeoModel.BedrockCube cube,
                                 BedrockItemGeoModel.BedrockFace face,
                                 int packedLight,
                                 int texW,
                                 int texH,
                                 float colorScale,
                                 float alphaScale,
                                 TextureAnim anim,
                                 boolean flipNormalsX,
                                 boolean cameraTransparent) {
        if (cube == null) {
            return;
        }
        float x1 = cube.x1;
        float y1 = cube.y1;
        float z1 = cube.z1;
        float x2 = cube.x2;
        float y2 = cube.y2;
        float z2 = cube.z2;

        float uPx = face.u;
        float vPx = face.v;
        float uSize = face.uSize;
        float vSize = face.vSize;
        // The rotation is brought into 0..359 and then into quarter turns: -90 becomes 270, or 3
        // steps; 45 becomes 0 steps because the division truncates.
        int rotation = ((face.rotation % 360) + 360) % 360;
        int rotSteps = (rotation / 90) % 4;

        // uWidth and vHeight are the far UV edges, (start + size) / texture size, not sizes. u 4
        // with size 8 on a 32-wide texture gives 0.125 and 0.375. A texture size of zero turns all
        // UVs to 0.
        float uWidth = texW > 0 ? (uPx + uSize) / (float) texW : 0.0f;
        float vHeight = texH > 0 ? (vPx + vSize) / (float) texH : 0.0f;
        float u = texW > 0 ? uPx / (float) texW : 0.0f;
        float v = texH > 0 ? vPx / (float) texH : 0.0f;

        Vector3f normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
        if (flipNormalsX) {
            normal.x = -normal.x;
        }
        // Unmirrored faces swap the near and far u edges. Mirrored faces keep the order and negate
        // normal X instead, which cancels the left-arm flip when both apply.
        if (!cube.mirror) {
            float tmp = uWidth;
            uWidth = u;
            u = tmp;
        } else {
            normal.mul(-1.0f, 1.0f, 1.0f);
        }
        float[] uvs = rotateUvs(u, v, uWidth, vHeight, rotSteps);

        // Mirroring changes only which corners EAST, WEST, UP and DOWN use; NORTH and SOUTH stay
        // the same.
        Vector3f[] vertices = getQuadVertices(direction, x1, y1, z1, x2, y2, z2, cube.mirror);
        if (vertices == null) {
            return;
        }
        // Swapping corners 1 and 3, with their UV pairs, reverses the winding, so after the left
        // arm's X mirror the quad faces the same way relative to its normal.
        if (flipNormalsX) {
            Vector3f tmpV = vertices[1];
            vertices[1] = vertices[3];
            vertices[3] = tmpV;
            float tmpU = uvs[2];
            float tmpVuv = uvs[3];
            uvs[2] = uvs[6];
            uvs[3] = uvs[7];
            uvs[6] = tmpU;
            uvs[7] = tmpVuv;
        }
        // The pivot rotation is built as Z · Y · X, so each corner is turned about X first, then
        // Y, then Z. JOML takes these angles in radians. The normal gets the same rotation without
        // the pivot translation.
        if (cube.hasRotation) {
            Matrix4f rotationMatrix = new Matrix4f()
                .translate(cube.pivotX, cube.pivotY, cube.pivotZ)
                .rotateZ(cube.rotZ)
                .rotateY(cube.rotY)
                .rotateX(cube.rotX)
                .translate(-cube.pivotX, -cube.pivotY, -cube.pivotZ);
            Matrix3f normalMatrix = new Matrix3f()
                .rotateZ(cube.rotZ)
                .rotateY(cube.rotY)
                .rotateX(cube.rotX);
            for (Vector3f vertex : vertices) {
                rotationMatrix.transformPosition(vertex);
            }
            normalMatrix.transform(normal);
        }

        // A camera-transparent face that turns away from the viewer is dropped, so only the
        // outward side of such bones shows.
        if (cameraTransparent && !isInsideVisibleFace(pose, vertices, normal, flipNormalsX)) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            Vector3f vertex = vertices[i];
            // UVs are clamped to 0..1 before the frame remap. With 4 frames and frame 2, v 0.5
            // becomes (0.5 + 2) × 0.25 = 0.625.
            float uNorm = Mth.clamp(uvs[i * 2], 0.0f, 1.0f);
            float vNorm = Mth.clamp(uvs[i * 2 + 1], 0.0f, 1.0f);
            if (anim != null) {
                vNorm = (vNorm + anim.frameIndex) * anim.invFrames;
            }
            addVertex(pose, vertexConsumer, vertex.x, vertex.y, vertex.z, uNorm, vNorm, packedLight, normal.x, normal.y, normal.z, colorScale, alphaScale);
        }
    }

    /**
     * Decides whether a face points at the viewer, taking the origin of the pose's space as the
     * viewer's position. The face normal is the cross product of two edges of the transformed
     * corners; if that is degenerate, the transformed face normal is used. The face is visible
     * when the dot product with the direction to the viewer is zero or more. When neither normal
     * nor the center can be found, it returns true and the face is drawn.
     */
    private static boolean isInsideVisibleFace(PoseStack.Pose pose,
                                                Vector3f[] vertices,
                                                Vector3f normal,
                                                boolean flipNormalsX) {
        if (pose == null || vertices == null || vertices.length < 4) {
            return true;
        }
        Vector3f[] transformed = new Vector3f[4];
        Vector3f center = new Vector3f();
        int count = 0;
        for (int i = 0; i < 4; i++) {
            Vector3f vertex = vertices[i];
            if (vertex == null) {
                continue;
            }
            Vector3f tv = new Vector3f(vertex);
            pose.pose().transformPosition(tv);
            transformed[i] = tv;
            center.add(tv);
            count++;
        }
        if (count < 3) {
            return true;
        }
        center.mul(1.0f / count);

        Vector3f worldNormal = null;
        if (transformed[0] != null && transformed[1] != null && transformed[2] != null) {
            Vector3f e1 = new Vector3f(transformed[1]).sub(transformed[0]);
            Vector3f e2 = new Vector3f(transformed[2]).sub(transformed[0]);
            worldNormal = e1.cross(e2, new Vector3f());
        }
        if (worldNormal == null || worldNormal.lengthSquared() <= 1.0e-6f) {
            if (normal != null) {
                worldNormal = new Vector3f(normal);
                pose.normal().transform(worldNormal);
            }
        }
        if (worldNormal == null || worldNormal.lengthSquared() <= 1.0e-6f || center.lengthSquared() <= 1.0e-6f) {
            return true;
        }
        worldNormal.normalize();
        Vector3f toCamera = new Vector3f(center).negate().normalize();
        float dot = worldNormal.dot(toCamera);
        return dot >= 0.0f;
    }

    /**
     * Builds the eight corners, with x1 as back and x2 as front, and returns four new vectors per
     * call so the caller can transform them in place. Mirroring swaps the corner sets of EAST and
     * WEST and of UP and DOWN.
     */
    private static Vector3f[] getQuadVertices(Direction direction,
                                              float x1,
                                              float y1,
                                              float z1,
                                              float x2,
                                              float y2,
                                              float z2,
                                              boolean mirror) {
        if (direction == null) {
            return null;
        }
        Vector3f bottomLeftBack = new Vector3f(x1, y1, z1);
        Vector3f bottomRightBack = new Vector3f(x1, y1, z2);
        Vector3f topLeftBack = new Vector3f(x1, y2, z1);
        Vector3f topRightBack = new Vector3f(x1, y2, z2);
        Vector3f topLeftFront = new Vector3f(x2, y2, z1);
        Vector3f topRightFront = new Vector3f(x2, y2, z2);
        Vector3f bottomLeftFront = new Vector3f(x2, y1, z1);
        Vector3f bottomRightFront = new Vector3f(x2, y1, z2);
        return switch (direction) {
            case WEST -> mirror
                ? new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront}
                : new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack};
            case EAST -> mirror
                ? new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack}
                : new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront};
            case NORTH -> new Vector3f[]{topLeftBack, topLeftFront, bottomLeftFront, bottomLeftBack};
            case SOUTH -> new Vector3f[]{topRightFront, topRightBack, bottomRightBack, bottomRightFront};
            case UP -> mirror
                ? new Vector3f[]{bottomLeftBack, bottomLeftFront, bottomRightFront, bottomRightBack}
                : new Vector3f[]{topRightBack, topRightFront, topLeftFront, topLeftBack};
            case DOWN -> mirror
                ? new Vector3f[]{topRightBack, topRightFront, topLeftFront, topLeftBack}
                : new Vector3f[]{bottomLeftBack, bottomLeftFront, bottomRightFront, bottomRightBack};
        };
    }

    /**
     * Returns four (u, v) pairs in corner order. Each quarter step moves the UV rectangle one
     * corner further around the quad; step 0 is (u,v), (uW,v), (uW,vH), (u,vH).
     */
    private static float[] rotateUvs(float u, float v, float uWidth, float vHeight, int rotSteps) {
        return switch (rotSteps & 3) {
            case 1 -> new float[]{uWidth, v, uWidth, vHeight, u, vHeight, u, v};
            case 2 -> new float[]{uWidth, vHeight, u, vHeight, u, v, uWidth, v};
            case 3 -> new float[]{u, vHeight, u, v, uWidth, v, uWidth, vHeight};
            default -> new float[]{u, v, uWidth, v, uWidth, vHeight, u, vHeight};
        };
    }

    /**
     * Writes one vertex. The same byte goes to red, green and blue, alpha has its own byte, and no
     * overlay is used.
     */
    private static void addVertex(PoseStack.Pose pose,
                                  VertexConsumer vertexConsumer,
                                  float x,
                                  float y,
                                  float z,
                                  float u,
                                  float v,
                                  int packedLight,
                                  float nx,
                                  float ny,
                                  float nz,
                                  float colorScale,
                                  float alphaScale) {
        int color = scaleToColor(colorScale);
        int alpha = scaleToColor(alphaScale);
        vertexConsumer.addVertex(pose.pose(), x, y, z)
            .setColor(color, color, color, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }

    /**
     * True when the bone or any ancestor within 64 steps is in the set, so disabling a parent
     * disables its whole subtree.
     */
    private static boolean isPendulumSuppressed(String boneName,
                                                Map<String, String> parentByBone,
                                                Set<String> suppressed) {
        if (boneName == null || suppressed == null || suppressed.isEmpty()) {
            return false;
        }
        int guard = 0;
        String current = boneName;
        while (current != null && guard < 64) {
            if (suppressed.contains(current)) {
                return true;
            }
            current = parentByBone == null ? null : parentByBone.get(current);
            guard++;
        }
        return false;
    }

    /**
     * True when the bone or any ancestor within 64 steps is listed, so marking a parent marks its
     * whole subtree.
     */
    private static boolean isCameraTransparentBone(String boneName,
                                                   Map<String, String> parentByBone,
                                                   Set<String> cameraTransparentBones) {
        if (boneName == null || cameraTransparentBones == null || cameraTransparentBones.isEmpty()) {
            return false;
        }
        int guard = 0;
        String current = boneName;
        while (current != null && guard < 64) {
            if (cameraTransparentBones.contains(current)) {
                return true;
            }
            current = parentByBone == null ? null : parentByBone.get(current);
            guard++;
        }
        return false;
    }

    /**
     * Reads emission by exact bone name only. Unlike textures there is no trimming and no
     * inheritance from ancestors, and a missing entry gives 0.
     */
    private static int getBoneEmission(Map<String, Integer> emissionByBone, String boneName) {
        if (emissionByBone == null || emissionByBone.isEmpty() || boneName == null) {
            return 0;
        }
        Integer value = emissionByBone.get(boneName);
        return value == null ? 0 : value;
    }

    /**
     * Linear up to 15, then held at 1: emission 6 gives 0.4, and emission 40 gives 1.
     */
    private static float emissionToBaseIntensity(int emission) {
        if (emission <= 0) {
            return 0.0f;
        }
        if (emission <= 15) {
            return emission / 15.0f;
        }
        return 1.0f;
    }

    /**
     * Zero up to 15, then (e - 15) / 85 capped at 1: emission 58 gives about 0.506 and emission
     * 100 gives 1.
     */
    private static float emissionToExtraGlow(int emission) {
        if (emission <= 15) {
            return 0.0f;
        }
        return Math.min(1.0f, (emission - 15) / 85.0f);
    }

    /**
     * Maps 0..1 to 0..255 with rounding; 0.5 gives round(127.5) = 128.
     */
    private static int scaleToColor(float scale) {
        if (scale <= 0.0f) {
            return 0;
        }
        if (scale >= 1.0f) {
            return 255;
        }
        return Math.max(0, Math.min(255, Math.round(255.0f * scale)));
    }

    /**
     * With a shader pack active, the standard translucent emissive type is returned and blur and
     * clamp are ignored. Otherwise one custom type is built per texture, blur and clamp
     * combination and cached: blur selects linear filtering, clamp selects clamp-to-edge over
     * repeat sampling. The sampler supplier runs when the render setup binds the texture, not
     * here.
     */
    private static RenderType emissiveOverlay(Identifier texture, boolean blur, boolean clamp, boolean shaderPackInUse) {
        if (shaderPackInUse) {
            return RenderTypes.entityTranslucentEmissive(texture);
        }
        EmissiveKey key = new EmissiveKey(texture, blur, clamp);
        RenderType cached = EMISSIVE_OVERLAY_TYPES.get(key);
        if (cached != null) {
            return cached;
        }
        FilterMode filter = blur ? FilterMode.LINEAR : FilterMode.NEAREST;

        RenderSetup setup = RenderSetup.builder(EMISSIVE_OVERLAY_PIPELINE)
                .withTexture("Sampler0", texture, () -> {
                    if (clamp) {
                        return RenderSystem.getSamplerCache().getClampToEdge(filter, blur);
                    }
                    return RenderSystem.getSamplerCache().getRepeat(filter, blur);
                })
                .useOverlay()
                .affectsCrumbling()
                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                .sortOnUpload()
                .createRenderSetup();
        RenderType created = RenderTypeAccessor.punchy$create(
            "punchy_emissive_overlay",
            setup);
        EMISSIVE_OVERLAY_TYPES.put(key, created);
        return created;
    }

    /**
     * Anything but a positive answer from the shader API, including a missing API, counts as no
     * shader pack.
     */
    private static boolean isShaderPackInUse() {
        Boolean irisState = queryIrisShaderPackInUse();
        if (Boolean.TRUE.equals(irisState)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the shader loader API, trying two package names in turn, and returns the first Boolean
     * result. A missing class, missing method or any reflection failure moves on to the next name
     * and finally returns null.
     */
    private static Boolean queryIrisShaderPackInUse() {
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object value = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (value instanceof Boolean bool) {
                return bool;
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> apiClass = Class.forName("net.coderbot.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object value = apiClass.getMethod("isShaderPackInUse").invoke(api);
            if (value instanceof Boolean bool) {
                return bool;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Compares the pack name, in lower case, against a fixed phrase with a substring match; a
     * missing or blank name gives false.
     */
    private static boolean isIrisLikeVanillaPackActive() {
        String packName = queryIrisShaderPackNameCached();
        if (packName == null || packName.isBlank()) {
            return false;
        }
        String normalized = packName.toLowerCase(Locale.ROOT);
        return normalized.contains("i like vanilla");
    }

    /**
     * A cached name counts while it is non-null and younger than half a second. Null results are
     * never stored, so with no pack name the lookup runs on every call. After expiry a null lookup
     * returns null but leaves the old name in place.
     */
    private static String queryIrisShaderPackNameCached() {
        long now = System.nanoTime();
        String cached = cachedShaderPackName;
        if (cached != null && (now - cachedShaderPackNameStamp) < SHADER_NAME_CACHE_NANOS) {
            return cached;
        }

        String resolved = queryIrisShaderPackName();
        if (resolved != null) {
            cachedShaderPackName = resolved;
            cachedShaderPackNameStamp = now;
        }
        return resolved;
    }

    /**
     * Reads the current pack name through reflection, trying two package names in turn; any
     * failure or a non-String result gives null.
     */
    private static String queryIrisShaderPackName() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Object value = irisClass.getMethod("getCurrentPackName").invoke(null);
            if (value instanceof String name) {
                return name;
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> irisClass = Class.forName("net.coderbot.iris.Iris");
            Object value = irisClass.getMethod("getCurrentPackName").invoke(null);
            if (value instanceof String name) {
                return name;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Maps emission and strength to a light level from 0 to 15. Emission 150 at strength 0.5 is
     * clamped to 100, giving 1.0 × 0.5 = 0.5 and round(7.5) = 8. Non-positive emission or strength
     * gives 0.
     */
    private static int emissionToLightLevel(int emission, float strengthScale) {
        if (emission <= 0 || strengthScale <= 0.0f) {
            return 0;
        }
        float clampedEmission = Math.min(emission, MAX_MODEL_EMISSION);
        float normalized = (clampedEmission / MAX_MODEL_EMISSION) * Mth.clamp(strengthScale, 0.0f, 1.0f);
        return Mth.clamp(Math.round(normalized * 15.0f), 0, 15);
    }

    /**
     * Cache key for overlay render types; the record's generated equality compares texture, blur
     * and clamp.
     */
    private record EmissiveKey(Identifier texture, boolean blur, boolean clamp) {
    }

    /**
     * Returns a frame only when there is more than one frame, the frame time is positive, the
     * image pixel size is known, and the image height equals frame height × frames. Frame height
     * defaults to the geometry texture height. 4 frames, frame time 2, texH 16, image height 64
     * and animTime 13.5 give (int)6.75 = 6, and 6 mod 4 = 2.
     */
    private static TextureAnim resolveTextureAnim(int frames,
                                                  int frameTime,
                                                  int frameHeightOverride,
                                                  int texturePixelWidth,
                                                  int texturePixelHeight,
                                                  int texW,
                                                  int texH,
                                                  float animTime) {
        if (frames <= 1 || frameTime <= 0 || texturePixelWidth <= 0 || texturePixelHeight <= 0 || texW <= 0 || texH <= 0) {
            return null;
        }
        int frameHeight = frameHeightOverride > 0 ? frameHeightOverride : texH;
        int expectedHeight = frameHeight * frames;
        if (texturePixelHeight != expectedHeight) {
            return null;
        }
        int frameIndex = (int) (animTime / frameTime) % frames;
        float invFrames = 1.0f / frames;
        return new TextureAnim(frameIndex, invFrames);
    }

    /**
     * Frame index and 1/frames, which emitFace uses to move v into the current frame's band.
     */
    private record TextureAnim(int frameIndex, float invFrames) {
    }

    /**
     * A bone spec replaces frames, frame time and frame height together rather than field by
     * field. The pixel size is looked up for the bone's own texture, and an unknown size gives 0,
     * which turns animation off.
     */
    private static TextureAnim resolveAnimForBone(BedrockItemDefinition.TextureAnimSpec spec,
                                                  int defaultFrames,
                                                  int defaultFrameTime,
                                                  int defaultFrameHeight,
                                                  BedrockItemDefinition def,
                                                  Identifier textureId,
                                                  int texW,
                                                  int texH,
                                                  float animTime) {
        int frames = defaultFrames;
        int frameTime = defaultFrameTime;
        int frameHeight = defaultFrameHeight;
        if (spec != null) {
            frames = spec.frames;
            frameTime = spec.frameTime;
            frameHeight = spec.frameHeight;
        }
        int[] size = def != null ? def.getTexturePixelSize(textureId) : null;
        int pixelW = size != null ? size[0] : 0;
        int pixelH = size != null ? size[1] : 0;
        return resolveTextureAnim(frames, frameTime, frameHeight, pixelW, pixelH, texW, texH, animTime);
    }

    /**
     * Joins the lists, primary first, keeping duplicates; when both are empty or null it returns
     * an empty immutable list.
     */
    private static List<String> mergeParticleEffects(List<String> primary, List<String> secondary) {
        if ((primary == null || primary.isEmpty()) && (secondary == null || secondary.isEmpty())) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        if (primary != null && !primary.isEmpty()) {
            out.addAll(primary);
        }
        if (secondary != null && !secondary.isEmpty()) {
            out.addAll(secondary);
        }
        return out;
    }
}
