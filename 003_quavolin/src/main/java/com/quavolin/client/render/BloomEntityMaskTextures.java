package com.quavolin.client.render;

/**
 * Entity bloom masks would follow the mask config. Shine keeps no entity mask textures yet, so a change of the masks
 * has nothing here to drop.
 */
public final class BloomEntityMaskTextures {
    private BloomEntityMaskTextures() {
    }

    public static void markDirty() {
    }
}
