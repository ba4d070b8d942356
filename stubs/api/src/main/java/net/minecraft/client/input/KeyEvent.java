// Stand-in for Minecraft's KeyEvent: a key pressed, with its GLFW key code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
	public int input() {
		return key;
	}
}
