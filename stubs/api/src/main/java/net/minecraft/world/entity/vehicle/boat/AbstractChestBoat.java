// Stand-in for Minecraft's AbstractChestBoat: only what the mods call.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestBoat extends AbstractBoat {
	protected AbstractChestBoat(EntityType<?> type, Level level) {
		super(type, level);
	}
}
