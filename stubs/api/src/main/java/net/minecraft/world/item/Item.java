// Stand-in for Minecraft's Item: a kind of item, registered under its id, with its default components and tags.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Consumable;

public class Item {
	private final DataComponentMap components;
	private final Set<TagKey<Item>> tags;

	public Item() {
		this(new Properties());
	}

	public Item(Properties properties) {
		this.components = properties.components.copy();
		// Tags are fixed when the item is made, while in Minecraft item tags come from loaded data
		// and change on reload.
		this.tags = Set.copyOf(properties.tags);
	}

	public DataComponentMap components() {
		return components;
	}

	public boolean isIn(TagKey<Item> tag) {
		return tags.contains(tag);
	}

	/** How the item is used: eating and drinking come from its consumable component. */
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		return consumable != null ? consumable.animation() : ItemUseAnimation.NONE;
	}

	/** Ticks one use lasts, 0 where the item isn't held in use. */
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		return consumable != null ? consumable.consumeTicks() : 0;
	}

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	@Override
	public String toString() {
		return BuiltInRegistries.ITEM.getKey(this).toString();
	}

	/** What an item is made with: its default components and the item tags it is in. */
	public static class Properties {
		private final DataComponentMap components = new DataComponentMap();
		private final Set<TagKey<Item>> tags = new HashSet<>();

		public <T> Properties component(DataComponentType<T> type, T value) {
			components.set(type, value);
			return this;
		}

		public Properties tag(TagKey<Item> tag) {
			tags.add(tag);
			return this;
		}
	}
}
