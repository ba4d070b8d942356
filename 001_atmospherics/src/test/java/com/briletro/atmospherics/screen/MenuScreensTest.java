/*
 * Tests the biome picker and the stars screen by finding widgets on the current screen by their
 * label and clicking them at a fraction of their width. The picker test opens a BiomeListScreen
 * with four biome ids. It checks the NETHER tab starts inactive when nether_wastes is passed, then
 * picks The End from the END tab and expects that id in the callback and the parent screen back.
 * It then clicks a "-" marker and expects desert in completedBiomes and an "X" label. The stars
 * test moves a slider, undoes the move with Ctrl+Z, and checks that a later change keeps the
 * undone value.
 */
package com.briletro.atmospherics.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.Game;
import com.briletro.atmospherics.config.FogConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.level.biome.Biomes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The biome picker and Ctrl+Z on the stars screen (the celestial screen's is in WorldJobsTest), driven through their widgets. */
class MenuScreensTest {
	@TempDir
	static Path gameDir;
	/**
	 * The Z key with scancode 0 and the Control modifier bit, handed straight to the screen's
	 * keyPressed.
	 */
	static final KeyEvent CTRL_Z = new KeyEvent(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);

	@BeforeAll
	static void start() {
		Game.start(gameDir);
	}

	/**
	 * Returns the first child whose label starts with the given text, so "END" matches the tab but
	 * not "The End". The orElseThrow fails the test when nothing matches.
	 */
	private static AbstractWidget widget(String label) {
		return Game.CLIENT.screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
	}

	/**
	 * across is a fraction of the widget's width, and y is always the vertical centre; a widget at
	 * x 100 that is 200 wide, clicked at 0.9, is hit at x 280.
	 */
	private static void click(AbstractWidget widget, double across) {
		widget.onClick(widget.getX() + widget.getWidth() * across, widget.getY() + widget.getHeight() / 2.0D);
	}

	@Test
	void biomePickerSortsBiomesIntoTabsMarksThemDoneAndHandsBackTheChoice() {
		Game.join(Biomes.PLAINS);
		// An empty subclass, used only to check that the picker returns to this exact instance.
		Screen parent = new Screen(net.minecraft.network.chat.Component.literal("Parent")) {
		};
		List<String> chosen = new ArrayList<>();
		Game.CLIENT.setScreen(new BiomeListScreen(parent, List.of("minecraft:desert", "minecraft:nether_wastes", "minecraft:plains", "minecraft:the_end"),
				"minecraft:nether_wastes", chosen::add));
		assertFalse(widget("NETHER").active);
		// The END tab is opened first so that the "The End" entry is among the children when it is
		// looked up.
		click(widget("END"), 0.5D);
		click(widget("The End"), 0.5D);
		assertEquals(List.of("minecraft:the_end"), chosen);
		// assertSame needs the same object: picking must close the picker and show the given
		// parent again.
		assertSame(parent, Game.CLIENT.screen);

		Game.CLIENT.setScreen(new BiomeListScreen(parent, List.of("minecraft:desert", "minecraft:plains"), "minecraft:plains", chosen::add));
		// Only labels that are exactly "-" count; two biomes give two markers.
		List<AbstractWidget> markers = Game.CLIENT.screen.children().stream().filter(w -> w.getMessage().getString().equals("-")).toList();
		assertEquals(2, markers.size());
		// The first marker here belongs to desert, the first id in the list.
		click(markers.getFirst(), 0.5D);
		assertEquals(List.of("minecraft:desert"), AtmosphericsClient.getConfig().completedBiomes);
		// The marker that was clicked now reads "X".
		assertEquals("X", widget("X").getMessage().getString());
	}

	@Test
	void ctrlZOnTheStarsScreenAlsoTakesBackWhatItsSlidersHold() {
		FogConfig cfg = AtmosphericsClient.getConfig();
		// The screen gets a null parent.
		StarsConfigScreen stars = new StarsConfigScreen(null);
		Game.CLIENT.setScreen(stars);
		float before = cfg.stars.amount;
		click(widget("screen.ambientfog.stars.amount"), 0.9D);
		// The release ends the slider interaction, as a real click would, before the value is
		// checked.
		stars.mouseReleased(new MouseButtonEvent(0.0D, 0.0D, 0));
		assertTrue(cfg.stars.amount > before);

		// keyPressed returns true when the screen handles Ctrl+Z itself.
		assertTrue(stars.keyPressed(CTRL_Z));
		assertEquals(before, cfg.stars.amount);
		// Another change on the screen must not write the undone value back.
		click(widget("screen.ambientfog.stars.colored"), 0.5D);
		assertEquals(before, cfg.stars.amount);
	}
}
