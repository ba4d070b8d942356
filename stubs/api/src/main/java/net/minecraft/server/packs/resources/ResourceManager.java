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

	public Stream<PackResources> listPacks() {
		return packs.stream();
	}
}
