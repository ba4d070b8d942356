/*
 * Wraps each import resolution in processImports so the text of minecraft:light.glsl can be
 * rewritten while entity shading is disabled. The preprocessor comes from the
 * GetShaderPreprocessor interface, which this abstract class leaves to its subclasses; a null
 * result keeps the vanilla import.
 */
package com.quavolin.mixin.client.shading;

import com.quavolin.client.shading.ShaderPreprocessor;
import com.quavolin.client.shading.ShadingConfigManager;
import com.quavolin.client.shading.extension.GetShaderPreprocessor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GlslPreprocessor.class)
public abstract class GlslPreprocessorNoShadingMixin implements GetShaderPreprocessor {
    @WrapOperation(
            method = "processImports",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/preprocessor/GlslPreprocessor;applyImport(ZLjava/lang/String;)Ljava/lang/String;"))
    private String shine$applyEntityShadingToggle(
            GlslPreprocessor self,
            boolean quotesUsed,
            String file,
            Operation<String> operation,
            @Local(ordinal = 0, argsOnly = true) String source) {
        String original = operation.call(self, quotesUsed, file);
        // Only unquoted imports of exactly minecraft:light.glsl change, and only while entity
        // shading is off; every other import returns the vanilla text.
        if (ShadingConfigManager.entityShadingEnabled() || quotesUsed || !"minecraft:light.glsl".equals(file)) return original;

        ShaderPreprocessor preprocessor = shine$getShaderPreprocessor();
        // source is the whole shader text given to processImports, so the import is rewritten only
        // when that shader contains every keyword the preprocessor checks for.
        if (preprocessor != null && preprocessor.containsAllKeywords(source)) {
            return preprocessor.process(original);
        }

        return original;
    }
}
