// Stand-in for Minecraft's Font: only what the mods call. Every character is 6 units wide, lines 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	public int width(String text) {
		return text == null ? 0 : text.length() * CHAR_WIDTH;
	}

	public int width(Component text) {
		return text == null ? 0 : width(text.getString());
	}

	/** The text broken into lines no wider than maxWidth, at spaces where it can. */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
		StringBuilder line = new StringBuilder();
		for (String word : text.getString().split(" ")) {
			if (!line.isEmpty() && line.length() + 1 + word.length() > perLine) {
				String done = line.toString();
				lines.add(() -> done);
				line.setLength(0);
			}
			if (!line.isEmpty()) {
				line.append(' ');
			}
			line.append(word);
		}
		String last = line.toString();
		lines.add(() -> last);
		return lines;
	}

	/** The longest start of the text no wider than maxWidth. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
	}
}
