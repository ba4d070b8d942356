// Stand-in for Minecraft's GlRenderPipeline: only what the mods call. A pipeline as the OpenGL backend holds it.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public record GlRenderPipeline(RenderPipeline info) {
}
