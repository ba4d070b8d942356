// Stand-in for Minecraft's DataComponentMap: only what the mods call.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the game's DataComponentMap, an interface with no setter, this stub changes in place, and
 * set with null removes the type.
 */
public final class DataComponentMap implements Iterable<TypedDataComponent<?>> {
	private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

	public boolean has(DataComponentType<?> type) {
		return values.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) values.get(type);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		if (value == null) {
			values.remove(type);
		} else {
			values.put(type, value);
		}
	}

	public DataComponentMap copy() {
		DataComponentMap copy = new DataComponentMap();
		copy.values.putAll(values);
		return copy;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Iterator<TypedDataComponent<?>> iterator() {
		List<TypedDataComponent<?>> list = new ArrayList<>();
		values.forEach((type, value) -> list.add(new TypedDataComponent(type, value)));
		return list.iterator();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DataComponentMap map && values.equals(map.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
