// Stand-in for Fabric API's Event: keeps its listeners in order and calls them all through invoker().
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final T invoker;

	/** @param invokerFactory makes the one listener that calls every registered one, given the live list. */
	public Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(Collections.unmodifiableList(listeners));
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}

	public List<T> getListeners() {
		return Collections.unmodifiableList(listeners);
	}
}
