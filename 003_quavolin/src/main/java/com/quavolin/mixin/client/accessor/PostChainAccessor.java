/*
 * Exposes a post-processing chain's private pass list through a Mixin accessor interface so other
 * code can read it.
 */
package com.quavolin.mixin.client.accessor;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    /**
     * Mixin generates this getter, which returns the chain's passes field.
     */
    @Accessor("passes")
    List<PostPass> bloom$getPasses();
}
