// Stand-in for Minecraft's BlockTags: the block tags the mods name.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * These keys hold no registry, so each equals any other registry's tag of the same name;
 * Minecraft's TagKey also compares the registry.
 */
public final class BlockTags {
	public static final TagKey<Block> FLOWERS = new TagKey<>(Identifier.withDefaultNamespace("flowers"));
	public static final TagKey<Block> SAPLINGS = new TagKey<>(Identifier.withDefaultNamespace("saplings"));
	public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.withDefaultNamespace("leaves"));
	public static final TagKey<Block> SMALL_FLOWERS = new TagKey<>(Identifier.withDefaultNamespace("small_flowers"));
	public static final TagKey<Block> CROPS = new TagKey<>(Identifier.withDefaultNamespace("crops"));
	public static final TagKey<Block> REPLACEABLE_BY_TREES = new TagKey<>(Identifier.withDefaultNamespace("replaceable_by_trees"));

	private BlockTags() {
	}
}
