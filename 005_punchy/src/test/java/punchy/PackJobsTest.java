/*
 * Tests the animation reload listener over the built-in pack, a user pack folder selected at
 * start-up, and the test pack selected on top. Before start, a pack folder with its own punch clip
 * and an options.txt naming it are written, so the first reload picks the folder up; the options
 * file is deleted right after. After each test the test pack is deselected, so the built-in pack
 * is the top one again. Tests check resolved clips, loaded rig parts, proxy physics flags and the
 * files written under config/punchy.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.model.SimpleBedrockGeoThirdPerson;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.EmfEtfCemCompat.ProxyPhysicsTarget;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/** The reload listener over the built-in pack, and with a resource pack selected above it. */
class PackJobsTest {
	/**
	 * Where the tests expect the saved selections, punchy.json and the helper export to be
	 * written.
	 */
	static Path punchyDir;

	@BeforeAll
	static void start() throws IOException {
		// A user's pack folder that options.txt lists, as the game finds them at start-up.
		Path game = FabricLoader.getInstance().getGameDir(), pack = Files.createDirectories(game.resolve("resourcepacks/mine/assets/minecraft/punchy/animations"));
		// This pack's punch clip is 0.25 long, which is the value the pack-folder test resolves.
		Files.writeString(pack.resolve("mine.animation.json"), "{\"animations\":{\"punch\":{\"animation_length\":0.25}}}");
		Files.writeString(game.resolve("resourcepacks/mine/pack.mcmeta"), "{}");
		// Names the folder as "file/mine", which is also the id the pack-folder test resolves.
		Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"file/mine\"]");
		Host.start();
		// Removed right after start, so only the start-up reload reads it.
		Files.delete(game.resolve("options.txt"));
		punchyDir = Host.MC.gameDirectory.toPath().resolve("config/punchy");
	}

	@AfterEach
	void deselect() {
		TestPack.select(false);
	}

	private static void pressInspect() {
		// Finds the inspect key mapping by name and clicks it, as a key press would; throws if it
		// is not registered.
		KeyMappingHelper.getKeyMappings().stream().filter(m -> m.getName().equals("key.punchy.inspect")).findFirst().orElseThrow().click();
	}

	@Test
	void theReloadListenerReadsClipsTuningAndRigsFromTheBuiltInPack() throws IOException {
		// Deleted first, so the reload has to write the file again for the assertion below.
		Files.deleteIfExists(punchyDir.resolve("merged_animation_selection.json"));
		Host.MC.reloadResourcePacks();
		assertNotNull(PunchyAnimationManager.PUNCH_CLIP);
		assertNotNull(PunchyAnimationManager.WAKE_UP_CLIP);
		assertNotNull(PunchyThirdPersonAnimationManager.resolveClip("punch"));
		// Exactly these parts must be loaded: no fewer, and no extra ones.
		assertEquals(Set.of("camera_animation", "camera", "body", "right_arm", "left_arm", "item_right", "item_left", "itemgrip_right", "itemgrip_left"),
				SimpleBedrockGeo.loadedParts.keySet());
		assertEquals("head", SimpleBedrockGeoThirdPerson.parentByName.get("hat"));
		assertTrue(Files.isRegularFile(punchyDir.resolve("merged_animation_selection.json")));
		assertFalse(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.CHEST));
	}

	@Test
	void eachClipKeepsOneVariantPerPackAndTheTopPackWins() {
		// With the test pack on top, its 0.75 punch replaces the default, while each pack's own
		// variant stays reachable by its id (0.5 for the built-in pack).
		TestPack.select(true);
		assertEquals(0.75F, PunchyAnimationManager.PUNCH_CLIP.getLength());
		assertEquals(0.5F, PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.MAIN_HAND, "pack:punchy:punchy").getLength());
		assertEquals(0.75F, PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.MAIN_HAND, TestPack.ID).getLength());
	}

	@Test
	void aClipIsReadFromAPackFolderTheOptionsList() {
		assertEquals(0.25F, PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.MAIN_HAND, "pack:file/mine").getLength());
	}

	@Test
	void theThirdPersonClipPlaysWithTheFirstPersonClipOfTheSameName() {
		// The first tick starts inspect on the first-person handler, and the second tick shows the
		// third-person handler playing the clip of the same name.
		Host.join();
		Host.hold(Items.IRON_SWORD);
		pressInspect();
		Host.tick(1);
		assertEquals("inspect", Host.clip());
		Host.tick(1);
		assertEquals("inspect", PunchyThirdPersonAnimationManager.POSE_HANDLER.getCurrentClip().getName());
	}

	@Test
	void aMixChoiceIsSavedAndClearsTheSlotsTypeChoicesAndTheHelperExports() throws IOException {
		TestPack.select(true);
		// Per-type choices for two kinds, so the assertions can show that the mix choice clears
		// only the sword's.
		PunchyConfig.setAnimationPackTypeSelection("kind:sword", "inspect", "pack:punchy:punchy");
		PunchyConfig.setAnimationPackTypeSelection("kind:axe", "inspect", "pack:punchy:punchy");
		assertTrue(PunchyTuningConfig.setMixPackSelection("kind:sword", "pack:" + TestPack.ID));
		assertEquals("pack:" + TestPack.ID, PunchyConfig.getAnimationPackSelection("kind:sword"));
		assertNull(PunchyConfig.getAnimationPackTypeSelection("kind:sword", "inspect"));
		assertEquals("pack:punchy:punchy", PunchyConfig.getAnimationPackTypeSelection("kind:axe", "inspect"));
		// The mix choice must reach punchy.json on disk, not only the runtime config.
		assertTrue(Files.readString(punchyDir.resolve("punchy.json")).contains("pack:" + TestPack.ID));

		assertTrue(PunchyTuningConfig.exportTuningHelperDevAndOpen());
		assertTrue(Files.isRegularFile(punchyDir.resolve("dev_tuning_helper/tuning_helper_dev.json")));
		// Clears both the slot and the axe's type choices so later tests start without them.
		PunchyConfig.clearAnimationPackSelections();
		PunchyConfig.clearAnimationPackTypeSelections("kind:axe");
	}

	@Test
	void emfModelsInAPackTurnOffTheProxyPhysicsOfTheirTargets() {
		TestPack.select(true);
		// Chest and ender chest lose their proxy physics with the test pack, but the trapped chest
		// keeps its own.
		assertTrue(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.CHEST));
		assertTrue(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.ENDER_CHEST));
		assertFalse(EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.TRAPPED_CHEST));
	}

	/** Inspect from the item's entry. */
	@Test
	void theInspectKeyPlaysTheSwordsInspectClipOnTheMainHand() {
		TestPack.select(true);
		Host.join();
		Host.hold(Items.IRON_SWORD);
		pressInspect();
		Host.tick(1);
		// The sword's own entry in the test pack gives "sword_inspect", played on the right arm
		// for the main hand.
		assertEquals("sword_inspect", Host.clip());
		assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
	}
}
