// Stand-in for Minecraft's TrimPattern: only what the mods call.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, boolean decal) {
}
