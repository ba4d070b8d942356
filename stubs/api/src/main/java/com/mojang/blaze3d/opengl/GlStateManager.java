// Stand-in for Minecraft's GlStateManager: only what the mods call. The bound framebuffer is kept in a plain field.
package com.mojang.blaze3d.opengl;

public final class GlStateManager {
	public static int boundFramebuffer;

	private GlStateManager() {
	}

	/**
	 * The target is ignored and no GL call is made, unlike the game.
	 */
	public static void _glBindFramebuffer(int target, int framebuffer) {
		boundFramebuffer = framebuffer;
	}
}
