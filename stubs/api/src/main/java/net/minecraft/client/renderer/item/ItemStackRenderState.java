// Stand-in for Minecraft's ItemStackRenderState: only what the mods call. The layers an item is drawn with.
package net.minecraft.client.renderer.item;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3fc;

public class ItemStackRenderState {
	private LayerRenderState[] layers = new LayerRenderState[] {new LayerRenderState()};
	private int activeLayerCount;
	public ItemDisplayContext displayContext = ItemDisplayContext.NONE;

	public void clear() {
		activeLayerCount = 0;
		displayContext = ItemDisplayContext.NONE;
	}

	/** The next layer, made if needed; cleared for the caller to fill. */
	public LayerRenderState newLayer() {
		if (activeLayerCount == layers.length) {
			layers = Arrays.copyOf(layers, layers.length * 2);
		}
		LayerRenderState layer = layers[activeLayerCount];
		if (layer == null) {
			layer = new LayerRenderState();
			layers[activeLayerCount] = layer;
		}
		layer.clear();
		activeLayerCount++;
		return layer;
	}

	public enum FoilType {
		NONE,
		STANDARD,
		SPECIAL
	}

	/** One layer: its quads, tints and transform, or a special model. */
	public class LayerRenderState {
		private final List<BakedQuad> quads = new ArrayList<>();
		private final IntList tintLayers = new IntArrayList();
		private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
		private boolean usesBlockLight;
		private Material.Baked particleMaterial;
		private FoilType foilType = FoilType.NONE;
		private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
		private SpecialModelRenderer<Object> specialRenderer;
		private Object argumentForSpecialRendering;

		public void clear() {
			quads.clear();
			tintLayers.clear();
			itemTransform = ItemTransform.NO_TRANSFORM;
			foilType = FoilType.NONE;
			specialRenderer = null;
			argumentForSpecialRendering = null;
		}

		public void setItemTransform(ItemTransform transform) {
			itemTransform = transform;
		}

		public ItemTransform itemTransform() {
			return itemTransform;
		}

		public FoilType foilType() {
			return foilType;
		}

		public IntList tintLayers() {
			return tintLayers;
		}

		/** Hands this layer to a special renderer, with what it draws from. */
		@SuppressWarnings("unchecked")
		public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
			specialRenderer = (SpecialModelRenderer<Object>) renderer;
			argumentForSpecialRendering = argument;
		}
	}
}
