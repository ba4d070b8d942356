// Stand-in for Minecraft's FilterMode: only what the mods call.
package com.mojang.blaze3d.textures;

public enum FilterMode {
	NEAREST,
	LINEAR
}
