// Stand-in for Minecraft's PackResources: one pack, read from the folder its files stand in.
package net.minecraft.server.packs;

import java.nio.file.Path;

public record PackResources(String packId, Path root) {
}
