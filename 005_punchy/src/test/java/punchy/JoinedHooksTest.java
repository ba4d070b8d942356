/*
 * Tests the screen-delay hook and the attack record through the first calls each hook makes.
 * InterfaceDelayState decides which screens wait, keeps the one that was queued and opens it on
 * the first tick after the delay ends. AttackActionTracker is fed a critical candidate from the
 * player's fall state before the attack is recorded, and is cleared afterwards so its static state
 * does not leak.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.InterfaceDelayState;

/** The joined hooks, from the first own calls each makes: the setScreen delay, the attack record. */
class JoinedHooksTest {
	@BeforeAll
	static void start() {
		Host.start();
		Host.join();
	}

	@Test
	void aContainerScreenOpenedDuringADelayIsQueuedAndOpenedWhenItEnds() throws InterruptedException {
		Screen chest = new AbstractContainerScreen<Object>(Component.literal("Chest")) {
		};
		// A 0.2 delay has ended after the 250 ms sleep below, but not after one immediate tick;
		// the inventory is never delayed, while a container screen is.
		InterfaceDelayState.schedule(0.2F);
		assertFalse(InterfaceDelayState.shouldDelay(new InventoryScreen(Component.literal("Inventory"))));
		assertTrue(InterfaceDelayState.shouldDelay(chest));
		InterfaceDelayState.queue(chest);
		Host.tick(1);
		// A tick inside the delay opens nothing.
		assertNull(Host.MC.screen);
		Thread.sleep(250L);
		// The first tick after the delay opens the queued screen and ends the delay.
		Host.tick(1);
		assertSame(chest, Host.MC.screen);
		assertFalse(InterfaceDelayState.shouldDelay(chest));
		Host.MC.setScreen(null);
	}

	@Test
	void anAttackFallingFastIsRecordedAsACriticalOne() {
		// Airborne, with a fall distance of 1 and moving down at 0.3, which the tracker counts as
		// a critical candidate; the candidate must be recorded before the attack.
		Host.MC.player.setOnGround(false);
		Host.MC.player.fallDistance = 1.0D;
		Host.MC.player.setDeltaMovement(0.0D, -0.3D, 0.0D);
		AttackActionTracker.recordCriticalCandidate(Host.MC);
		AttackActionTracker.recordAttack();
		assertTrue(AttackActionTracker.isTriggered());
		assertTrue(AttackActionTracker.consumeCritical());
		AttackActionTracker.clear();
	}
}
