package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/** The rules the clip jobs rest on: the clip of the arm holding the item, the blacklist. */
class ClipChoiceRulesTest {
	@BeforeAll
	static void start() {
		Host.start();
	}

	@BeforeEach
	void join() {
		Host.join();
	}

	@Test
	void aLeftHandedPlayerLoadsACrossbowWithTheLeftClip() {
		// Left-handed, so the crossbow clip must follow the arm holding the item rather than
		// default to the right.
		Host.MC.player.setMainArm(HumanoidArm.LEFT);
		Host.hold(Items.CROSSBOW);
		Host.use();
		Host.tick(3);
		assertEquals("use_crossbow_left", Host.clip());
		assertEquals(HumanoidArm.LEFT, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
		// Use is released and the main arm reset so later tests start right-handed and idle.
		Host.release();
		Host.MC.player.setMainArm(HumanoidArm.RIGHT);
	}

	/** The entry forms are RulesTest's; here the state machines obey the list. */
	@Test
	void aBlacklistedItemPlaysNothing() {
		PunchyConfig.Data data = PunchyConfig.snapshot();
		data.itemBlacklist.add("minecraft:bow");
		// Default Data is applied after the check so the blacklist does not reach other tests.
		PunchyConfig.applyRuntime(data);
		Host.hold(Items.BOW);
		Host.use();
		Host.tick(5);
		// Only checks that the bow's clip is not playing; any other clip passes.
		assertNotEquals("use_bow", Host.clip());
		Host.release();
		PunchyConfig.applyRuntime(new PunchyConfig.Data());
	}
}
