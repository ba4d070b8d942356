// Stand-in for Fabric API's ResourceManagerHelper: keeps the built-in packs and reload listeners the mods register.
package net.fabricmc.fabric.api.resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
	private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
	private static final List<BuiltinPack> BUILTIN_PACKS = new ArrayList<>();

	private final List<SimpleSynchronousResourceReloadListener> reloadListeners = new ArrayList<>();

	private ResourceManagerHelper() {
	}

	public static ResourceManagerHelper get(PackType type) {
		return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
	}

	public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
		// Only stored; nothing here runs it on reload, whereas Fabric API calls each registered
		// listener when resources reload.
		reloadListeners.add(listener);
	}

	public List<SimpleSynchronousResourceReloadListener> getReloadListeners() {
		return Collections.unmodifiableList(reloadListeners);
	}

	/** Registers `resourcepacks/<id path>/` of the container as a pack; false, and nothing kept, when the folder isn't there. */
	public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, Component displayName, ResourcePackActivationType activationType) {
		Path root = container.getRootPath().resolve("resourcepacks").resolve(id.getPath());
		if (!Files.isDirectory(root)) {
			return false;
		}
		BUILTIN_PACKS.add(new BuiltinPack(id, displayName, activationType, root));
		return true;
	}

	public static boolean registerBuiltinResourcePack(Identifier id, ModContainer container, String displayName, ResourcePackActivationType activationType) {
		return registerBuiltinResourcePack(id, container, Component.literal(displayName), activationType);
	}

	public static List<BuiltinPack> getBuiltinPacks() {
		return Collections.unmodifiableList(BUILTIN_PACKS);
	}

	public record BuiltinPack(Identifier id, Component displayName, ResourcePackActivationType activationType, Path root) {
	}
}
