// Stand-in for Minecraft's ProjectionMatrixBuffer: only what the mods call.
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer implements AutoCloseable {
	private boolean closed;

	public ProjectionMatrixBuffer(String name) {
	}

	@Override
	public void close() {
		closed = true;
	}
}
