// Stand-in for Minecraft's GpuBuffer: only what the mods call. No memory is held; it keeps its size.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
	private final long size;
	private boolean closed;

	public GpuBuffer(long size) {
		this.size = size;
	}

	@Override
	public void close() {
		closed = true;
	}
}
