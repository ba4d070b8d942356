// Stand-in for Fabric Loader: finds each fabric.mod.json on the classpath and calls the entrypoints in Fabric's order.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private boolean launched;

	private FabricLoader() {
		try {
			Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
			while (found.hasMoreElements()) {
				Path file = Path.of(found.nextElement().toURI());
				ModContainer mod = new ModContainer(file.getParent(), JsonParser.parseString(Files.readString(file)).getAsJsonObject());
				mods.put(mod.getMetadata().getId(), mod);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** Calls every `main` entrypoint, then every `client` one, as Fabric does at game start; only the first call does anything. */
	public void launch() {
		if (launched) {
			return;
		}
		launched = true;
		getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (ModContainer mod : mods.values()) {
			entrypoints.addAll(mod.createEntrypoints(key, type));
		}
		return entrypoints;
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	public Collection<ModContainer> getAllMods() {
		return mods.values();
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	/** The stand-in host is never a development environment. */
	public boolean isDevelopmentEnvironment() {
		return false;
	}

	/** System property `standin.gameDir`, else `run/` in the working directory. */
	public Path getGameDir() {
		return Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
	}

	public Path getConfigDir() {
		Path dir = getGameDir().resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dir;
	}
}
