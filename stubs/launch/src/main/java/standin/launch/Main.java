// The start: does the host's part for the mods on the classpath, then runs the commands read from standard input.
package standin.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public final class Main {
	private static final Minecraft CLIENT = Minecraft.getInstance();
	private static Map<Path, String> files = new HashMap<>();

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
		System.out.println("tick listeners: " + ClientTickEvents.START_CLIENT_TICK.getListeners().size() + " start, "
				+ ClientTickEvents.END_CLIENT_TICK.getListeners().size() + " end");

		CLIENT.reloadResourcePacks();
		System.out.println("resources reloaded from packs: "
				+ CLIENT.getResourceManager().listPacks().map(PackResources::packId).collect(Collectors.joining(", ")));
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(CLIENT);
		reportFiles();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0]) {
				case "" -> {
				}
				case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
				case "key" -> key(arg);
				case "quit" -> {
					quit();
					return;
				}
				default -> System.out.println("unknown command: " + line);
			}
			reportFiles();
		}
		quit();
	}

	private static void tick(int count) {
		for (int i = 0; i < count; i++) {
			ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(CLIENT);
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
		}
		System.out.println("ticked " + count);
	}

	private static void key(String name) {
		for (KeyMapping mapping : KeyMappingHelper.getKeyMappings()) {
			if (mapping.getName().equals(name)) {
				mapping.click();
				System.out.println("pressed " + name);
				return;
			}
		}
		System.out.println("no key mapping " + name);
	}

	private static void quit() {
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(CLIENT);
		reportFiles();
		System.out.println("stopped");
	}

	/** Prints each file under the game directory that was written since the last report. */
	private static void reportFiles() {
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
