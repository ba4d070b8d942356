package com.briletro.atmospherics.tumbleweed;

import com.briletro.atmospherics.particle.AtmosphericsParticles;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Handles player left-click attacks against tumbleweeds.
 *
 * Client-side hit detection: a ray from the player's eye is tested against every
 * tumbleweed box, and the closest hit in front of any block is destroyed.
 */
public final class TumbleweedHitDetector {

	/** Reach of the player's left-click attack in blocks. */
	private static final double REACH = 4.0;

	/** Attack key state on the previous tick, used to detect a fresh press. */
	private static boolean wasAttackDown = false;

	private TumbleweedHitDetector() {
	}

	// ------------------------------------------------------------------
	// Tick handler
	// ------------------------------------------------------------------

	public static void onClientTick(Minecraft client) {
		if (client == null || client.player == null || client.level == null) return;
		if (client.screen != null) return; // no input when a screen is open

		// Only trigger on fresh click, read without consuming it so vanilla still gets the press
		boolean attackDown = client.options.keyAttack.isDown();
		// Acts only on the tick the key goes from up to down, so holding attack destroys at most
		// one tumbleweed per press.
		boolean freshClick = attackDown && !wasAttackDown;
		wasAttackDown = attackDown;
		if (!freshClick) return;

		LocalPlayer player = client.player;
		ClientLevel world = client.level;

		Vec3 eye = player.getEyePosition(1.0f);
		Vec3 look = player.getViewVector(1.0f);
		// The view vector is unit length, so the ray ends exactly REACH (4) blocks from the eye.
		Vec3 end = eye.add(look.x * REACH, look.y * REACH, look.z * REACH);

		// Use vanilla block raycast to get max reach distance and block hit position
		BlockHitResult blockHit = world.clip(new ClipContext(
			eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player
		));
		// A miss leaves no block limit, so any tumbleweed on the ray within reach can win. Squared
		// distances avoid a square root and keep the same ordering.
		double blockDistSq = (blockHit.getType() == HitResult.Type.MISS)
			? Double.MAX_VALUE
			: blockHit.getLocation().distanceToSqr(eye);

		// Detect if any tumbleweed intersects with the ray path
		TumbleweedInstance closest = null;
		// Starting at the block distance ignores tumbleweeds behind a block. The strict < below
		// also lets the block win a tie.
		double closestDistSq = blockDistSq;

		// A cheap box around the ray segment rejects far tumbleweeds before the exact clip test.
		AABB reach = new AABB(eye, end);
		for (TumbleweedInstance tw : TumbleweedManager.get().all()) {
			if (tw.dead) continue;
			AABB box = tw.getBoundingBox();
			if (!box.intersects(reach)) continue;
			Optional<Vec3> hit = box.clip(eye, end);
			if (hit.isEmpty()) continue;
			double dSq = hit.get().distanceToSqr(eye);
			if (dSq < closestDistSq) {
				closestDistSq = dSq;
				closest = tw;
			}
		}

		// Only the single closest tumbleweed is destroyed per click.
		if (closest != null) destroy(world, closest);
	}

	// ------------------------------------------------------------------
	// Destroy + feedback
	// ------------------------------------------------------------------

	private static void destroy(ClientLevel world, TumbleweedInstance tw) {
		RandomSource random = world.getRandom();

		// Mark dead; manager will remove it on the next tick.
		tw.dead = true;

		for (int i = 0; i < 18; i++) {
			double ox = (random.nextDouble() - 0.5) * 0.6;
			double oy = random.nextDouble() * 0.7;
			double oz = (random.nextDouble() - 0.5) * 0.6;
			double vx = (random.nextDouble() - 0.5) * 0.15;
			double vy = random.nextDouble() * 0.12;
			double vz = (random.nextDouble() - 0.5) * 0.15;
			world.addParticle(AtmosphericsParticles.DESERT_DUST_GROUND, tw.x + ox, tw.y + oy, tw.z + oz, vx, vy, vz);
		}

		world.playLocalSound(
			tw.x, tw.y, tw.z,
			SoundEvents.GRASS_BREAK,
			SoundSource.BLOCKS,
			0.7F, 0.85F + random.nextFloat() * 0.2F,
			false
		);
	}
}
