/*
 * Checks timing thresholds by ticking the client after Host joins a fresh player before each test.
 * A trident charged 8 ticks is not thrown, and arms wet for 30 ticks do not dry out. Falling needs
 * height, downward speed or fall distance, and does not count in water. Mud stops growing when
 * mining stops and washes off in water. A water block is registered once for the dry-out check.
 */
package punchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.MiningActionTracker;
import punchy.client.state.MudStateMachine;

/** The timing windows and gates the jobs rest on: trident charge, wet ticks before drying out, falling, mud washing off. */
class TimingRulesTest {
	static Block water;
	LocalPlayer player;

	@BeforeAll
	static void start() {
		Host.start();
		water = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("water"), new LiquidBlock());
	}

	@BeforeEach
	void join() {
		player = Host.join();
	}

	/** Twelve ticks throw it: UseJobsTest. */
	@Test
	void aTridentChargedUnderTenTicksIsNotThrown() {
		Host.hold(Items.TRIDENT);
		Host.use();
		Host.tick(8);
		Host.release();
		Host.tick(1);
		assertNotEquals("use_trident_throw", Host.clip());
	}

	/** Forty-five wet ticks dry out: MovementJobsTest. */
	@Test
	void theArmsDoNotDryOutAfterFewerThanFortyWetTicks() {
		// Water stands at (0, 64, 0) for 30 ticks and is then replaced by air. The loop below
		// watches up to 20 more ticks for dry_out.
		Host.MC.level.setBlock(new BlockPos(0, 64, 0), water.defaultBlockState(), 3);
		Host.tick(30);
		Host.MC.level.setBlock(new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState(), 3);
		boolean dried = false;
		// Stops at the first tick that plays dry_out, so the flag records whether it ever
		// appeared.
		for (int i = 0; i < 20 && !dried; i++) {
			Host.tick(1);
			dried = "dry_out".equals(Host.clip());
		}
		assertFalse(dried);
	}

	/**
	 * In the first row, 0.2 blocks fallen at -0.01 per tick is not falling, while the second row's
	 * 0.6 fallen at -0.05 is. In the third row, y 67.5 with no motion and no fall distance still
	 * counts as falling.
	 */
	@ParameterizedTest
	@CsvSource({
			"65.0, -0.01, 0.2, false",
			"65.0, -0.05, 0.6, true",
			"67.5, 0.0, 0.0, true"
	})
	void fallingStartsTwoBlocksUpOrWhenDroppingFast(double y, double vy, double fallDistance, boolean falling) {
		Host.hold(Items.DIAMOND_SWORD);
		player.setOnGround(false);
		player.setPos(0.0D, y, 0.0D);
		player.setDeltaMovement(0.0D, vy, 0.0D);
		player.fallDistance = fallDistance;
		Host.tick(1);
		assertEquals(falling ? "falling" : null, FallingStateMachine.getActiveType());
	}

	@Test
	void fallingIntoWaterIsNotFalling() {
		Host.hold(Items.DIAMOND_SWORD);
		player.setOnGround(false);
		// Even a fast drop from y 70 is not falling while the player is in water.
		player.setInWater(true);
		player.setPos(0.0D, 70.0D, 0.0D);
		player.setDeltaMovement(0.0D, -0.5D, 0.0D);
		Host.tick(1);
		assertNull(FallingStateMachine.getActiveType());
	}

	@Test
	void mudStopsGrowingWhenMiningStopsAndWashesOffInWater() {
		BlockPos mud = new BlockPos(0, 63, 1);
		Host.MC.level.setBlock(mud, Blocks.MUD.defaultBlockState(), 3);
		MiningActionTracker.recordStart(mud, Direction.UP, new Vec3(0.5D, 64.0D, 1.5D));
		Host.tick(5);
		MiningActionTracker.recordStop();
		// The amount is sampled right after the stop, and five more ticks must leave it unchanged
		// at stage 1 on the right arm.
		float amount = MudStateMachine.getMudAmount();
		Host.tick(5);
		assertEquals(amount, MudStateMachine.getMudAmount());
		assertEquals(1, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
		player.setInWater(true);
		Host.tick(1);
		assertEquals(0, MudStateMachine.getStageForArm(HumanoidArm.RIGHT));
		// Checked last, so together with the earlier checks it shows that mud both grew and then
		// stopped growing.
		assertNotEquals(0.0F, amount);
	}
}
