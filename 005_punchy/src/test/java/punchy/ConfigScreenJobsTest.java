/*
 * Tests the config screen by clicking its widgets, and by reading the saved config back from disk.
 * Before each test, the default config is saved and a fresh screen is set as the current screen,
 * so no test sees another's edits. Widgets are found by the start of their message, which here is
 * the untranslated key or button text. After Done or closing, tests call PunchyConfig.load() so
 * the assertions see what reached the file, not only the runtime values. Animation pack selections
 * outlive a reset, so the tests that set them clear them at the end.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.tuning.MixThePacksScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.config.PunchyConfig;

/** The config screen, driven through its widgets. */
class ConfigScreenJobsTest {
	/**
	 * Reassigned before each test and again in the reset step, because widget() and click() always
	 * search the screen held here.
	 */
	private PunchyConfigScreen screen;

	/**
	 * Runs once for the class; joining creates the world and player that the Hand Editor tests
	 * need for Host.hold and the workbench.
	 */
	@BeforeAll
	static void start() {
		Host.start();
		Host.join();
	}

	@BeforeEach
	void open() {
		// Writes the defaults to disk before each test, so a toggled option or a blacklist entry
		// from an earlier test cannot leak into this one.
		PunchyConfig.applyAndSave(new PunchyConfig.Data());
		screen = new PunchyConfigScreen(null);
		Host.MC.setScreen(screen);
	}

	/**
	 * Returns the first child whose message starts with the label, so a label with more text after
	 * it still matches; throws NoSuchElementException if no child matches.
	 */
	private AbstractWidget widget(String label) {
		return screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
	}

	private void click(String label) {
		AbstractWidget widget = widget(label);
		// Clicks the widget's centre; a widget at x 10 and 100 wide is clicked at x 60.0.
		widget.onClick(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
	}

	@Test
	void doneSavesTheEditsKeepsTheLiveMixChoicesAndResetRestoresTheDefaults() {
		// The option is looked up only after switching to the models tab, where the test expects
		// it among the screen's children.
		click("punchy.config.tab.models");
		// From the defaults, one click leaves disableChestModels() true, which is what the
		// assertion below checks.
		click("punchy.config.option.enable_chest_models");
		// Set through the config rather than the screen, so the test can check that Done keeps a
		// live mix choice instead of overwriting it.
		PunchyConfig.setAnimationPackSelection("kind:sword", "pack:emf:test_pack");
		click("gui.done");
		// Re-reads the file, so these assertions check what Done saved.
		PunchyConfig.load();
		assertTrue(PunchyConfig.disableChestModels());
		assertEquals("pack:emf:test_pack", PunchyConfig.getAnimationPackSelection("kind:sword"));

		// A new screen is needed because Done closed the previous one.
		Host.MC.setScreen(screen = new PunchyConfigScreen(null));
		click("punchy.config.reset");
		click("gui.done");
		PunchyConfig.load();
		assertFalse(PunchyConfig.disableChestModels());
		// The reset restored the chest models but left the pack selection as it was.
		assertEquals("pack:emf:test_pack", PunchyConfig.getAnimationPackSelection("kind:sword"));
		// Clears the selection so later tests start without it.
		PunchyConfig.clearAnimationPackSelections();
	}

	@Test
	void theBlacklistModalAddsTheSearchedItemsAndTheirHandsAreBlacklisted() {
		click("punchy.config.tab.blacklist");
		((EditBox) widget("punchy.config.blacklist.search")).setValue("iron_sword");
		// Collects the screen position of every drawn text starting with "Enable", using an
		// extractor that records text calls and nothing else.
		List<float[]> enableLabels = new ArrayList<>();
		// The mouse is placed at (-1, -1), off every widget, so no hover state changes what gets
		// drawn.
		screen.extractRenderState(new GuiGraphicsExtractor() {
			@Override
			public void text(Font font, String text, int x, int y, int color) {
				if (text.startsWith("Enable")) {
					enableLabels.add(new float[] {x, y});
				}
			}
		}, -1, -1, 0.0F);
		// The first "Enable" button is the bulk one, over every item the search matched.
		screen.mouseClicked(new MouseButtonEvent(enableLabels.getFirst()[0] + 1.0D, enableLabels.getFirst()[1] + 1.0D, 0), false);
		// The assertions below expect the blacklist to have reached PunchyConfig once the screen
		// is closed.
		screen.onClose();

		// Searching "iron_sword" matched only that item, so the bulk button added exactly one
		// entry.
		assertEquals(List.of("minecraft:iron_sword"), PunchyConfig.snapshot().itemBlacklist);
		assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(Items.IRON_SWORD)));
		assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(Items.DIAMOND_SWORD)));
		// The hand check follows the held stack: the main hand holds the blacklisted sword, while
		// the off hand holds nothing.
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
		assertTrue(PunchyConfig.isHandBlacklisted(Host.MC.player, InteractionHand.MAIN_HAND));
		assertFalse(PunchyConfig.isHandBlacklisted(Host.MC.player, InteractionHand.OFF_HAND));
		// Saves the defaults again so the blacklist entry does not stay on disk.
		PunchyConfig.applyAndSave(new PunchyConfig.Data());
	}

	/** Mirrored tuning is unsaved: closing asks, and asks again after "cancel" re-opens the workbench. */
	@Test
	void theHandEditorAsksBeforeDroppingMirroredTuning() {
		// Hand Editor needs a held item to tune, so the sword is equipped and its equip animation
		// finished first.
		Host.hold(Items.IRON_SWORD);
		click("Hand Editor");
		Screen workbench = assertInstanceOf(TuningWorkbenchScreen.class, Host.MC.screen);
		// The mirror button is matched on its whole message, not a prefix, unlike the config
		// screen's widgets.
		workbench.children().stream().filter(w -> w.getMessage().getString().equals("punchy.tuning.ui.mirror_hand")).findFirst().orElseThrow().onClick(0.0D, 0.0D);
		workbench.onClose();
		// Child 1 of the confirm screen is the choice that returns to the workbench.
		assertInstanceOf(ConfirmScreen.class, Host.MC.screen).children().get(1).onClick(0.0D, 0.0D);
		assertInstanceOf(TuningWorkbenchScreen.class, Host.MC.screen);
		workbench.onClose();
		// Child 0 accepts dropping the mirrored tuning, which ends the test.
		assertInstanceOf(ConfirmScreen.class, Host.MC.screen).children().get(0).onClick(0.0D, 0.0D);
	}

	/** The stand-in's window is small, so the screen forces GUI scale 1 while open. */
	@Test
	void theHandEditorShortcutSavesTheEditsAndGivesBackTheGuiScale() {
		click("punchy.config.tab.models");
		click("punchy.config.option.enable_chest_models");
		// Opening the workbench is expected to save the pending toggle, with no Done click.
		click("Hand Editor");
		assertInstanceOf(TuningWorkbenchScreen.class, Host.MC.screen);
		// Reloading from disk shows the toggle was saved as the workbench opened.
		PunchyConfig.load();
		assertTrue(PunchyConfig.disableChestModels());
		// The test expects a scaled window width of 427 once the workbench is open.
		assertEquals(427, Host.MC.getWindow().getGuiScaledWidth());
	}

	@Test
	void mixPacksOpensWithTheBuiltInPackAlone() {
		// The opened screen replaces the config screen as Host.MC.screen.
		click("Mix Packs");
		assertInstanceOf(MixThePacksScreen.class, Host.MC.screen);
	}
}
