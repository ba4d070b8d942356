// Stand-in for Minecraft's OpenGL device backend: only what the mods call.
package com.mojang.blaze3d.opengl;

public class GlDevice {
	private final DirectStateAccess directStateAccess = new DirectStateAccess();

	public DirectStateAccess directStateAccess() {
		return directStateAccess;
	}
}
