// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled with the constants the mods name.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("air"));
	public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));
	public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(null);

	static {
		// As the game's bootstrap does: every constant is registered before a registry is read.
		for (Class<?> constants : new Class<?>[] {Blocks.class, Items.class, ParticleTypes.class}) {
			try {
				Class.forName(constants.getName(), true, constants.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private BuiltInRegistries() {
	}
}
