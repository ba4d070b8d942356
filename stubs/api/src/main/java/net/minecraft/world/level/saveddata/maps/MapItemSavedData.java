// Stand-in for Minecraft's MapItemSavedData: only what the mods call.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
