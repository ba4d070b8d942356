// Stand-in for Minecraft's LocalPlayer: the player this client plays.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
	/** The profile name the player signed in with. */
	public String profileName = "Player";

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	public net.minecraft.network.chat.Component getName() {
		return net.minecraft.network.chat.Component.literal(profileName);
	}
}
