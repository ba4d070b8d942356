/*
 * Drives the client player's swim arm overlays each tick through the shared swim handler. tick
 * works out whether the player is under water or swimming at the surface, and yields the surface
 * to the walk-on-water state machine when that machine owns it. It then runs the
 * falling-into-water check and either stops the overlay or passes control to playOverlay.
 * playOverlay chooses which arm, or both, the clip drives, allowing for arms held by the main pose
 * and items that disable swimming, and starts or switches clips. The fields remember what the
 * previous tick started so that stops and arm changes affect the right arm.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * The boolean and arm fields carry what earlier ticks started, so each tick can stop or clear
 * exactly what it began.
 */
public class SwimmingStateMachine {
	/**
	 * Minimum number of blocks between the player's block and the top of the water below before
	 * the falling clip may start; a player 4 blocks up gets no falling clip.
	 */
	private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
	/**
	 * Depth limit of the downward scan; the loop covers the start block plus this many below, 65
	 * positions in all.
	 */
	private static final int MAX_WATER_SCAN_BLOCKS = 64;
	private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
	/**
	 * Timeline scale for the swim clips when the player is not sprinting, so the stroke loop runs
	 * at 60 percent of its rate.
	 */
	private static final float SWIM_NO_SHIFT_SPEED_MULTIPLIER = 0.60f;
	/**
	 * True after playOverlay succeeded; lets tick stop the overlay once when swimming ends instead
	 * of on every tick.
	 */
	private boolean wasSwimming = false;
	private boolean wasFallingInWater = false;
	/**
	 * Set when the falling clip ends so tick does not start a swim clip on that same tick; cleared
	 * each tick before the falling check runs.
	 */
	private boolean suppressSwimThisTick = false;
	/**
	 * Arm used by the last one-handed swim overlay, or null for dual-handed or none; compared with
	 * the new arm to clear the arm the overlay leaves.
	 */
	private HumanoidArm lastSwimArm;
	/**
	 * Main-pose arm currently skipped on the swim handler, kept so it can be blended back in once
	 * the main pose releases it.
	 */
	private HumanoidArm suppressedMainArm;

