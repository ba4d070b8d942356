/*
 * Drives the config screens as a player would. The open key is clicked and one end tick is run to
 * open the main screen. Widgets are found by the start of their label (a translation key or a
 * biome name) and clicked at their centre. Values are typed into the edit box that precedes a
 * slider or colour widget among the screen's children. Assertions check both the live config and
 * the saved file, so each edit is known to be applied and written. The game launches once for the
 * class and each test starts with no screen open, but the config object is shared.
 */
package com.briletro.atmospherics.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.util.Util;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The B key's screen and the screens reached from it, driven through their widgets. */
class ConfigScreensTest {
	@TempDir
	static Path gameDir;
	/**
	 * The client singleton: screens are opened on it and read back through CLIENT.screen.
	 */
	private static final Minecraft CLIENT = Minecraft.getInstance();

	@BeforeAll
	static void start() {
		// Same launch as Game.start: the property gives the game directory, and it must be set
		// before anything reads the config.
		System.setProperty("standin.gameDir", gameDir.toString());
		FabricLoader.getInstance().launch();
	}

	@BeforeEach
	void noScreenOpen() {
		// Each test starts with no screen, so pressB opens a fresh main screen.
		CLIENT.setScreen(null);
	}

	private static FogConfig cfg() {
		return AtmosphericsClient.getConfig();
	}

	/**
	 * The settings of whichever biome the screens are editing, as ConfigPageScreen.biomeId reports
	 * it.
	 */
	private static BiomeFogSettings biome() {
		return cfg().biomes.get(ConfigPageScreen.biomeId());
	}

	private static FogConfigScreen pressB() {
		// Clicking only queues the key press; the end tick is where the mod's listener sees it and
		// opens the screen.
		KeyMappingHelper.getKeyMappings().stream().filter(k -> k.getName().equals("key.atmospherics.open")).findFirst().orElseThrow().click();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
		return assertInstanceOf(FogConfigScreen.class, CLIENT.screen);
	}

	private static AbstractWidget widget(String label) {
		// Takes the first child whose label starts with the text, so a label can carry a value
		// after its key. The error names the screen being searched.
		return CLIENT.screen.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst()
				.orElseThrow(() -> new AssertionError("no widget " + label + " on " + CLIENT.screen.getClass().getSimpleName()));
	}

