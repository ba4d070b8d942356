// Stand-in for Minecraft's SubmitNodeCollector: where the renderer queues what it draws; nothing is drawn here.
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Quaternionf;


public interface SubmitNodeCollector {
	/** The queue for what is drawn in that order; one queue here. */
	default SubmitNodeCollector order(int order) {
		return this;
	}

	/**
	 * Default submit methods have empty bodies, so a CustomGeometryRenderer passed here is never
	 * called; in the game the collector queues it and calls it later to write vertices.
	 */
	default void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
	}

	default void submitModel(Model model, Object state, PoseStack poseStack, Identifier texture, int light, int overlay, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumbling) {
	}

	default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay, TextureAtlasSprite sprite) {
	}

	default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay, TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int tintColor, ModelFeatureRenderer.CrumblingOverlay crumbling, int outlineColor) {
	}

	default void submitItem(PoseStack poseStack, ItemDisplayContext context, int light, int overlay, int outlineColor, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType) {
	}

	default void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation) {
	}

	/** Writes the vertices of custom geometry for that pose. */
	@FunctionalInterface
	interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}
}
