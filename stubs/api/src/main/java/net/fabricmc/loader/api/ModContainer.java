// Stand-in for Fabric Loader's ModContainer: one mod found on the classpath, its metadata, root and entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;

public class ModContainer {
	private final ModMetadata metadata;
	private final Path root;
	private final JsonObject entrypoints;

	public ModContainer(Path root, JsonObject modJson) {
		String id = modJson.get("id").getAsString();
		this.metadata = new ModMetadata(id, modJson.has("name") ? modJson.get("name").getAsString() : id);
		this.root = root;
		this.entrypoints = modJson.has("entrypoints") ? modJson.getAsJsonObject("entrypoints") : new JsonObject();
	}

	public ModMetadata getMetadata() {
		return metadata;
	}

	/** The folder this mod's files (fabric.mod.json, assets/, resourcepacks/) are read from. */
	public Path getRootPath() {
		return root;
	}

	/** Class names listed under one entrypoint key, in file order. */
	public List<String> getEntrypointClasses(String key) {
		List<String> classes = new ArrayList<>();
		if (entrypoints.has(key)) {
			for (JsonElement element : entrypoints.getAsJsonArray(key)) {
				classes.add(element.getAsString());
			}
		}
		return classes;
	}

	/** A new instance of each class listed under the key, as the loader creates entrypoints. */
	public <T> List<T> createEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (String className : getEntrypointClasses(key)) {
			try {
				entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create entrypoint " + className + " of " + metadata.getId(), e);
			}
		}
		return entrypoints;
	}

	public List<String> getEntrypointKeys() {
		return new ArrayList<>(entrypoints.keySet());
	}
}
