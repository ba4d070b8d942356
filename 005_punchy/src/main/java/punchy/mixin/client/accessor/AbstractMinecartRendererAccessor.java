/*
 * Lets code outside the minecart renderer submit a cart's carried block with a pose stack,
 * collector and light of its own choosing; Mixin writes the call at load time.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.AbstractMinecartRenderer;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the minecart renderer's contents (the block a cart carries). */
@Mixin(AbstractMinecartRenderer.class)
public interface AbstractMinecartRendererAccessor {
    /**
     * All five arguments pass unchanged to the renderer's own method; the light given here
     * replaces the one the renderer would normally use.
     */
    @Invoker("submitMinecartContents")
    void punchy$submitMinecartContents(MinecartRenderState state, BlockModelRenderState blockModel, PoseStack poseStack,
                                       SubmitNodeCollector queue, int light);
}
