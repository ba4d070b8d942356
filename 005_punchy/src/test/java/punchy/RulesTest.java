/*
 * Exercises single rules after Host has started and joined: expression compiling, blacklist
 * matching, mix-pack option checks, handed and type fallback clips, and which EMF overrides turn
 * off proxy physics. Several tests change shared static state (runtime config, selected packs, EMF
 * overrides) and restore it at their end. A failing assertion can therefore leave that state
 * behind for later tests.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationExpression;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.EmfEtfCemCompat.ProxyPhysicsTarget;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/** The rules the jobs rest on: blacklist entries, mix options, clip fallbacks, expressions, EMF model names. */
class RulesTest {
	@BeforeAll
	static void start() {
		Host.start();
		Host.join();
	}

	private static double eval(String source, double animTime) {
		return AnimationExpression.compile(source).evaluate(animTime);
	}

	@Test
	void aMolangSineOfTheAnimationTimeGivesOne() {
		// With anim_time 1 the argument is 90, and a result of 1 shows that math.sin takes
		// degrees.
		assertEquals(1.0D, eval("math.sin(query.anim_time*90)", 1.0D), 1.0E-9D);
	}

	@Test
	void expressionsKeepPrecedenceAndGiveZeroForWhatTheyCannotCompute() {
		assertEquals(7.0D, eval("1 + 2 * 3", 0.0D));
		assertEquals(-4.0D, eval("-(1 + 3)", 0.0D));
		assertEquals(2.0D, eval("math.clamp(query.anim_time * 4, 0, 2)", 1.0D));
		assertEquals(3.0D, eval("math.max(1, 3) + math.min(0, 1)", 0.0D));
		// Division by zero and unknown queries evaluate to 0 rather than infinity or an exception.
		// Syntax errors and blank input make compile return null instead.
		assertEquals(0.0D, eval("1 / 0", 0.0D));
		assertEquals(0.0D, eval("query.unknown + 0", 0.0D));
		assertNull(AnimationExpression.compile("1 +* 2)"));
		assertNull(AnimationExpression.compile(" "));
	}

	@Test
	void blacklistEntriesMatchAWholeModOrAGlobAndDualHandedReachesTheOtherHand() {
		PunchyConfig.Data data = new PunchyConfig.Data();
		// Mixed case still matches the lower-case item id, and the * glob spans the material
		// prefix, so iron_sword is caught but stick is not.
		data.itemBlacklist.add("Minecraft:*_SWORD");
		PunchyConfig.applyRuntime(data);
		assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(Items.IRON_SWORD)));
		assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(Items.STICK)));

		// ? matches one character and the dot is taken literally, not as a regex wildcard, so
		// iron.sword misses iron_sword.
		data.itemBlacklist = List.of("minecraft:stic?", "minecraft:iron.sword");
		PunchyConfig.applyRuntime(data);
		assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(Items.STICK)));
		assertFalse(PunchyConfig.isItemBlacklisted(new ItemStack(Items.IRON_SWORD)));

		// A bare namespace blacklists every item of that mod, while the empty stack is not
		// blacklisted.
		data.itemBlacklist = List.of("minecraft");
		PunchyConfig.applyRuntime(data);
		assertTrue(PunchyConfig.isItemBlacklisted(new ItemStack(Items.TRIDENT)));
		assertFalse(PunchyConfig.isItemBlacklisted(ItemStack.EMPTY));

		data.itemBlacklist = List.of("minecraft:trident");
		PunchyConfig.applyRuntime(data);
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.TRIDENT));
		// With the trident in the main hand, the off hand counts as blacklisted only after the
		// trident's dual-handed flag is set.
		assertFalse(PunchyConfig.isHandBlacklisted(Host.MC.player, InteractionHand.OFF_HAND));
		data.blacklistApplyDualHanded.put("minecraft:trident", true);
		PunchyConfig.applyRuntime(data);
		assertTrue(PunchyConfig.isHandBlacklisted(Host.MC.player, InteractionHand.OFF_HAND));
		PunchyConfig.applyRuntime(new PunchyConfig.Data());
	}

	@Test
	void onlyOfferedMixOptionsAreTaken() {
		TestPack.select(true);
		// Both the slot and the option must be offered by the loaded packs, and the rejected calls
		// leave the selection null.
		assertFalse(PunchyTuningConfig.setMixPackSelection("kind:sword", "pack:not_loaded"));
		assertFalse(PunchyTuningConfig.setMixPackSelection("kind:unknown", "pack:" + TestPack.ID));
		assertNull(PunchyConfig.getAnimationPackSelection("kind:sword"));
		TestPack.select(false);
	}

	@Test
	void handedClipsFallBackToTheirBaseAndTypesToTheirAliases() {
		TestPack.select(true);
		assertEquals("punch_left", PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.OFF_HAND).getName());
		assertEquals("punch", PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.MAIN_HAND).getName());
		// An unloaded pack id still resolves a clip, here one of length 0.75.
		assertEquals(0.75F, PunchyAnimationManager.resolveHandedClip("punch", Host.MC, InteractionHand.MAIN_HAND, "pack:not_loaded").getLength());
		// The mining type reaches its clip, named mining_foward, through an alias, while an
		// unknown type yields null.
		assertEquals("mining_foward", PunchyAnimationManager.resolveTypeFallbackClip("mining", Host.MC, InteractionHand.MAIN_HAND).getName());
		assertNull(PunchyAnimationManager.resolveTypeFallbackClip("no_such_type", Host.MC, InteractionHand.MAIN_HAND));
		TestPack.select(false);
	}

	@Test
	void enderAndTrappedChestModelsLeaveThePlainChestAlone(@TempDir Path pack) throws IOException {
		Path cem = Files.createDirectories(pack.resolve("assets/minecraft/emf/cem"));
		Files.writeString(cem.resolve("ender_chest.jem"), "{}");
		Files.writeString(cem.resolve("trapped_chest.jem"), "{}");
		Files.writeString(cem.resolve("sticky_piston.jpm"), "{}");
		EmfEtfCemCompat.onResourceReload(new ResourceManager(List.of(new PackResources("file/cem", pack))));
		// Ender and trapped chest models, and a .jpm part for sticky pistons, disable proxy
		// physics for their own targets. The plain chest and the enchanting table stay enabled.
		assertEquals(Map.of(ProxyPhysicsTarget.CHEST, false, ProxyPhysicsTarget.ENDER_CHEST, true, ProxyPhysicsTarget.TRAPPED_CHEST, true,
				ProxyPhysicsTarget.PISTON, true, ProxyPhysicsTarget.ENCHANTING_TABLE, false), Map.of(
				ProxyPhysicsTarget.CHEST, EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.CHEST),
				ProxyPhysicsTarget.ENDER_CHEST, EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.ENDER_CHEST),
				ProxyPhysicsTarget.TRAPPED_CHEST, EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.TRAPPED_CHEST),
				ProxyPhysicsTarget.PISTON, EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.PISTON),
				ProxyPhysicsTarget.ENCHANTING_TABLE, EmfEtfCemCompat.disableProxyPhysics(ProxyPhysicsTarget.ENCHANTING_TABLE)));
		// Reloads the selected packs so the temporary EMF overrides do not carry into later tests.
		Host.MC.reloadResourcePacks();
	}
}
