// Stand-in for Minecraft's GameRenderer: only what the mods call. Its camera and lightmap.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private GpuTextureView lightmap;

	/** Sways the view with the player's walk when view bobbing is on; nothing is drawn here, so it moves nothing. */
	public void bobView(com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
	}

	public Camera getMainCamera() {
		return mainCamera;
	}

	public GpuTextureView lightmap() {
		if (lightmap == null) {
			GpuTexture texture = RenderSystem.getDevice().createTexture(() -> "Lightmap", 15, TextureFormat.RGBA8, 16, 16, 1, 1);
			lightmap = RenderSystem.getDevice().createTextureView(texture);
		}
		return lightmap;
	}
}
