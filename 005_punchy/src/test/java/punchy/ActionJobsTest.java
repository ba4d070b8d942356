/*
 * Drives Punchy's action trackers and state machines the way the game would: each test records an
 * action through a tracker's record call or presses a key mapping, advances the host by one or
 * more ticks, then checks the clip name the host reports. The host starts once for the class, and
 * Host.join runs before every test. The held item is set before recording, because the clip chosen
 * depends on what the player holds when the tick plays it.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.MudStateMachine;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.compat.SwordBlockingMechanicsCompat;

/** Actions recorded (by the mixins' first own calls or a key) and played from the end-tick handler. */
class ActionJobsTest {
	@BeforeAll
	static void start() {
		Host.start();
	}

	@BeforeEach
	void join() {
		Host.join();
	}

	@Test
	void anAttackWithASwordPlaysAttackAndWithAMaceAttackMace() {
		Host.hold(Items.DIAMOND_SWORD);
		AttackActionTracker.recordCriticalCandidate(Host.MC);
		AttackActionTracker.recordAttack();
		Host.tick(1);
		assertEquals("attack", Host.clip());

		// Same tracker, new item: the recorded attack picks its clip from the item held at the
		// tick, so the sword gave attack and the mace gives attack_mace.
		Host.hold(Items.MACE);
		AttackActionTracker.recordAttack();
		Host.tick(1);
		assertEquals("attack_mace", Host.clip());
	}

	@Test
	void miningWithAnAxePlaysMiningSideways() {
		Host.hold(Items.DIAMOND_AXE);
		BlockPos log = new BlockPos(1, 64, 0);
		// The block at x = 1 spans x 1 to 2, so a hit point at x = 1.0 on face WEST lies on its
		// side face; a side hit is expected to give mining_sideways.
		MiningActionTracker.recordStart(log, Direction.WEST, new Vec3(1.0D, 64.5D, 0.5D));
		Host.tick(1);
		assertEquals("mining_sideways", Host.clip());
	}

	@Test
	void usingTheEmptyHandOnABlockInteractsAndASnowballIsThrown() {
		// The hit is on the UP face of the block at y 63, so its point sits at y = 64.0, that
		// block's top.
		BlockHitResult hit = new BlockHitResult(new Vec3(0.5D, 64.0D, 1.0D), Direction.UP, new BlockPos(0, 63, 1), false);
		UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
		Host.tick(1);
		assertEquals("interact", Host.clip());

		Host.hold(Items.SNOWBALL);
		// This USE_ITEM record passes no hit result, unlike the block use above.
		UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.USE_ITEM);
		Host.tick(1);
		assertEquals("throw_item", Host.clip());
	}

	@Test
	void blockingWithASwordThroughSwordBlockingMechanicsPlaysItsCompatClip() {
		Host.hold(Items.DIAMOND_SWORD);
		SwordBlockingMechanicsCompat.recordBlockingStart(Host.MC.player, InteractionHand.MAIN_HAND);
		Host.tick(1);
		assertEquals("sword_blocking_compat", Host.clip());
		// The stop is recorded after the check so the sword does not stay blocking for later
		// tests.
		SwordBlockingMechanicsCompat.recordBlockingStop(Host.MC.player, InteractionHand.MAIN_HAND);
	}

	@Test
	void changingTheHeldItemPlaysHandOutThenHandIn() {
		// The item is changed on the player directly; the first tick after the change is expected
		// to play hand_out.
		Host.MC.player.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(Items.DIAMOND_SWORD));
		Host.tick(1);
		assertEquals("hand_out", Host.clip());
		boolean handIn = false;
		// Polls up to 40 single ticks and stops at the first one showing hand_in; the test fails
		// only if none of the 40 does.
		for (int i = 0; i < 40 && !handIn; i++) {
			Host.tick(1);
			handIn = "hand_in".equals(Host.clip());
		}
		assertTrue(handIn);
	}

	/** The triggerable half; the inspect key is PackJobsTest's. */
	@Test
	void aTriggerPlaysTheTriggerableClip() {
		Host.hold(Items.DIAMOND_SWORD);
		TriggerableStateMachine.trigger(InteractionHand.MAIN_HAND);
		Host.tick(1);
		assertEquals("triggerable", Host.clip());
	}

	/** The triggerable key: a profile's triggerable entry gets a key mapping in the options' key list; pressing it plays the clip. */
	@Test
	void aProfilesTriggerableKeyPlaysTheTriggerableClip() throws IOException {
		Path profiles = Files.createDirectories(Host.MC.gameDirectory.toPath().resolve("config/punchy/profiles"));
		// The profile gives SWORD a triggerable animation with id wave bound to the G key;
		// .active_profile selects it by its file name, keyed.
		Files.writeString(profiles.resolve("keyed.json"), "{\"item\":{\"SWORD\":{\"customAnimation\":[{\"type\":\"triggerable\",\"id\":\"wave\",\"key\":\"key.keyboard.g\"}]}}}");
		Files.writeString(profiles.resolve(".active_profile"), "keyed");
		Host.MC.reloadResourcePacks();
		// The marker is removed once the reload has loaded the profile, so later reloads do not
		// pick it up.
		Files.delete(profiles.resolve(".active_profile"));
		Host.hold(Items.DIAMOND_SWORD);
		// The mapping name is built from the entry's id (wave); orElseThrow fails the test if the
		// reload registered no such mapping.
		Stream.of(Host.MC.options.keyMappings).filter(m -> m.getName().equals("key.punchy.triggerable.wave")).findFirst().orElseThrow().setDown(true);
		Host.tick(1);
		assertEquals("triggerable", Host.clip());
	}

	@Test
	void miningMudCoversTheArmInThreeStages() {
		Host.hold(Items.DIAMOND_SHOVEL);
		BlockPos mud = new BlockPos(0, 63, 1);
		Host.MC.level.setBlock(mud, net.minecraft.world.level.block.Blocks.MUD.defaultBlockState(), 3);
		MiningActionTracker.recordStart(mud, Direction.UP, new Vec3(0.5D, 64.0D, 1.5D));
		Host.tick(1);
		// One tick of mining mud gives stage 1 and a mud amount of 0.02.
		assertEquals(1, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
		assertEquals(0.02F, MudStateMachine.getMudAmount(), 1.0E-6F);
		// After 21 ticks in all the arm is at stage 2, and after 41 at stage 3.
		Host.tick(20);
		assertEquals(2, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
		Host.tick(20);
		assertEquals(3, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
		// Only the mining arm collects mud; the other stays at stage 0.
		assertEquals(0, MudStateMachine.getStageForArm(HumanoidArm.LEFT));
	}
}
