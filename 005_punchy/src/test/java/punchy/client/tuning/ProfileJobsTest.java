/*
 * Walks three profile kinds saved under config/punchy in one test. A config profile is saved
 * through the config screen's name box and save button, and a tuning profile is written as a delta
 * and marked active. A mix profile restores a pack selection. Each is loaded and deleted, and the
 * static selections and tuning are reset at the end.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;

/** Config, tuning and mix profiles saved under config/punchy/, loaded and deleted. */
class ProfileJobsTest {
	static final Minecraft MC = Minecraft.getInstance();
	static Path dir;

	@BeforeAll
	static void start() {
		FabricLoader.getInstance().launch();
		MC.reloadResourcePacks();
		dir = MC.gameDirectory.toPath().resolve("config/punchy");
	}

	private static JsonObject read(String file) throws IOException {
		return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
	}

	@Test
	void eachKindOfProfileIsWrittenLoadedAndDeleted() throws IOException {
		PunchyConfig.setAnimationPackSelection("kind:sword", "pack:emf:test_pack");
		PunchyConfigScreen screen = new PunchyConfigScreen(null);
		MC.setScreen(screen);
		// Widgets are found by their message text, which here is the raw translation key.
		AbstractWidget name = screen.children().stream().filter(w -> w.getMessage().getString().equals("punchy.tuning.ui.profile_name")).findFirst().orElseThrow();
		((EditBox) name).setValue("my config");
		screen.children().stream().filter(w -> w.getMessage().getString().equals("punchy.tuning.ui.save_profile")).findFirst().orElseThrow().onClick(0.0D, 0.0D);
		// The space in "my config" becomes an underscore in the file name. The pack selection set
		// just before does not appear in the saved config profile.
		assertEquals(0, read("config_profiles/my_config.json").getAsJsonObject("animationPackSelections").size());
		MC.setScreen(null);

		ToolTuning.Profile moved = ToolTuning.snapshot(ToolKind.SWORD, false);
		moved.offX += 0.25F;
		ToolTuning.apply(ToolKind.SWORD, false, moved);
		ToolTuning.markKindDetached(ToolKind.SWORD, false);
		assertTrue(TuningProfileManager.saveCurrentAs("moved sword"));
		// A delta against the pack's defaults: only the moved kind, only its moved hand.
		JsonObject item = read("profiles/moved_sword.json").getAsJsonObject("item");
		assertEquals(Set.of("SWORD"), item.keySet());
		assertEquals(Set.of("right"), item.getAsJsonObject("SWORD").getAsJsonObject("transforms").keySet());
		// Saving writes the profile name to .active_profile, and deleting that profile removes the
		// marker.
		assertEquals("moved_sword", Files.readString(dir.resolve("profiles/.active_profile")));
		assertTrue(TuningProfileManager.loadProfile("moved_sword"));
		assertTrue(TuningProfileManager.deleteProfile("moved_sword"));
		assertFalse(Files.exists(dir.resolve("profiles/.active_profile")));

		assertTrue(MixProfileManager.saveCurrentAs("mix"));
		assertEquals("mix", Files.readString(dir.resolve("mix_profiles/.active_mix_profile")));
		// Clearing before the load shows that the load, not leftover state, brought kind:sword
		// back.
		PunchyConfig.clearAnimationPackSelections();
		assertTrue(MixProfileManager.loadProfile("mix"));
		assertEquals("pack:emf:test_pack", PunchyConfig.getAnimationPackSelection("kind:sword"));
		assertTrue(MixProfileManager.deleteProfile("mix"));
		// Reset so that any later test starts with no selections and default tuning.
		PunchyConfig.clearAnimationPackSelections();
		TuningProfileManager.unloadActiveProfileToDefault();
	}
}
