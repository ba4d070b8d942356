// The start: does the host's part for the mods on the classpath, then runs the commands read from standard input.
package standin.launch;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.MixinAccessors;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

/**
 * Launches the loader and prints what the mods registered: mods and entrypoints, built-in packs,
 * key mappings, reload listeners, client commands and tick listener counts. It then reloads
 * resources, fires the started event and opens the title screen. Each input line then picks a
 * handler by its first word, and a line starting with a slash goes to the client command
 * dispatcher. Report runs after each line and prints only what changed since its last call, using
 * static fields: the last screen and level, particle and sound counts, and a map of game-directory
 * files to modified time and size. A new level restarts the particle and sound counts.
 */
public final class Main {
	private static final Minecraft CLIENT = Minecraft.getInstance();
	private static final List<KeyMapping> HELD_KEYS = new ArrayList<>();
	private static Map<Path, String> files = new HashMap<>();
	private static Screen shownScreen;
	private static ItemStack usedStack;
	private static Level shownLevel;
	private static int shownParticles;
	private static int shownSounds;
	private static int shownManagerSounds;
	private static String shownPunchyClip = "";

	private Main() {
	}

	public static void main(String[] args) throws IOException {
		FabricLoader loader = FabricLoader.getInstance();
		files = snapshot();
		loader.launch();
		for (ModContainer mod : loader.getAllMods()) {
			System.out.println("mod " + mod.getMetadata().getId() + " \"" + mod.getMetadata().getName() + "\"");
			for (String key : mod.getEntrypointKeys()) {
				System.out.println("  entrypoint " + key + ": " + String.join(", ", mod.getEntrypointClasses(key)));
			}
		}
		for (ResourceManagerHelper.BuiltinPack pack : ResourceManagerHelper.getBuiltinPacks()) {
			System.out.println("pack " + pack.id() + " \"" + pack.displayName().getString() + "\" " + pack.activationType()
					+ (pack.activationType().isEnabledByDefault() ? " (enabled)" : " (disabled)"));
		}
		for (KeyMapping mapping : KeyMappingHelper.getKeyMappings()) {
			System.out.println("key mapping " + mapping);
		}
		for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).getReloadListeners()) {
			System.out.println("reload listener " + listener.getFabricId());
		}
		for (CommandNode<FabricClientCommandSource> command : ClientCommands.getActiveDispatcher().getRoot().getChildren()) {
			System.out.println("command /" + command.getName());
		}
		System.out.println("tick listeners: " + ClientTickEvents.START_CLIENT_TICK.getListeners().size() + " start, "
				+ ClientTickEvents.END_CLIENT_TICK.getListeners().size() + " end");

		CLIENT.reloadResourcePacks();
		System.out.println("resources reloaded from packs: "
				+ CLIENT.getResourceManager().listPacks().map(PackResources::packId).collect(Collectors.joining(", ")));
		// Punchy's clips, read as its reload listener reads them: clip name -> the packs offering it.
		Map<String, ? extends Map<String, AnimationClip>> clips = PunchyAnimationLoader.loadAllWithPackVariants(CLIENT.getResourceManager());
		System.out.println("punchy clips: " + clips.size() + " first-person from " + clips.values().stream().flatMap(v -> v.keySet().stream())
				.distinct().sorted().toList() + ", " + PunchyThirdPersonAnimationLoader.loadAll(CLIENT.getResourceManager()).size() + " third-person: "
				+ clips.keySet().stream().sorted().collect(Collectors.joining(" ")));
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(CLIENT);
		// As the game does once loaded: the title screen opens (firing the screen events) and is drawn.
		CLIENT.setScreen(new TitleScreen());
		drawScreen();
		report();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0]) {
				case "" -> {
				}
				case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
				case "key" -> key(arg);
				case "down" -> holdKey(arg, true);
				case "up" -> holdKey(arg, false);
				case "join" -> join(arg);
				case "weather" -> weather(arg);
				case "hold" -> hold(arg);
				case "menu" -> menu(arg);
				case "screen" -> screen();
				case "click" -> {
					String[] point = arg.split("\\s+");
					if (point.length == 2) {
						clickAt(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
					} else {
						click(Integer.parseInt(arg));
					}
				}
				case "close" -> {
					if (CLIENT.screen != null) {
						CLIENT.screen.onClose();
					}
				}
				case "quit" -> {
					quit();
					return;
				}
				default -> {
					if (line.trim().startsWith("/")) {
						command(line.trim().substring(1));
					} else {
						System.out.println("unknown command: " + line);
					}
				}
			}
			report();
		}
		quit();
	}

	/** Puts that item in the local player's main hand. */
	private static void hold(String itemId) {
		if (CLIENT.player == null) {
			System.out.println("no player: join first");
			return;
		}
		Identifier id = Identifier.tryParse(itemId);
		Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
		if (item == null) {
			System.out.println("no item " + itemId);
			return;
		}
		CLIENT.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
		System.out.println("holding " + id + " in the main hand");
	}

	/** Runs a registered client command through the client's dispatcher, printing its feedback. */
	private static void command(String input) {
		FabricClientCommandSource source = new FabricClientCommandSource() {
			@Override
			public void sendFeedback(Component message) {
				System.out.println("feedback: " + message.getString());
			}

			@Override
			public void sendError(Component message) {
				System.out.println("error: " + message.getString());
			}
		};
		try {
			ClientCommands.getActiveDispatcher().execute(input, source);
		} catch (CommandSyntaxException e) {
			System.out.println("command /" + input + " failed: " + e.getMessage());
		}
	}

	private static void tick(int count) {
		// Ticks run only when a tick line asks for them, with no frames between, whereas the game
		// ticks the client twenty times a second.
		for (int i = 0; i < count; i++) {
			ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(CLIENT);
			useItem();
			// The player's entity tick: it ages and moves by the keys held; where it moved to is printed.
			if (CLIENT.player != null) {
				Vec3 from = CLIENT.player.position();
				CLIENT.player.tick();
				Vec3 to = CLIENT.player.position();
				if (!to.equals(from)) {
					System.out.printf("player at (%.2f, %.2f, %.2f), %s%n", to.x, to.y, to.z, CLIENT.player.onGround() ? "on the ground" : "in the air");
				}
			}
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
			// A pressed key is let go after the first tick that saw it down.
			HELD_KEYS.forEach(mapping -> mapping.setDown(false));
			HELD_KEYS.clear();
			if (CLIENT.level != null) {
				CLIENT.level.setGameTime(CLIENT.level.getGameTime() + 1L);
				CLIENT.gameRenderer.renderLevel();
			}
			// Punchy's first-person clip playing now, and on which hand.
			AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.isPlaying() ? PunchyAnimationManager.POSE_HANDLER.getCurrentClip() : null;
			HumanoidArm arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
			String playing = clip == null ? "" : "punchy clip " + clip.getName() + " playing on "
					+ (arm == null ? "both hands" : "the " + (PunchyAnimationManager.getHandForArm(CLIENT, arm) == InteractionHand.MAIN_HAND ? "main" : "off") + " hand (" + arm + " arm)");
			if (!playing.equals(shownPunchyClip)) {
				System.out.println(playing.isEmpty() ? "punchy clip stopped" : playing);
				shownPunchyClip = playing;
			}
		}
		System.out.println("ticked " + count);
	}

	private static void key(String name) {
		KeyMapping mapping = findKey(name);
		if (mapping != null) {
			mapping.click();
			mapping.setDown(true);
			HELD_KEYS.add(mapping);
			System.out.println("pressed " + name);
		}
	}

	/** down/up: keeps that key mapping held until it is let go. */
	private static void holdKey(String name, boolean down) {
		KeyMapping mapping = findKey(name);
		if (mapping != null) {
			if (down) {
				mapping.click();
			}
			mapping.setDown(down);
			System.out.println((down ? "holding " : "let go ") + name);
		}
	}

	/** The game's key mapping or a mod's of that name; null (said so) when there is none. */
	private static KeyMapping findKey(String name) {
		for (KeyMapping mapping : Stream.concat(Stream.of(CLIENT.options.keyMappings), KeyMappingHelper.getKeyMappings().stream()).toList()) {
			if (mapping.getName().equals(name)) {
				return mapping;
			}
		}
		System.out.println("no key mapping " + name);
		return null;
	}

	/** As the game does each tick: the use key held starts using the main-hand item that has a use (food, bow), counts the use down, and stops it when done, let go or the item changed. */
	private static void useItem() {
		LocalPlayer player = CLIENT.player;
		if (player == null) {
			return;
		}
		if (player.isUsingItem()) {
			int left = player.getUseItemRemainingTicks() - 1;
			if (!CLIENT.options.keyUse.isDown() || left <= 0 || player.getMainHandItem() != usedStack) {
				// A trident let go after charging 10 ticks is thrown: it leaves the hand.
				if (!CLIENT.options.keyUse.isDown() && usedStack.getItem() instanceof TridentItem && usedStack.getUseDuration(player) - player.getUseItemRemainingTicks() >= 10) {
					// Unlike the game, the trident leaves the hand in any game mode and with
					// riptide too; the game keeps it in creative mode, and with riptide it
					// launches the player instead of throwing.
					player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
				}
				player.stopUsingItem();
			} else {
				player.setUseItemRemainingTicks(left);
			}
		} else if (CLIENT.options.keyUse.isDown() && player.getMainHandItem().getUseDuration(player) > 0) {
			player.startUsingItem(InteractionHand.MAIN_HAND);
			usedStack = player.getMainHandItem();
		}
	}

	/** A flat world in one biome (default plains): ground of sand (red sand in badlands, grass elsewhere) at y 63, 48 blocks round. */
	private static void join(String biome) {
		ClientLevel level = MixinAccessors.create(ClientLevel.class);
		Identifier biomeId = Identifier.tryParse(biome.isEmpty() ? "minecraft:plains" : biome);
		if (biomeId == null || !Biomes.REGISTRY.containsKey(biomeId)) {
			System.out.println("no biome " + biome);
			return;
		}
		level.setBiome(ResourceKey.create(Registries.BIOME, biomeId));
		Block ground = biomeId.getPath().equals("desert") ? Blocks.SAND : biomeId.getPath().endsWith("badlands") ? Blocks.RED_SAND : Blocks.GRASS_BLOCK;
		for (int x = -48; x <= 48; x++) {
			for (int z = -48; z <= 48; z++) {
				level.setBlock(new BlockPos(x, 63, z), ground.defaultBlockState(), 3);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(0.0D, 64.0D, 0.0D);
		player.setOnGround(true);
		level.addEntity(player);
		CLIENT.level = level;
		CLIENT.player = player;
		CLIENT.gameMode = new MultiPlayerGameMode();
		// As in the game, the client ticks while the world loads, before the player can act (the screen takes the keys).
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(CLIENT);
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
		// As in the game, the world shows once the menu screen is gone.
		CLIENT.setScreen(null);
		System.out.println("joined a new world in " + biomeId + " with the player at " + player.position());
	}

	/** Draws the open screen once, then what the screen's listeners draw on top; prints that text. */
	private static void drawScreen() {
		Screen screen = CLIENT.screen;
		if (screen == null) {
			return;
		}
		List<String> texts = new ArrayList<>();
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor() {
			@Override
			public void text(Font font, String text, int x, int y, int color, boolean shadow) {
				texts.add(text);
			}

			@Override
			public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
				texts.add(text.getString());
			}

			@Override
			public void text(Font font, Component text, int x, int y, int color) {
				texts.add(text.getString());
			}
		};
		// Passes the mouse at -1, -1 and a partial tick of 0, where the game passes the real
		// cursor position and frame fraction.
		screen.extractFrame(graphics, -1, -1, 0.0F);
		// Text the screen draws itself is dropped here, so only what the after-extract listeners
		// draw gets printed.
		texts.clear();
		ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, -1, -1, 0.0F);
		if (!texts.isEmpty()) {
			System.out.println("drawn on " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
		}
	}

	/** Clicks that point of the open screen: the screen's mouse listeners first, then the screen and its widgets. */
	private static void clickAt(double x, double y) {
		Screen screen = CLIENT.screen;
		if (screen == null) {
			System.out.println("no screen open");
			return;
		}
		MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
		// Fires only the allow stage of Fabric's mouse-click events; the game also fires the
		// before and after stages around the screen's own handling.
		if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
			System.out.println("clicked " + x + ", " + y + ": taken by a listener of the screen");
			return;
		}
		System.out.println("clicked " + x + ", " + y + (screen.mouseClicked(event, false) ? "" : ": nothing there"));
	}

	/** clear, rain or thunder. */
	private static void weather(String kind) {
		if (CLIENT.level == null || !List.of("clear", "rain", "thunder").contains(kind)) {
			System.out.println(CLIENT.level == null ? "no world" : "weather clear|rain|thunder");
			return;
		}
		CLIENT.level.setRainLevel(kind.equals("clear") ? 0.0F : 1.0F);
		CLIENT.level.setThunderLevel(kind.equals("thunder") ? 1.0F : 0.0F);
		System.out.println("weather " + kind);
	}

	private static void menu(String modId) {
		List<ModMenuApi> menus = FabricLoader.getInstance().getModContainer(modId)
				.map(mod -> mod.createEntrypoints("modmenu", ModMenuApi.class)).orElse(List.of());
		Screen screen = menus.isEmpty() ? null : menus.getFirst().getModConfigScreenFactory().create(CLIENT.screen);
		if (screen == null) {
			System.out.println("no config screen for " + modId);
			return;
		}
		CLIENT.setScreen(screen);
	}

	private static void screen() {
		if (CLIENT.screen == null) {
			System.out.println("no screen open");
			return;
		}
		System.out.println(CLIENT.screen.getClass().getName() + " \"" + CLIENT.screen.getTitle().getString() + "\"");
		drawScreen();
		List<AbstractWidget> widgets = CLIENT.screen.children();
		for (int i = 0; i < widgets.size(); i++) {
			String kind = widgets.get(i) instanceof AbstractSliderButton ? "slider" : "button";
			System.out.println("  " + i + ": " + kind + " \"" + widgets.get(i).getMessage().getString() + "\"");
		}
	}

	/** Clicks the middle of widget n of the open screen. */
	private static void click(int n) {
		if (CLIENT.screen == null || n < 0 || n >= CLIENT.screen.children().size()) {
			System.out.println("no widget " + n);
			return;
		}
		AbstractWidget widget = CLIENT.screen.children().get(n);
		// Calls the widget's onClick directly, so neither the screen's mouseClicked nor its mouse
		// listeners see this click, unlike a click in the game or through clickAt.
		widget.onClick(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
		System.out.println("clicked " + n + ": \"" + widget.getMessage().getString() + "\"");
	}

	private static void quit() {
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(CLIENT);
		report();
		System.out.println("stopped");
	}

	/** Prints what the host saw since the last report: the open screen, particles and sounds added, files written. */
	private static void report() {
		if (CLIENT.screen != shownScreen) {
			shownScreen = CLIENT.screen;
			System.out.println(shownScreen == null ? "screen closed" : "screen opened: " + shownScreen.getClass().getName());
		}
		if (CLIENT.level != shownLevel) {
			shownLevel = CLIENT.level;
			shownParticles = 0;
			shownSounds = 0;
		}
		if (shownLevel != null) {
			List<Level.AddedParticle> particles = shownLevel.getAddedParticles();
			if (particles.size() > shownParticles) {
				System.out.println("particles added: " + particles.subList(shownParticles, particles.size()).stream()
						.collect(Collectors.groupingBy(p -> String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(p.options().getType())), Collectors.counting())));
				shownParticles = particles.size();
			}
			for (Level.PlayedSound sound : shownLevel.getPlayedSounds().subList(shownSounds, shownLevel.getPlayedSounds().size())) {
				System.out.println("sound " + sound.sound().location() + " at " + sound.position() + ", volume " + sound.volume() + ", pitch " + sound.pitch());
			}
			shownSounds = shownLevel.getPlayedSounds().size();
		}
		List<SoundInstance> played = CLIENT.getSoundManager().getPlayed();
		for (SoundInstance sound : played.subList(shownManagerSounds, played.size())) {
			System.out.println("sound " + sound.getIdentifier() + " at (" + sound.getX() + ", " + sound.getY() + ", " + sound.getZ() + ") through the sound manager");
		}
		shownManagerSounds = played.size();
		Map<Path, String> now = snapshot();
		now.forEach((file, stamp) -> {
			if (!stamp.equals(files.get(file))) {
				System.out.println("wrote " + file);
			}
		});
		files = now;
	}

	private static Map<Path, String> snapshot() {
		Path gameDir = FabricLoader.getInstance().getGameDir();
		if (!Files.isDirectory(gameDir)) {
			return new HashMap<>();
		}
		try (Stream<Path> walk = Files.walk(gameDir)) {
			return walk.filter(Files::isRegularFile).collect(Collectors.toMap(gameDir::relativize, file -> {
				try {
					return Files.getLastModifiedTime(file) + "/" + Files.size(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
