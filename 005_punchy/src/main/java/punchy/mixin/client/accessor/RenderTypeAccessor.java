/*
 * Lets other code build a RenderType from a name and a RenderSetup through the class's private
 * create factory.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the otherwise-private {@link RenderType} factory. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    @Invoker("create")
    static RenderType punchy$create(String name, RenderSetup setup) {
        // Mixin replaces this body with the real call; the throw runs only if the mixin was not
        // applied.
        throw new AssertionError();
    }
}
