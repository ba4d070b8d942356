// Stand-in for Minecraft's Resource: one file found in a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens its file straight from disk on each call and keeps no .mcmeta metadata, unlike Minecraft's
 * Resource.
 */
public class Resource {
	private final String packId;
	private final Path file;

	public Resource(String packId, Path file) {
		this.packId = packId;
		this.file = file;
	}

	public InputStream open() throws IOException {
		return Files.newInputStream(file);
	}

	public String sourcePackId() {
		return packId;
	}

	public java.io.BufferedReader openAsReader() throws IOException {
		return Files.newBufferedReader(file);
	}
}
