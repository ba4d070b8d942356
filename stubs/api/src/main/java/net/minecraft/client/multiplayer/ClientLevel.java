// Stand-in for Minecraft's ClientLevel: the world as the client holds it, with the entities added to it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final List<Entity> entities = new ArrayList<>();

	public void addEntity(Entity entity) {
		entities.add(entity);
	}

	public Iterable<Entity> entitiesForRendering() {
		return entities;
	}

	/** Only draws the crack overlay in the game. */
	public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
	}
}
