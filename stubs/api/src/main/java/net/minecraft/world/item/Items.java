// Stand-in for Minecraft's Items: the items the mods name, registered under their game ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Most entries are plain Item or BlockItem with at most a tag or one component, where Minecraft
 * gives many their own item classes and fuller components.
 */
public final class Items {
	public static final Item AIR = register("air", new Item());
	/**
	 * A plain item, where Minecraft's armor stand item places an armor stand entity.
	 */
	public static final Item ARMOR_STAND = register("armor_stand", new Item());
	/**
	 * Tools get only their tag here, with none of the tool, attack or durability components
	 * Minecraft's carry.
	 */
	public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().tag(ItemTags.SWORDS)));
	public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().tag(ItemTags.PICKAXES)));
	public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().tag(ItemTags.SWORDS)));
	public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().tag(ItemTags.AXES)));
	public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().tag(ItemTags.PICKAXES)));
	public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item(new Item.Properties().tag(ItemTags.SHOVELS)));
	public static final Item DIAMOND_HOE = register("diamond_hoe", new Item(new Item.Properties().tag(ItemTags.HOES)));
	public static final Item BOW = register("bow", new BowItem(new Item.Properties()));
	public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties()));
	public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties()));
	public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties()));
	public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties()));
	public static final Item SPYGLASS = register("spyglass", new SpyglassItem(new Item.Properties()));
	public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties()));
	public static final Item MACE = register("mace", new MaceItem(new Item.Properties()));
	public static final Item MINECART = register("minecart", new MinecartItem(EntityType.MINECART, new Item.Properties()));
	/**
	 * No entity type here, where Minecraft's oak boat item spawns an oak boat.
	 */
	public static final Item OAK_BOAT = register("oak_boat", new BoatItem(null, new Item.Properties()));
	/**
	 * Only the consumable component is set, where Minecraft's foods also carry a food component
	 * with nutrition and saturation.
	 */
	public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().component(DataComponents.CONSUMABLE, new Consumable(1.6F, ItemUseAnimation.EAT))));
	public static final Item BREAD = register("bread", new Item(new Item.Properties().component(DataComponents.CONSUMABLE, new Consumable(1.6F, ItemUseAnimation.EAT))));
	public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().component(DataComponents.CONSUMABLE, new Consumable(1.6F, ItemUseAnimation.DRINK))));
	public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties()));
	public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties()));
	/**
	 * No mob type here, where each of Minecraft's mob buckets names the mob it releases.
	 */
	public static final Item AXOLOTL_BUCKET = register("axolotl_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	public static final Item TROPICAL_FISH_BUCKET = register("tropical_fish_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	public static final Item PUFFERFISH_BUCKET = register("pufferfish_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	public static final Item COD_BUCKET = register("cod_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	public static final Item SALMON_BUCKET = register("salmon_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	public static final Item TADPOLE_BUCKET = register("tadpole_bucket", new MobBucketItem(null, Fluids.WATER, new Item.Properties()));
	/**
	 * A plain item, where in Minecraft bone meal grows plants it is used on.
	 */
	public static final Item BONE_MEAL = register("bone_meal", new Item());
	public static final Item ARROW = register("arrow", new Item());
	/**
	 * A plain item, where Minecraft's redstone item places redstone wire.
	 */
	public static final Item REDSTONE = register("redstone", new Item());
	public static final Item PAPER = register("paper", new Item());
	public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick", new Item());
	public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick", new Item());
	public static final Item ELYTRA = register("elytra", new Item());
	public static final Item SLIME_BALL = register("slime_ball", new Item());
	public static final Item MAGMA_CREAM = register("magma_cream", new Item());
	public static final Item BLAZE_ROD = register("blaze_rod", new Item());
	public static final Item BLAZE_POWDER = register("blaze_powder", new Item());
	public static final Item FIRE_CHARGE = register("fire_charge", new Item());
	/**
	 * Plain items here, where Minecraft's own item classes throw these on use.
	 */
	public static final Item SPLASH_POTION = register("splash_potion", new Item());
	public static final Item LINGERING_POTION = register("lingering_potion", new Item());
	public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item());
	public static final Item SNOWBALL = register("snowball", new Item());
	public static final Item EGG = register("egg", new Item());
	public static final Item ENDER_PEARL = register("ender_pearl", new Item());
	public static final Item ENDER_EYE = register("ender_eye", new Item());
	public static final Item GOAT_HORN = register("goat_horn", new Item());
	public static final Item STICK = register("stick", new Item());
	public static final Item STONE = register("stone", new BlockItem(Blocks.STONE));
	public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK));
	public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE));
	public static final Item RED_WOOL = register("red_wool", new BlockItem(Blocks.RED_WOOL));
	public static final Item RED_CONCRETE = register("red_concrete", new BlockItem(Blocks.RED_CONCRETE));
	public static final Item BLUE_CONCRETE = register("blue_concrete", new BlockItem(Blocks.BLUE_CONCRETE));
	public static final Item REDSTONE_BLOCK = register("redstone_block", new BlockItem(Blocks.REDSTONE_BLOCK));
	public static final Item REDSTONE_TORCH = register("redstone_torch", new BlockItem(Blocks.REDSTONE_TORCH));
	public static final Item REDSTONE_LAMP = register("redstone_lamp", new BlockItem(Blocks.REDSTONE_LAMP));
	public static final Item OBSERVER = register("observer", new BlockItem(Blocks.OBSERVER));
	public static final Item LEVER = register("lever", new BlockItem(Blocks.LEVER));
	public static final Item DISPENSER = register("dispenser", new BlockItem(Blocks.DISPENSER));
	public static final Item DROPPER = register("dropper", new BlockItem(Blocks.DROPPER));
	public static final Item NOTE_BLOCK = register("note_block", new BlockItem(Blocks.NOTE_BLOCK));
	public static final Item DAYLIGHT_DETECTOR = register("daylight_detector", new BlockItem(Blocks.DAYLIGHT_DETECTOR));
	public static final Item TRIPWIRE_HOOK = register("tripwire_hook", new BlockItem(Blocks.TRIPWIRE_HOOK));
	public static final Item TARGET = register("target", new BlockItem(Blocks.TARGET));
	public static final Item HOPPER = register("hopper", new BlockItem(Blocks.HOPPER));
	public static final Item PISTON = register("piston", new BlockItem(Blocks.PISTON));
	public static final Item STICKY_PISTON = register("sticky_piston", new BlockItem(Blocks.STICKY_PISTON));
	public static final Item LIGHTNING_ROD = register("lightning_rod", new BlockItem(Blocks.LIGHTNING_ROD));
	public static final Item POWERED_RAIL = register("powered_rail", new BlockItem(Blocks.POWERED_RAIL));
	public static final Item DETECTOR_RAIL = register("detector_rail", new BlockItem(Blocks.DETECTOR_RAIL));
	public static final Item ACTIVATOR_RAIL = register("activator_rail", new BlockItem(Blocks.ACTIVATOR_RAIL));
	public static final Item SCULK_SENSOR = register("sculk_sensor", new BlockItem(Blocks.SCULK_SENSOR));
	public static final Item CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new BlockItem(Blocks.CALIBRATED_SCULK_SENSOR));
	public static final Item SLIME_BLOCK = register("slime_block", new BlockItem(Blocks.SLIME_BLOCK));
	public static final Item ENCHANTING_TABLE = register("enchanting_table", new BlockItem(Blocks.ENCHANTING_TABLE));
	public static final Item MAGMA_BLOCK = register("magma_block", new BlockItem(Blocks.MAGMA_BLOCK));
	public static final Item CAMPFIRE = register("campfire", new BlockItem(Blocks.CAMPFIRE));
	public static final Item SOUL_CAMPFIRE = register("soul_campfire", new BlockItem(Blocks.SOUL_CAMPFIRE));
	public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH));
	public static final Item LANTERN = register("lantern", new BlockItem(Blocks.LANTERN));
	public static final Item SOUL_LANTERN = register("soul_lantern", new BlockItem(Blocks.SOUL_LANTERN));
	public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST));
	public static final Item STONE_PRESSURE_PLATE = register("stone_pressure_plate", new BlockItem(Blocks.STONE_PRESSURE_PLATE));
	public static final Item OAK_TRAPDOOR = register("oak_trapdoor", new BlockItem(Blocks.OAK_TRAPDOOR));
	public static final Item RED_CARPET = register("red_carpet", new BlockItem(Blocks.RED_CARPET));
	public static final Item RED_BED = register("red_bed", new BlockItem(Blocks.RED_BED));
	public static final Item REPEATER = register("repeater", new BlockItem(Blocks.REPEATER));
	public static final Item COMPARATOR = register("comparator", new BlockItem(Blocks.COMPARATOR));

	private Items() {
	}

	private static Item register(String id, Item item) {
		return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
	}
}
