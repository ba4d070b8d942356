/*
 * Tests the mod's configuration screen end to end: each test opens it through the Mod Menu
 * entrypoint over a fixed parent screen, drives its widgets by label, and checks both the
 * in-memory config fields and the JSON files under config/fresh-blocks-animation. Widgets are
 * found by label prefix and clicked at their centre, so label text is part of what these tests pin
 * down. The game directory is set once per class, so the saved files carry over between tests,
 * while the config objects are reset before each one.
 */
package com.torrato.freshblocksanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FreshBlocksConfigScreenTest {
	/**
	 * Static, so one temporary game directory serves the whole class and FabricLoader is launched
	 * against it only once.
	 */
	@TempDir
	static Path gameDir;
	/**
	 * Done must hand control back to this exact instance, which the last test checks with
	 * assertSame.
	 */
	private final Screen parent = new Screen(Component.literal("Mods")) {
	};
	private FreshBlocksConfigScreen screen;

	@BeforeAll
	static void start() {
		// Set before launch so the config paths resolve inside the temporary directory.
		System.setProperty("standin.gameDir", gameDir.toString());
		FabricLoader.getInstance().launch();
	}

	@BeforeEach
	void openFromModMenu() {
		// Fresh default configs per test keep one test's clicks from leaking into the next, even
		// though the files on disk are shared.
		FreshBlocksConfig.INSTANCE = new FreshBlocksConfig();
		FreshBlocksFunConfig.INSTANCE = new FreshBlocksFunConfig();
		// Resolves the screen the same way Mod Menu does, through the mod's "modmenu" entrypoint,
		// taking the first one declared.
		ModMenuApi menu = FabricLoader.getInstance().getModContainer("fresh-blocks-animation").orElseThrow()
				.createEntrypoints("modmenu", ModMenuApi.class).getFirst();
		screen = (FreshBlocksConfigScreen) menu.getModConfigScreenFactory().create(parent);
		// Makes the screen current so its widgets exist and Done has a screen to leave.
		Minecraft.getInstance().setScreen(screen);
	}

	private AbstractWidget widget(String label) {
		// Prefix match lets value-bearing labels such as "Fresh Blocks: ON" be found by their
		// stable start; no match throws and fails the test.
		return screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
	}

	private void click(String label) {
		AbstractWidget widget = widget(label);
		widget.onClick(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
	}

	private static JsonObject saved(String file) throws IOException {
		return JsonParser.parseString(Files.readString(gameDir.resolve("config/fresh-blocks-animation").resolve(file))).getAsJsonObject();
	}

	@Test
	void togglesAndSlidersWriteTheirFieldAndSaveAtOnce() throws IOException {
		// Toggling must update the field and write config.json immediately, with no Done press.
		click("Fresh Blocks: ON");
		assertFalse(FreshBlocksConfig.INSTANCE.enabled);
		assertFalse(saved("config.json").get("enabled").getAsBoolean());
		assertEquals("Fresh Blocks: OFF", widget("Fresh Blocks:").getMessage().getString());

		// A click at the slider's centre must land on 17 chunks.
		click("Animation Distance");
		assertEquals(17, FreshBlocksConfig.INSTANCE.renderDistanceChunks);
		assertEquals(17, saved("config.json").get("renderDistanceChunks").getAsInt());

		// The Fun tab must be opened first, and its toggle saves to the separate fun_config.json.
		click("□ Fun");
		click("Fun Animations: ON");
		assertFalse(saved("fun_config.json").get("enabled").getAsBoolean());
	}

	@Test
	void modeButtonsSelectTheAnimation() throws IOException {
		click("□ Animations");
		click("□ Pop");
		assertEquals("pop", FreshBlocksConfig.INSTANCE.animationMode);
		assertEquals("pop", saved("config.json").get("animationMode").getAsString());
		// Throws unless the Pop button now shows the filled marker.
		widget("■ Pop");
		assertTrue(screen.children().stream().noneMatch(w -> w.getMessage().getString().endsWith("Brick Lay")));
	}

	@Test
	void mouseWheelScrollsTheTabWithinItsLength() {
		int top = widget("Fresh Blocks:").getY();
		// Scrolling up at the top is refused and reports false.
		assertFalse(screen.mouseScrolled(0.0D, 0.0D, 0.0D, 1.0D));
		assertTrue(screen.mouseScrolled(0.0D, 0.0D, 0.0D, -1.0D));
		// One downward wheel step moves content up by 22 pixels.
		assertEquals(top - 22, widget("Fresh Blocks:").getY());
		for (int i = 0; i < 50; i++) {
			// Uses the three-argument overload; fifty steps are enough to reach the end of the
			// tab.
			screen.mouseScrolled(0.0D, 0.0D, -1.0D);
		}
		// At the end, a further step is refused, so scrolling stays within the tab's length.
		assertFalse(screen.mouseScrolled(0.0D, 0.0D, -1.0D));
	}

	@Test
	void doneSavesBothFilesAndReturnsToTheParent() throws IOException {
		// Fields are set directly, without widgets, so only Done can have written them.
		FreshBlocksConfig.INSTANCE.durationMs = 300L;
		FreshBlocksFunConfig.INSTANCE.noteBlockClickCooldownMs = 400L;
		click("Done");
		assertEquals(300L, saved("config.json").get("durationMs").getAsLong());
		assertEquals(400L, saved("fun_config.json").get("noteBlockClickCooldownMs").getAsLong());
		assertSame(parent, Minecraft.getInstance().screen);
	}
}
