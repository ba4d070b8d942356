/*
 * Turns block and entity shading off once through the config screen, then calls the two shading
 * mixins' handlers by reflection. The block-quad handler must return false for a quad's shade flag
 * whatever it is given. The GLSL import handler gets a wrapped import operation and must rewrite
 * the light function only for a source that calls it, and only when its boolean argument is false.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.quavolin.client.config.ShineConfigScreen;
import com.quavolin.client.resource.ShineResourceDefaults;
import com.quavolin.client.shading.ShaderPreprocessor;
import com.quavolin.mixin.client.shading.BakedQuadNoShadingMixin;
import com.quavolin.mixin.client.shading.GlslPreprocessorNoShadingMixin;
import java.lang.reflect.Method;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The shading switches, followed into the handlers the block-quad and GLSL-import mixins run.
class ShadingTest {
    @TempDir
    static Path gameDir;
    /**
     * The body scales the colour by 0.6, so the absence of 0.6 in a result shows the import was
     * rewritten.
     */
    static final String LIGHT_GLSL = """
            vec4 minecraft_mix_light(vec3 lightDir0, vec3 lightDir1, vec3 normal, vec4 color) {
                return color * 0.6;
            }
            """;

    @BeforeAll
    static void switchBlockAndEntityShadingOff() {
        ShineHost.start(gameDir);
        // Opens the screen with no parent and then clicks through it by label.
        ShineHost.CLIENT.setScreen(ShineConfigScreen.create(null));
        ShineHost.click("Shading Settings");
        ShineHost.click("Block Shading: ON");
        ShineHost.click("Entity Shading: ON");
        // Read before Done, so the single resource reload that Done triggers can be counted.
        long defaultsVersion = ShineResourceDefaults.version();
        ShineHost.click("gui.done");
        // Entity shading lives in the compiled shaders: the change reloads the resources, which compiles them again.
        assertEquals(defaultsVersion + 1, ShineResourceDefaults.version());
    }

    private static Object call(Object mixin, String name, Object... args) throws ReflectiveOperationException {
        // Searches the superclass because the mixin instances are anonymous subclasses. The first
        // method with the name wins, so overloads are not told apart.
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void quadsLoseTheirDirectionalShade() throws ReflectiveOperationException {
        BakedQuadNoShadingMixin mixin = new BakedQuadNoShadingMixin() {
        };
        // A shaded and an unshaded quad both come back unshaded while block shading is off.
        assertFalse((Boolean) call(mixin, "shine$applyBlockShadingToggle", true));
        assertFalse((Boolean) call(mixin, "shine$applyBlockShadingToggle", false));
    }

    @Test
    void theLightImportOfEntityShadersReturnsTheColourUnshaded() throws ReflectiveOperationException {
        // As the shader manager's preprocessor, which Shine's other mixin gives the conditional preprocessor.
        GlslPreprocessorNoShadingMixin mixin = new GlslPreprocessorNoShadingMixin() {
            @Override
            public ShaderPreprocessor shine$getShaderPreprocessor() {
                return ShaderPreprocessor.CONDITIONAL;
            }
        };
        // The original import call it wraps: it ignores its arguments and returns the shaded light
        // file.
        Operation<String> applyImport = args -> LIGHT_GLSL;
        String entityShader = "#moj_import <minecraft:light.glsl>\nvoid main() { c = minecraft_mix_light(a, b, n, c); }";
        // The arguments are a null preprocessor, false, the import name, the wrapped operation and
        // a source that calls minecraft_mix_light; the body comes back returning the colour as is.
        String imported = (String) call(mixin, "shine$applyEntityShadingToggle", (GlslPreprocessor) null, false, "minecraft:light.glsl", applyImport, entityShader);
        assertTrue(imported.contains("return color;") && !imported.contains("0.6"));
        // A source that never calls the light function gets the import unchanged.
        assertEquals(LIGHT_GLSL, call(mixin, "shine$applyEntityShadingToggle", (GlslPreprocessor) null, false, "minecraft:light.glsl", applyImport, "void main() { }"));
        // With the boolean set to true, the import is also returned unchanged.
        assertEquals(LIGHT_GLSL, call(mixin, "shine$applyEntityShadingToggle", (GlslPreprocessor) null, true, "minecraft:light.glsl", applyImport, entityShader));
    }
}
