package punchy;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.MixinAccessors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.HandEquipStateMachine;

/** The host's part for the tests, as the start does it: the mod loaded, the packs reloaded, a flat world, client ticks. */
final class Host {
	static final Minecraft MC = Minecraft.getInstance();

	private Host() {
	}

	/** Loads the mods and reloads the resources (the mod's reload listener reads the built-in pack's clips). */
	static void start() {
		FabricLoader.getInstance().launch();
		MC.reloadResourcePacks();
	}

	/** A new flat world with the player standing at (0, 64, 0), the animations stopped, the keys up. */
	static LocalPlayer join() {
		// A 9 by 9 floor of grass at y 63, from -4 to 4, under the player placed at y 64.
		ClientLevel level = MixinAccessors.create(ClientLevel.class);
		for (int x = -4; x <= 4; x++) {
			for (int z = -4; z <= 4; z++) {
				level.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(0.0D, 64.0D, 0.0D);
		// Set by hand, because nothing here runs a physics tick to find the floor.
		player.setOnGround(true);
		level.addEntity(player);
		MC.level = level;
		MC.player = player;
		MC.gameMode = new MultiPlayerGameMode();
		// Keys go up, so one held by an earlier test doesn't carry over.
		MC.options.keyUse.setDown(false);
		MC.options.keyAttack.setDown(false);
		// Both handlers stop at once, so no clip from an earlier test is still playing.
		PunchyAnimationManager.POSE_HANDLER.resetImmediate();
		PunchyAnimationManager.SWIM_HANDLER.resetImmediate();
		settle();
		return player;
	}

	/** Puts the item in the main hand and ticks until the equip animation is over. */
	static ItemStack hold(Item item) {
		ItemStack stack = new ItemStack(item);
		MC.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		settle();
		return stack;
	}

	/** Ticks until the equip animation (the hands changing items) is over. */
	static void settle() {
		// At least 2 ticks always run, then more while an equip is in progress, 100 at most.
		for (int i = 0; i < 100 && (i < 2 || HandEquipStateMachine.isEquipInProgress()); i++) {
			tick(1);
		}
	}

	/** Starts using the main-hand item with the use key held, as the game does for a held use key. */
	static void use() {
		MC.options.keyUse.setDown(true);
		MC.player.startUsingItem(InteractionHand.MAIN_HAND);
	}

	static void release() {
		MC.options.keyUse.setDown(false);
		MC.player.stopUsingItem();
	}

	/** n client ticks through the registered end-tick handlers; an item in use counts down. */
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			if (MC.player.isUsingItem()) {
				// The use counts down one per tick, before the handlers see it.
				MC.player.setUseItemRemainingTicks(MC.player.getUseItemRemainingTicks() - 1);
			}
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
			// Game time moves on after the handlers, so the next tick's handlers see a later time.
			MC.level.setGameTime(MC.level.getGameTime() + 1L);
		}
	}

	/** n ticks as the start does them, the player's own tick first: it ages and moves by the keys held. */
	static void play(int n) {
		for (int i = 0; i < n; i++) {
			// The player's own tick comes before the end-tick handlers, as in the game loop.
			MC.player.tick();
			tick(1);
		}
	}

	/** The clip the first-person pose handler plays, or null. */
	static String clip() {
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		// Also null when a clip is loaded but not playing.
		return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying() ? clip.getName() : null;
	}
}
