// Stand-in for Fabric API's LevelRenderContext: only what the mods call. What a level-render listener is handed.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
	LevelRenderState levelState();

	PoseStack poseStack();

	/** Where listeners queue what they draw; nothing is drawn here. */
	default net.minecraft.client.renderer.SubmitNodeCollector submitNodeCollector() {
		return new net.minecraft.client.renderer.SubmitNodeCollector() {
		};
	}
}
