/*
 * Mixin-generated getters let other code walk an item render state's layer array and read its
 * active layer count.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to the layers of an {@link ItemStackRenderState}. */
@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccessor {
    /**
     * The array itself comes back, so writes to its entries change the render state.
     */
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] punchy$getLayers();

    @Accessor("activeLayerCount")
    int punchy$getActiveLayerCount();
}
