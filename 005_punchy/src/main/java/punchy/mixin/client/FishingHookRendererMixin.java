/*
 * Moves the start of the first-person fishing line to the rod grip of the mod's animated arm model
 * and can draw a debug box where the line starts. The hand-position hook loads the Bedrock
 * geometry when it is needed and resets the shared model parts. It then applies the pose and swim
 * handlers and builds the grip matrix. It uses the cached arm matrix from the arm renderer when
 * there is one, and otherwise rebuilds the chain from root to arm to item to grip. The grip is
 * blended with a point in front of the camera according to FOV, then placed in world space using
 * the camera position and player rotation. The redirect keeps the original geometry submission and
 * adds the debug overlay after it.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.render.CameraAnimationState;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

@Mixin(FishingHookRenderer.class)
public abstract class FishingHookRendererMixin {

    /**
     * Mixin shadow of the target's static method; this stub body does not run, and calls resolve
     * to FishingHookRenderer's own implementation.
     */
    @Shadow
    public static HumanoidArm getHoldingArm(Player player) {
        return null;
    }

    /**
     * Replaces vanilla first-person rod grip origin with the same rod-grip space
     * Punchy uses for arm/item rendering so line and hook start at the rod tip.
     */
    @Inject(
            method = "getPlayerHandPos(Lnet/minecraft/world/entity/player/Player;FF)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void punchy$useAnimatedGrip(Player player, float handAngle, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player in first person is handled; returning without setting a value lets
        // the vanilla hand position stand for other players and other camera modes.
        if (mc == null || mc.player != player) return;

        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        if (dispatcher == null || dispatcher.options == null || !dispatcher.options.getCameraType().isFirstPerson()) {
            return;
        }

        // Loads the player geometry lazily when the shared part map is empty or holds neither
        // camera part, so the first cast can still resolve a grip.
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            Identifier playerGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        ModelPart cameraAnim = SimpleBedrockGeo.loadedParts.get("camera_animation");
        ModelPart camera = SimpleBedrockGeo.loadedParts.get("camera");
        if (cameraAnim == null) cameraAnim = camera;
        ModelPart body = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart rightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        ModelPart leftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        ModelPart rightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        ModelPart leftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        ModelPart rightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        ModelPart leftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");

        // Camera and body are needed for the root chain; without them vanilla positioning is kept.
        if (cameraAnim == null || camera == null || body == null) {
            return;
        }

        // The parts come from a shared static map that other code also animates, so each one is
        // reset to its default pose before the handlers run; otherwise transforms left from an
        // earlier use would stack. The null-safe helper allows arm and item parts to be absent.
        resetPose(cameraAnim);
        resetPose(camera);
        resetPose(body);
        resetPose(rightArm);
        resetPose(leftArm);
        resetPose(rightItem);
        resetPose(leftItem);
        resetPose(rightGrip);
        resetPose(leftGrip);

        // Only non-null parts go into the map, so the handlers see just the parts that exist,
        // keyed by the same names the geometry uses.
        Map<String, ModelPart> geoMap = new HashMap<>();
        geoMap.put("camera_animation", cameraAnim);
        geoMap.put("camera", camera);
        geoMap.put("body", body);
        if (rightArm != null) geoMap.put("right_arm", rightArm);
        if (leftArm != null) geoMap.put("left_arm", leftArm);
        if (rightItem != null) geoMap.put("item_right", rightItem);
        if (leftItem != null) geoMap.put("item_left", leftItem);
        if (rightGrip != null) geoMap.put("itemgrip_right", rightGrip);
        if (leftGrip != null) geoMap.put("itemgrip_left", leftGrip);

        // Pose runs before swim, and the camera state is read only after both have moved the
        // camera part.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTick);
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTick, false);
        CameraAnimationState.update(camera);

        HumanoidArm arm = getHoldingArm(player);
        ModelPart armPart = arm == HumanoidArm.LEFT ? leftArm : rightArm;
        ModelPart itemPart = arm == HumanoidArm.LEFT ? leftItem : rightItem;
        ModelPart gripPart = arm == HumanoidArm.LEFT ? leftGrip : rightGrip;
        // All three parts for the holding side are required; if any is missing, vanilla
        // positioning is used.
        if (armPart == null || itemPart == null || gripPart == null) {
            return;
        }

        Matrix4f cameraTransform = resolveJointTransform(cameraAnim, camera);
        Matrix4f rootTransform = resolveJointTransform(cameraAnim, camera, body);
        Matrix4f armLocal = getLocalMatrix(armPart);
        Matrix4f itemLocal = getLocalMatrix(itemPart);
        Matrix4f gripLocal = getLocalMatrix(gripPart);
        Matrix4f itemTransform = null;
        // The arm matrix cached by the arm renderer is preferred, so the line starts where the arm
        // was actually drawn this frame; only item and grip locals are appended to it.
        Matrix4f cachedArmWorld = player == null ? null : PunchyArmRenderer.getCachedArmWorld(mc.player, arm);
        if (cachedArmWorld != null && itemLocal != null && gripLocal != null) {
            itemTransform = new Matrix4f(cachedArmWorld).mul(itemLocal).mul(gripLocal);
        } else if (rootTransform != null && armLocal != null && itemLocal != null && gripLocal != null) {
            itemTransform = new Matrix4f(rootTransform);
            MovementStateMachine movement = MovementStateMachine.get();
            KeyframeLocomotionStateMachine keyframeLocomotion = PunchyClient.getKeyframeLocomotionStateMachine();
            float proceduralLocomotionWeight = keyframeLocomotion.getProceduralWeight(partialTick);
            if (!PunchyConfig.disableArmPhysics()) {
                movement.applyCameraLookToRoot(itemTransform, partialTick);
            }
            if (!PunchyConfig.disableArmPhysics()) {
                movement.applyRootSpaceMotion(itemTransform, partialTick, arm, proceduralLocomotionWeight);
                movement.applyShieldImpactToRoot(itemTransform, partialTick, arm);
            }
            // The arm's pivot (x, y, z) is passed so keyframe rotations turn about the shoulder
            // rather than the root origin.
            keyframeLocomotion.applyToMatrix(itemTransform, partialTick, arm, new Vector3f(armPart.x, armPart.y, armPart.z));
            itemTransform.mul(armLocal);
            if (MovementStateMachine.APPLY_TO_ARMS) {
                movement.applyToMatrix(itemTransform, partialTick, arm, proceduralLocomotionWeight);
            }
            movement.applyCameraYawLagToArm(itemTransform, partialTick);
            itemTransform.mul(itemLocal);
            itemTransform.mul(gripLocal);
        }
        // Either chain can be null when a part lacks a matrix, and vanilla then takes over.
        if (cameraTransform == null || itemTransform == null) {
            return;
        }

        // Converts model space to world-scale space: 0.0625 turns 16 model units into 1, and
        // flipping Y and Z matches the model's axes. It then moves 5 model units (0.3125 after
        // scaling) along the camera's local -Z.
        Matrix4f cameraCenter = new Matrix4f()
                .scale(0.0625f)
                .scale(1f, -1f, -1f)
                .mul(cameraTransform)
                .translate(0f, 0f, -5f);

        // The same scale and flip are applied so the grip and the camera point share one space
        // before blending.
        Matrix4f itemGrip = new Matrix4f()
                .scale(0.0625f)
                .scale(1f, -1f, -1f)
                .mul(itemTransform);

        // The blend weight grows with the square of FOV, for example 70 gives 70*70*0.00020408163
        // ≈ 1.0 and so the full grip position, while 35 gives about 0.25, staying close to the
        // camera point.
        float fovScale = dispatcher.options.fov().get();
        fovScale = 0.00020408163F * (fovScale * fovScale);

        // JOML lerp interpolates each matrix element and writes the result into cameraCenter, so
        // blended and cameraCenter are the same object from here on.
        Matrix4f blended = cameraCenter.lerp(itemGrip, fovScale);
        // A per-side rod profile allows manual tuning; with no profile the blended matrix is used
        // unchanged.
        FishingLineProxyTuning.Profile lineProfile = FishingLineProxyTuning.get(
                FishingLineProxyTuning.Kind.ROD,
                arm == HumanoidArm.LEFT
        );
        if (lineProfile != null) {
            // The offset is applied last, so it is measured in the scaled and rotated frame; an
            // offX of 1 at scale 0.5 moves half a unit along the rotated X axis.
            Matrix4f tuning = new Matrix4f()
                    .scale(lineProfile.scale)
                    .rotateX((float) Math.toRadians(lineProfile.rotX))
                    .rotateY((float) Math.toRadians(lineProfile.rotY))
                    .rotateZ((float) Math.toRadians(lineProfile.rotZ))
                    .translate(lineProfile.offX, lineProfile.offY, lineProfile.offZ);
            blended.mul(tuning);
        }

        // Degrees are converted to radians, and yaw is negated so a positive Minecraft yaw turns
        // the correct way about Y.
        float pitch = player.getXRot(partialTick) * ((float) Math.PI / 180F);
        float yaw = player.getYRot(partialTick) * -((float) Math.PI / 180F);

        Quaternionf playerRotation = new Quaternionf().rotateY(yaw).rotateX(pitch);
        // World frame anchored at the camera position and rotated by the player's yaw and then
        // pitch.
        Matrix4f playerTransform = new Matrix4f()
                .translate(dispatcher.camera.position().toVector3f())
                .rotate(playerRotation);

        // The blended offset is rotated by the player's look and added to the camera position;
        // reading back the translation gives the world-space grip point.
        Vector3f gripPos = playerTransform
                .translate(blended.getTranslation(new Vector3f()))
                .rotate(blended.getNormalizedRotation(new Quaternionf()))
                .getTranslation(new Vector3f());

        // Setting a return value cancels the vanilla method, and this point is used as the line
        // origin.
        cir.setReturnValue(new Vec3(gripPos));
    }

    /**
     * Keeps vanilla line rendering and also draws a diagnostic marker at the
     * line origin when debug position rendering is enabled.
     */
    @Redirect(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/FishingHookRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitCustomGeometry(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;Lnet/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer;)V",
                    ordinal = 1
            )
    )
    private void punchy$drawLineAndDebug(
            SubmitNodeCollector instance,
            PoseStack poseStack,
            RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer renderer,
            FishingHookRenderState fishingHookRenderState,
            PoseStack poseStackArg,
            SubmitNodeCollector nodeCollector,
            CameraRenderState cameraState
    ) {
        // The intercepted call is forwarded unchanged, so normal rendering does not depend on the
        // debug flag.
        instance.submitCustomGeometry(poseStack, renderType, renderer);

        // Diagnostic-only overlay. Should never affect gameplay logic.
        if (!PunchyDebug.DEBUG_POSITION_ENABLED || fishingHookRenderState == null || poseStack == null) return;

        // The render state's line origin offset gives where the box should sit.
        Vec3 originOffset = fishingHookRenderState.lineOriginOffset;
        if (originOffset == null) return;

        // Push and pop keep the translation from leaking into anything submitted later on this
        // stack.
        poseStack.pushPose();
        poseStack.translate(originOffset.x, originOffset.y, originOffset.z);

        instance.submitCustomGeometry(
                poseStack,
                RenderTypes.debugFilledBox(),
                (pose, buffer) -> {
                    // Half-extent of 0.09375 gives a cube 0.1875 units wide centred on the origin,
                    // drawn in opaque green (r 0, g 1, b 0, a 1).
                    float half = 0.09375F;
                    float min = -half;
                    float max = half;
                    renderFace(pose.pose(), buffer, Direction.NORTH, min, min, min, max, max, min, 0.0F, 1.0F, 0.0F, 1.0F);
                    renderFace(pose.pose(), buffer, Direction.SOUTH, min, min, max, max, max, max, 0.0F, 1.0F, 0.0F, 1.0F);
                    renderFace(pose.pose(), buffer, Direction.WEST, min, min, min, min, max, max, 0.0F, 1.0F, 0.0F, 1.0F);
                    renderFace(pose.pose(), buffer, Direction.EAST, max, min, min, max, max, max, 0.0F, 1.0F, 0.0F, 1.0F);
                    renderFace(pose.pose(), buffer, Direction.UP, min, max, min, max, max, max, 0.0F, 1.0F, 0.0F, 1.0F);
                    renderFace(pose.pose(), buffer, Direction.DOWN, min, min, min, max, min, max, 0.0F, 1.0F, 0.0F, 1.0F);
                }
        );

        poseStack.popPose();
    }

    /**
     * Emits one quad of an axis-aligned box from corners (x1, y1, z1) and (x2, y2, z2); each
     * direction fixes one coordinate to its min or max and walks the other two in a set vertex
     * order.
     */
    private static void renderFace(
            Matrix4f pose,
            VertexConsumer consumer,
            Direction direction,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        switch (direction) {
            case DOWN -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
            }
            case UP -> {
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
            }
            case NORTH -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
            }
            case SOUTH -> {
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
            }
            case WEST -> {
                consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y1, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x1, y2, z1).setColor(red, green, blue, alpha);
            }
            case EAST -> {
                consumer.addVertex(pose, x2, y1, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z1).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha);
                consumer.addVertex(pose, x2, y1, z2).setColor(red, green, blue, alpha);
            }
            // Directions that do not match a case emit nothing.
            default -> {
            }
        }
    }

    private static void resetPose(ModelPart part) {
        if (part != null) {
            part.resetPose();
        }
    }

    /**
     * Multiplies the local matrices of the parts from parent to child, so the first argument is
     * the outermost joint. Returns null for no parts or if any part is null, so callers can treat
     * an incomplete chain as missing.
     */
    private static Matrix4f resolveJointTransform(ModelPart... parts) {
        if (parts == null || parts.length == 0) {
            return null;
        }
        Matrix4f out = new Matrix4f();
        for (ModelPart part : parts) {
            if (part == null) {
                return null;
            }
            out.mul(getLocalMatrix(part));
        }
        return out;
    }

    /**
     * Returns a fresh matrix each time, so callers can mutate it without changing the part. An
     * explicit transform from a TransformablePart wins; otherwise the matrix is built as
     * translate, then Z, Y and X rotations, then scale.
     */
    private static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) {
            return null;
        }
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }

        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }
}
