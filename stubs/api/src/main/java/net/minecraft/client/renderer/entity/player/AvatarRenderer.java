// Stand-in for Minecraft's AvatarRenderer: only what the mods call. Draws a player.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderer<T extends AbstractClientPlayer> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
	public AvatarRenderer(PlayerModel model) {
		super(model);
	}

	@Override
	public AvatarRenderState createRenderState() {
		return new AvatarRenderState();
	}

	@Override
	public void extractRenderState(T player, AvatarRenderState state, float partialTick) {
		super.extractRenderState(player, state, partialTick);
		state.skin = player.getSkin();
		// Always empty in this stub, unlike Minecraft, which copies the item worn on the chest.
		state.chestEquipment = ItemStack.EMPTY;
	}

	public Identifier getTextureLocation(AvatarRenderState state) {
		return state.skin == null ? DefaultPlayerSkin.getDefaultTexture() : state.skin.body().id();
	}
}
