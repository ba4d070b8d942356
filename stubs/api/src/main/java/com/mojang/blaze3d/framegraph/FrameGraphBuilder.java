// Stand-in for Minecraft's FrameGraphBuilder: only what the mods call. Passes run in the order they were added.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FrameGraphBuilder {
	private final Map<String, Object> externals = new LinkedHashMap<>();
	private final List<Runnable> passes = new ArrayList<>();

	public <T> ResourceHandle<T> importExternal(String name, T resource) {
		externals.put(name, resource);
		return () -> resource;
	}

	public void addPass(Runnable pass) {
		passes.add(pass);
	}

	public void execute(GraphicsResourceAllocator allocator) {
		passes.forEach(Runnable::run);
		passes.clear();
	}
}
