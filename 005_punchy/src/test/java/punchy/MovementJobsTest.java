/*
 * Tests the movement-driven animations by setting player flags, keys, blocks or vehicles in the
 * flat world. Host.tick then runs the end-tick handlers, and the test reads the clip on the pose
 * or swim handler, or the matching state machine. A new world is joined before each test, so flags
 * such as on fire, riding or swimming never carry over. Held keys are released at the end of each
 * test that presses them, because the key state is shared. Most tests only tick the handlers; the
 * play-based test also runs the player's own tick, so the keys really move the player.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import punchy.client.PunchyClient;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.BoatPaddleInHandRenderer;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.MovementStateMachine;

/** What the player does in the stand-in world (on fire, asleep, falling, swimming, crawling, climbing, riding, sprinting), seen by the end-tick handler. */
class MovementJobsTest {
	/**
	 * Registered once for the class and shared by every test that places water.
	 */
	static Block water;
	LocalPlayer player;

	@BeforeAll
	static void start() {
		Host.start();
		// Registered under the default namespace as "water".
		water = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("water"), new LiquidBlock());
	}

	@BeforeEach
	void join() {
		// Keeps the field in step with Host.MC.player, which each join replaces.
		player = Host.join();
	}

	/**
	 * Ticks up to 60 times and returns true as soon as the pose handler plays the named clip, or
	 * false if it never does.
	 */
	static boolean tickUntil(String clip) {
		for (int i = 0; i < 60; i++) {
			Host.tick(1);
			if (clip.equals(Host.clip())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rule as Host.clip, but for the swim handler: null unless a clip is set and playing.
	 */
	static String swimClip() {
		var clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
		return clip != null && PunchyAnimationManager.SWIM_HANDLER.isPlaying() ? clip.getName() : null;
	}

	@Test
	void holdingAnItemIdlesAndAFireGoingOutOrWakingUpPlaysItsClip() {
		Host.hold(Items.DIAMOND_SWORD);
		// Two more ticks after settling let the idle clip take the secondary slot.
		Host.tick(2);
		assertEquals("idle", PunchyAnimationManager.POSE_HANDLER.getSecondaryClip().getName());

		// Burning for three ticks and then going out is what triggers the put_out_fire clip.
		player.setOnFire(true);
		Host.tick(3);
		player.setOnFire(false);
		Host.tick(1);
		assertEquals("put_out_fire", Host.clip());

		// Rejoins so the sleep check starts from a new player, and updates the field to that
		// player.
		Host.join();
		player = Host.MC.player;
		player.setSleeping(true);
		Host.tick(3);
		player.setSleeping(false);
		Host.tick(1);
		assertEquals("wake_up", Host.clip());
	}

	@Test
	void fallingFromHighUpPlaysFalling() {
		Host.hold(Items.DIAMOND_SWORD);
		player.setOnGround(false);
		player.setPos(0.0D, 70.0D, 0.0D);
		player.setDeltaMovement(0.0D, -0.5D, 0.0D);
		// A fall distance of 3 with downward speed must hold "falling" on every one of the 20
		// ticks, not only at the end.
		player.fallDistance = 3.0D;
		for (int i = 0; i < 20; i++) {
			Host.tick(1);
			assertEquals("falling", Host.clip());
		}
		assertEquals("falling", FallingStateMachine.getActiveType());
	}

	@Test
	void swimmingUnderWaterPlaysSwimingAndLeavingAfterFortyWetTicksDriesOut() {
		// Fills a column from y 64 to 66 at the player's spot, so the player's blocks are water.
		for (int y = 64; y <= 66; y++) {
			Host.MC.level.setBlock(new BlockPos(0, y, 0), water.defaultBlockState(), 3);
		}
		player.setInWater(true);
		player.setUnderWater(true);
		player.setSwimming(true);
		player.setOnGround(false);
		Host.MC.options.keyUp.setDown(true);
		// Runs 45 ticks, more than the forty wet ticks the test name gives, before leaving the
		// water.
		Host.tick(45);
		assertEquals("swiming", swimClip());

		Host.MC.options.keyUp.setDown(false);
		for (int y = 64; y <= 66; y++) {
			Host.MC.level.setBlock(new BlockPos(0, y, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
		}
		player.setInWater(false);
		player.setUnderWater(false);
		player.setSwimming(false);
		player.setOnGround(true);
		boolean dried = false;
		// Gives the dry-out clip up to 20 ticks to start after the player is back on dry ground.
		for (int i = 0; i < 20 && !dried; i++) {
			Host.tick(1);
			dried = "dry_out".equals(Host.clip());
		}
		assertTrue(dried);
	}

	@Test
	void wadingInShallowWaterWalksOnWater() {
		// One water block is enough for wading; it and the in-water flag are removed before the
		// check, and the locomotion is expected to stay active.
		Host.MC.level.setBlock(new BlockPos(0, 64, 0), water.defaultBlockState(), 3);
		player.setInWater(true);
		Host.MC.options.keyUp.setDown(true);
		Host.tick(3);
		Host.MC.options.keyUp.setDown(false);
		Host.MC.level.setBlock(new BlockPos(0, 64, 0), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
		player.setInWater(false);
		assertTrue(PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive());
	}

	@Test
	void crawlingAndClimbingPlayOnTheSwimHandler() {
		// The swimming pose on land with forward held is read as crawling; the standing pose on a
		// climbable is read as climbing.
		player.setPose(Pose.SWIMMING);
		Host.MC.options.keyUp.setDown(true);
		Host.tick(2);
		assertEquals("crawl", swimClip());

		player.setPose(Pose.STANDING);
		player.setOnClimbable(true);
		Host.tick(2);
		assertEquals("climb", swimClip());
		Host.MC.options.keyUp.setDown(false);
	}

	@Test
	void mountingAHorsePlaysTheMount() {
		// An anonymous subclass so the abstract horse can be created; only its type as a vehicle
		// matters for the assertions.
		AbstractHorse horse = new AbstractHorse(EntityType.ARMOR_STAND, Host.MC.level) {
		};
		player.startRiding(horse);
		Host.tick(1);
		assertTrue(PunchyClient.getHorseRidingStateMachine().isActive());
		assertTrue(PunchyClient.getHorseRidingStateMachine().isMountTransitionActive());
	}

	@Test
	void sprintingPlaysTheSprintLoopAndBlendsIt() {
		Host.MC.options.keyUp.setDown(true);
		Host.MC.options.keySprint.setDown(true);
		player.setSprinting(true);
		// Forward input is set directly, and each tick the player is moved 0.28 along z and the
		// walk animation is advanced, as real movement would do.
		player.zza = 1.0F;
		for (int i = 0; i < 10; i++) {
			player.setDeltaMovement(new Vec3(0.0D, 0.0D, 0.28D));
			player.setPos(player.position().add(0.0D, 0.0D, 0.28D));
			player.walkAnimation.update(1.0F);
			Host.tick(1);
		}
		assertTrue(PunchyClient.getKeyframeLocomotionStateMachine().isActive());
		assertTrue(MovementStateMachine.get().getSprintBlendAlpha() > 0.0F);
		Matrix4f arm = new Matrix4f();
		// Applying the locomotion must change the arm matrix away from the identity.
		PunchyClient.getKeyframeLocomotionStateMachine().applyToMatrix(arm, 1.0F, HumanoidArm.RIGHT, new Vector3f());
		assertNotEquals(new Matrix4f(), arm);
		Host.MC.options.keyUp.setDown(false);
		Host.MC.options.keySprint.setDown(false);
	}

	@Test
	void sprintingAndJumpingFromHeldKeysMoveAndFall() {
		Host.MC.options.keyUp.setDown(true);
		Host.MC.options.keySprint.setDown(true);
		// play runs the player's own tick first, so the held keys really move the player.
		Host.play(5);
		assertTrue(PunchyClient.getKeyframeLocomotionStateMachine().isActive());
		Host.MC.options.keyUp.setDown(false);
		Host.MC.options.keySprint.setDown(false);
		// Jump is held for a single tick, then six more ticks let the player leave the ground and
		// start falling.
		Host.MC.options.keyJump.setDown(true);
		Host.play(1);
		Host.MC.options.keyJump.setDown(false);
		Host.play(6);
		assertEquals("falling", FallingStateMachine.getActiveType());
	}

	@Test
	void paddlingABoatRowsAndShowsThePaddles() {
		AbstractBoat boat = new AbstractBoat(EntityType.ARMOR_STAND, Host.MC.level) {
		};
		player.startRiding(boat);
		// Settles the equip transitions so both paddles are showing before rowing starts.
		Host.settle();
		assertTrue(BoatPaddleInHandRenderer.isActive(HumanoidArm.LEFT) && BoatPaddleInHandRenderer.isActive(HumanoidArm.RIGHT));
		Host.MC.options.keyUp.setDown(true);
		// Forward makes the player row and back makes the player row backwards; each must show up
		// within 60 ticks.
		assertTrue(tickUntil("rowing"));
		Host.MC.options.keyUp.setDown(false);
		Host.MC.options.keyDown.setDown(true);
		assertTrue(tickUntil("rowing_back"));
		Host.MC.options.keyDown.setDown(false);
	}
}
