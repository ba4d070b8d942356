// Stand-in for Sodium's ShaderChunkRenderer: only what the mods call. Terrain passes begin and end; programs bind their fragment outputs.
package net.caffeinemc.mods.sodium.client.render.chunk;

import com.mojang.blaze3d.textures.GpuSampler;
import net.caffeinemc.mods.sodium.client.gl.shader.GlProgram;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

public abstract class ShaderChunkRenderer {
	protected TerrainRenderPass activePass;

	protected void begin(TerrainRenderPass pass, FogParameters fogParameters, GpuSampler mipSampler) {
		activePass = pass;
	}

	protected void end(TerrainRenderPass pass) {
		activePass = null;
	}

	/** Sodium's terrain programs write their colour to output 0. */
	protected GlProgram compileProgram(String name) {
		return GlProgram.builder(name).bindFragmentData("fragColor", 0).build();
	}
}
