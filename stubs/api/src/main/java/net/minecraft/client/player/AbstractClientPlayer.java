// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public abstract class AbstractClientPlayer extends LivingEntity {
	protected AbstractClientPlayer(ClientLevel level) {
		super(EntityType.PLAYER, level);
	}
}
