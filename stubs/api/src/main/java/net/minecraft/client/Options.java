// Stand-in for Minecraft's Options: the game's own key mappings.
package net.minecraft.client;

public class Options {
	public final KeyMapping keyUse = new KeyMapping("key.use", 1, KeyMapping.Category.GAMEPLAY);
}
