// Stand-in for Minecraft's FishingHookRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class FishingHookRenderState extends EntityRenderState {
	public Vec3 lineOriginOffset = Vec3.ZERO;
}
