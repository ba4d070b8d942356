// Stand-in for Minecraft's GameRenderer: only what the mods call, and the frame the host draws. Its camera and lightmap.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderer {
	private final Camera mainCamera = new Camera();
	private GpuTextureView lightmap;

	/** Sways the view with the player's walk when view bobbing is on; nothing is drawn here, so it moves nothing. */
	public void bobView(com.mojang.blaze3d.vertex.PoseStack poseStack, float partialTick) {
	}

	public Camera getMainCamera() {
		return mainCamera;
	}

	/** One frame of the world, as the game draws it (the host calls it): the camera at the player's eyes, then the level-render
	 * events in the game's order with a context over that frame. */
	public void renderLevel() {
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = client.player;
		RenderTarget main = client.getMainRenderTarget();
		float far = client.options.getEffectiveRenderDistance() * 16.0F;
		mainCamera.setup(player.getEyePosition(), player.getYRot(), player.getXRot(), (float) main.width / main.height, far);
		LevelRenderState state = new LevelRenderState();
		state.cameraRenderState.pos = mainCamera.position();
		state.cameraRenderState.depthFar = far;
		state.cameraRenderState.cullFrustum = mainCamera.getCapturedFrustum();
		PoseStack poseStack = new PoseStack();
		LevelRenderContext context = new LevelRenderContext() {
			@Override
			public LevelRenderState levelState() {
				return state;
			}

			@Override
			public PoseStack poseStack() {
				return poseStack;
			}
		};
		LevelRenderEvents.START_MAIN.invoker().startMain(() -> state);
		LevelRenderEvents.COLLECT_SUBMITS.invoker().render(context);
		LevelRenderEvents.END_MAIN.invoker().render(context);
	}

	public GpuTextureView lightmap() {
		if (lightmap == null) {
			GpuTexture texture = RenderSystem.getDevice().createTexture(() -> "Lightmap", 15, TextureFormat.RGBA8, 16, 16, 1, 1);
			lightmap = RenderSystem.getDevice().createTextureView(texture);
		}
		return lightmap;
	}
}
