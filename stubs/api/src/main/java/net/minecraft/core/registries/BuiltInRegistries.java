// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled with the constants the mods name.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * These registries are never frozen, so registering after bootstrap still succeeds here, unlike
 * the game, which throws once its built-in registries are frozen.
 */
public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("air"));
	public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));
	public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(null);
	public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = new Registry<>(null);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(null);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Identifier.withDefaultNamespace("pig"));

	static {
		// As the game's bootstrap does: every constant is registered before a registry is read.
		for (Class<?> constants : new Class<?>[] {Blocks.class, Items.class, ParticleTypes.class, net.minecraft.sounds.SoundEvents.class, DataComponents.class, EntityType.class}) {
			try {
				Class.forName(constants.getName(), true, constants.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		for (EntityType<?> type : EntityType.ALL) {
			Registry.register(ENTITY_TYPE, type.getId(), type);
		}
	}

	private BuiltInRegistries() {
	}
}
