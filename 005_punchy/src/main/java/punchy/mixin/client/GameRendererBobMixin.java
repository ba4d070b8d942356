/*
 * Runs at the start of GameRenderer.bobView each frame and stores the local player's walk phase
 * and bob amount in HandRenderBobContext, both interpolated for the partial tick.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.HandRenderBobContext;

@Mixin(GameRenderer.class)
public class GameRendererBobMixin {

    // Records this frame's view-bob phase and amount for the inverse bob on the hands
    @Inject(method = "bobView", at = @At("HEAD"))
    private void punchy$recordBob(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player yet, record is not called and the context keeps whatever it held before.
        if (player != null) {
            // step is the walk distance covered over the last tick; with walkDist 10, walkDistO
            // 9.5 and partialTick 0.5, the recorded phase is -(10 + 0.5 × 0.5) = -10.25.
            float step = player.walkDist - player.walkDistO;
            HandRenderBobContext.record(-(player.walkDist + step * partialTick), Mth.lerp(partialTick, player.oBob, player.bob));
        }
    }
}
