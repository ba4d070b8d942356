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

	/** As getResource, but throws where no pack has the file. */
	public Resource getResourceOrThrow(Identifier id) throws java.io.FileNotFoundException {
		return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
	}

	/** That file in every pack that has it, the first pack first. */
	public List<Resource> getResourceStack(Identifier id) {
		List<Resource> stack = new java.util.ArrayList<>();
		for (PackResources pack : packs) {
			Path file = pack.root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
			if (Files.isRegularFile(file)) {
				stack.add(new Resource(pack.packId(), file));
			}
		}
		return stack;
	}

	/** As listResources, but every pack's copy of each file, the first pack first; sorted by id. */
	public java.util.Map<Identifier, List<Resource>> listResourceStacks(String path, java.util.function.Predicate<Identifier> filter) {
		java.util.Map<Identifier, List<Resource>> found = new java.util.TreeMap<>();
		for (Identifier id : listResources(path, filter).keySet()) {
			found.put(id, getResourceStack(id));
		}
		return found;
	}
}
