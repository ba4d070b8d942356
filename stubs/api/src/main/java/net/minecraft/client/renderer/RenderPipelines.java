// Stand-in for Minecraft's RenderPipelines: only what the mods call (some by reflection). Pipelines registered are kept.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
	private static final List<RenderPipeline> REGISTERED = new ArrayList<>();
	private static final RenderPipeline.Snippet PARTICLE_SNIPPET = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/particle")).buildSnippet();
	private static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/matrices_fog_light_dir")).buildSnippet();
	/**
	 * This stub defines a single pipeline, GUI_TEXTURED, of the many the game's class holds.
	 */
	public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build());

	private RenderPipelines() {
	}

	private static RenderPipeline register(RenderPipeline pipeline) {
		REGISTERED.add(pipeline);
		return pipeline;
	}
}
