/*
 * Gives a setter for the chest render state's open value, so callers can choose how far the lid is
 * drawn open.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.blockentity.state.ChestRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChestRenderState.class)
public interface ChestRenderStateAccessor {
    @Accessor("open")
    void punchy$setOpen(float open);
}
