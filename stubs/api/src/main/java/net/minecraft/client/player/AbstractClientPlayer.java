// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
	protected AbstractClientPlayer(ClientLevel level) {
		super(EntityType.PLAYER, level);
	}

	private PlayerSkin skin = new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")), PlayerModelType.WIDE);
	private boolean scoping;

	public PlayerSkin getSkin() {
		return skin;
	}

	/**
	 * Always false here, since nothing sets it; the game answers true while a spyglass is in use.
	 */
	public boolean isScoping() {
		return scoping;
	}
}
