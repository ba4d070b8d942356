// Stand-in for Minecraft's ResourceManager: reads `assets/<namespace>/<path>` from its packs, the last pack first.
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public class ResourceManager {
	private final List<PackResources> packs;

	public ResourceManager(List<PackResources> packs) {
		this.packs = List.copyOf(packs);
	}

	public Optional<Resource> getResource(Identifier id) {
		for (int i = packs.size() - 1; i >= 0; i--) {
			Path file = packs.get(i).root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
			if (Files.isRegularFile(file)) {
				return Optional.of(new Resource(packs.get(i).packId(), file));
			}
		}
		return Optional.empty();
	}

	/** Every file under assets/<namespace>/<path>/ in any pack whose id passes the filter; a later pack's file wins. */
	public java.util.Map<Identifier, Resource> listResources(String path, java.util.function.Predicate<Identifier> filter) {
		java.util.Map<Identifier, Resource> found = new java.util.TreeMap<>();
		for (PackResources pack : packs) {
			Path assets = pack.root().resolve("assets");
			if (!Files.isDirectory(assets)) {
				continue;
			}
			try (Stream<Path> namespaces = Files.list(assets)) {
				for (Path namespace : namespaces.toList()) {
					Path dir = namespace.resolve(path);
					if (!Files.isDirectory(dir)) {
						continue;
					}
					try (Stream<Path> files = Files.walk(dir)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							Identifier id = Identifier.tryParse(namespace.getFileName() + ":" + path + "/" + dir.relativize(file).toString().replace('\\', '/'));
							if (id != null && filter.test(id)) {
								found.put(id, new Resource(pack.packId(), file));
							}
						}
					}
				}
			} catch (java.io.IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}
		return found;
	}

	public Stream<PackResources> listPacks() {
		return packs.stream();
	}
}
