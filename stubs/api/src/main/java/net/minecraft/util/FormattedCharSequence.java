// Stand-in for Minecraft's FormattedCharSequence: only what the mods call (here a line of plain text).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
	String text();

	/** The text as one sequence in that style; the style draws only. */
	static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) {
		// The style is dropped here, while in Minecraft each character reaches the sink with this
		// style.
		return () -> text;
	}
}
