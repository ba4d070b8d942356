// Stand-in for Minecraft's Util: only what the mods call.
package net.minecraft.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Util {
	private static final OS PLATFORM = new OS();

	private Util() {
	}

	public static OS getPlatform() {
		return PLATFORM;
	}

	/** The host's operating system; no browser opens here, the URIs asked for are kept. */
	public static final class OS {
		public final List<URI> openedUris = new ArrayList<>();

		public void openUri(URI uri) {
			openedUris.add(uri);
		}

		public void openUri(String uri) {
			openUri(URI.create(uri));
		}

		public void openPath(java.nio.file.Path path) {
			openUri(path.toUri());
		}
	}
}
