// Stand-in for Minecraft's GpuBufferSlice: only what the mods call. A range of a buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
