/*
 * Exercises the block animation tracker through the end-of-tick event and its placement, breaking
 * and entity hooks, on a small world rebuilt for each test. Each test first turns the config off
 * and ticks, so the tracker drops whatever the previous test left. It then builds a new level and
 * player at 0,64,0 and clears the screen and hit result. Assertions read the tracker's effects
 * back from the level: block and item displays shown, blocks swapped and restored, particles added
 * and sounds played. Timing tests shorten durations and sleep past them before ticking.
 */
package com.torrato.freshblocksanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.math.Transformation;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockAnimationTrackerTest {
	@TempDir
	static Path gameDir;
	/**
	 * The client passed to the tick event; each test resets its level, player, screen and hit
	 * result.
	 */
	static final Minecraft CLIENT = Minecraft.getInstance();
	static final Block STONE = Blocks.STONE;
	/**
	 * An anonymous furnace subclass, registered as minecraft:furnace in start and placed by the
	 * furnace smoke test.
	 */
	static final AbstractFurnaceBlock FURNACE = new AbstractFurnaceBlock() {
	};
	/**
	 * Two blocks in front of the player along z.
	 */
	static final BlockPos AHEAD = new BlockPos(0, 64, 2);
	ClientLevel level;
	LocalPlayer player;

	/** The host's anvil menu: the mod knows it by its class name. */
	static class AnvilScreen extends Screen {
		AnvilScreen() {
			super(Component.literal("Repair & Name"));
		}
	}

	@BeforeAll
	static void start() {
		System.setProperty("standin.gameDir", gameDir.toString());
		// Registered before the loader launches.
		Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("furnace"), FURNACE);
		FabricLoader.getInstance().launch();
	}

	@BeforeEach
	void join() {
		// New config objects for every test, so durations, modes and densities changed by earlier
		// tests do not carry over.
		FreshBlocksConfig.INSTANCE = new FreshBlocksConfig();
		FreshBlocksFunConfig.INSTANCE = new FreshBlocksFunConfig();
		FreshBlocksConfig.INSTANCE.enabled = false;
		tick(); // turned off, the tracker drops what the last test left
		FreshBlocksConfig.INSTANCE.enabled = true;

		level = new ClientLevel();
		player = new LocalPlayer(level);
		player.setPos(0.0D, 64.0D, 0.0D);
		player.setOnGround(true);
		CLIENT.level = level;
		CLIENT.player = player;
		// Cleared so that neither the anvil screen nor note block use is in effect unless a test
		// sets it up.
		CLIENT.screen = null;
		CLIENT.hitResult = null;
	}

	static void tick() {
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
	}

	/** What ClientLevelMixin does around ClientLevel.setBlock. */
	void place(BlockPos pos, BlockState state) {
		BlockState old = level.getBlockState(pos);
		// The old state is read first, and the tracker is only told when setBlock reports a
		// change.
		if (level.setBlock(pos, state, Block.UPDATE_CLIENTS)) {
			BlockAnimationTracker.onClientBlockSet(level, pos, old, state);
		}
	}

	<T extends Entity> List<T> shown(Class<T> type) {
		List<T> shown = new ArrayList<>();
		for (Entity entity : level.entitiesForRendering()) {
			if (type.isInstance(entity) && !entity.isRemoved()) {
				shown.add(type.cast(entity));
			}
		}
		return shown;
	}

	/**
	 * Fails unless exactly one block display is showing, then returns the block it draws.
	 */
	BlockState shownBlock() {
		List<Display.BlockDisplay> displays = shown(Display.BlockDisplay.class);
		assertEquals(1, displays.size());
		return displays.getFirst().getBlockState();
	}

	@Test
	void placedBlockIsHiddenWhileADisplayAnimatesItThenRestored() throws InterruptedException {
		// A long duration, so the display is still there when it is inspected.
		FreshBlocksConfig.INSTANCE.durationMs = 2000L;
		place(AHEAD, STONE.defaultBlockState());

		// While the animation runs, the real block is swapped for a barrier and the display draws
		// the stone.
		assertEquals(Blocks.BARRIER, level.getBlockState(AHEAD).getBlock());
		Display.BlockDisplay display = shown(Display.BlockDisplay.class).getFirst();
		assertTrue(display.getId() < 0);
		assertEquals(STONE.defaultBlockState(), display.getBlockState());
		Transformation transform = display.getTransformation();
		// Two blocks away the display starts at about 0.68 scale, raised 0.16; six blocks away the
		// next test expects 0.28, so the starting scale shrinks with distance.
		assertEquals(0.68F, transform.getScale().x, 0.01F);
		assertEquals(0.16F, transform.getTranslation().y, 0.01F);
		assertEquals(0.8F, level.getPlayedSounds().getFirst().pitch(), 1.0E-6F);
		assertEquals(1, BlockAnimationTracker.getAnimations().size());

		// Shortening the duration after placement ends the running animation at the first tick
		// past 50 ms, so the running animation follows the current config value.
		FreshBlocksConfig.INSTANCE.durationMs = 50L;
		Thread.sleep(60L);
		tick();
		// When it expires, the display is discarded, the stone is put back and the animation list
		// is emptied.
		assertTrue(display.isRemoved());
		assertEquals(STONE.defaultBlockState(), level.getBlockState(AHEAD));
		assertTrue(BlockAnimationTracker.getAnimations().isEmpty());
	}

	@Test
	void placedSandPlaysTheSandPlaceSound() {
		place(AHEAD, Blocks.SAND.defaultBlockState());
		assertEquals("minecraft:block.sand.place", level.getPlayedSounds().getFirst().sound().location().toString());
	}

	@Test
	void placementTransformFollowsDistanceAndChosenMode() {
		FreshBlocksConfig.INSTANCE.durationMs = 2000L;
		place(new BlockPos(0, 64, 6), STONE.defaultBlockState());
		assertEquals(0.28F, shown(Display.BlockDisplay.class).getFirst().getTransformation().getScale().x, 0.01F);

		// In fall mode the display starts larger (0.78) and higher (0.59) than the default mode's
		// 0.68 and 0.16 at the same distance.
		FreshBlocksConfig.INSTANCE.animationMode = "fall";
		place(AHEAD, STONE.defaultBlockState());
		// getLast picks the new display, because the one from the six-block placement is still
		// showing.
		Transformation fall = shown(Display.BlockDisplay.class).getLast().getTransformation();
		assertEquals(0.78F, fall.getScale().x, 0.01F);
		assertEquals(0.59F, fall.getTranslation().y, 0.01F);
	}

	@Test
	void onlyNearbyPlacementsOverAirFluidOrPlantsAnimate() {
		// A render distance of one chunk, 16 blocks; z=20 is past it, so that placement does not
		// animate.
		FreshBlocksConfig.INSTANCE.renderDistanceChunks = 1;
		place(new BlockPos(0, 64, 20), STONE.defaultBlockState());
		// Set without telling the tracker, so the jukebox is the old state that stone then
		// replaces; it is not air, fluid or a plant, so nothing animates.
		level.setBlock(AHEAD, Blocks.JUKEBOX.defaultBlockState(), Block.UPDATE_CLIENTS);
		place(AHEAD, STONE.defaultBlockState());
		// Placing air gives no animation either.
		place(new BlockPos(1, 64, 1), Blocks.AIR.defaultBlockState());

		assertTrue(shown(Display.BlockDisplay.class).isEmpty());
		assertTrue(BlockAnimationTracker.getAnimations().isEmpty());
		// The stone stays where it was placed, with no barrier swap.
		assertEquals(STONE.defaultBlockState(), level.getBlockState(AHEAD));
	}

	@Test
	void placementParticlesFollowTheirMode() {
		FreshBlocksConfig.INSTANCE.placementParticleMode = "block";
		// Density is the particle count per placement, 6 here.
		FreshBlocksConfig.INSTANCE.placementParticleDensity = 6;
		place(AHEAD, STONE.defaultBlockState());
		List<Level.AddedParticle> particles = level.getAddedParticles();
		assertEquals(6, particles.size());
		particles.forEach(p -> assertEquals(STONE.defaultBlockState(), assertInstanceOf(BlockParticleOption.class, p.options()).getState()));

		FreshBlocksConfig.INSTANCE.placementParticleMode = "smoke";
		place(new BlockPos(1, 64, 2), STONE.defaultBlockState());
		// The particle list accumulates across placements: 6 block particles plus 6 smoke.
		assertEquals(12, particles.size());
		particles.subList(6, 12).forEach(p -> assertEquals(ParticleTypes.SMOKE, p.options()));

		FreshBlocksConfig.INSTANCE.placementParticlesEnabled = false;
		place(new BlockPos(2, 64, 2), STONE.defaultBlockState());
		// With placement particles off, the count stays at 12.
		assertEquals(12, particles.size());
	}

	@Test
	void breakingShedsParticlesFromTheFaceTowardTheEyeOncePerStage() {
		level.setBlock(AHEAD, STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
		// Stage 4 sheds 6 particles from the face toward the player at z=0.
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, 4);
		List<Level.AddedParticle> particles = level.getAddedParticles();
		assertEquals(6, particles.size());
		// 2 + 0.5 - 0.515 = 1.985, just 0.015 outside the block's face at z=2.
		particles.forEach(p -> assertEquals(AHEAD.getZ() + 0.5D - 0.515D, p.position().z, 1.0E-9D));

		// Repeating a stage adds nothing; stage 9 then adds 8 more.
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, 4);
		assertEquals(6, particles.size());
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, 9);
		assertEquals(6 + 8, particles.size());
		// The default break mode uses particles only, with no display.
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());
	}

	@Test
	void experimentalBreakModeShakesADisplayUntilProgressStops() {
		level.setBlock(AHEAD, STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
		FreshBlocksConfig.INSTANCE.breakAnimationMode = "experimental_display";
		// experimental_display shows a display of the block being broken, and progress -1 removes
		// it.
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, 2);
		assertEquals(STONE.defaultBlockState(), shownBlock());
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, -1);
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());

		// With the mode off there are neither displays nor particles.
		FreshBlocksConfig.INSTANCE.breakAnimationMode = "off";
		BlockAnimationTracker.onDestroyBlockProgress(level, AHEAD, 3);
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());
		assertTrue(level.getAddedParticles().isEmpty());
	}

	@Test
	void landingHardOnSlimeSquashesIt() {
		// Slime directly under the player's feet, at y=63.
		level.setBlock(new BlockPos(0, 63, 0), Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
		player.setOnGround(false);
		// The fall seen while airborne shows nothing; the squash appears on the tick the player is
		// back on the ground.
		player.setDeltaMovement(new Vec3(0.0D, -0.5D, 0.0D));
		tick();
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());
		player.setOnGround(true);
		tick();
		assertEquals(Blocks.SLIME_BLOCK.defaultBlockState(), shownBlock());
	}

	@Test
	void playingJukeboxPulsesUntilTheRecordIsTaken() {
		BlockPos pos = new BlockPos(3, 64, 0);
		// The jukebox is set without the placement hook, so the tick alone finds it and pulses it
		// while HAS_RECORD is true.
		BlockState playing = Blocks.JUKEBOX.defaultBlockState().setValue(JukeboxBlock.HAS_RECORD, true);
		level.setBlock(pos, playing, Block.UPDATE_CLIENTS);
		tick();
		assertEquals(playing, shownBlock());

		// Swapping in a jukebox without a record stops the pulse on the next tick.
		level.setBlock(pos, Blocks.JUKEBOX.defaultBlockState(), Block.UPDATE_CLIENTS);
		tick();
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());
	}

	@Test
	void usingANoteBlockPulsesItOncePerPress() {
		BlockPos pos = new BlockPos(1, 64, 0);
		level.setBlock(pos, Blocks.NOTE_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
		// Aiming at the note block with the use key held gives a pulse on the tick.
		CLIENT.hitResult = new BlockHitResult(new Vec3(1.5D, 64.5D, 0.0D), Direction.NORTH, pos, false);
		CLIENT.options.keyUse.setDown(true);
		try {
			tick();
			assertEquals(Blocks.NOTE_BLOCK.defaultBlockState(), shownBlock());
			// Once the display is discarded, holding the key through another tick does not pulse
			// again: one pulse per press.
			shown(Display.BlockDisplay.class).getFirst().discard();
			tick();
			assertTrue(shown(Display.BlockDisplay.class).isEmpty());
		} finally {
			// Released in finally so that a failing assertion does not leave the key held for
			// later tests.
			CLIENT.options.keyUse.setDown(false);
		}
	}

	@Test
	void noteBlockStateChangePulsesIt() {
		// A note property change through the placement hook pulses the block in its new state and
		// starts no placement animation.
		Property<Integer> note = new Property<>("note");
		BlockPos pos = new BlockPos(1, 64, 0);
		level.setBlock(pos, new BlockState(Blocks.NOTE_BLOCK, java.util.Map.of(note, 0)), Block.UPDATE_CLIENTS);
		place(pos, new BlockState(Blocks.NOTE_BLOCK, java.util.Map.of(note, 1)));
		assertEquals(1, shownBlock().getValue(note));
		assertTrue(BlockAnimationTracker.getAnimations().isEmpty());
	}

	@Test
	void openAnvilScreenPressesTheNearestAnvil() {
		// With no screen open, the anvils do nothing; once the anvil screen is open, the nearer
		// chipped anvil, at distance 2, is pressed rather than the one at 5.
		level.setBlock(new BlockPos(5, 64, 0), Blocks.ANVIL.defaultBlockState(), Block.UPDATE_CLIENTS);
		level.setBlock(new BlockPos(2, 64, 0), Blocks.CHIPPED_ANVIL.defaultBlockState(), Block.UPDATE_CLIENTS);
		tick();
		assertTrue(shown(Display.BlockDisplay.class).isEmpty());

		CLIENT.screen = new AnvilScreen();
		tick();
		assertEquals(Blocks.CHIPPED_ANVIL.defaultBlockState(), shownBlock());
	}

	@Test
	void litFurnacesSmokeInFrontOfTheirFace() {
		// Lit furnaces facing east; the unlit ones at x=-2 give no smoke.
		BlockState lit = FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.LIT, true).setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
		FreshBlocksConfig.INSTANCE.furnaceSmokeDensity = 3;
		// Eleven lit furnaces, z from -5 to 5, at density 3 allow at most 33 particles.
		for (int z = -5; z <= 5; z++) {
			level.setBlock(new BlockPos(2, 64, z), lit, Block.UPDATE_CLIENTS);
			level.setBlock(new BlockPos(-2, 64, z), FURNACE.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
		tick();

		List<Level.AddedParticle> particles = level.getAddedParticles();
		assertFalse(particles.isEmpty());
		assertTrue(particles.size() <= 3 * 11);
		for (Level.AddedParticle particle : particles) {
			assertTrue(particle.options() == ParticleTypes.SMOKE || particle.options() == ParticleTypes.CAMPFIRE_COSY_SMOKE);
			// The east face is at x=3, and the smoke starts 0.025 beyond it: 2 + 0.5 + 0.525 =
			// 3.025.
			assertEquals(2.0D + 0.5D + 0.525D, particle.position().x, 1.0E-9D);
			assertEquals(64.76D, particle.position().y, 0.05D);
		}
	}

	@Test
	void nearbyArmorStandPopsOutOfADisplayThenReappears() throws InterruptedException {
		// The stand at 1,64,1 is in range: it is hidden while an item display of it animates.
		FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs = 2500L;
		ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, level);
		stand.setPos(1.0D, 64.0D, 1.0D);
		BlockAnimationTracker.onClientEntityAdded(stand);

		Display.ItemDisplay display = shown(Display.ItemDisplay.class).getFirst();
		assertEquals(Items.ARMOR_STAND, display.getItemStack().getItem());
		assertTrue(stand.isInvisible());
		assertEquals(1.0D, display.getX(), 1.0E-3D);
		// The display sits 0.85 + 0.10 + 0.18 above the stand's feet, and 0.45 closer to the
		// player along z.
		assertEquals(64.0D + 0.85D + 0.10D + 0.18D, display.getY(), 1.0E-3D);
		assertEquals(1.0D - 0.45D, display.getZ(), 1.0E-3D);
		assertEquals(0.12F, display.getTransformation().getScale().x, 0.01F);

		// A second stand with a 120 ms duration; after 130 ms it is visible again, while the first
		// stays hidden with its single display.
		FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs = 120L;
		ArmorStand quick = new ArmorStand(EntityType.ARMOR_STAND, level);
		quick.setPos(-1.0D, 64.0D, 1.0D);
		BlockAnimationTracker.onClientEntityAdded(quick);
		Thread.sleep(130L);
		tick();
		assertFalse(quick.isInvisible());
		assertTrue(stand.isInvisible());
		assertEquals(1, shown(Display.ItemDisplay.class).size());
	}

	@Test
	void farOrDisabledArmorStandsStayAsTheyAre() {
		ArmorStand far = new ArmorStand(EntityType.ARMOR_STAND, level);
		// 11 blocks away is out of range; near is never moved, and the feature is switched off
		// before it is added.
		far.setPos(11.0D, 64.0D, 0.0D);
		BlockAnimationTracker.onClientEntityAdded(far);

		FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled = false;
		ArmorStand near = new ArmorStand(EntityType.ARMOR_STAND, level);
		BlockAnimationTracker.onClientEntityAdded(near);

		assertTrue(shown(Display.ItemDisplay.class).isEmpty());
		assertFalse(far.isInvisible() || near.isInvisible());
	}
}
