/*
 * Draws one of a boat's paddles as a held object in the first-person hand while the local player
 * rides a boat. Callers flag each arm with setActive; tryRender checks that flag and the player's
 * vehicle, while renderInHandSpace skips both checks and takes the boat directly. Both lead to
 * renderPaddle, which finds the boat's renderer and model, picks the left or right paddle part,
 * resolves a texture, and submits a rest-pose clone of that part under a tuning profile's offset,
 * scale and X/Y/Z rotations. Paddle parts found by a field scan are cached per model instance, and
 * the arm flags live in a shared static map.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.boat.AbstractBoatModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import punchy.mixin.client.accessor.AbstractBoatModelAccessor;
import punchy.mixin.client.accessor.AbstractBoatRendererAccessor;
import punchy.mixin.client.accessor.ModelPartAccessor;

public final class BoatPaddleInHandRenderer {
    /**
     * Per-arm on/off flags; an arm that was never set reads as false through getOrDefault in
     * isActive.
     */
    private static final EnumMap<HumanoidArm, Boolean> ACTIVE = new EnumMap<>(HumanoidArm.class);
    /**
     * Keyed by identity, so two distinct model objects always get separate entries; this class
     * adds entries but never removes them, so each scanned model stays referenced here.
     */
    private static final Map<Object, PaddleParts> PARTS_CACHE = new IdentityHashMap<>();

    private BoatPaddleInHandRenderer() {
    }

    /**
     * A null arm is ignored rather than stored, since EnumMap throws on a null key.
     */
    public static void setActive(HumanoidArm arm, boolean active) {
        if (arm == null) {
            return;
        }
        ACTIVE.put(arm, active);
    }

    public static boolean isActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return ACTIVE.getOrDefault(arm, false);
    }

    /**
     * Returns true only when a paddle was submitted; false covers null arguments, an inactive arm,
     * a player not riding an AbstractBoat, or any lookup inside renderPaddle that came back empty.
     */
    public static boolean tryRender(LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, float partialTicks) {
        if (player == null || arm == null || poseStack == null || buffer == null) {
            return false;
        }
        if (!isActive(arm)) {
            return false;
        }
        if (player.getVehicle() instanceof AbstractBoat boat) {
            return renderPaddle(boat, arm, poseStack, buffer, combinedLight, partialTicks);
        }
        return false;
    }

    /**
     * Same path as tryRender but without the per-arm active check or the vehicle lookup, because
     * the caller supplies the boat; the player argument is only null-checked.
     */
    public static boolean renderInHandSpace(LocalPlayer player, AbstractBoat boat, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, float partialTicks) {
        if (player == null || boat == null || arm == null || poseStack == null || buffer == null) {
            return false;
        }
        return renderPaddle(boat, arm, poseStack, buffer, combinedLight, partialTicks);
    }

    /**
     * Every lookup that can come back empty returns false before anything is pushed on the pose
     * stack, so a failed lookup leaves the stack and buffer untouched.
     */
    private static boolean renderPaddle(AbstractBoat boat, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        if (dispatcher == null) {
            return false;
        }
        EntityRenderer<? super AbstractBoat, ?> renderer = dispatcher.getRenderer(boat);
        if (renderer == null) {
            return false;
        }
        EntityModel<BoatRenderState> model = resolveModel(renderer);
        if (model == null) {
            return false;
        }
        PaddleParts parts = resolvePaddles(model);
        // The left arm takes the model's left paddle and every other arm value takes the right
        // one.
        ModelPart sourcePaddle = arm == HumanoidArm.LEFT ? parts.left : parts.right;
        if (sourcePaddle == null) {
            return false;
        }

        // The extracted state is used only to find a texture; the paddle's pose comes from the
        // clone, not from this state.
        EntityRenderState renderState = dispatcher.extractEntity(boat, partialTicks);
        if (renderState == null) {
            return false;
        }

        Identifier texture = resolveTexture(renderer, renderState);
        if (texture == null) {
            return false;
        }

        // A clone is drawn instead of the model's own part, so the live paddle's animated rotation
        // is not used and the shared boat model keeps its pose.
        ModelPart paddle = createStaticPaddleClone(sourcePaddle);
        if (paddle == null) {
            return false;
        }

        // Example: an entity type whose registry path contains "raft" picks the RAFT profile and
        // any other picks BOAT; leftHand then selects that kind's per-hand variant.
        PaddleProxyTuning.Kind kind = resolveKind(boat);
        boolean leftHand = arm == HumanoidArm.LEFT;
        PaddleProxyTuning.Profile profile = PaddleProxyTuning.get(kind, leftHand);
        if (profile == null) {
            return false;
        }
        // The source paddle may have been hidden when it was copied; forcing visible and clearing
        // skipDraw here makes the clone draw either way.
        setPartVisible(paddle, true);

        // Because the pose stack multiplies on the right, a vertex is turned about Z, then Y, then
        // X, then scaled, then offset, so the profile offset is not affected by its scale or
        // rotations; the finally keeps push and pop balanced even if submit throws.
        poseStack.pushPose();
        try {
            poseStack.translate(profile.offX, profile.offY, profile.offZ);
            poseStack.scale(profile.scale, profile.scale, profile.scale);
            poseStack.mulPose(Axis.XP.rotationDegrees(profile.rotX));
            poseStack.mulPose(Axis.YP.rotationDegrees(profile.rotY));
            poseStack.mulPose(Axis.ZP.rotationDegrees(profile.rotZ));

            // Cutout render type with the resolved boat texture, the caller's packed light and no
            // overlay tint.
            buffer.submitModelPart(paddle, poseStack, RenderTypes.entityCutout(texture), combinedLight, OverlayTexture.NO_OVERLAY, null);
        } finally {
            poseStack.popPose();
        }
        return true;
    }

    /**
     * Only renderers whose class carries the accessor mixin yield a model; for any other renderer
     * this gives null and renderPaddle stops.
     */
    private static EntityModel<BoatRenderState> resolveModel(EntityRenderer<? super AbstractBoat, ?> renderer) {
        if (renderer instanceof AbstractBoatRendererAccessor accessor) {
            return accessor.punchy$invokeModel();
        }
        return null;
    }

    /**
     * AbstractBoatModel instances read both paddles through the accessor on every call and bypass
     * the cache. Other models are scanned once over every ModelPart field up the class chain: a
     * name containing "left" and "paddle", ignoring case, fills the left slot, "right" and
     * "paddle" the right. Example: a field named leftPaddle fills left; if two fields match the
     * same side, the one scanned last wins. The result is cached even with both slots null, so a
     * model without paddles is not rescanned.
     */
    private static PaddleParts resolvePaddles(EntityModel<?> model) {
        if (model instanceof AbstractBoatModel boatModel) {
            ModelPart left = ((AbstractBoatModelAccessor) boatModel).punchy$getLeftPaddle();
            ModelPart right = ((AbstractBoatModelAccessor) boatModel).punchy$getRightPaddle();
            return new PaddleParts(left, right);
        }
        PaddleParts cached = PARTS_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        ModelPart left = null;
        ModelPart right = null;
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                String name = field.getName().toLowerCase(Locale.ROOT);
                // Fields whose value can't be read are skipped through the empty catch, and null
                // parts are skipped too.
                try {
                    field.setAccessible(true);
                    ModelPart part = (ModelPart) field.get(model);
                    if (part == null) {
                        continue;
                    }
                    if (name.contains("left") && name.contains("paddle")) {
                        left = part;
                    } else if (name.contains("right") && name.contains("paddle")) {
                        right = part;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        PaddleParts parts = new PaddleParts(left, right);
        PARTS_CACHE.put(model, parts);
        return parts;
    }

    /**
     * Tries three sources in order: a getTextureLocation method accepting the state's type, then
     * the first non-null Identifier field on the state, then one on the renderer. An exception
     * from invoking the method falls through to the field scans, but a null returned by the method
     * is returned as is.
     */
    private static Identifier resolveTexture(EntityRenderer<? super AbstractBoat, ?> renderer, EntityRenderState state) {
        Method method = findMethod(renderer.getClass(), "getTextureLocation", state.getClass());
        if (method != null) {
            try {
                return (Identifier) method.invoke(renderer, state);
            } catch (Exception ignored) {
            }
        }
        Identifier texture = resolveIdentifierField(state);
        if (texture != null) {
            return texture;
        }
        return resolveIdentifierField(renderer);
    }

    /**
     * Walks from the given class up to, but not including, Object and returns the first declared
     * method with this name and exactly one parameter that can accept the given type, so a
     * subclass declaration is found before one in a superclass; null when nothing matches.
     */
    private static Method findMethod(Class<?> type, String name, Class<?> param) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!name.equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1) {
                    continue;
                }
                if (!params[0].isAssignableFrom(param)) {
                    continue;
                }
                // The match may be private or protected, so it is made accessible before
                // resolveTexture invokes it.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null Identifier-typed field found, subclass fields before superclass
     * fields; a null target or no such field gives null, and any throwable while reading one field
     * moves on to the next.
     */
    private static Identifier resolveIdentifierField(Object target) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Identifier.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value instanceof Identifier id) {
                        return id;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * RAFT is chosen only by a substring of the entity type's registry path; a null boat or a type
     * with no key falls back to BOAT.
     */
    private static PaddleProxyTuning.Kind resolveKind(AbstractBoat boat) {
        if (boat == null) {
            return PaddleProxyTuning.Kind.BOAT;
        }
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(boat.getType());
        if (id != null && id.getPath().contains("raft")) {
            return PaddleProxyTuning.Kind.RAFT;
        }
        return PaddleProxyTuning.Kind.BOAT;
    }

    /**
     * Sets both flags together so visible and skipDraw agree on this part; children are left as
     * they are.
     */
    private static void setPartVisible(ModelPart part, boolean visible) {
        if (part == null) {
            return;
        }
        part.visible = visible;
        part.skipDraw = !visible;
    }

    /**
     * The live pose tree is snapshotted, reset, copied and then restored in finally, so the shared
     * model leaves this call with the pose and visibility it had on entry even if copying throws.
     */
    private static ModelPart createStaticPaddleClone(ModelPart source) {
        if (source == null) {
            return null;
        }
        PartPoseSnapshot snapshot = capturePartTreePose(source);
        try {
            resetPartTreePose(source);
            return cloneModelPart(source);
        } finally {
            restorePartTreePose(source, snapshot);
        }
    }

    /**
     * Resets this part and then every descendant depth-first; a null part ends that branch.
     */
    private static void resetPartTreePose(ModelPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        for (ModelPart child : getModelPartChildren(part).values()) {
            resetPartTreePose(child);
        }
    }

    /**
     * Builds a new part for each child recursively and gives the clone the source's cube list,
     * then copies pose, scale and visibility from the source, which at this point is in its reset
     * pose.
     */
    private static ModelPart cloneModelPart(ModelPart source) {
        List<ModelPart.Cube> cubes = getModelPartCubes(source);
        Map<String, ModelPart> clonedChildren = new HashMap<>();
        for (Map.Entry<String, ModelPart> entry : getModelPartChildren(source).entrySet()) {
            ModelPart child = cloneModelPart(entry.getValue());
            if (child != null) {
                clonedChildren.put(entry.getKey(), child);
            }
        }

        ModelPart clone = new ModelPart(cubes, clonedChildren);
        clone.x = source.x;
        clone.y = source.y;
        clone.z = source.z;
        clone.xRot = source.xRot;
        clone.yRot = source.yRot;
        clone.zRot = source.zRot;
        clone.xScale = source.xScale;
        clone.yScale = source.yScale;
        clone.zScale = source.zScale;
        clone.visible = source.visible;
        clone.skipDraw = source.skipDraw;
        return clone;
    }

    /**
     * A null list from the accessor becomes an empty one, so callers need no null check;
     * getModelPartChildren below does the same for the child map.
     */
    private static List<ModelPart.Cube> getModelPartCubes(ModelPart source) {
        ModelPartAccessor accessor = (ModelPartAccessor) (Object) source;
        List<ModelPart.Cube> cubes = accessor.punchy$getCubes();
        return cubes == null ? Collections.emptyList() : cubes;
    }

    private static Map<String, ModelPart> getModelPartChildren(ModelPart source) {
        ModelPartAccessor accessor = (ModelPartAccessor) (Object) source;
        Map<String, ModelPart> children = accessor.punchy$getChildren();
        return children == null ? Collections.emptyMap() : children;
    }

    /**
     * Either side may be null when no matching part was found.
     */
    private record PaddleParts(ModelPart left, ModelPart right) {
    }

    /**
     * Records pose, scale and visibility for this part and, recursively, for each named child, so
     * restorePartTreePose can put the whole tree back.
     */
    private static PartPoseSnapshot capturePartTreePose(ModelPart part) {
        Map<String, PartPoseSnapshot> children = new HashMap<>();
        for (Map.Entry<String, ModelPart> entry : getModelPartChildren(part).entrySet()) {
            children.put(entry.getKey(), capturePartTreePose(entry.getValue()));
        }
        return new PartPoseSnapshot(
            part.x,
            part.y,
            part.z,
            part.xRot,
            part.yRot,
            part.zRot,
            part.xScale,
            part.yScale,
            part.zScale,
            part.visible,
            part.skipDraw,
            children
        );
    }

    /**
     * Restores depth-first by child name; snapshot entries with no matching child are skipped, and
     * children without a snapshot entry are left as they are.
     */
    private static void restorePartTreePose(ModelPart part, PartPoseSnapshot snapshot) {
        if (part == null || snapshot == null) {
            return;
        }
        part.x = snapshot.x();
        part.y = snapshot.y();
        part.z = snapshot.z();
        part.xRot = snapshot.xRot();
        part.yRot = snapshot.yRot();
        part.zRot = snapshot.zRot();
        part.xScale = snapshot.xScale();
        part.yScale = snapshot.yScale();
        part.zScale = snapshot.zScale();
        part.visible = snapshot.visible();
        part.skipDraw = snapshot.skipDraw();
        for (Map.Entry<String, PartPoseSnapshot> entry : snapshot.children().entrySet()) {
            ModelPart child = getModelPartChildren(part).get(entry.getKey());
            if (child != null) {
                restorePartTreePose(child, entry.getValue());
            }
        }
    }

    /**
     * Immutable copy of one part's pose fields plus one nested snapshot per child name.
     */
    private record PartPoseSnapshot(
        float x,
        float y,
        float z,
        float xRot,
        float yRot,
        float zRot,
        float xScale,
        float yScale,
        float zScale,
        boolean visible,
        boolean skipDraw,
        Map<String, PartPoseSnapshot> children
    ) {
    }
}
