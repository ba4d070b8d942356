// Stand-in for Mojang's ByteBufferBuilder: only what the mods call. No native memory is held.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
	private final int capacity;

	public ByteBufferBuilder(int capacity) {
		this.capacity = capacity;
	}

	public int capacity() {
		return capacity;
	}

	@Override
	public void close() {
	}
}
