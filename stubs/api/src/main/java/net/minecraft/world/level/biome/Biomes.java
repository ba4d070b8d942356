// Stand-in for Minecraft's Biomes: the biomes the mods name, registered with their tags in the stand-in biome registry.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;

public final class Biomes {
	/** The biome registry a world's registry access hands out; the game loads it from data, here it holds the biomes below. */
	public static final Registry<Biome> REGISTRY = new Registry<>(null);

	public static final ResourceKey<Biome> PLAINS = register("plains");
	public static final ResourceKey<Biome> DESERT = register("desert");
	public static final ResourceKey<Biome> SAVANNA = register("savanna");
	public static final ResourceKey<Biome> SAVANNA_PLATEAU = register("savanna_plateau");
	public static final ResourceKey<Biome> WINDSWEPT_SAVANNA = register("windswept_savanna");
	public static final ResourceKey<Biome> BADLANDS = register("badlands");
	public static final ResourceKey<Biome> ERODED_BADLANDS = register("eroded_badlands");
	public static final ResourceKey<Biome> WOODED_BADLANDS = register("wooded_badlands");
	public static final ResourceKey<Biome> WINDSWEPT_HILLS = register("windswept_hills");
	public static final ResourceKey<Biome> DEEP_DARK = register("deep_dark");
	public static final ResourceKey<Biome> LUSH_CAVES = register("lush_caves");
	public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", BiomeTags.IS_NETHER);
	public static final ResourceKey<Biome> THE_END = register("the_end", BiomeTags.IS_END);

	private Biomes() {
	}

	@SafeVarargs
	private static ResourceKey<Biome> register(String name, TagKey<Biome>... tags) {
		ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
		Registry.register(REGISTRY, key.identifier(), new Biome());
		REGISTRY.bindHolder(new Holder.Reference<>(key, REGISTRY.getValue(key.identifier()), Set.of(tags)));
		return key;
	}
}
