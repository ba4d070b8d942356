// Stand-in for Minecraft's TextureFormat: only what the mods call.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
	RGBA8,
	DEPTH32
}
