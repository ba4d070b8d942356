package com.torrato.freshblocksanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockAnimationResolverTest {
	@TempDir
	static Path gameDir;
	/**
	 * This map is static so each test-made block is registered only once across all parameterized
	 * runs.
	 */
	static final Map<String, BlockState> BLOCKS = new HashMap<>();

	@BeforeAll
	static void setGameDir() {
		System.setProperty("standin.gameDir", gameDir.toString());
	}

	/** The default state of a block of that class, registered once under minecraft:<id>. */
	static BlockState block(String id, String blockClass) throws ReflectiveOperationException {
		// Blocks already in the registry are used as they are. Others are built by reflection,
		// which needs a no-argument constructor.
		Block registered = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id));
		if (registered != null) {
			return registered.defaultBlockState();
		}
		if (!BLOCKS.containsKey(id)) {
			Block block = (Block) Class.forName("net.minecraft.world.level.block." + blockClass).getDeclaredConstructor().newInstance();
			BLOCKS.put(id, Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block).defaultBlockState());
		}
		return BLOCKS.get(id);
	}

	/**
	 * The columns are id, block class, expected mode, and whether a barrier (true) or a
	 * no-collision hide (false) stands in for the block. The two hides always exclude each other.
	 */
	@ParameterizedTest
	@CsvSource({
			"stone, Block, SCALE, true",
			"stone_bricks, Block, BRICK_LAY, true",
			"white_wool, Block, SOFT_POP, true",
			"grass_block, Block, SCALE, true",
			"snow_block, Block, SOFT_POP, false",
			"rail, BaseRailBlock, RAIL_DROP, false",
			"lever, LeverBlock, ATTACHED, false",
			"lantern, LanternBlock, SCALE, false",
			"wall_torch, WallTorchBlock, ATTACHED, false",
			"iron_trapdoor, TrapDoorBlock, SCALE, false"
	})
	void placedBlocksGetTheirModeAndHidingBlock(String id, String blockClass, AnimationMode mode, boolean barrier) throws ReflectiveOperationException {
		BlockState state = block(id, blockClass);
		assertEquals(mode, BlockAnimationResolver.resolve(state));
		assertEquals(barrier, BlockAnimationResolver.shouldUseBarrier(state));
		assertEquals(!barrier, BlockAnimationResolver.shouldUseNoCollisionHide(state));
		assertTrue(BlockAnimationResolver.canAnimatePlacement(Blocks.AIR.defaultBlockState(), state));
	}

	/**
	 * Skipped blocks get no mode, no placement animation and neither kind of hide.
	 */
	@ParameterizedTest
	@CsvSource({
			"bedrock, Block",
			"sticky_piston, Block",
			"water, LiquidBlock",
			"oak_fence, FenceBlock"
	})
	void skippedBlocksAreNeverAnimated(String id, String blockClass) throws ReflectiveOperationException {
		BlockState state = block(id, blockClass);
		assertTrue(BlockAnimationResolver.shouldSkipMod(state));
		assertFalse(BlockAnimationResolver.canAnimatePlacement(Blocks.AIR.defaultBlockState(), state));
		assertFalse(BlockAnimationResolver.shouldUseBarrier(state) || BlockAnimationResolver.shouldUseNoCollisionHide(state));
	}

	@Test
	void placementsAnimateOnlyOverAirFluidOrReplaceableStates() throws ReflectiveOperationException {
		BlockState stone = block("stone", "Block");
		// Water and short grass can be placed over; a solid stone_bricks cannot. A swap between
		// two solid blocks is no state-change animation either.
		assertTrue(BlockAnimationResolver.canAnimatePlacement(block("water", "LiquidBlock"), stone));
		assertTrue(BlockAnimationResolver.canAnimatePlacement(block("short_grass", "Block"), stone));
		assertFalse(BlockAnimationResolver.canAnimatePlacement(block("stone_bricks", "Block"), stone));
		assertFalse(BlockAnimationResolver.shouldAnimateStateChange(stone, block("stone_bricks", "Block")));
	}
}
