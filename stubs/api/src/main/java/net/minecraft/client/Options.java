// Stand-in for Minecraft's Options: the game's own key mappings.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
	public final KeyMapping keyUse = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
	public final KeyMapping keyAttack = new KeyMapping("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, KeyMapping.Category.GAMEPLAY);
	public boolean hideGui;
	/** The ids of the resource packs chosen, and of those chosen though marked incompatible. */
	public java.util.List<String> resourcePacks = new java.util.ArrayList<>();
	public java.util.List<String> incompatibleResourcePacks = new java.util.ArrayList<>();

	{
		// As the game's options do when made: the packs chosen are read back from options.txt in the game directory.
		java.nio.file.Path file = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("options.txt");
		try {
			for (String line : java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.readAllLines(file) : java.util.List.<String>of()) {
				// Only the resourcePacks line is read back, where the game's Options reads every
				// option, incompatibleResourcePacks and guiScale included.
				if (line.startsWith("resourcePacks:")) {
					resourcePacks.addAll(java.util.List.of(new com.google.gson.Gson().fromJson(line.substring(14), String[].class)));
				}
			}
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
	/** 0 = as large as fits. */
	private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

	public OptionInstance<Integer> guiScale() {
		return guiScale;
	}

	/** Writes the options above to options.txt in the game directory, keeping its other lines. */
	public void save() {
		java.nio.file.Path file = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("options.txt");
		try {
			java.util.Map<String, String> lines = new java.util.LinkedHashMap<>();
			if (java.nio.file.Files.isRegularFile(file)) {
				for (String line : java.nio.file.Files.readAllLines(file)) {
					int colon = line.indexOf(':');
					lines.put(colon < 0 ? line : line.substring(0, colon), colon < 0 ? "" : line.substring(colon + 1));
				}
			}
			com.google.gson.Gson gson = new com.google.gson.Gson();
			// Only these three keys are set and the file's other lines are kept, where the game's
			// save writes all its options afresh.
			lines.put("resourcePacks", gson.toJson(resourcePacks));
			lines.put("incompatibleResourcePacks", gson.toJson(incompatibleResourcePacks));
			lines.put("guiScale", String.valueOf(guiScale.get()));
			java.nio.file.Files.createDirectories(file.getParent());
			java.nio.file.Files.write(file, lines.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).toList());
		} catch (java.io.IOException e) {
			// A write failure throws here, where the game's save logs it.
			throw new java.io.UncheckedIOException(e);
		}
	}
	/** Render distance in chunks, as set in the video settings. */
	public int renderDistance = 12;

	/**
	 * The server's view distance is ignored, though the game's method caps the result by it.
	 */
	public int getEffectiveRenderDistance() {
		return renderDistance;
	}

	public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, KeyMapping.Category.MOVEMENT);
	public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, KeyMapping.Category.INVENTORY);
	/**
	 * Ten mappings only, where the game's array holds them all.
	 */
	public KeyMapping[] keyMappings = new KeyMapping[] {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keySwapOffhand};
	private final OptionInstance<Integer> fov = new OptionInstance<>(70);
	private CameraType cameraType = CameraType.FIRST_PERSON;

	public CameraType getCameraType() {
		return cameraType;
	}

	public OptionInstance<Integer> fov() {
		return fov;
	}
}
