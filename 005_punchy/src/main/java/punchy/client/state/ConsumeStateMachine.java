/*
 * Drives the first-person eat and drink pose on the client once per tick, using the use key and
 * the player's current use item. The pose is either one clip or a start/loop/end sequence, played
 * through the shared PunchyAnimationManager.POSE_HANDLER. tick is the only driver. It picks clips
 * through resolveConsumeClip, then keeps them playing, lets the last one finish after a completed
 * consume, or stops it when use is released or the item moves. Static volatile flags and a copied
 * render stack are published to other client code through the public static getters. Instance
 * fields carry state from one tick to the next, so a single instance has to be ticked in order.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/** Tracks active consume animations while holding use and releasing. */
public class ConsumeStateMachine {
	/**
	 * Seconds before the start clip's end at which tickConsumeV2 begins asking for the loop
	 * handoff. With a 1.0 s start clip the request begins at 0.75 s. A clip shorter than this is
	 * requested from time 0.
	 */
	private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
	/**
	 * Static and volatile so that callers outside tick can read it through
	 * isEquipBlockedByConsumeAnimation. It stays true while a consume pose owns the hand,
	 * including the finishing phase.
	 */
	private static volatile boolean equipBlockedByConsumeAnimation = false;
	/**
	 * Set when consuming plays or finishes. tick clears it only on a tick where the use key is up,
	 * so it lasts until the key is released.
	 */
	private static volatile boolean suppressUseAfterConsume = false;
	/**
	 * Names the arm on which forcedRenderStack should be drawn. Both fields are set only in
	 * updateForcedRenderStack and reset only in clearForcedRenderStack.
	 */
	private static volatile HumanoidArm forcedRenderArm = null;
	/**
	 * Copy of the stack being consumed, or EMPTY when nothing is forced. The finishing and swap
	 * checks compare it against what the hands really hold.
	 */
	private static volatile ItemStack forcedRenderStack = ItemStack.EMPTY;
	/**
	 * True if the previous tick was actively consuming. tick uses it to spot the one tick on which
	 * consuming stops.
	 */
	private boolean wasConsuming = false;
	/**
	 * True while the last clip plays out after consuming stopped. In this state tick returns early
	 * until the clip is gone.
	 */
	private boolean finishingConsume = false;
	/**
	 * When set, the forced stack is dropped and a rendered sync is requested once the finishing
	 * clip reaches its last frame. It is armed after a completed consume, and for a sequence end
	 * clip only when completed.
	 */
	private boolean swapOnLastFramePending = false;
	/**
	 * Makes that last-frame swap happen at most once per finish.
	 */
	private boolean swappedOnLastFrame = false;
	/**
	 * Clip this machine started. It is compared by identity with the handler's current clip to
	 * tell whether our animation is still the one playing.
	 */
	private AnimationClip activeClip = null;
	private InteractionHand activeHand = null;
	/**
	 * When the config entry asks to skip blend-out, the stop paths set a zero blend-out duration
	 * before stopping.
	 */
	private boolean skipBlendOut = false;
	/**
	 * Phase of the start/loop/end sequence. It is NONE when a single clip or nothing is in use,
	 * and resetConsumeV2 returns it to NONE together with the clip and entry fields below.
	 */
	private ConsumeV2Phase consumeV2Phase = ConsumeV2Phase.NONE;
	private AnimationClip consumeV2StartClip = null;
	private AnimationClip consumeV2LoopClip = null;
	private AnimationClip consumeV2EndClip = null;
	private PunchyTuningConfig.CustomAnimationEntry consumeV2Entry = null;
	/**
	 * Stack seen on the last sequence tick. A change in item or components restarts the sequence
	 * from its start clip.
	 */
	private ItemStack lastConsumeV2Stack = ItemStack.EMPTY;

