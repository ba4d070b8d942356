package punchy.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.RenderPipelines;

/**
 * Reaches the non-public parts of vanilla's {@link RenderPipelines}: its pipeline registration and shared snippets.
 */
public final class RenderPipelinesBridge {
    private RenderPipelinesBridge() {
    }

    /** Registers the pipeline with vanilla's pipeline list, as RenderPipelines does for its own; returns it. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        try {
            Method register = RenderPipelines.class.getDeclaredMethod("register", RenderPipeline.class);
            register.setAccessible(true);
            return (RenderPipeline) register.invoke(null, pipeline);
        } catch (ReflectiveOperationException e) {
            return pipeline;
        }
    }

    public static RenderPipeline.Snippet getMatricesFogLightDirSnippet() {
        try {
            Field field = RenderPipelines.class.getDeclaredField("MATRICES_FOG_LIGHT_DIR_SNIPPET");
            field.setAccessible(true);
            return (RenderPipeline.Snippet) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET is missing", e);
        }
    }
}
