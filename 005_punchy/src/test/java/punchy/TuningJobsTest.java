/*
 * Checks item-kind resolution and the tuning loaded on reload, using a temporary game directory
 * whose profiles folder holds tuning profiles. The kind tests pass a fallback kind that a
 * recognised stack overrides. The reload test writes a profile and marks it active, then selects
 * the test pack and checks the mix catalog, the merged selection file and the boat chest-proxy
 * values. Finally it deletes the active marker and reloads to see the defaults return.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/** Item kinds, and the tuning applied on every resource reload (the active profile over the packs' defaults). */
class TuningJobsTest {
	@TempDir
	static Path gameDir;
	static Path profiles;

	@BeforeAll
	static void start() {
		System.setProperty("standin.gameDir", gameDir.toString());
		// Resolved under the same directory as the system property, where .active_profile and the
		// profile files are read.
		profiles = gameDir.resolve("config/punchy/profiles");
		Host.start();
	}

	@Test
	void stacksResolveToTheirKinds() {
		assertEquals(VanillaFirstPersonItemLayer.ToolKind.CREATURE_BUCKET,
				ToolKindResolver.resolveItemKind(new ItemStack(Items.AXOLOTL_BUCKET), VanillaFirstPersonItemLayer.ToolKind.INGREDIENT));
		assertEquals(VanillaFirstPersonItemLayer.ToolKind.PICKAXE,
				ToolKindResolver.resolveItemKind(new ItemStack(Items.IRON_PICKAXE), VanillaFirstPersonItemLayer.ToolKind.INGREDIENT));
		assertEquals(PlayerArmModelLayer.ToolKind.SWORD,
				ToolKindResolver.resolveArmKind(new ItemStack(Items.DIAMOND_SWORD), PlayerArmModelLayer.ToolKind.AXE));
		// An empty stack gives EMPTY_HAND rather than the AXE fallback passed in.
		assertEquals(PlayerArmModelLayer.ToolKind.EMPTY_HAND,
				ToolKindResolver.resolveArmKind(ItemStack.EMPTY, PlayerArmModelLayer.ToolKind.AXE));
	}

	@Test
	void aRepeaterResolvesToTheRedstoneKind() {
		assertEquals(VanillaFirstPersonItemLayer.ToolKind.REDSTONE,
				ToolKindResolver.resolveItemKind(new ItemStack(Items.REPEATER), VanillaFirstPersonItemLayer.ToolKind.INGREDIENT));
	}

	@Test
	void repeatedRotationNudgesAddUp() {
		ToolTuning.Profile profile = new ToolTuning.Profile(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		// Rotations apply in the profile's local frame, and two 5 degree turns about Y from zero
		// sum to 10, within 0.01.
		ToolTuning.rotateProfileLocal(profile, ToolTuning.RotationOrder.XYZ, 'Y', 5.0F);
		ToolTuning.rotateProfileLocal(profile, ToolTuning.RotationOrder.XYZ, 'Y', 5.0F);
		assertEquals(10.0F, profile.rotY, 0.01F);
	}

	/** With a pack's compat profile selected: the mix catalog is built and the merged selection written too. */
	@Test
	void aReloadAppliesThePacksTuningAndTheActiveProfileWhichDropsWithIt() throws IOException {
		Files.createDirectories(profiles);
		Files.writeString(profiles.resolve("mine.json"),
				"{\"chestProxy\": {\"boat\": {\"scale\": 0.5, \"offX\": 0.25, \"offY\": -1.0, \"offZ\": 2.0, \"rotX\": 10.0, \"rotY\": 20.0, \"rotZ\": 30.0}}}");
		Files.writeString(profiles.resolve(".active_profile"), "mine");
		// Deleted first, so the file checked below can only come from this reload.
		Files.deleteIfExists(profiles.resolveSibling("merged_animation_selection.json"));
		TestPack.select(true);
		assertTrue(PunchyTuningConfig.getMixPackSlotIds().contains("kind:sword"));
		assertTrue(PunchyTuningConfig.getMixPackSlotOptionIds("kind:sword").contains("pack:" + TestPack.ID));
		assertTrue(Files.isRegularFile(profiles.resolveSibling("merged_animation_selection.json")));
		ChestProxyTuning.Profile boat = ChestProxyTuning.get(ChestProxyTuning.Kind.BOAT);
		assertEquals(0.5F, boat.scale);
		assertEquals(0.25F, boat.offX);
		assertEquals(-1.0F, boat.offY);
		assertEquals(2.0F, boat.offZ);
		// Of the rotations only rotZ is compared, and MINECART, absent from the profile, keeps
		// scale 1.
		assertEquals(30.0F, boat.rotZ);
		assertEquals(1.0F, ChestProxyTuning.get(ChestProxyTuning.Kind.MINECART).scale);

		// Without the .active_profile marker the reload drops the profile, so BOAT goes back to
		// offset 0 and scale 1.
		Files.delete(profiles.resolve(".active_profile"));
		Host.MC.reloadResourcePacks();
		assertEquals(0.0F, ChestProxyTuning.get(ChestProxyTuning.Kind.BOAT).offX);
		assertEquals(1.0F, ChestProxyTuning.get(ChestProxyTuning.Kind.BOAT).scale);
	}
}
