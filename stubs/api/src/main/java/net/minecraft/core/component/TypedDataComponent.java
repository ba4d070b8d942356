// Stand-in for Minecraft's TypedDataComponent: only what the mods call.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
