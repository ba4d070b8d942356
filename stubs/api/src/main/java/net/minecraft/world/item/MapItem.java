// Stand-in for Minecraft's MapItem: only what the mods call.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
	/** The map data kept in the level under that id, or null. */
	public static MapItemSavedData getSavedData(MapId id, Level level) {
		return id == null || level == null ? null : level.getMapData(id);
	}
}
