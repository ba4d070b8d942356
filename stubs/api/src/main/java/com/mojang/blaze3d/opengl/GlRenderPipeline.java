// Stand-in for Minecraft's GlRenderPipeline: only what the mods call. A pipeline as the OpenGL backend holds it.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record GlRenderPipeline(RenderPipeline info, GlProgram program) {
	/** Nothing is compiled here (no GL context): the program's id is 0, no program. */
	public GlRenderPipeline(RenderPipeline info) {
		this(info, new GlProgram(0));
	}
}
