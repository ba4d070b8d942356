// Stand-in for Minecraft's MultiPlayerGameMode: only what the mods call.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
	private boolean spectator;

	public boolean isSpectator() {
		return spectator;
	}

	public void setSpectator(boolean spectator) {
		this.spectator = spectator;
	}

	/** The player attacks that entity: the game sends it to the server, which there is none of here. */
	public void attack(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {
	}
}