	public void tick(Minecraft client) {
		if (client == null || client.player == null) {
			return;
		}
		// A config switch that is off, or riding a boat, stops any swim-family clip without
		// clearing it and forgets all arm state.
		if (!PunchyConfig.enableSwimAnimation()) {
			stopAllSwimOverlays();
			return;
		}
		if (client.player.getVehicle() instanceof AbstractBoat) {
			stopAllSwimOverlays();
			return;
		}

		// Runs first so an arm the main pose now holds is removed from the playing swim clip
		// before any other decision.
		suppressSwimArmForMainAnimation();

		suppressSwimThisTick = false;
		boolean underwater = client.player.isUnderWater();
		// aboveWater is only tested when not under water, so the two flags are never both true.
		boolean aboveWater = !underwater && isAboveWaterSwimming(client);
		WalkOnWaterStateMachine walkOnWaterMachine = PunchyClient.getWalkOnWaterStateMachine();
		// While walk-on-water drives locomotion, a real swimming pose hands the surface over to
		// this class; otherwise walk-on-water keeps it. An active or pending walk-on-water
		// trigger, or a pose it owns, also clears aboveWater so no surface clip starts.
		if (aboveWater && walkOnWaterMachine != null) {
			if (walkOnWaterMachine.isRenderLocomotionActive()) {
				if (client.player.isSwimming()) {
					walkOnWaterMachine.beginSurfaceSwimHandoff();
				} else {
					aboveWater = false;
				}
			} else if (walkOnWaterMachine.isTriggerActiveOrInGap(client)) {
				aboveWater = false;
			} else if (walkOnWaterMachine.isCurrentPoseOwnedByWalkOnWater()) {
				aboveWater = false;
			}
		}
		boolean touchingWater = client.player.isInWater();
		boolean onGround = client.player.onGround();
		boolean solidSupportAtFeet = hasSolidSupportAtFeet(client);

		boolean forward = client.options != null && client.options.keyUp.isDown();
		boolean left = client.options != null && client.options.keyLeft.isDown();
		boolean right = client.options != null && client.options.keyRight.isDown();

		// Non-zero strafe input overrides the side keys: positive counts as left and negative as
		// right, so xxa = 0.98 gives left true and right false.
		float strafe = client.player.xxa;
		if (Math.abs(strafe) > 0.001f) {
			left = strafe > 0f;
			right = strafe < 0f;
		}
		// Only forward, left or right count as moving; backing up alone does not start a swim
		// clip.
		boolean moving = forward || left || right;

		// Runs before the water checks so a player falling through air can get the falling clip
		// even though neither water flag is set.
		handleFallingInWater(client, touchingWater, onGround);

		if (!underwater && !aboveWater) {
			if (wasSwimming) {
				stopSwim();
				wasSwimming = false;
				lastSwimArm = null;
			}
			return;
		}

		boolean activeSwimPose = client.player.isSwimming();
		// Standing on support without the swim pose, not moving, or the tick the falling clip
		// ended all stop the overlay instead of playing it.
		if ((!activeSwimPose && solidSupportAtFeet) || !moving || suppressSwimThisTick) {
			if (wasSwimming) {
				stopSwim();
				wasSwimming = false;
				lastSwimArm = null;
			}
			return;
		}

		// Surface swimming uses the above-water clip and under water uses the swim clip;
		// wasSwimming is only set when playOverlay actually plays.
		AnimationClip swimClip = aboveWater ? resolveAboveWaterClip() : PunchyAnimationManager.SWIMING_CLIP;
		if (playOverlay(swimClip, forward, left, right, false)) {
			wasSwimming = true;
		}

	}

	/**
	 * Returns false when no arm can be animated, and true after configuring and starting or
	 * switching the handler; freezeAtStart goes to setFrozen.
	 */
	private boolean playOverlay(AnimationClip clip, boolean forward, boolean left, boolean right, boolean freezeAtStart) {
		if (clip == null) {
			return false;
		}
		PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);

