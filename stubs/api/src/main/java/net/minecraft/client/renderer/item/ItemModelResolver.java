// Stand-in for Minecraft's ItemModelResolver: only what the mods call. Fills an item's render state.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
	/** One plain layer for the stack, with its display context. */
	public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, ItemOwner owner, int seed) {
		state.clear();
		state.displayContext = context;
		if (!stack.isEmpty()) {
			state.newLayer();
		}
	}

	public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
		updateForTopItem(state, stack, context, entity == null ? null : entity.level(), entity, 0);
	}
}
