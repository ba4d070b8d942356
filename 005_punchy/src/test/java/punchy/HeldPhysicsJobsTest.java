/*
 * Tests the held chest lid, the held fall offset and the drop hook by calling their static methods
 * directly. The lid state is kept in per-hand maps that the test owns. The stateful lid update and
 * the fall offset need real time to pass between calls, so the tests sleep between them. The pure
 * four-argument lid overload takes the current value, the target and two timestamps, so easing,
 * clamping and the elapsed-time cap can be checked with exact numbers.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.render.InHandFallPhysics;
import punchy.client.render.InHandLidPhysics;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

/** The held chest lid and fall offset and the drop hook, from the first own methods their callers reach. */
class HeldPhysicsJobsTest {
	@BeforeAll
	static void start() {
		// Each test that needs the player joins by itself, so every test starts with a new player
		// standing on the ground.
		Host.start();
	}

	@Test
	void fallingOpensTheHeldChestLidAndDropsTheHeldCartWhileStandingKeepsThemAtRest() throws InterruptedException {
		LocalPlayer player = Host.join();
		// A player standing on the ground gives a zero lid target and a zero fall offset.
		assertEquals(0.0F, InHandLidPhysics.computeFallTarget(player));
		assertEquals(0.0F, InHandFallPhysics.update(player, InteractionHand.MAIN_HAND));

		// Airborne and moving down at 0.6 per tick, which gives a lid target in (0, 1].
		player.setOnGround(false);
		player.setDeltaMovement(0.0D, -0.6D, 0.0D);
		float target = InHandLidPhysics.computeFallTarget(player);
		assertTrue(target > 0.0F && target <= 1.0F);
		// The per-hand lid state that updateLid fills in: the open amount and the time of the last
		// update.
		EnumMap<InteractionHand, Float> open = new EnumMap<>(InteractionHand.class);
		EnumMap<InteractionHand, Long> last = new EnumMap<>(InteractionHand.class);
		// The first call only seeds the time; the call after the 50 ms sleep must land strictly
		// between 0 and the target, which shows easing rather than a jump.
		InHandLidPhysics.updateLid(open, last, InteractionHand.MAIN_HAND, target);
		InHandFallPhysics.update(player, InteractionHand.MAIN_HAND);
		Thread.sleep(50L);
		float lid = InHandLidPhysics.updateLid(open, last, InteractionHand.MAIN_HAND, target);
		assertTrue(lid > 0.0F && lid < target, String.valueOf(lid));
		assertTrue(InHandFallPhysics.update(player, InteractionHand.MAIN_HAND) > 0.0F);
	}

	@Test
	void theLidEasesTowardItsTargetAndNeverLeavesZeroToOne() {
		// A 1000-unit gap leaves 0.3 exactly unchanged.
		assertEquals(0.3F, InHandLidPhysics.updateLid(0.3F, 1.0F, 0L, 1_000L));
		// A gap of 5,000,000,000 gives the same result as one of 100,000,000, so elapsed time is
		// capped and a long stall cannot make the lid jump.
		float capped = InHandLidPhysics.updateLid(0.0F, 1.0F, 1L, 1L + 5_000_000_000L);
		assertEquals(InHandLidPhysics.updateLid(0.0F, 1.0F, 1L, 1L + 100_000_000L), capped);
		// A start value of 2 comes back as 1 even with a 1-unit gap, so the result is clamped into
		// [0, 1].
		assertEquals(1.0F, InHandLidPhysics.updateLid(2.0F, 1.0F, 0L, 1L));
	}

	@Test
	void droppingASwordPlaysTheInteractFallback() {
		Host.join();
		Host.hold(Items.DIAMOND_SWORD);
		// The snapshot of the held stack is taken before the drop trigger is recorded; one tick
		// then makes the pose handler play "interact" for the sword.
		UseItemStateMachine.capturePendingDropSnapshot(InteractionHand.MAIN_HAND, Host.MC.player.getMainHandItem());
		UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.DROP_ITEM);
		Host.tick(1);
		assertEquals("interact", Host.clip());
	}
}
