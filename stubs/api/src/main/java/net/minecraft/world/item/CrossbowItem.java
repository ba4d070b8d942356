// Stand-in for Minecraft's CrossbowItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
	public CrossbowItem(Properties properties) {
		super(properties);
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.CROSSBOW;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 72000;
	}

	/** Loaded: it carries charged projectiles. */
	public static boolean isCharged(ItemStack stack) {
		ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
		return projectiles != null && !projectiles.isEmpty();
	}
}
