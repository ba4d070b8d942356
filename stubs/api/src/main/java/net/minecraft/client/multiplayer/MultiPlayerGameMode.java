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
}
