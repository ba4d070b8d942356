// Stand-in for Minecraft's client object: the one instance, its resources and what the host sets on it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	private ResourceManager resourceManager = new ResourceManager(List.of());

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** A new resource manager over the mods' own files, then the enabled built-in packs; each reload listener is called with it. */
	public void reloadResourcePacks() {
		List<PackResources> packs = new ArrayList<>();
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			packs.add(new PackResources(mod.getMetadata().getId(), mod.getRootPath()));
		}
		for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.getBuiltinPacks()) {
			if (pack.activationType().isEnabledByDefault()) {
				packs.add(new PackResources(pack.id().toString(), pack.root()));
			}
		}
		resourceManager = new ResourceManager(packs);
		for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners()) {
			listener.onResourceManagerReload(resourceManager);
		}
	}
}
