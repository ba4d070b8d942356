/*
 * Reads the private render layer list of a LivingEntityRenderer; because elements come back as
 * Object, callers cast each one to the layer type they expect.
 */
package punchy.mixin.client.accessor;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    /** Returned erased, as {@code List<Object>}. */
    @Accessor("layers")
    List<Object> punchy$getLayers();
}
