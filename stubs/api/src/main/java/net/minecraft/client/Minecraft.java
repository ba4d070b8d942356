// Stand-in for Minecraft's client object: the one instance, its world, player, screen and resources.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();
	/** The window's size in GUI units that screens are laid out in. */
	private static final int GUI_WIDTH = 427;
	private static final int GUI_HEIGHT = 240;

	public final Options options = new Options();
	public LocalPlayer player;
	public ClientLevel level;
	public Screen screen;
	public HitResult hitResult;
	private ResourceManager resourceManager = new ResourceManager(List.of());

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
		if (screen != null) {
			screen.init(this, GUI_WIDTH, GUI_HEIGHT);
		}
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
