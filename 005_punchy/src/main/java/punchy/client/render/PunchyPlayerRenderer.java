/*
 * Draws a player's two arms and sleeves straight from the player model. render resets both arm
 * poses and applies the pose and swim animation handlers to a name-keyed map of the arm parts. It
 * then copies each arm's explicit transform onto its sleeve. The skin texture and a translucent
 * render type are found by reflection, and the four parts are drawn under a 180° Z rotation. If no
 * vertex consumer is obtained nothing is drawn, but the arm poses have still been reset and
 * animated.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;

public class PunchyPlayerRenderer {

    /**
     * buffer is typed as Object. Its getBuffer method is found reflectively using the render type
     * class, so any object exposing that method works.
     */
    public static void render(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, Object buffer, int combinedLight) {
        Minecraft mc = Minecraft.getInstance();

        EntityRenderer<? super AbstractClientPlayer, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(player);
        if (!(renderer instanceof LivingEntityRenderer)) {
            return;
        }
        LivingEntityRenderer<?, ?, ?> livingRenderer = (LivingEntityRenderer<?, ?, ?>) renderer;

        // LivingEntityRenderer stores the model directly
        Object modelObj = livingRenderer.getModel();
        if (!(modelObj instanceof PlayerModel)) {
            return;
        }

        PlayerModel playerModel = (PlayerModel) modelObj;

        // Reset geometry to avoid cumulative transforms
        playerModel.rightArm.resetPose();
        playerModel.leftArm.resetPose();

        // Apply global rotation (ZP 180) to the arms.
        poseStack.pushPose();
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0f));

        // Apply animation handlers to PlayerModel parts (Swim, Pose, etc.)
        Map<String, ModelPart> partsMap = new HashMap<>();
        // Only the two arms are given to the handlers. The sleeves change only through the
        // transform copy below.
        partsMap.put("RightArm", playerModel.rightArm);
        partsMap.put("LeftArm", playerModel.leftArm);

        // The handlers run before the sleeve copy, so the sleeves receive the animated transforms.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);

        // Update sleeves to match the transforms
        copyMatrixToSleeve(playerModel.rightArm, playerModel.rightSleeve);
        copyMatrixToSleeve(playerModel.leftArm, playerModel.leftSleeve);

        // Resolve Texture
        Identifier texture = null;
        Object skin = player.getSkin();
        try {
            // Takes the first public no-argument method returning an Identifier that reflection
            // lists. Java does not fix the order of getMethods. Any exception leaves texture null,
            // which triggers the fallback below.
            for (Method m : skin.getClass().getMethods()) {
                if (m.getReturnType() == Identifier.class && m.getParameterCount() == 0) {
                    texture = (Identifier) m.invoke(skin);
                    break;
                }
            }
        } catch (Exception ignored) {}

        if (texture == null) {
            texture = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/steve.png");
        }

        // Resolve RenderType
        Object renderType = null;
        VertexConsumer vertexConsumer = null;

        try {
            Class<?> rtClass = null;
            try {
                // Two class names are tried in turn. If neither loads, no render type is built and
                // nothing is drawn.
                rtClass = Class.forName("net.minecraft.client.renderer.RenderType");
            } catch (Exception e) {}

            if (rtClass == null) {
                try {
                    rtClass = Class.forName("net.minecraft.client.renderer.rendertype.RenderType");
                } catch (Exception e) {}
            }

            if (rtClass != null) {
                for (Method m : rtClass.getMethods()) {
                    // Invokes the first public method named entityTranslucent with one parameter
                    // as a static call, passing the texture.
                    if (m.getName().equals("entityTranslucent") && m.getParameterCount() == 1) {
                        renderType = m.invoke(null, texture);
                        break;
                    }
                }
            }

            if (renderType != null) {
                // The lookup uses the exact parameter type rtClass on the buffer's runtime class.
                // Any reflective failure is swallowed, leaving vertexConsumer null.
                Method getBuffer = buffer.getClass().getMethod("getBuffer", rtClass);
                vertexConsumer = (VertexConsumer) getBuffer.invoke(buffer, renderType);
            }
        } catch (Exception e) {
            // Cannot find VertexConsumer
        }

        if (vertexConsumer != null) {
            // All four parts share one vertex consumer and are drawn with no overlay.
            playerModel.rightArm.render(poseStack, vertexConsumer, combinedLight, OverlayTexture.NO_OVERLAY);
            playerModel.leftArm.render(poseStack, vertexConsumer, combinedLight, OverlayTexture.NO_OVERLAY);
            playerModel.rightSleeve.render(poseStack, vertexConsumer, combinedLight, OverlayTexture.NO_OVERLAY);
            playerModel.leftSleeve.render(poseStack, vertexConsumer, combinedLight, OverlayTexture.NO_OVERLAY);
        }

        // Balances the push above. Every path after that push reaches this line, because all
        // exceptions in between are caught.
        poseStack.popPose();
    }

    /**
     * Copies the explicit transform from the arm to the sleeve, if both parts support it.
     */
    private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve) {
        if (arm instanceof TransformablePart tArm && sleeve instanceof TransformablePart tSleeve) {
            tSleeve.punchy$setExplicitTransform(tArm.punchy$getExplicitTransform());
        }
    }
}