		HumanoidArm mainArm = resolveMainArm();
		// An arm is blocked when its held item disables swimming in the tuning config, or when
		// either item animation manager suppresses swimming for it.
		boolean leftBlocked = isArmBlockedBySwimFlag(Minecraft.getInstance(), HumanoidArm.LEFT)
			|| BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT)
			|| ItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT);
		boolean rightBlocked = isArmBlockedBySwimFlag(Minecraft.getInstance(), HumanoidArm.RIGHT)
			|| BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT)
			|| ItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT);
		if (leftBlocked && rightBlocked) {
			return false;
		}
		// Dual-handed playback needs forward or both strafe directions, and is refused as soon as
		// one arm is blocked.
		boolean allowDualHanded = forward || (left && right);
		if (leftBlocked || rightBlocked) {
			allowDualHanded = false;
		}
		PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!allowDualHanded || mainArm != null);
		// A dual-handed main pose that is not a hand_in or hand_out equip pose takes both arms, so
		// the overlay is stopped without clearing and the call fails.
		if (mainArm == null && isMainDualHanded() && !isDualHandedEquipPoseActive()) {
			if (wasSwimming) {
				stopSwimWithoutClear();
				wasSwimming = false;
				lastSwimArm = null;
			}
			return false;
		}

		// Clip time used to test whether the clip is dual-handed: the current time if this clip
		// already plays, otherwise zero.
		float effectTime = 0f;
		if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
			&& PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
			effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
		}
		boolean dualHanded = allowDualHanded && PunchyAnimationManager.isDualHandedActive(Minecraft.getInstance(),
			clip, effectTime);
		HumanoidArm arm;
		// With a main-pose arm the overlay takes the other arm; if that arm is blocked and the
		// other is free, it moves over. Example: main pose on RIGHT gives LEFT, and a blocked LEFT
		// with a free RIGHT gives RIGHT.
		if (mainArm != null) {
			dualHanded = false;
			arm = opposite(mainArm);
			if (arm == HumanoidArm.LEFT && leftBlocked && !rightBlocked) {
				arm = HumanoidArm.RIGHT;
			} else if (arm == HumanoidArm.RIGHT && rightBlocked && !leftBlocked) {
				arm = HumanoidArm.LEFT;
			} else if ((arm == HumanoidArm.LEFT && leftBlocked) || (arm == HumanoidArm.RIGHT && rightBlocked)) {
				return false;
			}
		} else {
			// Without a main-pose arm, strafing picks the arm through resolveSwimArm, and
			// dual-handed gives null; if exactly one arm is blocked, a null arm becomes the free
			// one.
			arm = dualHanded ? null : resolveSwimArm(forward, left, right, mainArm);
			if (arm == null && leftBlocked ^ rightBlocked) {
				arm = leftBlocked ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
			}
			// Starting one-handed clears the opposite arm, and switching sides clears the
			// previously used arm, so no stale pose stays on the arm the overlay leaves.
			if (!dualHanded) {
				if (lastSwimArm == null && arm != null) {
					HumanoidArm clearArm = opposite(arm);
					if (clearArm == mainArm) {
						PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(clearArm);
					} else {
						PunchyAnimationManager.SWIM_HANDLER.requestClearArm(clearArm);
					}
				} else if (lastSwimArm != null && arm != null && lastSwimArm != arm) {
					if (lastSwimArm == mainArm) {
						PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(lastSwimArm);
					} else {
						PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastSwimArm);
					}
				}
			}
		}
		// Dual-handed playback still skips each blocked arm; a one-handed arm found blocked moves
		// to the other arm, or to null when both are blocked.
		if (arm == null) {
			if (leftBlocked) {
				PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.LEFT);
			}
			if (rightBlocked) {
				PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.RIGHT);
			}
		} else if (arm == HumanoidArm.LEFT && leftBlocked) {
			arm = rightBlocked ? null : HumanoidArm.RIGHT;
		} else if (arm == HumanoidArm.RIGHT && rightBlocked) {
			arm = leftBlocked ? null : HumanoidArm.LEFT;
		}
		if (arm == null && leftBlocked && rightBlocked) {
			return false;
		}
		lastSwimArm = arm;

		PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
		PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
		PunchyAnimationManager.SWIM_HANDLER.setFrozen(freezeAtStart);
		PunchyAnimationManager.SWIM_HANDLER.setPaused(false);
		// The clip speed multiplier sets playback speed, while the timeline scale separately slows
		// the two swim clips to 0.60 unless the player sprints.
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
		float timelineSpeedScale = 1.0f;
		if (clip == PunchyAnimationManager.SWIMING_CLIP || clip == PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
			if (Minecraft.getInstance().player == null || !Minecraft.getInstance().player.isSprinting()) {
				timelineSpeedScale = SWIM_NO_SHIFT_SPEED_MULTIPLIER;
			}
		}
		PunchyAnimationManager.SWIM_HANDLER.setSpeedMultiplier(speedMultiplier);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(timelineSpeedScale);
		// A fresh start of the surface clip rebases from the pose handler when walk-on-water owns
		// that pose, so the stroke picks up from that pose; other fresh starts play normally.
		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
			if (clip == resolveAboveWaterClip() && canRebaseFromWalkOnWater()) {
				PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(
					PunchyAnimationManager.POSE_HANDLER, clip, speedMultiplier, false, 0.0f);
			} else {
				PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
			}
		} else if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
			AnimationClip previousClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
			float startAt = remapSwimTransitionStartTime(previousClip, clip,
				PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());
			if (previousClip == resolveAboveWaterClip() && clip == PunchyAnimationManager.SWIMING_CLIP) {
				PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(
					clip, speedMultiplier, false);
			} else {
				PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
					clip, speedMultiplier, false, startAt);
			}
		}
		return true;
	}


	/**
	 * Starts the falling-in-water clip when the player drops toward water from high enough and
	 * stops it on landing, touching water or no longer falling. A playing main pose takes
	 * precedence and stops the clip without clearing.
	 */
	private void handleFallingInWater(Minecraft client, boolean touchingWater, boolean onGround) {
		AnimationClip fallingClip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
		if (fallingClip == null) {
			wasFallingInWater = false;
			return;
		}

		if (isMainAnimationActive()) {
			if (wasFallingInWater) {
				stopFallingInWaterWithoutClear();
				wasFallingInWater = false;
				lastSwimArm = null;
			}
			return;
		}

		// Stopping here sets suppressSwimThisTick so tick does not start a swim clip on the same
		// tick the fall ends.
		if (wasFallingInWater) {
			if (touchingWater || onGround || !isActuallyFallingTowardWater(client)) {
				stopFallingInWater();
				suppressSwimThisTick = true;
				wasFallingInWater = false;
				lastSwimArm = null;
			}
			return;
		}
		// Starting needs the player out of water and a fall of at least MIN_FALL_HEIGHT_BLOCKS
		// toward water below.
		if (touchingWater || !shouldStartFallingInWater(client)) {
			return;
		}

		// Only the tuning config's item flags block arms here, unlike playOverlay, which also asks
		// the item animation managers.
		boolean leftBlocked = isArmBlockedBySwimFlag(client, HumanoidArm.LEFT);
		boolean rightBlocked = isArmBlockedBySwimFlag(client, HumanoidArm.RIGHT);
		if (leftBlocked && rightBlocked) {
			return;
		}

		// A different clip on the shared swim handler is left alone.
		if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
			&& PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != fallingClip) {
			return;
		}

		// Exactly one blocked arm makes the clip one-handed on the free arm; with neither blocked
		// the arm stays null and the clip plays on both.
		HumanoidArm effectiveArm = null;
		if (leftBlocked && !rightBlocked) {
			effectiveArm = HumanoidArm.RIGHT;
		} else if (rightBlocked && !leftBlocked) {
			effectiveArm = HumanoidArm.LEFT;
		}
		PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(effectiveArm != null);
		PunchyAnimationManager.SWIM_HANDLER.setActiveArm(effectiveArm);
		if (leftBlocked) {
			PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.LEFT);
		}
		if (rightBlocked) {
			PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.RIGHT);
		}
		PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(fallingClip);

		// Given the check above, this only starts the clip when nothing is playing, so the
		// blend-in applies to that start alone.
		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
			|| PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != fallingClip) {
			PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(FALLING_IN_WATER_BLEND_IN_SECONDS);
			PunchyAnimationManager.SWIM_HANDLER.play(fallingClip, speedMultiplier, false, false);
		}

		wasFallingInWater = true;
	}

	/**
	 * Looping and timeline scale are reset before stopping so the next clip on the shared handler
	 * does not inherit them; the WithoutClear variant differs only in the stop call.
	 */
	private void stopFallingInWater() {
		PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
		PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
	}

	private void stopFallingInWaterWithoutClear() {
		PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
		PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
	}

	/**
	 * findWaterDistanceBelow returns -1 when no water is found, which never reaches the minimum.
	 */
	private boolean shouldStartFallingInWater(Minecraft client) {
		if (client.player == null) {
			return false;
		}
		if (!isActuallyFallingTowardWater(client)) {
			return false;
		}
		int distance = findWaterDistanceBelow(client.player.level(), client.player.blockPosition());
		return distance >= MIN_FALL_HEIGHT_BLOCKS;
	}

	/**
	 * Falling means airborne, out of water, neither gliding nor flying, moving down faster than
	 * 0.08 per tick and having fallen over 1.5 blocks; a vertical speed of -0.05 does not count.
	 */
	private boolean isActuallyFallingTowardWater(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		if (client.player.onGround() || client.player.isInWater() || client.player.isFallFlying()) {
			return false;
		}
		if (client.player.getAbilities().flying) {
			return false;
		}
		if (client.player.getDeltaMovement().y >= -0.08) {
			return false;
		}
		return client.player.fallDistance > 1.5;
	}

	/**
	 * Scans down until water or a solid block and returns the start Y minus one above the water
	 * block. Example: start 70, water at 64 gives 70 - 65 = 5; water in the start block gives
	 * max(0, -1) = 0. A solid block first, null input or no water within range gives -1.
	 */
	private int findWaterDistanceBelow(Level level, BlockPos start) {
		if (level == null || start == null) {
			return -1;
		}
		int startY = start.getY();
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(start.getX(), startY, start.getZ());
		for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
			int y = startY - i;
			mutable.setY(y);
			if (level.getFluidState(mutable).is(FluidTags.WATER)) {
				int waterY = y + 1;
				return Math.max(0, startY - waterY);
			}
			// Fluid is tested before solidity at each position, so a solid block holding water
			// counts as water.
			if (level.getBlockState(mutable).isSolid()) {
				return -1;
			}
		}
		return -1;
	}
	private void stopSwim() {
		PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
		PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
	}

	private void stopSwimWithoutClear() {
		PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
		PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
		PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
	}

	/**
	 * Stops only the three clips this class plays; other clips on the shared handler continue,
	 * while the flags and arm memory reset either way.
	 */
	private void stopAllSwimOverlays() {
		if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
			AnimationClip currentClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
			if (currentClip == PunchyAnimationManager.SWIMING_CLIP
					|| currentClip == PunchyAnimationManager.SWIMING_ABOVE_CLIP
					|| currentClip == PunchyAnimationManager.FALLING_IN_WATER_CLIP) {
				PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
				PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
				PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
			}
		}
		wasSwimming = false;
		wasFallingInWater = false;
		lastSwimArm = null;
	}

	/**
	 * Strafing left drives the right arm and strafing right the left arm; forward or both sides
	 * give null, meaning dual-handed.
	 */
	private HumanoidArm resolveSwimArm(boolean forward, boolean left, boolean right, HumanoidArm mainArm) {
		if (mainArm != null) {
			return opposite(mainArm);
		}
		if (forward || (left && right)) {
			return null;
		}
		if (left) {
			return HumanoidArm.RIGHT;
		}
		if (right) {
			return HumanoidArm.LEFT;
		}
		return null;
	}

	private boolean isMainAnimationActive() {
		return PunchyAnimationManager.POSE_HANDLER.isPlaying()
			&& PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
	}

	/**
	 * Besides the manager's own dual-handed report, a main pose with neither an active arm nor a
	 * source arm is also treated as dual-handed.
	 */
	private boolean isMainDualHanded() {
		if (!isMainAnimationActive()) {
			return false;
		}
		if (PunchyAnimationManager.isDualHandedActive()) {
			return true;
		}
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return false;
		}
		if (PunchyAnimationManager.getSourceArm() != null) {
			return false;
		}
		return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
	}

	/**
	 * Matches clips named hand_in or hand_out, exactly or followed by an underscore suffix,
	 * case-insensitively; "Hand_In_Sword" matches and "hand_inside" does not. A match counts only
	 * with no active arm and dual-handed at the current time.
	 */
	private boolean isDualHandedEquipPoseActive() {
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank()) {
			return false;
		}
		String key = name.toLowerCase(Locale.ROOT);
		if (!key.equals("hand_in")
			&& !key.equals("hand_out")
			&& !key.startsWith("hand_in_")
			&& !key.startsWith("hand_out_")) {
			return false;
		}
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return false;
		}
		return PunchyAnimationManager.isDualHandedActive(clip,
			PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
	}

	/**
	 * Null when no main pose plays or it is dual-handed; otherwise the pose handler's active arm,
	 * falling back to the source arm.
	 */
	private HumanoidArm resolveMainArm() {
		if (!isMainAnimationActive()) {
			return null;
		}
		if (isMainDualHanded()) {
			return null;
		}
		HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		if (active != null) {
			return active;
		}
		return PunchyAnimationManager.getSourceArm();
	}

	/**
	 * While a swim clip plays, keeps the arm of a one-handed main pose skipped; once the main pose
	 * lets go, that arm is blended back in once and forgotten. Other clips or no playback drop the
	 * memory without blending.
	 */
	private void suppressSwimArmForMainAnimation() {
		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
			suppressedMainArm = null;
			return;
		}
		AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
		if (clip != PunchyAnimationManager.SWIMING_CLIP
				&& clip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
			suppressedMainArm = null;
			return;
		}
		HumanoidArm mainArm = resolveMainArm();
		if (mainArm != null) {
			PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
			suppressedMainArm = mainArm;
			return;
		}
		if (suppressedMainArm != null) {
			PunchyAnimationManager.SWIM_HANDLER.requestBlendInArm(suppressedMainArm);
			suppressedMainArm = null;
		}
	}

	/**
	 * Any arm that is not LEFT, null included, maps to LEFT.
	 */
	private HumanoidArm opposite(HumanoidArm arm) {
		return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
	}

	/**
	 * Maps the arm to the main-hand or off-hand item by the player's main-arm setting; for a
	 * left-handed player the left arm checks the main-hand item.
	 */
	private boolean isArmBlockedBySwimFlag(Minecraft client, HumanoidArm arm) {
		if (client == null || client.player == null || arm == null) {
			return false;
		}
		boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
		HumanoidArm mainArm = mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
		return arm == mainArm
			? PunchyTuningConfig.isSwimingDisabledForStack(client.player.getMainHandItem())
			: PunchyTuningConfig.isSwimingDisabledForStack(client.player.getOffhandItem());
	}

	private boolean isDeepWaterForSwim(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		Level level = client.player.level();
		BlockPos feet = client.player.blockPosition();
		if (!level.getFluidState(feet).is(FluidTags.WATER)) {
			return false;
		}
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos(feet.getX(), feet.getY(), feet.getZ());
		int waterAbove = 0;
		for (int i = 0; i < 4; i++) {
			mutable.setY(feet.getY() + i);
			if (!level.getFluidState(mutable).is(FluidTags.WATER)) {
				break;
			}
			waterAbove++;
		}
		return waterAbove >= 2;
	}

	/**
	 * Surface swimming means eyes out of water, no solid block under the feet, yet water somewhere
	 * around the lower body.
	 */
	private boolean isAboveWaterSwimming(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		if (client.player.isUnderWater() || client.player.isEyeInFluid(FluidTags.WATER)) {
			return false;
		}
		if (hasSolidSupportAtFeet(client)) {
			return false;
		}
		return hasWaterContactAnyDepth(client);
	}

	private AnimationClip resolveAboveWaterClip() {
		AnimationClip clip = PunchyAnimationManager.SWIMING_ABOVE_CLIP;
		if (clip != null) {
			return clip;
		}
		return PunchyAnimationManager.resolveCustomClip("swiming_above");
	}

	/**
	 * Rebasing needs the pose handler to have a clip that is playing or blending out, and that
	 * pose to belong to walk-on-water.
	 */
	private boolean canRebaseFromWalkOnWater() {
		PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
		if (source == null || source.getCurrentClip() == null
			|| (!source.isPlaying() && !source.isBlendOutActive())) {
			return false;
		}
		WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
		return walkOnWater != null && walkOnWater.isCurrentPoseOwnedByWalkOnWater();
	}

	/**
	 * Keeps the stroke phase across clips: time wraps into the old length, negatives wrap up, then
	 * it scales to the new length. Example: time 2.5, old length 2, new length 3 gives 0.5, a
	 * quarter, so 0.75. Null clips or non-positive lengths give 0.
	 */
	private float remapSwimTransitionStartTime(AnimationClip fromClip, AnimationClip toClip, float fromTime) {
		if (fromClip == null || toClip == null) {
			return 0.0f;
		}
		float fromLength = fromClip.getLength();
		float toLength = toClip.getLength();
		if (fromLength <= 0.0f || toLength <= 0.0f) {
			return 0.0f;
		}
		float normalized = fromTime % fromLength;
		if (normalized < 0.0f) {
			normalized += fromLength;
		}
		return (normalized / fromLength) * toLength;
	}

	private boolean isShallowWater(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		Level level = client.player.level();
		AABB box = client.player.getBoundingBox();
		double sampleY = box.minY + 0.05;
		double inset = Math.min(0.2, box.getXsize() * 0.25);
		double insetZ = Math.min(0.2, box.getZsize() * 0.25);
		double[] sampleXs = new double[]{box.minX + inset, box.maxX - inset, (box.minX + box.maxX) * 0.5};
		double[] sampleZs = new double[]{box.minZ + insetZ, box.maxZ - insetZ, (box.minZ + box.maxZ) * 0.5};
		for (double x : sampleXs) {
			for (double z : sampleZs) {
				BlockPos waterPos = BlockPos.containing(x, sampleY, z);
				if (!level.getFluidState(waterPos).is(FluidTags.WATER)) {
					continue;
				}
				BlockPos below = waterPos.below();
				if (!level.getFluidState(below).is(FluidTags.WATER)
						&& level.getBlockState(below).isSolid()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests a 3 by 3 grid of points 0.05 below the box bottom, inset from each edge by at most 0.2
	 * or a quarter of the width; a width of 0.6 gives 0.15. Any solid block counts as support.
	 */
	private boolean hasSolidSupportAtFeet(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		Level level = client.player.level();
		AABB box = client.player.getBoundingBox();
		double sampleY = box.minY - 0.05;
		double inset = Math.min(0.2, box.getXsize() * 0.25);
		double insetZ = Math.min(0.2, box.getZsize() * 0.25);
		double[] sampleXs = new double[]{box.minX + inset, box.maxX - inset, (box.minX + box.maxX) * 0.5};
		double[] sampleZs = new double[]{box.minZ + insetZ, box.maxZ - insetZ, (box.minZ + box.maxZ) * 0.5};
		for (double x : sampleXs) {
			for (double z : sampleZs) {
				BlockPos supportPos = BlockPos.containing(x, sampleY, z);
				if (level.getBlockState(supportPos).isSolid()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests 36 positions, four heights by a 3 by 3 grid, and stops at the first water; the top
	 * height is capped 0.05 below the box top for short boxes.
	 */
	private boolean hasWaterContactAnyDepth(Minecraft client) {
		if (client == null || client.player == null) {
			return false;
		}
		Level level = client.player.level();
		AABB box = client.player.getBoundingBox();
		// Sample from the very bottom to catch shallow crossings (e.g., water at ankles but eyes above).
		double[] sampleYs = new double[]{
			box.minY + 0.01,
			box.minY + 0.08,
			box.minY + 0.16,
			Math.min(box.maxY - 0.05, box.minY + 0.45)
		};
		double inset = Math.min(0.2, box.getXsize() * 0.25);
		double insetZ = Math.min(0.2, box.getZsize() * 0.25);
		double[] sampleXs = new double[]{box.minX + inset, box.maxX - inset, (box.minX + box.maxX) * 0.5};
		double[] sampleZs = new double[]{box.minZ + insetZ, box.maxZ - insetZ, (box.minZ + box.maxZ) * 0.5};
		for (double y : sampleYs) {
			for (double x : sampleXs) {
				for (double z : sampleZs) {
					BlockPos sampled = BlockPos.containing(x, y, z);
					if (level.getFluidState(sampled).is(FluidTags.WATER)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
