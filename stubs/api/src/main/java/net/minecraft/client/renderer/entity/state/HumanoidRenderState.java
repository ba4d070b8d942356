// Stand-in for Minecraft's HumanoidRenderState: only what the mods call.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends EntityRenderState {
	public ItemStack chestEquipment = ItemStack.EMPTY;
	public boolean isBaby;
}
