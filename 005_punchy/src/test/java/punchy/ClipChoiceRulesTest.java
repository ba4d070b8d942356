package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/** The rules the clip jobs rest on: handed clip choice, the type fallback per item, the blacklist. */
class ClipChoiceRulesTest {
	@BeforeAll
	static void start() {
		Host.start();
	}

	@BeforeEach
	void join() {
		Host.join();
	}

	@ParameterizedTest
	@CsvSource({"RIGHT, use_crossbow_right", "LEFT, use_crossbow_left"})
	void aCrossbowLoadsWithTheClipOfTheArmHoldingIt(HumanoidArm mainArm, String clip) {
		Host.MC.player.setMainArm(mainArm);
		Host.hold(Items.CROSSBOW);
		Host.use();
		Host.tick(3);
		assertEquals(clip, Host.clip());
		assertEquals(mainArm, PunchyAnimationManager.POSE_HANDLER.getActiveArm());
		Host.release();
		Host.MC.player.setMainArm(HumanoidArm.RIGHT);
	}

	@ParameterizedTest
	@CsvSource({"minecraft:bow", "minecraft:*ow"})
	void aBlacklistedItemPlaysNothing(String entry) {
		PunchyConfig.Data data = PunchyConfig.snapshot();
		data.itemBlacklist.add(entry);
		PunchyConfig.applyRuntime(data);
		Host.hold(Items.BOW);
		Host.use();
		Host.tick(5);
		assertNotEquals("use_bow", Host.clip());
		Host.release();
		PunchyConfig.applyRuntime(new PunchyConfig.Data());
	}

	@Test
	void aBowOffTheBlacklistDrawsAgain() {
		Host.hold(Items.BOW);
		Host.use();
		Host.tick(5);
		assertEquals("use_bow", Host.clip());
		Host.release();
	}
}
