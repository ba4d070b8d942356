/*
 * Lets other code read and overwrite the packed int skyColor held by SkyRenderState through
 * Mixin-generated getter and setter accessors.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SkyRenderState.class)
public interface SkyRenderStateAccessor {
    @Accessor("skyColor")
    int ambientfog$getSkyColor();

    @Accessor("skyColor")
    void ambientfog$setSkyColor(int color);
}
