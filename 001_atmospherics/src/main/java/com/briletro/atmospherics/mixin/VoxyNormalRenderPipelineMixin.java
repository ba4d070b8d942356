/*
 * Redirects the first environmentalEnd() read in Voxy's render pipeline finish step to
 * Float.MAX_VALUE, so fog never hides LOD geometry; @Pseudo lets the mixin load even when Voxy is
 * absent.
 */
package com.briletro.atmospherics.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps Voxy LOD chunks visible by making the environmental fog end seen by Voxy's
 * NormalRenderPipeline effectively infinite.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.NormalRenderPipeline", remap = false)
public abstract class VoxyNormalRenderPipelineMixin {
    /**
     * ordinal = 0 limits the redirect to the first call in finish, so any later reads keep the
     * real fog end.
     */
    @Redirect(
            method = "finish",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/util/FogParameters;environmentalEnd()F",
                    ordinal = 0
            )
    )
    private float ambientfog$keepVoxyChunksVisible(@Coerce Object fogParameters) {
        // The fog parameters are ignored, and any distance falls short of this fog end.
        return Float.MAX_VALUE;
    }
}
