// Stand-in for Minecraft's ResourceHandle: only what the mods call. A handle to a frame graph resource.
package com.mojang.blaze3d.resource;

public interface ResourceHandle<T> {
	T get();
}
