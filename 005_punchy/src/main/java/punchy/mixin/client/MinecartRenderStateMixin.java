/*
 * Gives each minecart render state a light value through MinecartLightState, so code holding a
 * state can store a light on it and read it back later.
 */
package punchy.mixin.client;

import net.minecraft.client.renderer.entity.state.MinecartRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import punchy.client.render.MinecartLightState;

@Mixin(MinecartRenderState.class)
public class MinecartRenderStateMixin implements MinecartLightState {
    /**
     * Reads as -1 until punchy$setLight is first called.
     */
    @Unique private int punchy$light = -1;

    @Override
    public void punchy$setLight(int light) {
        this.punchy$light = light;
    }

    @Override
    public int punchy$getLight() {
        return this.punchy$light;
    }
}
