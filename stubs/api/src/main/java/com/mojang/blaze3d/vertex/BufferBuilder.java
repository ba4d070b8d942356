// Stand-in for Mojang's BufferBuilder: keeps the vertices added, with their colours.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {
	private final VertexFormat.Mode mode;
	private final List<Vertex> vertices = new ArrayList<>();

	public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
		this.mode = mode;
	}

	/**
	 * Vertices start white and missing elements go unchecked; the game throws on an incomplete
	 * vertex.
	 */
	public BufferBuilder addVertex(float x, float y, float z) {
		vertices.add(new Vertex(x, y, z, 0xFFFFFFFF));
		return this;
	}

	/** The point transformed by the pose's matrix, as VertexConsumer does in the game. */
	public BufferBuilder addVertex(PoseStack.Pose pose, float x, float y, float z) {
		org.joml.Vector3f position = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
		return addVertex(position.x(), position.y(), position.z());
	}

	/** The colour of the last vertex added, channels 0-255. */
	public BufferBuilder setColor(int red, int green, int blue, int alpha) {
		Vertex last = vertices.removeLast();
		vertices.add(new Vertex(last.x(), last.y(), last.z(), (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF)));
		return this;
	}

	public List<Vertex> vertices() {
		return vertices;
	}

	/** The mesh, or null when no vertex was added (as in the game). */
	public MeshData build() {
		return vertices.isEmpty() ? null : new MeshData(vertices, mode);
	}

	/** A vertex: position and ARGB colour. */
	public record Vertex(float x, float y, float z, int color) {
	}
}
