// Stand-in for Minecraft's TagKey: the name of a tag of registry entries.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
	public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier location) {
		return new TagKey<>(location);
	}
}
