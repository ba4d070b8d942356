/*
 * Mixin applies this interface to AbstractBoatRenderer, so a boat renderer cast to it exposes
 * these members.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the otherwise-private model and texture of vanilla's boat renderer.
 */
@Mixin(AbstractBoatRenderer.class)
public interface AbstractBoatRendererAccessor {
    /**
     * Calls the renderer's model() method instead of reading a field.
     */
    @Invoker("model")
    EntityModel<BoatRenderState> punchy$invokeModel();

    /**
     * Reads the texture field directly.
     */
    @Accessor("texture")
    Identifier punchy$getTexture();
}
