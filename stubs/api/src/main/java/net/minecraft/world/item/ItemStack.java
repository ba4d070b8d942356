// Stand-in for Minecraft's ItemStack: one item, or none, with its components.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * There is no count, so isEmpty tests only for air, unlike Minecraft, where a count of zero or
 * less also makes a stack empty.
 */
public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(Items.AIR);

	private final Item item;
	private final DataComponentMap components;

	public ItemStack(Item item) {
		this.item = item;
		this.components = item.components().copy();
	}

	private ItemStack(Item item, DataComponentMap components) {
		this.item = item;
		this.components = components.copy();
	}

	public Item getItem() {
		return item;
	}

	public boolean isEmpty() {
		return item == Items.AIR;
	}

	public boolean is(Item other) {
		return item == other;
	}

	public boolean is(TagKey<Item> tag) {
		return item.isIn(tag);
	}

	public ItemStack copy() {
		return isEmpty() ? EMPTY : new ItemStack(item, components);
	}

	public DataComponentMap getComponents() {
		return components;
	}

	public <T> T get(DataComponentType<? extends T> type) {
		return components.get(type);
	}

	public boolean has(DataComponentType<?> type) {
		return components.has(type);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		components.set(type, value);
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return a.item == b.item && a.components.equals(b.components);
	}

	/** The custom name where one is set, else the item's name key. */
	public Component getHoverName() {
		Component name = get(DataComponents.CUSTOM_NAME);
		return name != null ? name : Component.translatable(item.getDescriptionId());
	}

	public ItemUseAnimation getUseAnimation() {
		return item.getUseAnimation(this);
	}

	public int getUseDuration(LivingEntity entity) {
		return item.getUseDuration(this, entity);
	}

	/** The enchantment glint: shown while the stack carries enchantments. */
	public boolean hasFoil() {
		// Unlike Minecraft, no glint override component is checked first.
		ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
		return enchantments != null && !enchantments.isEmpty();
	}

	@Override
	public String toString() {
		return item.toString();
	}
}
