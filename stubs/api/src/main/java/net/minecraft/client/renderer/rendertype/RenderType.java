// Stand-in for Minecraft's RenderType: only what the mods call. A named way to draw, kept by name.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
	private final String name;

	protected RenderType(String name, RenderSetup setup) {
		this.name = name;
	}

	public static RenderType create(String name, RenderSetup setup) {
		return new RenderType(name, setup);
	}

	/** Draws the mesh in the game; here it is only closed. */
	public void draw(com.mojang.blaze3d.vertex.MeshData mesh) {
		mesh.close();
	}

	@Override
	public String toString() {
		return name;
	}
}
