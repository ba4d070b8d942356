package com.briletro.atmospherics;

import java.nio.file.Path;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.MixinAccessors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;

/** The host's part for the tests, as the start does it: load the mod, enter a flat world, run client ticks. */
public final class Game {
	public static final Minecraft CLIENT = Minecraft.getInstance();

	private Game() {
	}

	/** Call before anything reads the config: FogConfigManager keeps its folder from the first read. */
	public static void start(Path gameDir) {
		// FabricLoader.launch reads this property for the game folder, so it has to be set first.
		System.setProperty("standin.gameDir", gameDir.toString());
		FabricLoader.getInstance().launch();
	}

	/** A flat world of sand at y 63 in that biome, the player standing on it at the origin, at noon. */
	public static ClientLevel join(ResourceKey<Biome> biome) {
		// The level is filled with one biome everywhere. The biome passed decides every
		// biome-keyed job in a test.
		ClientLevel level = MixinAccessors.create(ClientLevel.class);
		level.setBiome(biome);
		level.setDayTime(6000L);
		// A 97 by 97 sand floor, from -48 to 48 on both axes, large enough for the spawn radii the
		// tests rely on.
		for (int x = -48; x <= 48; x++) {
			for (int z = -48; z <= 48; z++) {
				level.setBlock(new BlockPos(x, 63, z), Blocks.SAND.defaultBlockState(), 3);
			}
		}
		LocalPlayer player = new LocalPlayer(level);
		player.setPos(0.5D, 64.0D, 0.5D);
		level.addEntity(player);
		CLIENT.level = level;
		CLIENT.player = player;
		// This closes any screen left open, so key input and ticks reach the world.
		CLIENT.setScreen(null);
		return level;
	}

	public static void tick(int count) {
		for (int i = 0; i < count; i++) {
			// Only the end-tick event runs, then game time moves on by one. Nothing else of a real
			// client tick happens.
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
			// The level is null before the first join, and the tick must still run.
			if (CLIENT.level != null) {
				CLIENT.level.setGameTime(CLIENT.level.getGameTime() + 1L);
			}
		}
	}
}
