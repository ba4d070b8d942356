// Stand-in for Fabric API's ParticleProviderRegistry: keeps, in order, the particle providers the mods register per type.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public final class ParticleProviderRegistry {
	private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
	private final Map<ParticleType<?>, PendingParticleProvider<?>> providers = new LinkedHashMap<>();

	private ParticleProviderRegistry() {
	}

	public static ParticleProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** A provider made from the type's sprite set once the particle textures are loaded. */
	public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider) {
		providers.put(type, provider);
	}

	public Map<ParticleType<?>, PendingParticleProvider<?>> getProviders() {
		return Collections.unmodifiableMap(providers);
	}

	@FunctionalInterface
	public interface PendingParticleProvider<T extends ParticleOptions> {
		ParticleProvider<T> create(SpriteSet sprites);
	}
}