	/**
	 * Order matters here. First the finishing phase runs and may return, then a hand change
	 * interrupts, then an in-progress equip is aborted or waited on, then an active consume is
	 * kept going. Only after all of that is the stop tick handled. A consume needs use held, an
	 * item in use, and an eat or drink stack, so releasing the key ends consuming on that tick.
	 */
	public void tick(Minecraft client) {
		// With no player there is nothing to pose, so the shared flags are cleared and other code
		// is not left blocked.
		if (client == null || client.player == null) {
			equipBlockedByConsumeAnimation = false;
			clearForcedRenderStack();
			return;
		}
		boolean usePressed = client.options != null && client.options.keyUse.isDown();
		if (!usePressed) suppressUseAfterConsume = false;
		boolean isUsingItem = client.player.isUsingItem();
		ItemStack useStack = client.player.getUseItem();
		boolean isConsumeStack = isUsingItem && usePressed && isConsumeStack(useStack);

		// The handler is still playing the last clip, and this block decides whether to keep
		// waiting. A resumed consume tears the finish down and falls through so the normal path
		// can start over.
		if (finishingConsume) {
			// If consuming resumed while finishing, cancel the end phase
			if (isConsumeStack) {
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
				finishingConsume = false;
				swapOnLastFramePending = false;
				swappedOnLastFrame = false;
				activeClip = null;
				skipBlendOut = false;
				resetConsumeV2();
				PunchyAnimationManager.clearSourceHand();
			}
			// True when the active hand now holds something that differs from the copy in item or
			// components. The finish is then dropped at once and equip is unblocked.
			if (shouldReleaseFinishingForEquip(client)) {
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
				finishingConsume = false;
				swapOnLastFramePending = false;
				swappedOnLastFrame = false;
				activeClip = null;
				skipBlendOut = false;
				resetConsumeV2();
				PunchyAnimationManager.clearSourceHand();
				clearForcedRenderStack();
				equipBlockedByConsumeAnimation = false;
			}
			UseActionTracker.clear();
			AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
			// Finishing continues only while the handler's current clip is the very clip we
			// started and it is still playing or blending out. If another clip took over or the
			// clip ended, the finish is over.
			boolean stillFinishing = current != null
					&& activeClip != null
					&& current == activeClip
					&& (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
			if (stillFinishing) {
				if (swapOnLastFramePending && !swappedOnLastFrame) {
					float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
					float length = activeClip.getLength();
					// Last-frame test with a 0.0001 s tolerance for float time, and a clip of
					// length 0 or less swaps immediately. For example, a 1.2 s clip swaps once
					// time reaches 1.1999.
					if (length <= 0.0f || time >= length - 1.0e-4f) {
						clearForcedRenderStack();
						HandEquipStateMachine.requestRenderedSync();
						swappedOnLastFrame = true;
					}
				}
				// Equip stays blocked and the method returns, so no later branch can restart or
				// stop the pose while it finishes.
				equipBlockedByConsumeAnimation = true;
				return;
			}
			// The finish ended. All state is reset, and use stays suppressed until the key is
			// released.
			finishingConsume = false;
			swapOnLastFramePending = false;
			swappedOnLastFrame = false;
			activeClip = null;
			activeHand = null;
			skipBlendOut = false;
			resetConsumeV2();
			PunchyAnimationManager.clearSourceHand();
			clearForcedRenderStack();
			suppressUseAfterConsume = true;
		}
		InteractionHand handOfUse = client.player.getUsedItemHand();
		// A null used hand is treated as the main hand here and in resolveConsumeClip.
		if (handOfUse == null) {
			handOfUse = InteractionHand.MAIN_HAND;
		}
		// Consuming moved to the other hand while it was still going on. The pose is torn down
		// rather than carried over to the other arm.
		if (isConsumeStack && wasConsuming && activeHand != null && handOfUse != activeHand) {
			interruptConsumeForHandSwap(client, handOfUse);
			return;
		}
		// A running equip must be aborted before the consume pose can take the hand. If the abort
		// is refused, this tick does nothing and the abort is tried again next tick.
		if (isConsumeStack && HandEquipStateMachine.isEquipInProgress()) {
			if (!HandEquipStateMachine.abortEquipForAction(client, handOfUse)) {
				return;
			}
		}
		if (isConsumeStack) {
			UseActionTracker.clear();
			suppressUseAfterConsume = true;
			equipBlockedByConsumeAnimation = true;
			InteractionHand hand = handOfUse;
			// A blacklisted hand gets no consume pose. Any pose we started is stopped, and state
			// and flags are cleared.
			if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
				if (wasConsuming) {
					PunchyAnimationManager.POSE_HANDLER.setLooping(false);
					PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
					PunchyAnimationManager.clearSourceHand();
				}
				wasConsuming = false;
				finishingConsume = false;
				activeClip = null;
				activeHand = null;
				equipBlockedByConsumeAnimation = false;
				resetConsumeV2();
				clearForcedRenderStack();
				return;
			}
			ConsumeSelection selection = resolveConsumeClip(useStack);
			// A selection counts as a sequence when any of start, loop or end is set.
			// resolveConsumeClip returns one only when all three resolved.
			if (selection.isV2()) {
				tickConsumeV2(client, hand, useStack, selection);
			} else {
				AnimationClip clip = selection.clip();
				// The single clip is started on the first consuming tick, when the resolved clip
				// object changes, or when the handler is no longer playing, for example after a
				// clip without hold ran out.
				if (clip != null && (!wasConsuming || activeClip != clip
						|| !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
					playConsume(client, hand, useStack, clip, selection.entry());
				}
				// Switching from a sequence to a single clip drops any leftover sequence state.
				if (consumeV2Phase != ConsumeV2Phase.NONE) {
					resetConsumeV2();
				}
			}
			wasConsuming = true;
			finishingConsume = false;
			swapOnLastFramePending = false;
			swappedOnLastFrame = false;
			activeHand = hand;
			return;
		}
		// This is the first tick after consuming stopped. A completed consume means the game
		// stopped using while use is still held. Releasing the key, or the item having moved to
		// the other hand, counts as a cancel.
		if (wasConsuming) {
			boolean functionalSwapDuringConsume = isFunctionalSwapDuringConsume(client);
			boolean completeConsumption = !isUsingItem && usePressed && !functionalSwapDuringConsume;
			// A running sequence with an end clip always plays that end clip. Only a completed
			// consume arms the last-frame swap.
			if (consumeV2Phase != ConsumeV2Phase.NONE && consumeV2EndClip != null) {
				transitionToConsumeV2End(activeHand);
				finishingConsume = true;
				swapOnLastFramePending = completeConsumption;
				swappedOnLastFrame = false;
				equipBlockedByConsumeAnimation = true;
				suppressUseAfterConsume = true;
			} else {
				if (completeConsumption) {
					// Completed: looping is turned off, the hold is released and a stop is
					// requested after the current pass, so the finishing branch waits for the clip
					// to end.
					PunchyAnimationManager.POSE_HANDLER.setLooping(false);
					if (skipBlendOut) {
						PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
					}
					PunchyAnimationManager.POSE_HANDLER.releaseHold();
					PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
					finishingConsume = true;
					swapOnLastFramePending = true;
					swappedOnLastFrame = false;
					equipBlockedByConsumeAnimation = true;
					suppressUseAfterConsume = true;
				} else {
					// Cancelled: the pose stops now with a blend-out, and everything is cleared.
					PunchyAnimationManager.POSE_HANDLER.setLooping(false);
					if (skipBlendOut) {
						PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
					}
					PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
					finishingConsume = false;
					swapOnLastFramePending = false;
					swappedOnLastFrame = false;
					equipBlockedByConsumeAnimation = false;
					resetConsumeV2();
					clearForcedRenderStack();
					// The consumed item was found in the other hand. The offhand transition is
					// cancelled and a rendered sync is requested so that both hands redraw from
					// what they actually hold.
					if (functionalSwapDuringConsume) {
						HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
						HandEquipStateMachine.requestRenderedSync();
					}
				}
			}
		}
		// Reached on every tick that is not consuming. Unless a finish was just armed, all swap
		// state, flags and the forced stack are cleared.
		wasConsuming = false;
		if (!finishingConsume) {
			swapOnLastFramePending = false;
			swappedOnLastFrame = false;
			equipBlockedByConsumeAnimation = false;
			resetConsumeV2();
			clearForcedRenderStack();
		}
	}

	public static boolean isEquipBlockedByConsumeAnimation() {
		return equipBlockedByConsumeAnimation;
	}

	/** Returns true while use input should be suppressed after a consume, until the use key is released. */
	public static boolean isUseSuppressedAfterConsume() {
		return suppressUseAfterConsume;
	}

	/**
	 * Returns the copy only for the arm it was recorded on, and EMPTY for any other arm, a null
	 * arm, or when nothing is forced.
	 */
	public static ItemStack getForcedRenderStack(HumanoidArm arm) {
		if (arm == null) return ItemStack.EMPTY;
		if (forcedRenderArm == arm && forcedRenderStack != null && !forcedRenderStack.isEmpty()) {
			return forcedRenderStack;
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Returns the forced consume type ("useDrink"/"useEat") for a given render arm
	 * while a generic consume pose is active, or null when not applicable.
	 */
	public static String getForcedConsumeTypeForArm(HumanoidArm arm) {
		// Maps the copied stack's use animation to a type key. Use animations other than drink and
		// eat give null as well.
		if (arm == null) return null;
		if (forcedRenderArm == arm && forcedRenderStack != null && !forcedRenderStack.isEmpty()) {
			ItemUseAnimation anim = forcedRenderStack.getUseAnimation();
			if (anim == ItemUseAnimation.DRINK) return "useDrink";
			if (anim == ItemUseAnimation.EAT) return "useEat";
		}
		return null;
	}

	/**
	 * The arm comes from the used hand through PunchyAnimationManager.getUseArm. If there is no
	 * player, no hand, or the stack is empty, it returns without change and any earlier value
	 * stays.
	 */
	private void updateForcedRenderStack(InteractionHand hand, ItemStack stack) {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.player == null || hand == null) return;
		HumanoidArm arm = PunchyAnimationManager.getUseArm(mc, hand);
		ItemStack source = stack;
		if (source == null || source.isEmpty()) return;
		forcedRenderArm = arm;
		// Stored as a copy, so later changes to the live stack, such as its count going down, do
		// not change what is drawn or compared.
		forcedRenderStack = source.copy();
	}

	private static void clearForcedRenderStack() {
		forcedRenderArm = null;
		forcedRenderStack = ItemStack.EMPTY;
	}

	/**
	 * Starts a single clip on the arm of the used hand, holding on the last frame when the clip
	 * says so. Blend-in is skipped when the idle-pose setting says so, when there is no entry (a
	 * built-in clip), or when the entry asks for it. The entry's blend-out choice is stored for
	 * the stop paths.
	 */
	private void playConsume(Minecraft client, InteractionHand hand, ItemStack stack, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
		PunchyAnimationManager.setSourceHand(client, hand);
		updateForcedRenderStack(hand, stack);
		HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		float speedMult = PunchyAnimationManager.clipSpeedMultiplier(clip);
		boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
				|| entry == null
				|| CustomAnimationResolver.shouldSkipBlendIn(entry);
		PunchyAnimationManager.POSE_HANDLER.play(clip, speedMult, skipBlendIn, clip.isHoldOnLastFrame());
		activeClip = clip;
		skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
	}

	/**
	 * Advances the sequence on each consuming tick, and an incomplete selection resets it and
	 * plays nothing. The sequence restarts from its start clip when none is running, when the
	 * entry object changed, or when the stack changed in item or components. Otherwise START hands
	 * off to LOOP near its end, LOOP is replayed if it stopped, and END resets once the end clip
	 * is gone.
	 */
	private void tickConsumeV2(Minecraft client, InteractionHand hand, ItemStack stack, ConsumeSelection selection) {
		if (!selection.isV2Valid()) {
			resetConsumeV2();
			return;
		}
		boolean switched = consumeV2Phase == ConsumeV2Phase.NONE
				|| consumeV2Entry != selection.entry()
				|| hasConsumeStackChanged(lastConsumeV2Stack, stack);
		if (switched) {
			consumeV2Entry = selection.entry();
			consumeV2StartClip = selection.start();
			consumeV2LoopClip = selection.loop();
			consumeV2EndClip = selection.end();
			skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry());
			startConsumeV2(client, hand, stack, consumeV2StartClip, selection.entry());
			lastConsumeV2Stack = copyStack(stack);
			return;
		}
		skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry());
		// Holds no state, so making a new one each tick is harmless.
		PoseHandlerWrapper ph = new PoseHandlerWrapper();
		switch (consumeV2Phase) {
			case START -> {
				// The loop is requested from 0.25 s before the start clip ends, and again each
				// tick until the handoff succeeds. It is also requested when the start clip is no
				// longer playing.
				if (ph.isNearClipEnd(consumeV2StartClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
					transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry(), true);
				}
			}
			case LOOP -> {
				// If the loop clip was replaced or stopped, it is played again without the
				// start-clip handoff.
				if (!ph.isPlaying(consumeV2LoopClip)) {
					transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry(), false);
				} else {
					// Looping is set again on every tick the loop plays, so it keeps repeating
					// while use is held.
					PunchyAnimationManager.POSE_HANDLER.setLooping(true);
				}
			}
			case END -> {
				// Once the end clip is neither playing nor current, the phase returns to NONE, and
				// the next consuming tick restarts from the start clip.
				if (!ph.isPlaying(consumeV2EndClip) && !ph.isCurrentOrBlending(consumeV2EndClip)) {
					resetConsumeV2();
				}
			}
			default -> {
			}
		}
		// Refreshed on every tick, so a change is always judged against the previous tick's stack.
		lastConsumeV2Stack = copyStack(stack);
	}

	/**
	 * Sets up like playConsume but never holds the last frame, then enters START. A null client or
	 * clip leaves the phase unchanged.
	 */
	private void startConsumeV2(Minecraft client, InteractionHand hand, ItemStack stack, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
		if (client == null || clip == null) {
			return;
		}
		PunchyAnimationManager.setSourceHand(client, hand);
		updateForcedRenderStack(hand, stack);
		HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		float speedMult = PunchyAnimationManager.clipSpeedMultiplier(clip);
		boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
				|| entry == null
				|| CustomAnimationResolver.shouldSkipBlendIn(entry);
		PunchyAnimationManager.POSE_HANDLER.play(clip, speedMult, skipBlendIn, false);
		activeClip = clip;
		consumeV2Phase = ConsumeV2Phase.START;
	}

	/**
	 * From the start clip it first tries a handoff at the current tick with a 0.05 value. If that
	 * fails while something still plays, it returns and is retried next tick. Otherwise the clip
	 * is set to loop, blending over 0.06 s with smooth easing from the current pose if something
	 * is playing, or played fresh under the usual blend-in rules.
	 */
	private void transitionToConsumeV2Loop(Minecraft client, InteractionHand hand, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, boolean fromStart) {
		if (client == null || clip == null) {
			return;
		}
		HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
		float speedMult = PunchyAnimationManager.clipSpeedMultiplier(clip);
		if (fromStart) {
			boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
					clip,
					speedMult,
					0.05f,
					PunchyAnimationManager.ANIMATION_SPEED
			);
			if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
				// Keep the start clip playing until the handoff succeeds.
				return;
			}
			if (handedOff) {
				activeClip = clip;
				consumeV2Phase = ConsumeV2Phase.LOOP;
				return;
			}
		}
		PunchyAnimationManager.POSE_HANDLER.setLooping(true);
		if (PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
			PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
			PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMult, false);
		} else {
			boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
					|| entry == null
					|| CustomAnimationResolver.shouldSkipBlendIn(entry);
			PunchyAnimationManager.POSE_HANDLER.play(clip, speedMult, skipBlendIn, false);
		}
		activeClip = clip;
		consumeV2Phase = ConsumeV2Phase.LOOP;
	}

	/**
	 * Plays the end clip at once with no blend-in and no looping, treating a null hand as the main
	 * hand. Setting activeClip lets the finishing branch of tick follow this clip to its end.
	 */
	private void transitionToConsumeV2End(InteractionHand hand) {
		if (consumeV2EndClip == null) {
			return;
		}
		Minecraft client = Minecraft.getInstance();
		if (client != null) {
			PunchyAnimationManager.setSourceHand(client, hand == null ? InteractionHand.MAIN_HAND : hand);
			HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand == null ? InteractionHand.MAIN_HAND : hand);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
		}
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		float speedMult = PunchyAnimationManager.clipSpeedMultiplier(consumeV2EndClip);
		PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
		PunchyAnimationManager.POSE_HANDLER.play(consumeV2EndClip, speedMult, true, false);
		activeClip = consumeV2EndClip;
		consumeV2Phase = ConsumeV2Phase.END;
	}

	/**
	 * Null is treated as EMPTY, and the stack count is ignored. A stack of 5 apples eaten down to
	 * 4 is not a change, so the sequence is not restarted.
	 */
	private boolean hasConsumeStackChanged(ItemStack previous, ItemStack current) {
		ItemStack left = previous == null ? ItemStack.EMPTY : previous;
		ItemStack right = current == null ? ItemStack.EMPTY : current;
		return !ItemStack.isSameItemSameComponents(left, right);
	}

	/**
	 * Returns EMPTY for null or empty stacks, so lastConsumeV2Stack is never null.
	 */
	private ItemStack copyStack(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return ItemStack.EMPTY;
		}
		return stack.copy();
	}

	/**
	 * Clears only the sequence state. activeClip, activeHand and skipBlendOut are left to the
	 * callers.
	 */
	private void resetConsumeV2() {
		consumeV2Phase = ConsumeV2Phase.NONE;
		consumeV2StartClip = null;
		consumeV2LoopClip = null;
		consumeV2EndClip = null;
		consumeV2Entry = null;
		lastConsumeV2Stack = ItemStack.EMPTY;
	}

	/**
	 * Public test for a stack whose use animation is eat or drink. The listed throwables are ruled
	 * out first, whatever their use animation.
	 */
	public static boolean isConsumeStack(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return false;
		if (isThrowableDrinkLikeStack(stack)) {
			return false;
		}
		ItemUseAnimation anim = stack.getUseAnimation();
		return anim == ItemUseAnimation.EAT || anim == ItemUseAnimation.DRINK;
	}

	private static boolean isThrowableDrinkLikeStack(ItemStack stack) {
		return stack.is(Items.SPLASH_POTION)
				|| stack.is(Items.LINGERING_POTION)
				|| stack.is(Items.EXPERIENCE_BOTTLE)
				|| stack.is(Items.SNOWBALL)
				|| stack.is(Items.EGG)
				|| stack.is(Items.ENDER_PEARL)
				|| stack.is(Items.ENDER_EYE);
	}

	/**
	 * Lookup order is explicit sequence entry, explicit single entry, single entry with defaults,
	 * sequence entry with defaults, and finally the built-in handed clip. An explicit entry of
	 * either kind therefore outranks defaults. A sequence is returned only if all three clips
	 * resolve, and an entry only if its lookup finds a clip. Other use animations give an empty
	 * selection.
	 */
	private ConsumeSelection resolveConsumeClip(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return ConsumeSelection.single(null, null);
		}
		ItemUseAnimation anim = stack.getUseAnimation();
		Minecraft client = Minecraft.getInstance();
		InteractionHand hand = client != null && client.player != null ? client.player.getUsedItemHand() : InteractionHand.MAIN_HAND;
		if (hand == null) {
			hand = InteractionHand.MAIN_HAND;
		}
		PunchyTuningConfig.CustomAnimationEntry v2EntryExplicit = findConsumeV2Entry(stack, anim, false);
		if (v2EntryExplicit != null) {
			ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryExplicit);
			if (v2Selection.isV2Valid()) {
				return v2Selection;
			}
		}
		PunchyTuningConfig.CustomAnimationEntry entryExplicit = findConsumeLegacyEntry(stack, anim, false);
		if (entryExplicit != null) {
			// Only eat or drink can reach this point, because findConsumeLegacyEntry returns null
			// for anything else.
			String targetType = anim == ItemUseAnimation.EAT ? "useEat" : "useDrink";
			CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
					stack, targetType, entryExplicit, client, hand);
			if (lookup.clip() != null) {
				return ConsumeSelection.single(lookup.clip(), entryExplicit);
			}
		}
		PunchyTuningConfig.CustomAnimationEntry entryMerged = findConsumeLegacyEntry(stack, anim, true);
		if (entryMerged != null) {
			String targetType = anim == ItemUseAnimation.EAT ? "useEat" : "useDrink";
			CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
					stack, targetType, entryMerged, client, hand);
			if (lookup.clip() != null) {
				return ConsumeSelection.single(lookup.clip(), entryMerged);
			}
		}
		PunchyTuningConfig.CustomAnimationEntry v2EntryMerged = findConsumeV2Entry(stack, anim, true);
		if (v2EntryMerged != null) {
			ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryMerged);
			if (v2Selection.isV2Valid()) {
				return v2Selection;
			}
		}
		if (anim == ItemUseAnimation.EAT) {
			return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
		}
		if (anim == ItemUseAnimation.DRINK) {
			return ConsumeSelection.single(PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
		}
		return ConsumeSelection.single(null, null);
	}

	/**
	 * Tries a fixed list of keys in order, and the first hit wins. useitem_v2 is checked for both
	 * eat and drink, and includeDefaults is passed through to each lookup.
	 */
	private PunchyTuningConfig.CustomAnimationEntry findConsumeV2Entry(ItemStack stack, ItemUseAnimation anim, boolean includeDefaults) {
		if (anim == ItemUseAnimation.EAT) {
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "eating", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "eating_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useeat_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_eat_v2", includeDefaults);
			return entry;
		}
		if (anim == ItemUseAnimation.DRINK) {
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "drinking", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "drinking_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "usedrink_v2", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_drink_v2", includeDefaults);
			return entry;
		}
		return null;
	}

	/**
	 * Tries the camelCase key first, then the snake_case one.
	 */
	private PunchyTuningConfig.CustomAnimationEntry findConsumeLegacyEntry(ItemStack stack, ItemUseAnimation anim, boolean includeDefaults) {
		if (anim == ItemUseAnimation.EAT) {
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useEat", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_eat", includeDefaults);
			return entry;
		}
		if (anim == ItemUseAnimation.DRINK) {
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useDrink", includeDefaults);
			if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_drink", includeDefaults);
			return entry;
		}
		return null;
	}

	/**
	 * False during the finishing phase, because wasConsuming is cleared on the tick consuming
	 * stops.
	 */
	public boolean isActive() {
		return wasConsuming && activeClip != null;
	}

	/**
	 * Applies only while finishing with a forced stack. For example, switching to a slot that
	 * holds a sword makes the active hand differ from the copied food, so the finish is released.
	 */
	private boolean shouldReleaseFinishingForEquip(Minecraft client) {
		if (!finishingConsume || client == null || client.player == null || activeHand == null) {
			return false;
		}
		ItemStack fallback = forcedRenderStack == null ? ItemStack.EMPTY : forcedRenderStack;
		if (fallback.isEmpty()) {
			return false;
		}
		ItemStack holding = client.player.getItemInHand(activeHand);
		if (holding == null) {
			holding = ItemStack.EMPTY;
		}
		return !ItemStack.isSameItemSameComponents(fallback, holding);
	}

	/**
	 * Full reset including both static flags. Unlike the other stops it also lifts use
	 * suppression, then resyncs rendering. A move to the off hand also starts an offhand
	 * pickup-equip cycle.
	 */
	private void interruptConsumeForHandSwap(Minecraft client, InteractionHand newHand) {
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
		PunchyAnimationManager.clearSourceHand();
		wasConsuming = false;
		finishingConsume = false;
		swapOnLastFramePending = false;
		swappedOnLastFrame = false;
		activeClip = null;
		activeHand = null;
		skipBlendOut = false;
		suppressUseAfterConsume = false;
		equipBlockedByConsumeAnimation = false;
		resetConsumeV2();
		clearForcedRenderStack();
		HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
		HandEquipStateMachine.requestRenderedSync();
		if (newHand == InteractionHand.OFF_HAND) {
			HandEquipStateMachine.triggerPickupEquipCycle(client, InteractionHand.OFF_HAND);
		}
	}

	/**
	 * True when the copied stack no longer matches the active hand but does match the other hand,
	 * meaning it moved between hands. Counts are ignored in the match.
	 */
	private boolean isFunctionalSwapDuringConsume(Minecraft client) {
		if (client == null || client.player == null || activeHand == null) {
			return false;
		}
		ItemStack consumeFallback = forcedRenderStack == null ? ItemStack.EMPTY : forcedRenderStack;
		if (consumeFallback.isEmpty()) {
			return false;
		}
		ItemStack activeStack = client.player.getItemInHand(activeHand);
		InteractionHand other = activeHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack otherStack = client.player.getItemInHand(other);
		boolean activeSame = ItemStack.isSameItemSameComponents(consumeFallback, activeStack);
		boolean otherSame = ItemStack.isSameItemSameComponents(consumeFallback, otherStack);
		return !activeSame && otherSame;
	}

	/**
	 * Resolves the three named clips using the entry's preferred mix option. A blank name gives a
	 * null clip, and v2 keeps nulls so that isV2Valid rejects the result.
	 */
	private ConsumeSelection resolveConsumeV2Selection(
			Minecraft client,
			InteractionHand hand,
			ItemStack stack,
			PunchyTuningConfig.CustomAnimationEntry entry
	) {
		if (client == null || entry == null) {
			return ConsumeSelection.single(null, null);
		}
		String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
		AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, hand, preferredOption);
		AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, hand, preferredOption);
		AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, hand, preferredOption);
		return ConsumeSelection.v2(start, loop, end, entry);
	}

	private AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOption) {
		if (name == null || name.isBlank()) {
			return null;
		}
		return PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
	}

	private enum ConsumeV2Phase {
		NONE,
		START,
		LOOP,
		END
	}

	/**
	 * Holds either one clip, made by single, or a sequence, made by v2. For a sequence, clip
	 * mirrors start.
	 */
	private record ConsumeSelection(
			AnimationClip clip,
			PunchyTuningConfig.CustomAnimationEntry entry,
			AnimationClip start,
			AnimationClip loop,
			AnimationClip end
	) {
		private static ConsumeSelection single(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
			return new ConsumeSelection(clip, entry, null, null, null);
		}

		private static ConsumeSelection v2(
				AnimationClip start,
				AnimationClip loop,
				AnimationClip end,
				PunchyTuningConfig.CustomAnimationEntry entry
		) {
			return new ConsumeSelection(start, entry, start, loop, end);
		}

		private boolean isV2() {
			return start != null || loop != null || end != null;
		}

		/**
		 * Every part is required. An entry with a start and a loop but no end is rejected, so the
		 * lookup moves on to the next source.
		 */
		private boolean isV2Valid() {
			return start != null && loop != null && end != null;
		}
	}

	/**
	 * Read-only queries on the shared pose handler, comparing clips by identity.
	 */
	private static final class PoseHandlerWrapper {
		private boolean isPlaying(AnimationClip clip) {
			return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
					&& PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
		}

		private boolean isCurrentOrBlending(AnimationClip clip) {
			return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
		}

		/**
		 * Also true when the clip is not playing or has no length, so the loop request is not held
		 * back. With a length of 0.8 s and a lead of 0.25 s it turns true at 0.55 s, and a 0.2 s
		 * clip is clamped to 0.
		 */
		private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
			if (!isPlaying(clip)) {
				return true;
			}
			float length = clip.getLength();
			if (length <= 0.0f) {
				return true;
			}
			return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - leadSeconds);
		}
	}
}
