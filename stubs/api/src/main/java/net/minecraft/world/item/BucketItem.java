// Stand-in for Minecraft's BucketItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
	public BucketItem(Fluid content, Properties properties) {
		// The fluid is dropped here, while Minecraft's bucket keeps it as its content.
		super(properties);
	}
}
