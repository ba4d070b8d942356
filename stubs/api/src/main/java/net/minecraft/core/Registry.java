// Stand-in for Minecraft's Registry: ids mapped to what was registered under them, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> byValue = new IdentityHashMap<>();
	private final Identifier defaultKey;

	/** @param defaultKey the key given for values never registered (air for blocks and items), or null. */
	public Registry(Identifier defaultKey) {
		this.defaultKey = defaultKey;
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		if (registry.byId.putIfAbsent(id, value) != null) {
			throw new IllegalStateException("Duplicate registration " + id);
		}
		registry.byValue.put(value, id);
		return value;
	}

	public Identifier getKey(T value) {
		return byValue.getOrDefault(value, defaultKey);
	}

	@Override
	public Iterator<T> iterator() {
		return byId.values().iterator();
	}
}
