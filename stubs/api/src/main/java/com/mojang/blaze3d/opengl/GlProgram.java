// Stand-in for Minecraft's GlProgram: only what the mods call. A GL program's name.
package com.mojang.blaze3d.opengl;

public class GlProgram {
	private final int programId;

	public GlProgram(int programId) {
		this.programId = programId;
	}

	public int getProgramId() {
		return programId;
	}
}
