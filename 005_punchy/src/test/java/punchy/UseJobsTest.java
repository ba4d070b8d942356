/*
 * Drives the use state machines through Host, starting each test from a freshly joined player.
 * Each test holds an item, presses and releases use, advances ticks and reads the clip that plays.
 * It covers eating, bow draw, crossbow load and shot, shield raise with a hit kick, trident throw
 * and the equip after it, and spear charge poses. It also covers particle scripts gated on
 * triggers.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import java.util.Optional;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.ShieldImpactPhysics;

/** The use state machines, from the end-tick handler, with the player using the held item. */
class UseJobsTest {
	@BeforeAll
	static void start() {
		Host.start();
	}

	@BeforeEach
	void join() {
		Host.join();
	}

	@Test
	void eatingBreadPlaysUseEat() {
		Host.hold(Items.BREAD);
		Host.use();
		Host.tick(5);
		assertEquals("use_eat", Host.clip());
	}

	@Test
	void drawingABowLoopsUseBowUntilReleased() {
		Host.hold(Items.BOW);
		Host.use();
		for (int i = 0; i < 20; i++) {
			Host.tick(1);
			assertEquals("use_bow", Host.clip());
		}
		Host.release();
		Host.tick(2);
		// Two ticks after release the bow loop has ended.
		assertTrue(!"use_bow".equals(Host.clip()));
	}

	@Test
	void particleScriptsFireWhileTheItemIsUsedAndWithTriggerModeAnyWhenOneTriggerHolds() {
		Host.hold(Items.BOW);
		Host.use();
		// The first script fires on use alone, and the second needs any one of its triggers
		// because of trigger_mode=any. The third, without that mode, needs both jump and use. With
		// no jump, only smoke and one cosy smoke are added.
		ModelPartsParticleSystem.emitDefinitionForItemRender(Host.MC, HumanoidArm.RIGHT, new Matrix4f(), List.of(
				"particle(type=minecraft:smoke, trigger_use_item=true)",
				"particle(type=minecraft:campfire_cosy_smoke, trigger_mode=any, trigger_jump=true, trigger_use_item=true)",
				"particle(type=minecraft:campfire_cosy_smoke, trigger_jump=true, trigger_use_item=true)"));
		assertEquals(List.of(ParticleTypes.SMOKE, ParticleTypes.CAMPFIRE_COSY_SMOKE),
				Host.MC.level.getAddedParticles().stream().map(Level.AddedParticle::options).toList());
	}

	@Test
	void loadingACrossbowThenFiringItPlaysLoadThenShot() {
		ItemStack crossbow = Host.hold(Items.CROSSBOW);
		Host.use();
		Host.tick(3);
		assertEquals("use_crossbow_right", Host.clip());
		assertEquals(HumanoidArm.RIGHT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
		Host.release();
		// Loading the projectiles after release and then emptying them makes the next clip
		// use_crossbow_shot.
		crossbow.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of(new ItemStack(Items.ARROW))));
		Host.tick(2);
		crossbow.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of()));
		Host.tick(1);
		assertEquals("use_crossbow_shot", Host.clip());
	}

	@Test
	void raisingAShieldPlaysUseShieldAndAHitKicksIt() {
		Host.hold(Items.SHIELD);
		Host.use();
		Host.tick(3);
		assertEquals("use_shield", Host.clip());

		ShieldImpactPhysics.get().trigger(Host.MC.player);
		float[] kick = new float[5];
		for (int tick = 0; tick < 5; tick++) {
			PoseStack pose = new PoseStack();
			ShieldImpactPhysics.get().applyTo(pose, HumanoidArm.RIGHT, 0.0F);
			// m32 is the z translation of the pose matrix. Negated, it gives the kick, which must
			// rise to a peak on the third tick near 0.12.
			kick[tick] = -pose.last().pose().m32();
			Host.tick(1);
		}
		assertTrue(kick[2] > kick[1] && kick[2] > kick[3] && kick[1] > 0.0F, java.util.Arrays.toString(kick));
		assertEquals(0.12F, kick[2], 0.0061F);
	}

	@Test
	void aTridentChargedTenTicksAndReleasedIsThrown() {
		Host.hold(Items.TRIDENT);
		Host.use();
		// Twelve ticks of charge, then one tick after release for the throw to register.
		Host.tick(12);
		Host.release();
		Host.tick(1);
		assertEquals("use_trident_throw", Host.clip());
	}

	@Test
	void aTridentThrownThenAnotherItemHeldPlaysItsEquipClip() {
		Host.hold(Items.TRIDENT);
		Host.use();
		Host.play(12);
		Host.release();
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		// After the throw and 30 empty-handed ticks, a newly held iron sword starts with the
		// hand_out clip.
		Host.play(30);
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
		Host.play(1);
		assertEquals("hand_out", Host.clip());
	}

	@Test
	void aSpearChargesThroughItsThreePoses() {
		ItemStack spear = new ItemStack(Items.STICK);
		// The conditions sit at 10, 20 and 30 ticks, and after 5, 15 and 25 ticks of use the poses
		// read 1, 2 and 3.
		spear.set(DataComponents.KINETIC_WEAPON, new KineticWeapon(0, Optional.of(new KineticWeapon.Condition(10)),
				Optional.of(new KineticWeapon.Condition(20)), Optional.of(new KineticWeapon.Condition(30))));
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, spear);
		Host.settle();
		Host.use();
		// The stand-in stick has no use duration: ticks used = -(remaining + 1).
		Host.MC.player.setUseItemRemainingTicks(-1);
		Host.tick(5);
		assertEquals("use_spear_pose_1", Host.clip());
		Host.tick(10);
		assertEquals("use_spear_pose_2", Host.clip());
		Host.tick(10);
		assertEquals("use_spear_pose_3", Host.clip());
	}
}
