// Stand-in for Minecraft's KeyMapping: a named key that counts its presses until consumeClick().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	private final String name;
	private final int defaultKey;
	private final Category category;
	private int clickCount;
	private boolean down;
	private InputConstants.Key key;
	private InputConstants.Type defaultType = InputConstants.Type.KEYSYM;

	public KeyMapping(String name, int defaultKey, Category category) {
		this.name = name;
		this.defaultKey = defaultKey;
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}

	/** One press and release, as the host's input handling records it. */
	public void click() {
		clickCount++;
	}

	public boolean consumeClick() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
		this(name, defaultKey, category);
		this.defaultType = type;
		this.key = type.getOrCreate(defaultKey);
	}

	/** Rebinds the mapping to that key. */
	public void setKey(InputConstants.Key key) {
		this.key = key;
	}

	public InputConstants.Key getKey() {
		return key == null ? getDefaultKey() : key;
	}

	public InputConstants.Key getDefaultKey() {
		return defaultType.getOrCreate(defaultKey);
	}

	public Category getCategory() {
		return category;
	}

	/** The bound key as the options file keeps it. */
	public String saveString() {
		return getKey().getName();
	}

	/** Rebuilds the lookup from keys to mappings; nothing is looked up by key here. */
	public static void resetMapping() {
	}

	@Override
	public String toString() {
		return name + " (key " + defaultKey + ", " + category.id() + ")";
	}

	public record Category(Identifier id) {
		public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
		public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
		public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
		public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));

		public static Category register(Identifier id) {
			return new Category(id);
		}
	}
}
