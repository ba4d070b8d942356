// Stand-in for Minecraft's Registry: ids mapped to what was registered under them, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> byValue = new IdentityHashMap<>();
	private final Map<Identifier, Holder.Reference<T>> holders = new LinkedHashMap<>();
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

	public java.util.Set<Identifier> keySet() {
		return java.util.Collections.unmodifiableSet(byId.keySet());
	}

	public Identifier getKey(T value) {
		return byValue.getOrDefault(value, defaultKey);
	}

	public boolean containsKey(Identifier id) {
		return byId.containsKey(id);
	}

	/** The value registered under that id, or null. */
	public T getValue(Identifier id) {
		return byId.get(id);
	}

	/** Gives the entry under the holder's key its key and tags (the game binds them when it loads its tags). */
	public void bindHolder(Holder.Reference<T> holder) {
		holders.put(holder.key().identifier(), holder);
	}

	public Optional<Holder.Reference<T>> get(Identifier id) {
		return Optional.ofNullable(holders.get(id));
	}

	@Override
	public Iterator<T> iterator() {
		return byId.values().iterator();
	}

	public Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	/** The holder bound under that key; throws where there is none. */
	public Holder.Reference<T> getOrThrow(net.minecraft.resources.ResourceKey<T> key) {
		return get(key.identifier()).orElseThrow(() -> new IllegalStateException("Missing key in registry: " + key));
	}
}
