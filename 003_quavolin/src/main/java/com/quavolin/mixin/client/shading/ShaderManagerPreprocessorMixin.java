/*
 * Gives the shader manager's anonymous GLSL preprocessor the conditional shader preprocessor, so
 * the light.glsl rewrite has one to use.
 */
package com.quavolin.mixin.client.shading;

import com.quavolin.client.shading.ShaderPreprocessor;
import com.quavolin.client.shading.extension.GetShaderPreprocessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.renderer.ShaderManager$1")
public abstract class ShaderManagerPreprocessorMixin implements GetShaderPreprocessor {
    @Override
    public ShaderPreprocessor shine$getShaderPreprocessor() {
        return ShaderPreprocessor.CONDITIONAL;
    }
}
