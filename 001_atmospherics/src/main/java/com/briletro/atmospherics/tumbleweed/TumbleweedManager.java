/*
 * Keeps one client-side list of tumbleweed instances, advances each on every client tick, drops
 * those that died or drifted past the despawn radius from the player, then lets the spawner add
 * new ones to the same list. The renderer reads this list through all() and aliveCount(), so both
 * sides share the same entries. Turning the feature off or having no world or player empties the
 * list, while a paused game leaves it untouched.
 */
package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.particle.SandstormWeatherTuning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side tumbleweed pool and scheduler.
 */
public final class TumbleweedManager {

	private static final TumbleweedManager INSTANCE = new TumbleweedManager();
	/**
	 * One generator shared by instance ticking and spawning.
	 */
	private static final Random RNG = new Random();

	private final List<TumbleweedInstance> tumbleweeds = new ArrayList<>();

	private TumbleweedManager() {
	}

	public static TumbleweedManager get() {
		return INSTANCE;
	}

	/** All currently tracked tumbleweeds. */
	public List<TumbleweedInstance> all() {
		return tumbleweeds;
	}

	/** Number of tracked tumbleweeds. */
	public int aliveCount() {
		return tumbleweeds.size();
	}

	/** Adds a freshly spawned tumbleweed. */
	public void add(TumbleweedInstance instance) {
		tumbleweeds.add(instance);
	}

	/** Clears the active pool immediately. */
	public void clear() {
		tumbleweeds.clear();
	}

	/**
	 * Called every client tick — ticks all tumbleweeds and runs spawn logic.
	 */
	public void tick(Minecraft client) {
		// Disabling either switch wipes the pool instead of freezing it, so nothing lingers when
		// it is turned back on.
		if (!TumbleweedTuning.enabled || !SandstormWeatherTuning.tumbleweedEnabled()) {
			tumbleweeds.clear();
			return;
		}
		if (client == null || client.isPaused()) {
			return;
		}

		ClientLevel world = client.level;
		LocalPlayer player = client.player;
		if (world == null || player == null) {
			tumbleweeds.clear();
			return;
		}

		// Sanitized before despawnRadius is read below.
		TumbleweedTuning.sanitize();
		float rain = world.getRainLevel(1.0F);
		double camX = player.getX();
		double camY = player.getY();
		double camZ = player.getZ();
		// Culling compares squared distances; a radius of 64 gives 4096.
		double despawnSq = TumbleweedTuning.despawnRadius * TumbleweedTuning.despawnRadius;

		// Tick + cull
		Iterator<TumbleweedInstance> it = tumbleweeds.iterator();
		while (it.hasNext()) {
			TumbleweedInstance tw = it.next();
			double dx = tw.x - camX, dy = tw.y - camY, dz = tw.z - camZ;
			double distSq = dx * dx + dy * dy + dz * dz;
			// The real distance is still needed because each instance's tick takes it.
			double dist = Math.sqrt(distSq);

			tw.tick(world, rain, dist, RNG);

			if (tw.dead || distSq > despawnSq) {
				// Removing through the iterator lets the list shrink while it is being walked.
				it.remove();
			}
		}

		// Spawn new tumbleweeds
		TumbleweedSpawner.tick(client, this, RNG);
	}
}
