/*
 * Rewrites a creature bucket's item render state so that each non-empty layer is drawn by
 * AxolotlBucketRenderer as a special model. apply returns early for any stack that
 * ToolKindResolver does not classify as CREATURE_BUCKET. It then walks the active layers through
 * accessors, copying each layer's foil type, tint layers and quads into a LayerData together with
 * the hand, the display context and whether physics run.
 */
package punchy.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * Turns the layers of a creature bucket (axolotl, fish, tadpole) into {@link AxolotlBucketRenderer} models, so the
 * creature sways in the bucket. Physics runs in first person unless native item physics are off.
 */
public final class CreatureBucketAnimator {
    private CreatureBucketAnimator() {
    }

    public static void apply(ItemStack stack, ItemStackRenderState state, InteractionHand hand, ItemDisplayContext context) {
        if (ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                != VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET) {
            return;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // Physics needs both a first-person context, for either hand, and native item physics left
        // on in config. Third-person and other contexts always get false.
        boolean enablePhysics = firstPerson && !PunchyConfig.disableNativeItemPhysics();
        // Bounded by the state's active layer count, not by the array length.
        for (int i = 0; i < accessor.punchy$getActiveLayerCount(); i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            ItemStackRenderStateLayerAccessor layerAccessor = (ItemStackRenderStateLayerAccessor) layer;
            List<BakedQuad> quads = layerAccessor.punchy$getQuads();
            // A layer without quads has nothing to draw and keeps its existing setup.
            if (quads.isEmpty()) {
                continue;
            }
            // The quads are copied into a new list, so the layer data holds its own list rather
            // than the layer's.
            AxolotlBucketRenderer.LayerData data = new AxolotlBucketRenderer.LayerData(hand, context,
                    layerAccessor.punchy$getFoilType(), layerAccessor.punchy$getTintLayers().toIntArray(),
                    new ArrayList<>(quads), enablePhysics);
            layer.setupSpecialModel(AxolotlBucketRenderer.INSTANCE, data);
        }
    }
}
