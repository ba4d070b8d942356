// Stand-in for Mojang's ByteBufferBuilder: only what the mods call. No native memory is held.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
	public ByteBufferBuilder(int capacity) {
	}

	@Override
	public void close() {
	}
}
