// Stand-in for Minecraft's EnvironmentAttributeSystem: an attribute's value at a place is its default passed through the layers added for it, in order.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem {
	private final Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers;

	private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers) {
		this.layers = layers;
	}

	public static Builder builder() {
		return new Builder();
	}

	@SuppressWarnings("unchecked")
	public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) {
		V value = attribute.defaultValue();
		for (PositionalLayer<?> layer : layers.getOrDefault(attribute, List.of())) {
			value = ((PositionalLayer<V>) layer).applyPositional(value, pos, null);
		}
		return value;
	}

	/** Changes a value by where it is looked at; weights (how near biomes blend) are not worked out here and stay null. */
	@FunctionalInterface
	public interface PositionalLayer<V> {
		V applyPositional(V original, Vec3 pos, Object weights);
	}

	public static class Builder {
		private final Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> layers = new HashMap<>();

		public <V> Builder addPositionalLayer(EnvironmentAttribute<V> attribute, PositionalLayer<V> layer) {
			layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
			return this;
		}

		public EnvironmentAttributeSystem build() {
			Map<EnvironmentAttribute<?>, List<PositionalLayer<?>>> copy = new HashMap<>();
			layers.forEach((attribute, list) -> copy.put(attribute, List.copyOf(list)));
			return new EnvironmentAttributeSystem(copy);
		}
	}
}
