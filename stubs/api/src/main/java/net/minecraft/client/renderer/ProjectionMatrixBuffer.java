// Stand-in for Minecraft's ProjectionMatrixBuffer: only what the mods call.
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer implements AutoCloseable {
	private final String name;
	private boolean closed;

	public ProjectionMatrixBuffer(String name) {
		this.name = name;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
