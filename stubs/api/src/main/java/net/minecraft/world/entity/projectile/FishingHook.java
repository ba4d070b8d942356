// Stand-in for Minecraft's FishingHook: only what the mods call.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;

public class FishingHook extends Entity {
	public FishingHook(EntityType<?> type, Level level) {
		super(type, level);
	}
}
