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
        if (stack == null || stack.isEmpty() || state == null) {
            return;
        }
        if (ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT)
                != VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET) {
            return;
        }
        if (!((Object) state instanceof ItemStackRenderStateAccessor accessor)) {
            return;
        }
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return;
        }
        boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        boolean enablePhysics = firstPerson && !PunchyConfig.disableNativeItemPhysics();
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (!((Object) layer instanceof ItemStackRenderStateLayerAccessor layerAccessor)) {
                continue;
            }
            List<BakedQuad> quads = layerAccessor.punchy$getQuads();
            if (quads == null || quads.isEmpty()) {
                continue;
            }
            int[] tints = layerAccessor.punchy$getTintLayers() == null
                    ? new int[0]
                    : layerAccessor.punchy$getTintLayers().toIntArray();
            AxolotlBucketRenderer.LayerData data = new AxolotlBucketRenderer.LayerData(
                    hand,
                    context,
                    layerAccessor.punchy$getFoilType(),
                    tints,
                    new ArrayList<>(quads),
                    enablePhysics
            );
            layer.setupSpecialModel(AxolotlBucketRenderer.INSTANCE, data);
        }
    }
}
