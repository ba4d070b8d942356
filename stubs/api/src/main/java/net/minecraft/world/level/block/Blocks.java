// Stand-in for Minecraft's Blocks: the blocks the mods name, registered under their game ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
	public static final Block AIR = register("air", new Block());
	public static final Block BARRIER = register("barrier", new Block());
	public static final Block STRUCTURE_VOID = register("structure_void", new Block());
	public static final Block BLACK_CARPET = register("black_carpet", new CarpetBlock());
	public static final Block SLIME_BLOCK = register("slime_block", new Block());
	public static final Block JUKEBOX = register("jukebox", new JukeboxBlock());
	public static final Block NOTE_BLOCK = register("note_block", new Block());
	public static final Block ANVIL = register("anvil", new Block());
	public static final Block CHIPPED_ANVIL = register("chipped_anvil", new Block());
	public static final Block DAMAGED_ANVIL = register("damaged_anvil", new Block());

	private Blocks() {
	}

	private static Block register(String id, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
	}
}
