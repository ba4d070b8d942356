// Stand-in for Minecraft's AbstractHorse: only what the mods call.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.LivingEntity;

public abstract class AbstractHorse extends LivingEntity {
	protected AbstractHorse(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}
}
