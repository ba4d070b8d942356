// Stand-in for Minecraft's SkyRenderer: only what the mods' mixins target. Nothing is drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.MoonPhase;

public class SkyRenderer implements AutoCloseable {
	private TextureAtlas celestialsAtlas;
	private GpuBuffer starBuffer;
	private int starIndexCount;

	/**
	 * Draws nothing in this stub, unlike Minecraft, which draws the sun, moon and stars.
	 */
	public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, float moonAngle, float starAngle, MoonPhase moonPhase, float rainLevel, float starBrightness) {
	}

	private void renderStars(float color, PoseStack poseStack) {
	}

	private void renderMoon(MoonPhase moonPhase, float alpha, PoseStack poseStack) {
	}

	private GpuBuffer buildStars() {
		return null;
	}

	@Override
	public void close() {
	}
}
