// Stand-in for Minecraft's SpyglassItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class SpyglassItem extends Item {
	public SpyglassItem(Properties properties) {
		super(properties);
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.SPYGLASS;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 1200;
	}
}
