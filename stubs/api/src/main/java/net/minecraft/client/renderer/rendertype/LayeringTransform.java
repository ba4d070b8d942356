// Stand-in for Minecraft's LayeringTransform: only what the mods call.
package net.minecraft.client.renderer.rendertype;

public final class LayeringTransform {
	public static final LayeringTransform NO_LAYERING = new LayeringTransform("no_layering");
	/**
	 * Names only; the game's layering also adjusts the model-view matrix.
	 */
	public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform("view_offset_z_layering");

	private final String name;

	private LayeringTransform(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
