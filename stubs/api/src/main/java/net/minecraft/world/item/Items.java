// Stand-in for Minecraft's Items: the items the mods name, registered under their game ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
	public static final Item AIR = register("air", new Item());
	public static final Item ARMOR_STAND = register("armor_stand", new Item());

	private Items() {
	}

	private static Item register(String id, Item item) {
		return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
	}
}
