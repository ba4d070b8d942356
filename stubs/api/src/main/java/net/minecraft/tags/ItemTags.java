// Stand-in for Minecraft's ItemTags: the item tags the mods name.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * No registry is kept, so SWORDS equals any tag named swords from another registry; Minecraft's
 * keys also compare the registry.
 */
public final class ItemTags {
	public static final TagKey<Item> SWORDS = new TagKey<>(Identifier.withDefaultNamespace("swords"));
	public static final TagKey<Item> AXES = new TagKey<>(Identifier.withDefaultNamespace("axes"));
	public static final TagKey<Item> PICKAXES = new TagKey<>(Identifier.withDefaultNamespace("pickaxes"));
	public static final TagKey<Item> SHOVELS = new TagKey<>(Identifier.withDefaultNamespace("shovels"));
	public static final TagKey<Item> HOES = new TagKey<>(Identifier.withDefaultNamespace("hoes"));

	private ItemTags() {
	}
}
