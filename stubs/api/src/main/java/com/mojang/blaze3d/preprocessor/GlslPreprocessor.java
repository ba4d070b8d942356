// Stand-in for Minecraft's GlslPreprocessor: only what the mods call. Replaces each #moj_import line with the imported source.
package com.mojang.blaze3d.preprocessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GlslPreprocessor {
	private static final Pattern IMPORT = Pattern.compile("#moj_import\\s+(?:\"([^\"]*)\"|<([^>]*)>)");

	/** The source of an import; quotesUsed for "file" (next to the shader), else <namespace:file>. */
	public abstract String applyImport(boolean quotesUsed, String file);

	public String processImports(String source) {
		Matcher matcher = IMPORT.matcher(source);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			boolean quotesUsed = matcher.group(1) != null;
			String imported = applyImport(quotesUsed, quotesUsed ? matcher.group(1) : matcher.group(2));
			// Imported source is not scanned for further imports, unlike the game.
			matcher.appendReplacement(out, Matcher.quoteReplacement(imported == null ? "" : imported));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
