// Stand-in for Minecraft's MobEffects: only what the mods call. The effects the mods name.
package net.minecraft.world.effect;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
	public static final Holder<MobEffect> BLINDNESS = register("blindness");

	private MobEffects() {
	}

	private static Holder<MobEffect> register(String id) {
		return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(id)), new MobEffect(), Set.of());
	}
}
