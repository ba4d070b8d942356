// Stand-in for Minecraft's Blocks: the blocks the mods name, registered under their game ids with the game's light and sounds.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Sets light and sound straight on each block's fields, where Minecraft sets them through block
 * properties.
 */
public final class Blocks {
	/**
	 * Plain blocks here, where Minecraft gives air, barrier and structure void their own block
	 * classes.
	 */
	public static final Block AIR = register("air", new Block());
	public static final Block BARRIER = register("barrier", new Block());
	public static final Block STRUCTURE_VOID = register("structure_void", new Block());
	public static final Block BLACK_CARPET = register("black_carpet", new CarpetBlock(), 0, SoundType.WOOL);
	public static final Block SLIME_BLOCK = register("slime_block", new Block(), 0, SoundType.SLIME_BLOCK);
	public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(), 0, SoundType.WOOD);
	public static final Block NOTE_BLOCK = register("note_block", new Block(), 0, SoundType.WOOD);
	public static final Block ANVIL = register("anvil", new Block(), 0, SoundType.ANVIL);
	public static final Block CHIPPED_ANVIL = register("chipped_anvil", new Block(), 0, SoundType.ANVIL);
	public static final Block DAMAGED_ANVIL = register("damaged_anvil", new Block(), 0, SoundType.ANVIL);
	public static final Block TORCH = register("torch", new TorchBlock(), 14, SoundType.WOOD);
	public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(), 14, SoundType.WOOD);
	public static final Block SOUL_TORCH = register("soul_torch", new TorchBlock(), 10, SoundType.WOOD);
	public static final Block SOUL_WALL_TORCH = register("soul_wall_torch", new WallTorchBlock(), 10, SoundType.WOOD);
	/**
	 * Light is a fixed number here, where Minecraft's redstone torch, campfire and redstone lamp
	 * give light only while lit.
	 */
	public static final Block REDSTONE_TORCH = register("redstone_torch", new RedstoneTorchBlock(), 7, SoundType.WOOD);
	public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new RedstoneWallTorchBlock(), 7, SoundType.WOOD);
	public static final Block LANTERN = register("lantern", new LanternBlock(), 15, SoundType.LANTERN);
	public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(), 10, SoundType.LANTERN);
	public static final Block GLOWSTONE = register("glowstone", new Block(), 15, SoundType.GLASS);
	public static final Block STONE = register("stone", new Block());
	/**
	 * Plain blocks, where Minecraft's sand and red sand are blocks that fall.
	 */
	public static final Block SAND = register("sand", new Block(), 0, SoundType.SAND);
	public static final Block RED_SAND = register("red_sand", new Block(), 0, SoundType.SAND);
	public static final Block DEAD_BUSH = register("dead_bush", new Block(), 0, SoundType.GRASS);
	public static final Block GRASS_BLOCK = register("grass_block", new Block(), 0, SoundType.GRASS);
	public static final Block CHEST = register("chest", new ChestBlock(), 0, SoundType.WOOD);
	public static final Block TRAPPED_CHEST = register("trapped_chest", new TrappedChestBlock(), 0, SoundType.WOOD);
	public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(), 7, SoundType.STONE);
	public static final Block TNT = register("tnt", new Block(), 0, SoundType.GRASS);
	public static final Block MUD = register("mud", new Block(), 0, SoundType.MUD);
	public static final Block PACKED_MUD = register("packed_mud", new Block(), 0, SoundType.PACKED_MUD);
	public static final Block MUD_BRICKS = register("mud_bricks", new Block(), 0, SoundType.MUD_BRICKS);
	public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(), 0, SoundType.MUDDY_MANGROVE_ROOTS);
	public static final Block CRAFTING_TABLE = register("crafting_table", new Block(), 0, SoundType.WOOD);
	public static final Block RED_WOOL = register("red_wool", new Block(), 0, SoundType.WOOL);
	public static final Block RED_CONCRETE = register("red_concrete", new Block());
	public static final Block BLUE_CONCRETE = register("blue_concrete", new Block());
	public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(), 0, SoundType.METAL);
	public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block(), 0, SoundType.GLASS);
	public static final Block OBSERVER = register("observer", new Block());
	public static final Block LEVER = register("lever", new LeverBlock());
	public static final Block DISPENSER = register("dispenser", new Block());
	public static final Block DROPPER = register("dropper", new Block());
	public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new Block(), 0, SoundType.WOOD);
	public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block());
	public static final Block TARGET = register("target", new Block(), 0, SoundType.GRASS);
	public static final Block HOPPER = register("hopper", new Block(), 0, SoundType.METAL);
	public static final Block PISTON = register("piston", new Block());
	public static final Block STICKY_PISTON = register("sticky_piston", new Block());
	public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(), 0, SoundType.COPPER);
	public static final Block POWERED_RAIL = register("powered_rail", new Block(), 0, SoundType.METAL);
	public static final Block DETECTOR_RAIL = register("detector_rail", new Block(), 0, SoundType.METAL);
	public static final Block ACTIVATOR_RAIL = register("activator_rail", new Block(), 0, SoundType.METAL);
	public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(), 1, SoundType.SCULK_SENSOR);
	public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new Block(), 1, SoundType.SCULK_SENSOR);
	public static final Block ENCHANTING_TABLE = register("enchanting_table", new Block(), 7, SoundType.STONE);
	public static final Block MAGMA_BLOCK = register("magma_block", new Block(), 3, SoundType.STONE);
	public static final Block CAMPFIRE = register("campfire", new Block(), 15, SoundType.WOOD);
	public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(), 10, SoundType.WOOD);
	public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock());
	public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(), 0, SoundType.WOOD);
	public static final Block RED_CARPET = register("red_carpet", new CarpetBlock(), 0, SoundType.WOOL);
	public static final Block RED_BED = register("red_bed", new BedBlock(), 0, SoundType.WOOD);
	public static final Block REPEATER = register("repeater", new Block());
	public static final Block COMPARATOR = register("comparator", new Block());

	private Blocks() {
	}

	/** Registers a block with the light it gives off and its sounds. */
	private static Block register(String id, Block block, int light, SoundType sound) {
		block.lightEmission = light;
		block.soundType = sound;
		return register(id, block);
	}

	private static Block register(String id, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
	}
}
