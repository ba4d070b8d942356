// Stand-in for Minecraft's LocalPlayer: the player this client plays.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
	/** The profile name the player signed in with. */
	public String profileName = "Player";

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	/** Drops the main-hand item (the whole stack when asked; stacks here hold one); false when the hand is empty. */
	public boolean drop(boolean fullStack) {
		if (getMainHandItem().isEmpty()) {
			return false;
		}
		setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
		return true;
	}

	public net.minecraft.network.chat.Component getName() {
		return net.minecraft.network.chat.Component.literal(profileName);
	}
}
