// Stand-in for Sodium's FogParameters: only what the mods call.
package net.caffeinemc.mods.sodium.client.util;

public record FogParameters(float start, float end) {
}
