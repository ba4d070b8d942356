/*
 * Cancels lightning bolt rendering at the start of LightningBoltRenderer.render while the client
 * level is thundering and DryStormBiomes.isAt reports true for the local player's block position.
 */
package com.briletro.atmospherics.mixin;

import com.briletro.atmospherics.util.DryStormBiomes;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.client.renderer.entity.state.LightningBoltRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBoltRenderer.class)
public abstract class LightningBoltRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void atmospherics$hideDryStormLightning(LightningBoltRenderState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client == null ? null : client.level;
        // Without a client, level or player there is no position to test, and outside thunder
        // rendering always proceeds.
        if (world == null || client.player == null || !world.isThundering()) {
            return;
        }
        // The test uses the player's position, not the bolt's, so every bolt is hidden while the
        // player stands in such a spot.
        if (DryStormBiomes.isAt(world, client.player.blockPosition())) {
            ci.cancel();
        }
    }
}
