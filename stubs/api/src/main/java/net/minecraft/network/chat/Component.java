// Stand-in for Minecraft's Component: a piece of chat or screen text.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static MutableComponent literal(String text) {
		return new MutableComponent(text);
	}

	static MutableComponent empty() {
		return new MutableComponent("");
	}

	/** Text under a translation key, its %s filled with the arguments. */
	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(key, args);
	}

	default MutableComponent copy() {
		return new MutableComponent(getString());
	}
}
