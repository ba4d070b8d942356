// Stand-in for Minecraft's MobBucketItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.material.Fluid;

public class MobBucketItem extends BucketItem {
	public MobBucketItem(EntityType<?> type, Fluid content, Properties properties) {
		super(content, properties);
	}
}
