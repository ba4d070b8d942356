/*
 * Forces a baked quad's shade flag to false whenever block shading is disabled in the config, and
 * otherwise leaves the vanilla value unchanged.
 */
package com.quavolin.mixin.client.shading;

import com.quavolin.client.shading.ShadingConfigManager;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BakedQuad.MaterialInfo.class)
public abstract class BakedQuadNoShadingMixin {
    @ModifyReturnValue(method = "shade()Z", at = @At("RETURN"))
    private boolean shine$applyBlockShadingToggle(boolean original) {
        // The AND means the toggle can only switch shading off, never turn it on for unshaded
        // quads.
        return original && ShadingConfigManager.blockShadingEnabled();
    }
}
