/*
 * Gives other code read and write access to CloudRenderer's texture field, and read access to its
 * needsRebuild flag, through Mixin-generated accessors.
 */
package com.briletro.atmospherics.mixin.accessor;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CloudRenderer.class)
public interface CloudRendererAccessor {
    @Accessor("texture")
    CloudRenderer.TextureData ambientfog$getTexture();

    @Accessor("texture")
    void ambientfog$setTexture(CloudRenderer.TextureData texture);

    @Accessor("needsRebuild")
    boolean ambientfog$getNeedsRebuild();
}
