// Stand-in for Minecraft's ShaderManager: only what the mods call.
package net.minecraft.client.renderer;

public class ShaderManager {
	public static class CompilationException extends Exception {
		public CompilationException(String message) {
			super(message);
		}
	}
}
