// Stand-in for Minecraft's UniformType: only what the mods call.
package com.mojang.blaze3d.shaders;

public enum UniformType {
	UNIFORM_BUFFER
}
