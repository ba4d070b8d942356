/*
 * Reads the held stacks and hand heights that ItemInHandRenderer tracks for the first-person
 * hands; every member is a getter, so nothing here changes the renderer.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererAccessor {
    @Accessor("mainHandItem")
    ItemStack punchy$getMainHandItem();

    @Accessor("offHandItem")
    ItemStack punchy$getOffHandItem();

    /**
     * Current main-hand height; with the previous value below, a caller can interpolate between
     * the two by partial tick.
     */
    @Accessor("mainHandHeight")
    float punchy$getMainHandHeight();

    /**
     * oMainHandHeight is the previous value; the off hand has the same pair below.
     */
    @Accessor("oMainHandHeight")
    float punchy$getOldMainHandHeight();

    @Accessor("offHandHeight")
    float punchy$getOffHandHeight();

    @Accessor("oOffHandHeight")
    float punchy$getOldOffHandHeight();
}
