/*
 * Exposes the GL render pass's private pipeline field so other code can read its GlRenderPipeline.
 */
package com.quavolin.mixin.client.accessor;

import com.mojang.blaze3d.opengl.GlRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public interface GlRenderPassAccessor {
    @Accessor("pipeline")
    GlRenderPipeline shine$getPipeline();
}
