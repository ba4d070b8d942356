// Stand-in for Minecraft's GraphicsResourceAllocator: only what the mods call.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
	GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
	};
}
