// Stand-in for Minecraft's SkyRenderState: what the sky is drawn with in a frame.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
	public int skyColor;
}
