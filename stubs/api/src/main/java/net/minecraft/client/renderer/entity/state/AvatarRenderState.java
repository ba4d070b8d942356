// Stand-in for Minecraft's AvatarRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
	public PlayerSkin skin;
}
