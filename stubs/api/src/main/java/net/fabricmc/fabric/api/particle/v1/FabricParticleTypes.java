// Stand-in for Fabric API's FabricParticleTypes: only what the mods call.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
	private FabricParticleTypes() {
	}

	/** A new particle type without options; the mod registers it under its id. */
	public static SimpleParticleType simple() {
		return new SimpleParticleType();
	}
}
