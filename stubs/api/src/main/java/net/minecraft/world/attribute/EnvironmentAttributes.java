// Stand-in for Minecraft's EnvironmentAttributes: the attributes the mods name. Defaults: overworld day fog and sky, fog to 12 chunks.
package net.minecraft.world.attribute;

import net.minecraft.resources.Identifier;

public final class EnvironmentAttributes {
	public static final EnvironmentAttribute<Integer> FOG_COLOR = register("visual/fog_color", 0xFFC0D8FF);
	public static final EnvironmentAttribute<Float> FOG_START_DISTANCE = register("visual/fog_start_distance", 0.0F);
	public static final EnvironmentAttribute<Float> FOG_END_DISTANCE = register("visual/fog_end_distance", 192.0F);
	public static final EnvironmentAttribute<Integer> SKY_COLOR = register("visual/sky_color", 0xFF78A7FF);
	public static final EnvironmentAttribute<Integer> SUNRISE_SUNSET_COLOR = register("visual/sunrise_sunset_color", 0);

	private EnvironmentAttributes() {
	}

	/**
	 * Only builds the record and puts it in no registry, whereas Minecraft registers each
	 * attribute in its environment attribute registry.
	 */
	private static <V> EnvironmentAttribute<V> register(String path, V defaultValue) {
		return new EnvironmentAttribute<>(Identifier.withDefaultNamespace(path), defaultValue);
	}
}
