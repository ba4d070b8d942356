// Stand-in for Minecraft's FishingHookRenderer: only what the mods call.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.world.entity.projectile.FishingHook;

public class FishingHookRenderer extends EntityRenderer<FishingHook, FishingHookRenderState> {
	/** Where the line leaves the player's hand; here the player's eyes, as there is no arm to hold it. */
	public net.minecraft.world.phys.Vec3 getPlayerHandPos(net.minecraft.world.entity.player.Player player, float handAngle, float partialTick) {
		return player.getEyePosition(partialTick);
	}

	@Override
	public FishingHookRenderState createRenderState() {
		return new FishingHookRenderState();
	}
}
