/*
 * Runs the CONDITIONAL preprocessor over a small GLSL source and compares the result with the
 * expected text. Only the body of minecraft_mix_light is replaced, by a plain return of its
 * colour. The version line, the define and the wrapper that calls it must come out unchanged. A
 * source without that function must pass through exactly as it went in.
 */
package com.quavolin.client.shading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShaderPreprocessorTest {
    /**
     * The wrapper calls minecraft_mix_light by name, so the rewrite must replace only the
     * definition's body, not the call.
     */
    private static final String LIGHT_GLSL = """
            #version 150
            #define MINECRAFT_LIGHT_POWER (0.6)

            vec4 minecraft_mix_light(vec3 lightDir0, vec3 lightDir1, vec3 normal, vec4 color) {
                float light0 = max(0.0, dot(lightDir0, normal));
                if (light0 > 0.5) {
                    light0 = 0.5;
                }
                return vec4(color.rgb * light0, color.a);
            }

            vec4 shine_minecraft_mix_light(vec4 color) {
                return minecraft_mix_light(vec3(0.0), vec3(0.0), vec3(0.0), color);
            }
            """;

    @Test
    void theLightMixReturnsItsColourUnchangedAndNothingElseIsTouched() {
        String processed = ShaderPreprocessor.CONDITIONAL.process(LIGHT_GLSL);

        assertEquals("""
                #version 150
                #define MINECRAFT_LIGHT_POWER (0.6)

                vec4 minecraft_mix_light(vec3 lightDir0, vec3 lightDir1, vec3 normal, vec4 color) {
                    return color;
                }

                vec4 shine_minecraft_mix_light(vec4 color) {
                    return minecraft_mix_light(vec3(0.0), vec3(0.0), vec3(0.0), color);
                }
                """, processed);
        // A one-line function with no mix-light definition comes back identical.
        assertEquals("float f(float x) { return x; }", ShaderPreprocessor.CONDITIONAL.process("float f(float x) { return x; }"));
    }
}
