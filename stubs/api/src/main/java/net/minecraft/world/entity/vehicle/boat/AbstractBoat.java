// Stand-in for Minecraft's AbstractBoat: only what the mods call.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

public abstract class AbstractBoat extends Entity {
	protected AbstractBoat(EntityType<?> type, Level level) {
		super(type, level);
	}
}
