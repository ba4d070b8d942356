/*
 * Exercises two compatibility handlers directly by calling their private mixin methods through
 * reflection. The Chunks Fade In handler gets a shader name and a CallbackInfoReturnable already
 * holding the loaded source, and the test reads back whatever return value the handler leaves. The
 * Sodium handler gets a program builder, and the test checks the fragment output locations of the
 * program built from its result.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavolin.mixin.client.chunksfadein.ChunksFadeInShaderLoaderCompatMixin;
import com.quavolin.mixin.client.sodium.SodiumShaderChunkRendererMixin;
import java.lang.reflect.Method;
import java.util.Map;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Sodium and Chunks Fade In compatibility, from the handlers their mixins run (the GL calls are left out: no context).
class CompatTest {
    static final Identifier OPAQUE = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque.fsh");
    /**
     * An opaque terrain fragment shader with Shine's bloomColor and shineRimMaskColor outputs and
     * two uses of fadeFactor, the shape the handler is expected to rewrite.
     */
    static final String SHINE_OPAQUE_WITH_FADE = """
            out vec4 bloomColor;
            out vec4 shineRimMaskColor;
            float shine_decode_source_strength(float v) { return v; }
            void main() {
                float fogValue = max(1.0 - fadeFactor, total_fog_value(v_FragDistance.y, v_FragDistance.x, u_EnvironmentFog.x, u_EnvironmentFog.y, u_RenderFog.x, u_RenderFog.y));
                vec4 shineFoggedSource = _linearFog(shineSource, v_FragDistance, u_FogColor, u_EnvironmentFog, u_RenderFog, fadeFactor);
            }
            """;

    private static String loaded(Identifier name, String source) throws ReflectiveOperationException {
        Method handler = ChunksFadeInShaderLoaderCompatMixin.class.getDeclaredMethod("shine$stabilizeChunksFadeInBloom", Identifier.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // The callback is cancellable and already holds the source as its return value, as if
        // getShaderSource had returned it; the handler may replace that value.
        CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("getShaderSource", true, source);
        // The handler is static, so the receiver is null.
        handler.invoke(null, name, cir);
        return cir.getReturnValue();
    }

    @Test
    void chunksFadeInLosesItsFadeInTheShineTerrainShaderOnly() throws ReflectiveOperationException {
        String patched = loaded(OPAQUE, SHINE_OPAQUE_WITH_FADE);
        assertEquals(-1, patched.indexOf("fadeFactor"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of guard markers.
        assertEquals(1, patched.split("SHINE_CFI_BLOOM_GUARD", -1).length - 1);
        // Running the handler on its own output gives the same text back.
        assertEquals(patched, loaded(OPAQUE, patched));
        // Another shader, or one Shine has not changed, is left alone.
        assertEquals(SHINE_OPAQUE_WITH_FADE, loaded(Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_translucent.fsh"), SHINE_OPAQUE_WITH_FADE));
        // Uses fadeFactor but has none of Shine's outputs, so it must come back untouched.
        String plain = "void main() {\n    float f = fadeFactor;\n}\n";
        assertEquals(plain, loaded(OPAQUE, plain));
    }

    @Test
    void sodiumTerrainProgramsBindBloomAndRimMaskOutputs() throws ReflectiveOperationException {
        // An anonymous subclass gives an instance on which to invoke the handler.
        SodiumShaderChunkRendererMixin mixin = new SodiumShaderChunkRendererMixin() {
        };
        Method handler = SodiumShaderChunkRendererMixin.class.getDeclaredMethod("shine$bindBloomFragmentOutput", GlProgram.Builder.class, String.class, int.class);
        handler.setAccessible(true);
        // The handler receives the builder with fragColor at location 0 and returns a builder;
        // building that builder shows which outputs got bound.
        GlProgram program = ((GlProgram.Builder) handler.invoke(mixin, GlProgram.builder("terrain"), "fragColor", 0)).build();
        // fragColor keeps location 0, and the two Shine outputs follow at 1 and 2.
        assertEquals(Map.of("fragColor", 0, "bloomColor", 1, "shineRimMaskColor", 2), program.fragmentData());
    }
}
