// Stand-in for Minecraft's client object: the one instance, its world, player, screen and resources.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();
	/** The window's size in GUI units that screens are laid out in. */
	private static final int GUI_WIDTH = 427;
	private static final int GUI_HEIGHT = 240;

	public final Options options = net.fabricmc.loader.impl.MixinAccessors.create(Options.class);
	public LocalPlayer player;
	public ClientLevel level;
	public Screen screen;
	public HitResult hitResult;
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Font font = new Font();
	public boolean wireframe;
	public final LevelRenderer levelRenderer = new LevelRenderer();
	public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
	private final TextureManager textureManager = new TextureManager();
	private final DeltaTracker deltaTracker = new DeltaTracker();
	private RenderTarget mainRenderTarget;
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

	/** The window's colour and depth target, twice the GUI size. */
	public RenderTarget getMainRenderTarget() {
		if (mainRenderTarget == null) {
			mainRenderTarget = new RenderTarget("Main", true);
			mainRenderTarget.createBuffers(GUI_WIDTH * 2, GUI_HEIGHT * 2);
		}
		return mainRenderTarget;
	}

	/** Runs the task on the client thread; the stand-in has one thread for all, so it runs at once. */
	public void execute(Runnable task) {
		task.run();
	}

	private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(GUI_WIDTH * 2, GUI_HEIGHT * 2);
	private final net.minecraft.server.packs.repository.PackRepository resourcePackRepository = new net.minecraft.server.packs.repository.PackRepository();
	private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

	public com.mojang.blaze3d.platform.Window getWindow() {
		return window;
	}

	public net.minecraft.server.packs.repository.PackRepository getResourcePackRepository() {
		return resourcePackRepository;
	}

	public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
		return entityRenderDispatcher;
	}

	/** The "force Unicode font" setting: off. */
	public boolean isEnforceUnicode() {
		return false;
	}

	/** A single-player game stands still while a pausing screen is open. */
	public boolean isPaused() {
		return screen != null && screen.isPauseScreen();
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public DeltaTracker getDeltaTracker() {
		return deltaTracker;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** A new resource manager over the mods' own files, then the built-in packs enabled or selected; the particle definitions and
	 * sounds are read from it, then each reload listener is called with it. */
	public void reloadResourcePacks() {
		List<PackResources> packs = new ArrayList<>();
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			packs.add(new PackResources(mod.getMetadata().getId(), mod.getRootPath()));
		}
		for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.getBuiltinPacks()) {
			if (pack.activationType().isEnabledByDefault() || resourcePackRepository.getSelectedIds().contains(pack.id().toString())) {
				packs.add(new PackResources(pack.id().toString(), pack.root()));
			}
		}
		// The user's packs chosen (resourcepacks/<folder> holding a pack.mcmeta is file/<folder>), above those, a later one on top.
		for (String id : resourcePackRepository.getSelectedIds()) {
			java.nio.file.Path root = gameDirectory.toPath().resolve("resourcepacks").resolve(id.replaceFirst("^file/", ""));
			if (id.startsWith("file/") && java.nio.file.Files.isRegularFile(root.resolve("pack.mcmeta"))) {
				packs.add(new PackResources(id, root));
			}
		}
		resourceManager = new ResourceManager(packs);
		particleEngine.reload(resourceManager);
		soundManager.reload(resourceManager);
		for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners()) {
			listener.onResourceManagerReload(resourceManager);
		}
	}

	public File gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
	public MultiPlayerGameMode gameMode;
	public final Gui gui = new Gui();
	private final SoundManager soundManager = new SoundManager();
	private final AtlasManager atlasManager = new AtlasManager();
	private final EntityModelSet entityModels = new EntityModelSet();
	private final ModelManager modelManager = new ModelManager();
	private final ItemModelResolver itemModelResolver = new ItemModelResolver();
	private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

	{
		entityRenderDispatcher.options = options;
		resourcePackRepository.setSelected(options.resourcePacks);
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public AtlasManager getAtlasManager() {
		return atlasManager;
	}

	public EntityModelSet getEntityModels() {
		return entityModels;
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	public ItemModelResolver getItemModelResolver() {
		return itemModelResolver;
	}

	public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
		return blockEntityRenderDispatcher;
	}

	/** Fabulous graphics draw translucency through their own shaders; not here. */
	public static boolean useShaderTransparency() {
		return false;
	}
}
