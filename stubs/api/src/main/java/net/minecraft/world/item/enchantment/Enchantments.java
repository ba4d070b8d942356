// Stand-in for Minecraft's Enchantments: only what the mods call. The enchantments the mods name, in the stand-in enchantment registry.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
	/** The enchantment registry a world's registry access hands out. */
	public static final Registry<Enchantment> REGISTRY = new Registry<>(null);

	public static final ResourceKey<Enchantment> LOYALTY = register("loyalty");
	public static final ResourceKey<Enchantment> RIPTIDE = register("riptide");

	private Enchantments() {
	}

	private static ResourceKey<Enchantment> register(String name) {
		ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
		Registry.register(REGISTRY, key.identifier(), new Enchantment());
		REGISTRY.bindHolder(new Holder.Reference<>(key, REGISTRY.getValue(key.identifier()), Set.of()));
		return key;
	}
}
