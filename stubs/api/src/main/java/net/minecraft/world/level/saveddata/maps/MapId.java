// Stand-in for Minecraft's MapId: only what the mods call.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
