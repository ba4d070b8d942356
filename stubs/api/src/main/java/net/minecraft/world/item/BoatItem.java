// Stand-in for Minecraft's BoatItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class BoatItem extends Item {
	private final EntityType<?> entityType;

	public BoatItem(EntityType<?> entityType, Properties properties) {
		super(properties);
		this.entityType = entityType;
	}
}