	private static void click(String label) {
		AbstractWidget widget = widget(label);
		// Clicks at the centre so that any position check inside onClick passes.
		widget.onClick(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
	}

	/** Types into the edit box left of the slider or colour labelled so. */
	private static void type(String label, String text) {
		// The edit box has to be the child directly before the labelled widget.
		List<AbstractWidget> widgets = CLIENT.screen.children();
		((EditBox) widgets.get(widgets.indexOf(widget(label)) - 1)).setValue(text);
	}

	private static JsonObject saved() throws IOException {
		return JsonParser.parseString(Files.readString(gameDir.resolve("config/ambientfog/biome_fog.json"))).getAsJsonObject();
	}

	private static JsonObject savedBiome() throws IOException {
		// This biome's entry under "biomes" in the saved file.
		return saved().getAsJsonObject("biomes").getAsJsonObject(ConfigPageScreen.biomeId());
	}

	private static void ctrlZ() {
		// Asserts that the screen handled Ctrl+Z, meaning keyPressed returned true.
		assertTrue(CLIENT.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL)));
	}

	@Test
	void biomePickerChoosesTheBiomeThatTheFogTabEdits() throws IOException {
		// The desert entry must exist in the config before the picker can list it.
		FogConfigManager.ensureBiome(cfg(), "minecraft:desert");
		FogConfigScreen main = pressB();
		click("screen.ambientfog.main.biome");
		assertInstanceOf(BiomeListScreen.class, CLIENT.screen);
		// Picking a biome returns to the same main screen instance, makes desert the only selected
		// biome, and shows it in the biome button's label.
		click("Desert");
		assertSame(main, CLIENT.screen);
		assertEquals(List.of("minecraft:desert"), cfg().selectedBiomes);
		assertTrue(widget("screen.ambientfog.main.biome").getMessage().getString().contains("minecraft:desert"));

		click("screen.ambientfog.tab.fog");
		type("screen.ambientfog.fog.intensity", "2.5");
		type("screen.ambientfog.fog.color", "#123456");
		// A centre click on the end-distance slider sets 500.5.
		click("screen.ambientfog.fog.end");
		BiomeFogSettings desert = cfg().biomes.get("minecraft:desert");
		assertEquals(2.5F, desert.intensity);
		assertEquals(0x123456, desert.fogColor);
		assertEquals(500.5F, desert.endDistance, 0.01F);
		assertEquals(2.5F, savedBiome().get("intensity").getAsFloat());
		assertEquals(0x123456, savedBiome().get("fogColor").getAsInt());
	}

	@Test
	void savedColoursKeepTheActiveColourAndPaintAnother() {
		pressB();
		click("screen.ambientfog.tab.haze");
		type("screen.ambientfog.haze.color", "#ABCDEF");
		// Saving puts the active colour first in the saved list.
		click("screen.ambientfog.color.save");
		assertEquals(0xABCDEF, cfg().savedColors.getFirst());
		CLIENT.setScreen(new NightHazeScreen(CLIENT.screen));
		// The first square swatch paints that saved colour into the picked biome's night haze
		// colour.
		click("\u25A0");
		assertEquals(0xABCDEF, biome().haze.nightColor);
	}

	@Test
	void skyScreenSwitchesStarsAndOpensTheirScreen() throws IOException {
		pressB();
		click("screen.ambientfog.sky.title");
		assertInstanceOf(SkyConfigScreen.class, CLIENT.screen);
		// Read first because the value comes from shared state; the toggle must invert it both in
		// memory and in the file.
		boolean before = cfg().stars.enabled;
		click("screen.ambientfog.sky.stars");
		assertEquals(!before, cfg().stars.enabled);
		assertEquals(!before, saved().getAsJsonObject("stars").get("enabled").getAsBoolean());
		type("screen.ambientfog.sky.horizon", "0");
		assertEquals(0.0F, cfg().sky.fogBlendHorizon);
		// A tab click changes the children, so each label is looked up only after its tab is open.
		click("screen.ambientfog.sky.tab.clouds");
		type("screen.ambientfog.clouds.horizon", "300");
		assertEquals(300.0F, cfg().clouds.horizonFogBlend);
		click("screen.ambientfog.sky.tab.story");
		click("screen.ambientfog.story.enabled");
		assertTrue(cfg().clouds.storeModeCloud);
		click("screen.ambientfog.sky.tab.sky");
		click("screen.ambientfog.stars.title");
		assertInstanceOf(StarsConfigScreen.class, CLIENT.screen);
	}

	@Test
	void nightFogAndNightHazeEditThePickedBiome() throws IOException {
		pressB();
		click("screen.ambientfog.night_fog.title");
		assertInstanceOf(NightFogScreen.class, CLIENT.screen);
		type("screen.ambientfog.night_fog.density", "3");
		// The density goes to the picked biome, while the time window belongs to the whole config.
		type("screen.ambientfog.night_fog.time.start", "12000");
		assertEquals(3.0F, biome().nightFogDensity);
		assertEquals(12000, cfg().nightFogTime.start);
		assertEquals(3.0F, savedBiome().get("nightFogDensity").getAsFloat());
		// Exit returns to the main screen.
		click("screen.ambientfog.exit");
		assertInstanceOf(FogConfigScreen.class, CLIENT.screen);

		click("screen.ambientfog.night_haze.title");
		assertInstanceOf(NightHazeScreen.class, CLIENT.screen);
		type("screen.ambientfog.haze.radius", "200");
		assertEquals(200.0F, biome().haze.nightRadius);
		assertEquals(200.0F, savedBiome().getAsJsonObject("haze").get("nightRadius").getAsFloat());
	}

	@Test
	void weatherOverrideOfTheBiomeTakesTheEditsInsteadOfTheGlobalSettings() {
		pressB();
		click("screen.ambientfog.weather.title");
		assertInstanceOf(WeatherConfigScreen.class, CLIENT.screen);
		// The global rain fog colour is kept, to show that edits made under an override leave it
		// unchanged.
		int global = cfg().weather.rainFogColor;
		// The toggle creates the biome's weatherOverride, and the edits that follow go into it.
		click("screen.ambientfog.weather.override");
		assertNotNull(biome().weatherOverride);
		type("screen.ambientfog.weather.rain_fog", "#010203");
		assertEquals(0x010203, biome().weatherOverride.rainFogColor);
		assertEquals(global, cfg().weather.rainFogColor);
		// On the thunder tab, the fog end goes to the override's thunder settings.
		click("screen.ambientfog.weather.thunder");
		type("screen.ambientfog.weather.fog_end", "80");
		assertEquals(80.0F, biome().weatherOverride.thunder.fogEnd);
		click("screen.ambientfog.weather.tab.colors");
		// Toggling again removes the override, leaving null.
		click("screen.ambientfog.weather.override");
		assertNull(biome().weatherOverride);
	}

	@Test
	void twilightAndNightColoursAreReachedThroughTheAdditionalMenu() {
		pressB();
		click("screen.ambientfog.additional.title");
		click("screen.ambientfog.additional.sunset_button");
		click("screen.ambientfog.extra.twilight_colors");
		assertInstanceOf(TwilightColorsScreen.class, CLIENT.screen);
		type("screen.ambientfog.twilight_colors.twilight_haze", "#FF0000");
		assertEquals(0xFF0000, cfg().twilightHazeColor);

		// Opened directly with a fresh parent, to reach the night button without going back
		// through the sunset screens.
		CLIENT.setScreen(new AdditionalMenuScreen(new FogConfigScreen(null)));
		click("screen.ambientfog.additional.night_button");
		assertInstanceOf(NightColorsScreen.class, CLIENT.screen);
		boolean before = cfg().globalNightColors;
		click("screen.ambientfog.night_colors.global");
		assertEquals(!before, cfg().globalNightColors);
		type("screen.ambientfog.night_colors.cloud", "#0A0B0C");
		type("screen.ambientfog.night_colors.biome_sky", "#0D0E0F");
		assertEquals(0x0A0B0C, cfg().nightCloudColor);
		assertEquals(0x0D0E0F, biome().nightSkyColor);
	}

	@Test
	void presetChosenInTheLibraryReplacesTheConfigAndCtrlZTakesItBack() throws IOException {
		pressB();
		click("screen.ambientfog.tab.global");
		// A value other than the Vanilla preset's 0, so both the apply and the undo show.
		type("screen.ambientfog.global.haze_y_offset", "20");
		assertEquals(20.0F, cfg().hazeYOffset);
		click("screen.ambientfog.tab.main");
		click("screen.ambientfog.preset.library");
		click("Vanilla");
		// Applying returns to the main screen with the preset replacing the config and saved.
		// Ctrl+Z there restores the old value in memory and on disk.
		click("screen.ambientfog.preset.apply");
		assertInstanceOf(FogConfigScreen.class, CLIENT.screen);
		assertEquals(0.0F, cfg().hazeYOffset);
		assertEquals(0.0F, saved().get("hazeYOffset").getAsFloat());
		ctrlZ();
		assertEquals(20.0F, cfg().hazeYOffset);
		assertEquals(20.0F, saved().get("hazeYOffset").getAsFloat());
	}

	@Test
	void aWindowTooSmallForTheMenuSuggestsALowerGuiScaleOnce() {
		FogConfigScreen main = pressB();
		// The scale the window would choose on its own; accepting the suggestion lowers it by one,
		// never below 1.
		int auto = CLIENT.getWindow().calculateScale(0, CLIENT.isEnforceUnicode());
		// 427 by 200 is too small for the menu, so init opens the suggestion screen.
		main.init(CLIENT, 427, 200);
		assertInstanceOf(GuiScaleSuggestionScreen.class, CLIENT.screen);
		click("gui.yes");
		assertSame(main, CLIENT.screen);
		assertEquals(Math.max(1, auto - 1), CLIENT.options.guiScale().get());
		// The same size a second time brings no suggestion, so the main screen stays.
		main.init(CLIENT, 427, 200);
		assertSame(main, CLIENT.screen);
	}

	@Test
	void exportImportAndResetReplaceTheConfig(@TempDir Path dir) throws IOException {
		FogConfigScreen main = pressB();
		cfg().hazeYOffset = 12.0F;
		Path file = dir.resolve("mine.json");
		// Export writes the live config to any path given.
		main.exportTo(file);
		assertEquals(12.0F, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("hazeYOffset").getAsFloat());

		cfg().hazeYOffset = -3.0F;
		// Import replaces and saves the config, and also leaves a copy of the file in the presets
		// folder.
		main.importFrom(file);
		assertEquals(12.0F, cfg().hazeYOffset);
		assertEquals(12.0F, saved().get("hazeYOffset").getAsFloat());
		assertTrue(Files.exists(FogConfigManager.getPresetsDir().resolve("mine.json")));

		click("screen.ambientfog.additional.title");
		// Reset asks for confirmation first. Confirming returns to the additional menu with the
		// source preset's values, so the saved 12 is gone.
		click("screen.ambientfog.reset");
		assertInstanceOf(ConfirmScreen.class, CLIENT.screen);
		click("gui.yes");
		assertInstanceOf(AdditionalMenuScreen.class, CLIENT.screen);
		assertEquals(FogConfigManager.sourcePresetSnapshot().hazeYOffset, cfg().hazeYOffset);
		assertNotEquals(12.0F, saved().get("hazeYOffset").getAsFloat());
	}

	@Test
	void thePresetListScrollsAwayFromTheSelectedPreset() throws IOException {
		// Six extra preset files so the list holds enough entries to scroll.
		for (int i = 0; i < 6; i++) {
			Files.writeString(FogConfigManager.getPresetsDir().resolve("scroll" + i + ".json"), "{}");
		}
		CLIENT.setScreen(new PresetLibraryScreen(null));
		String first = CLIENT.screen.children().getFirst().getMessage().getString();
		// A negative vertical amount scrolls, so the first child's label changes.
		CLIENT.screen.mouseScrolled(0.0D, 0.0D, 0.0D, -1.0D);
		assertNotEquals(first, CLIENT.screen.children().getFirst().getMessage().getString());
	}

	@Test
	void aCometValueTypedDigitByDigitStaysInItsField() {
		CLIENT.setScreen(new CometsConfigScreen(null));
		// The partial number "1." must stay as typed instead of being rewritten from its parsed
		// value.
		type("screen.ambientfog.comets.speed", "1.");
		List<AbstractWidget> widgets = CLIENT.screen.children();
		assertEquals("1.", ((EditBox) widgets.get(widgets.indexOf(widget("screen.ambientfog.comets.speed")) - 1)).getValue());
	}

	@Test
	void aStarsValueTypedThenDoneIsSaved() throws IOException {
		CLIENT.setScreen(new StarsConfigScreen(null));
		type("screen.ambientfog.stars.brightness", "1.5");
		// Done saves a value that was only typed.
		click("gui.done");
		assertEquals(1.5F, saved().getAsJsonObject("stars").get("brightness").getAsFloat());
	}

	@Test
	void aTimeTypedOnTheExtraSettingsScreenIsSavedByExit() throws IOException {
		CLIENT.setScreen(new ExtraSettingsScreen(null));
		// The first edit box on this screen is the start of the violet sunset window. Enter
		// commits the value, and exit saves it.
		EditBox start = (EditBox) CLIENT.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
		start.setFocused(true);
		start.setValue("12345");
		start.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
		click("screen.ambientfog.exit");
		assertEquals(12345, saved().getAsJsonObject("violetSunsetTime").get("start").getAsInt());
	}

	@Test
	void bugReportConfirmOpensTheConfigFolder() {
		pressB();
		click("screen.ambientfog.additional.title");
		click("screen.ambientfog.bug_report.button");
		assertInstanceOf(ConfirmScreen.class, CLIENT.screen);
		click("gui.yes");
		assertInstanceOf(AdditionalMenuScreen.class, CLIENT.screen);
		// Confirming opens the config folder, the parent of the presets folder, which is the last
		// URI handed to the platform.
		assertEquals(FogConfigManager.getPresetsDir().getParent().toUri(), Util.getPlatform().openedUris.getLast());
	}
}
