// Stand-in for Minecraft's FishingHookRenderer: only what the mods call.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.world.entity.projectile.FishingHook;

public class FishingHookRenderer extends EntityRenderer<FishingHook, FishingHookRenderState> {
	@Override
	public FishingHookRenderState createRenderState() {
		return new FishingHookRenderState();
	}
}
