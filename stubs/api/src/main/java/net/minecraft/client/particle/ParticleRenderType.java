// Stand-in for Minecraft's ParticleRenderType: only what the mods call.
package net.minecraft.client.particle;

public record ParticleRenderType(String name) {
	public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS");
}
