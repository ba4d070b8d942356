/*
 * Shifts the blocks drawn inside a minecart up or down while MinecartInHandContext is active, and
 * can swap the light used for the cart's model. The HEAD injection on submitMinecartContents
 * pushes a pose and translates by the context's TNT offset. The RETURN injection pops that pose,
 * and it reaches the same decision by re-reading the context, so push and pop pair up only if
 * isActive and getTntOffset give the same answers throughout that call. The redirect in submit
 * replaces the packed light passed to submitModel with a value stored on the render state, when
 * one is present.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.MinecartInHandContext;
import punchy.client.render.MinecartLightState;

@Mixin(AbstractMinecartRenderer.class)
public class AbstractMinecartRendererMixin {

    @Inject(method = "submitMinecartContents", at = @At("HEAD"))
    private void punchy$offsetTnt(MinecartRenderState state, BlockModelRenderState blockModel, PoseStack matrices, SubmitNodeCollector queue, int light, CallbackInfo ci) {
        // Outside the in-hand context the pose stack is not touched at all.
        if (!MinecartInHandContext.isActive()) return;
        float offset = MinecartInHandContext.getTntOffset();
        // A zero offset skips the push, so the tail hook must also skip its pop for zero, or the
        // stack goes out of balance.
        if (offset == 0.0f) return;
        // Pushing first keeps the translation inside submitMinecartContents; the pop at RETURN
        // undoes it before submit draws anything else.
        matrices.pushPose();
        matrices.translate(0.0f, offset, 0.0f);
    }

    // Pops the pose pushed in punchy$offsetTnt under the same conditions
    @Inject(method = "submitMinecartContents", at = @At("RETURN"))
    private void punchy$offsetTntTail(MinecartRenderState state, BlockModelRenderState blockModel, PoseStack matrices, SubmitNodeCollector queue, int light, CallbackInfo ci) {
        if (!MinecartInHandContext.isActive()) return;
        float offset = MinecartInHandContext.getTntOffset();
        if (offset == 0.0f) return;
        matrices.popPose();
    }

    @Redirect(method = "submit(Lnet/minecraft/client/renderer/entity/state/MinecartRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/resources/Identifier;IIILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V"))
    private void punchy$redirectSubmitModel(SubmitNodeCollector instance, Model model, Object state, PoseStack stack, Identifier texture, int light, int overlay, int color, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The light the renderer computed is the default; it is replaced only when a usable cached
        // value exists.
        int override = light;
        // Render states that do not implement MinecartLightState always keep the original light.
        if (state instanceof MinecartLightState lightState) {
            int cached = lightState.punchy$getLight();
            // Negative means no cached value: -1 keeps the computed light, while 0 or any larger
            // value replaces it.
            if (cached >= 0) {
                override = cached;
            }
        }
        instance.submitModel(model, state, stack, texture, override, overlay, color, crumbling);
    }
}
