// Stand-in for Minecraft's MutableComponent: text that can be added to.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
	private final String text;
	private String key;
	private Object[] args = new Object[0];
	private final StringBuilder appended = new StringBuilder();
	private int color = -1;

	MutableComponent(String text) {
		this.text = text;
	}

	/** Translated text: no language is loaded here, so it reads as its key, followed by its arguments in brackets. */
	MutableComponent(String key, Object[] args) {
		this.text = key;
		this.key = key;
		this.args = args;
	}

	@Override
	public String getString() {
		if (key == null) {
			return text + appended;
		}
		StringBuilder out = new StringBuilder(key);
		if (args.length > 0) {
			out.append(java.util.Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
					.collect(java.util.stream.Collectors.joining(", ", "[", "]")));
		}
		return out.append(appended).toString();
	}

	public MutableComponent append(Component sibling) {
		appended.append(sibling.getString());
		return this;
	}

	public MutableComponent append(String sibling) {
		appended.append(sibling);
		return this;
	}

	public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
		this.color = change.apply(new Style(color)).color();
		return this;
	}

	/** The colour only shows on screen; it is kept. */
	public MutableComponent withColor(int color) {
		this.color = color;
		return this;
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = key == null ? new MutableComponent(text) : new MutableComponent(key, args);
		copy.appended.append(appended);
		copy.color = color;
		return copy;
	}

	@Override
	public String toString() {
		// Plain text here; the game's toString shows the contents, siblings and style.
		return getString();
	}
}
