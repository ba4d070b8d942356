// Stand-in for Blaze3D's InputConstants: only what the mods call. GLFW key codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
	public static final int KEY_B = 66;

	private InputConstants() {
	}

	/** What a key code counts: a keyboard key, a scan code or a mouse button. */
	public enum Type {
		KEYSYM,
		SCANCODE,
		MOUSE;

		public Key getOrCreate(int value) {
			return new Key(this, value);
		}
	}

	/** A key by its kind and code, named as the options file keeps it. */
	public record Key(Type type, int value) {
		public String getName() {
			return (type == Type.MOUSE ? "key.mouse." : type == Type.SCANCODE ? "scancode." : "key.keyboard.") + value;
		}
	}

	/** The key of that saved name; throws where the name is no key. */
	public static Key getKey(String name) {
		for (Type type : Type.values()) {
			String prefix = type.getOrCreate(0).getName().replace("0", "");
			if (name.startsWith(prefix)) {
				return type.getOrCreate(Integer.parseInt(name.substring(prefix.length())));
			}
		}
		throw new IllegalArgumentException("Unknown key name: " + name);
	}

	/** Whether the window holds that key down. */
	public static boolean isKeyDown(Window window, int key) {
		return window.isKeyDown(key);
	}
}
