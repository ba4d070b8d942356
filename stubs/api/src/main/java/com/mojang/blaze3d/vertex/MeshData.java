// Stand-in for Mojang's MeshData: the vertices a buffer was built with.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
	private final List<BufferBuilder.Vertex> vertices;
	private final VertexFormat.Mode mode;

	public MeshData(List<BufferBuilder.Vertex> vertices, VertexFormat.Mode mode) {
		this.vertices = List.copyOf(vertices);
		this.mode = mode;
	}

	@Override
	public void close() {
	}
}
