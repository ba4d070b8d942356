// Stand-in for Minecraft's GpuSampler: only what the mods call.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
