// Stand-in for Minecraft's LevelRenderState: only what the mods call. What one frame of the world draws.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
}
