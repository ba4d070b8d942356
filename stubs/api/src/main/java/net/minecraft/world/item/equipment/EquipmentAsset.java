// Stand-in for Minecraft's EquipmentAsset: only what the mods call.
package net.minecraft.world.item.equipment;

public class EquipmentAsset {
}
