// Stand-in for Minecraft's DataComponents: the item components the mods read, registered under their game ids.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
	public static final DataComponentType<Integer> DAMAGE = register("damage");
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
	public static final DataComponentType<Integer> CUSTOM_MODEL_DATA = register("custom_model_data");
	public static final DataComponentType<Consumable> CONSUMABLE = register("consumable");
	public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable");
	public static final DataComponentType<ArmorTrim> TRIM = register("trim");
	public static final DataComponentType<MapId> MAP_ID = register("map_id");
	public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles");
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
	public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");
	public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon");
	public static final DataComponentType<Axolotl.Variant> AXOLOTL_VARIANT = register("axolotl/variant");

	private DataComponents() {
	}

	/**
	 * Each type is registered bare under its game id, unlike the game, whose types are built with
	 * codecs for saving and for the network.
	 */
	private static <T> DataComponentType<T> register(String id) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(id), new DataComponentType<T>());
	}
}
