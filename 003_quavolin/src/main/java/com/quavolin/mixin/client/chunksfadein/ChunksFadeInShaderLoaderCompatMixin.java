package com.quavolin.mixin.client.chunksfadein;

import com.quavolin.BloomMod;

import net.caffeinemc.mods.sodium.client.gl.shader.ShaderLoader;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Совместимость с "Chunks Fade In": в исходнике Sodium opaque terrain shader убираем влияние fadeFactor
 * на fog и на bloom-источник, а выходы bloomColor/shineRimMaskColor обнуляем в начале main().
 */
@Mixin(value = ShaderLoader.class, remap = false, priority = 500)
public abstract class ChunksFadeInShaderLoaderCompatMixin {
    private static boolean shine$loggedCompat;

    @Inject(
            method = "getShaderSource",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            order = 2000
    )
    private static void shine$stabilizeChunksFadeInBloom(Identifier name, CallbackInfoReturnable<String> cir) {
        String shader = cir.getReturnValue();
        if (shader == null
                || !"sodium".equals(name.getNamespace())
                || !"blocks/block_layer_opaque.fsh".equals(name.getPath())) {
            return;
        }

        String patched = shader.replace("\r\n", "\n");

        // Safety guard: этот компат нужен только когда уже имеется Shine-модификация terrain shader.
        if (!patched.contains("bloomColor") || !patched.contains("shine_decode_source_strength")) {
            return;
        }

        // Chunks Fade In делает fog как max(1.0 - fadeFactor, fog); оставляем только обычный fog.
        patched = patched.replace(
                "float fogValue = max(1.0 - fadeFactor, total_fog_value(v_FragDistance.y, v_FragDistance.x, u_EnvironmentFog.x, u_EnvironmentFog.y, u_RenderFog.x, u_RenderFog.y));",
                "float fogValue = total_fog_value(v_FragDistance.y, v_FragDistance.x, u_EnvironmentFog.x, u_EnvironmentFog.y, u_RenderFog.x, u_RenderFog.y);");

        // Bloom-источник туманится без fadeFactor.
        patched = patched.replace(
                "vec4 shineFoggedSource = _linearFog(shineSource, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);",
                "vec4 shineFoggedSource = _linearFog(shineSource, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, 1.0);");

        patched = shine$guardBloomOutputs(patched);
        if (patched.equals(shader)) {
            return;
        }

        cir.setReturnValue(patched);
        if (!shine$loggedCompat) {
            BloomMod.LOGGER.debug("Shine Chunks Fade In compatibility active: Sodium terrain bloom output is isolated from chunk fade fog.");
            shine$loggedCompat = true;
        }
    }

    private static String shine$guardBloomOutputs(String shader) {
        if (shader.contains("SHINE_CFI_BLOOM_GUARD")) {
            return shader;
        }

        // Обнуляем выходы сразу в начале main(), чтобы они были записаны на любом пути выполнения.
        return shader.replace(
                "void main() {\n",
                "void main() {\n"
                        + "    // SHINE_CFI_BLOOM_GUARD\n"
                        + "    bloomColor = vec4(0.0);\n"
                        + "    shineRimMaskColor = vec4(0.0);\n");
    }
}
