// Stand-in for Minecraft's BiomeTags: the biome tags the mods name.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
	public static final TagKey<Biome> IS_NETHER = new TagKey<>(Identifier.withDefaultNamespace("is_nether"));
	public static final TagKey<Biome> IS_END = new TagKey<>(Identifier.withDefaultNamespace("is_end"));

	private BiomeTags() {
	}
}
