// Stand-in for Minecraft's ModelFeatureRenderer: only what the mods call.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
	/** The block-breaking overlay drawn over a model. */
	public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
	}
}
