// Stand-in for Minecraft's VertexFormat: only what the mods call.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final String name;

	public VertexFormat(String name) {
		this.name = name;
	}

	/** Bytes per vertex: position (12) and colour (4) for the formats the mods build meshes in. */
	public int getVertexSize() {
		return 16;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum IndexType {
		SHORT,
		INT
	}

	public enum Mode {
		TRIANGLES,
		QUADS
	}
}
