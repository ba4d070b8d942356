/*
 * Hooks the start of Voxy's opaque render pass and narrows the bound framebuffer's draw buffers to
 * color attachment 0, so distant terrain writes to no other attachment. A static flag limits the
 * debug notice to the first hook call.
 */
package com.quavolin.mixin.client.voxy;

import com.quavolin.BloomMod;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "me.cortex.voxy.client.core.VoxyRenderSystem", remap = false)
public abstract class VoxyRenderSystemMixin {
    private static boolean shine$loggedVoxyCompat;

    /**
     * With require = 0, a missing renderOpaque target skips this hook instead of failing the
     * mixin.
     */
    @Inject(method = "renderOpaque", at = @At("HEAD"), require = 0)
    private void shine$disableBloomOutputsForVoxy(CallbackInfo ci) {
        // Draw only to color attachment 0 so Voxy terrain is not written to the bloom outputs.
        GL20.glDrawBuffers(GL30.GL_COLOR_ATTACHMENT0);
        if (!shine$loggedVoxyCompat) {
            BloomMod.LOGGER.debug("Shine Voxy compatibility active: Voxy distant terrain is excluded from bloom capture.");
            shine$loggedVoxyCompat = true;
        }
    }
}
