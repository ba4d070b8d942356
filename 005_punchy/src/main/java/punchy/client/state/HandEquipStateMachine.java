package punchy.client.state;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

public class HandEquipStateMachine
{
	private static final boolean LOG_EQUIP_ACTION_TRACE = true;
	private static final boolean LOG_OFFHAND_DETACH_DEBUG = false;
	private static final boolean LOG_WALK_ON_WATER_EQUIP_DEBUG = true;
	/**
	 * Window of 1.8 seconds, in nanoseconds, during which a recent off-hand use reported by
	 * UseActionTracker overrides off-hand hiding in isOffhandRenderSuppressed and
	 * shouldLowerOffhand.
	 */
	private static final long OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS = 1_800_000_000L;
	/**
	 * Assigned by the constructor. Every static entry point goes through it and returns a neutral
	 * value while it is null, so creating a second machine redirects all static calls to the
	 * newest one.
	 */
	private static HandEquipStateMachine instance;
	/**
	 * Mirror of phase != IDLE, written only at the end of tick() so other classes can read it
	 * without the instance. A forced cycle that changes the phase between ticks is reflected here
	 * only after the next tick.
	 */
	private static volatile boolean equipActive = false;
	/**
	 * "hand_out" while LOWERING, "hand_in" while RAISING and null while IDLE, written at the end
	 * of each tick.
	 */
	private static volatile String activeType = null;
	/**
	 * Held at 2 while an off-hand hand-out runs and decremented on each later tick, so
	 * shouldTreatHandOutActive stays true for one more tick after the hand-out ends.
	 */
	private static volatile int handOutGraceTicks = 0;
	/**
	 * Set from any thread by requestRenderedSync and consumed at the start of the next tick,
	 * unless a one-handed equip over a shield is running, in which case it waits until that ends.
	 */
	private static volatile boolean syncRequested = false;
	/**
	 * Countdown, per hand, during which vanilla's own hand-out may run for a hand leaving a
	 * blacklisted item; read by shouldAllowVanillaHandOut and counted down in
	 * handleBlacklistToPunchyTransition.
	 */
	private static volatile int vanillaHandOutMainTicks = 0;
	private static volatile int vanillaHandOutOffTicks = 0;
	/**
	 * Player tickCount at the last time a cycle ended or was reset; -1 until the first one, which
	 * makes wasEquipTransitionRecent return false.
	 */
	private static volatile int lastEquipTransitionPlayerTick = -1;

	/**
	 * Clip effect names; while any of them is active at the clip's current time, shouldSwapNow
	 * lets the pending stacks replace the rendered ones mid hand-out.
	 */
	private static final String EFFECT_SWAP_END = "swap_end";
	private static final String EFFECT_SWAP = "swap_items";
	private static final String EFFECT_SWAP_ITEM = "swap_item";
	/**
	 * Ticks that vanilla's hand-out is given for a hand leaving a blacklisted item before the
	 * hand-in clip starts.
	 */
	private static final int VANILLA_HAND_OUT_TICKS = 4;
	/**
	 * Each hotbar change opens a window of 4 ticks; two or more changes whose windows chain
	 * together count as rapid scrolling in isRapidHotbarScrollActive.
	 */
	private static final int HOTBAR_RAPID_WINDOW_TICKS = 4;
	private static final int HOTBAR_RAPID_MIN_STREAK = 2;
	/**
	 * Two or more functional off-hand swaps within 10 ticks of the newest form a burst, which
	 * makes a further change jump straight to hand-in instead of replaying the hand-out.
	 */
	private static final int F_SWAP_BURST_WINDOW_TICKS = 10;
	private static final int F_SWAP_BURST_MIN_COUNT = 2;
	/**
	 * Multiplier on the hand-out speed while lowering during rapid hotbar scrolling; with a base
	 * multiplier of 1.0 the clip plays at 2.6.
	 */
	private static final float HOTBAR_HAND_OUT_SPEED_BOOST = 2.6f;
	private static final float HAND_OUT_ACTION_BLEND_SECONDS = 0.1f;
	/**
	 * A hand-out clip counts as finished once its time is within this many seconds of its end; a
	 * 0.4 s clip allows the swap from 0.35 s.
	 */
	private static final float HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS = 0.05f;
	/**
	 * A walk_on_water_start clip at or below this time has not advanced yet, so startLowering
	 * returns without starting anything rather than rebasing from an unset pose.
	 */
	private static final float WALK_ON_WATER_MIN_REBASE_TIME = 0.0005f;

	/**
	 * LOWERING plays the hand-out with the outgoing stacks still drawn; RAISING plays the hand-in
	 * with the incoming stacks drawn.
	 */
	private enum Phase
	{
		IDLE,
		LOWERING,
		RAISING
	}

	private Phase phase = Phase.IDLE;
	private boolean initialized = false;
	private int lastHotbarSlot = -1;
	/**
	 * hotbarRapidWindowTicks counts the rapid-scroll window down; hotbarChangeStreak counts hotbar
	 * changes inside chained windows, is capped at 8, and resets on the first quiet tick after the
	 * window reaches zero.
	 */
	private int hotbarRapidWindowTicks = 0;
	private int hotbarChangeStreak = 0;
	/**
	 * Player ticks of recent functional off-hand swaps, oldest first; entries older than 10 ticks
	 * are trimmed whenever the deque is read or appended to.
	 */
	private final Deque<Integer> recentFunctionalSwapTicks = new ArrayDeque<>();
	/**
	 * Copies of the stacks the hands are drawn holding. They lag the live stacks during a cycle
	 * and are what applyEquipOverrides pushes to the animation manager.
	 */
	private ItemStack renderedMain = ItemStack.EMPTY;
	private ItemStack renderedOff = ItemStack.EMPTY;
	/**
	 * The newest live stacks not yet drawn; they are meaningful only while the matching
	 * pendingMainChange or pendingOffChange flag is set.
	 */
	private ItemStack pendingMain = ItemStack.EMPTY;
	private ItemStack pendingOff = ItemStack.EMPTY;
	private boolean pendingMainChange = false;
	private boolean pendingOffChange = false;
	/**
	 * For a pickup cycle, keeps that hand's new stack hidden through lowering and reveals it only
	 * once raising starts.
	 */
	private boolean pickupRevealMainOnRaise = false;
	private boolean pickupRevealOffOnRaise = false;
	/**
	 * Set when a change must be drawn without a hand-out; the pending stacks are applied from
	 * handleIdle once no non-equip action clip is playing.
	 */
	private boolean deferSwapWithoutEquip = false;
	/**
	 * Latches that a skip-hand-equip stack was seen during an action window, so the next change of
	 * that hand skips the equip animation even if the stack is gone by then.
	 */
	private boolean skipNextEquipMain = false;
	private boolean skipNextEquipOff = false;
	/**
	 * Set once the pending stacks were applied during the current hand-out, so the swap happens at
	 * most once per lowering.
	 */
	private boolean swapTriggered = false;
	/**
	 * Which hands take part in the current cycle. They choose clips and arms, drive the persistent
	 * item types and are cleared when the cycle ends.
	 */
	private boolean cycleMain = false;
	private boolean cycleOff = false;
	/**
	 * Set while a blocking throw or shot clip holds the cycle; when that clip ends with a phase
	 * still active, resumeEquipClip restarts the phase clip if it no longer plays.
	 */
	private boolean pausedByUseClip = false;
	private boolean suppressOffhandRender = false;
	/**
	 * Set when the off hand goes from a trident to empty; the static query hides the off-hand
	 * render only while that off hand is lowering.
	 */
	private boolean hideOffhandTridentThrowCache = false;
	/**
	 * offhandRevealPending hides an item that has just arrived in an empty rendered off hand until
	 * its hand-in starts; offhandAwaitingHandIn marks an off hand that went from empty to holding
	 * something with no off-hand hand-in started yet.
	 */
	private boolean offhandRevealPending = false;
	private boolean offhandAwaitingHandIn = false;
	/**
	 * Per-hand flags for a hand that left a blacklisted item and is waiting out the vanilla
	 * hand-out countdown before its hand-in.
	 */
	private boolean pendingBlacklistHandInMain = false;
	private boolean pendingBlacklistHandInOff = false;
	/**
	 * Makes the next hand-in skip its blend-in; startRaising clears it once the clip is started.
	 */
	private boolean blacklistTransitionHandIn = false;
	/**
	 * Off-hand emptiness seen on the previous tick, compared with the current tick to detect the
	 * moment an item arrives.
	 */
	private boolean lastOffhandEmpty = true;
	/**
	 * When a hand empties while an action clip plays, the rendered item is kept until that clip
	 * reaches half its length or stops; these hold the flag, the recorded clip and that time per
	 * hand.
	 */
	private boolean pendingMainActionClear = false;
	private boolean pendingOffActionClear = false;
	private AnimationClip pendingMainActionClearClip = null;
	private AnimationClip pendingOffActionClearClip = null;
	private float pendingMainActionClearTime = 0.0f;
	private float pendingOffActionClearTime = 0.0f;
	/**
	 * Clips this machine started, compared by identity to tell its own equip clips apart from
	 * other clips on the pose handler.
	 */
	private AnimationClip activeHandInClip = null;
	private AnimationClip activeHandInSecondaryClip = null;
	private AnimationClip activeHandOutClip = null;
	/**
	 * Arm the hand-in pose plays on; null means both arms or a dual-handed pose.
	 */
	private HumanoidArm activeHandInArm = null;
	/**
	 * The off-hand equip has been moved onto the pose handler's secondary clip so a main-hand
	 * action can use the primary clip.
	 */
	private boolean detachedOffhandEquip = false;
	/**
	 * Set when the main hand changes during a detached off-hand raise; the main-hand cycle starts
	 * only once that off-hand clip has left the secondary slot.
	 */
	private boolean deferMainEquipUntilDetachedOffhandCompletes = false;
	/**
	 * The equip runs on the secondary clip for the hand opposite a raised shield, so the shield
	 * pose keeps the primary clip.
	 */
	private boolean shieldOppositeEquip = false;
	private String lastOffhandDebugSnapshot = "";

	public HandEquipStateMachine()
	{
		instance = this;
	}

	/**
	 * Called once per client tick and does nothing until a player exists. The order matters:
	 * shield mode is rechecked, a deferred sync runs, changes are detected against the rendered
	 * stacks, the phase handler runs, and only then are the static mirrors and persistent item
	 * types refreshed from the resulting phase.
	 */
	public void tick(Minecraft client)
	{
		if (client == null || client.player == null)
		{
			return;
		}
		LocalPlayer player = client.player;
		if (!initialized)
		{
			initialize(player);
		}

		// While a cycle runs, shield mode is recomputed from cycleMain and cycleOff; when it
		// switches off, the secondary clip is unpinned so the pose handler may replace it.
		if (phase != Phase.IDLE)
		{
			boolean previousShieldOppositeEquip = shieldOppositeEquip;
			shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);
			if (previousShieldOppositeEquip != shieldOppositeEquip && !shieldOppositeEquip)
			{
				PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
			}
		}

		// A sync during a one-handed equip over a shield would discard that cycle's pending state,
		// so the request stays set until the deferral no longer applies.
		if (syncRequested && !shouldDeferRenderedSyncDuringShieldOppositeEquip())
		{
			syncRequested = false;
			syncRenderedItems(player);
		}

		ItemStack currentMain = player.getMainHandItem();
		ItemStack currentOff = player.getOffhandItem();
		// Skip-equip latches are updated before change detection so a change seen on this same
		// tick can already use them.
		updateSkipEquipLatches(currentMain, currentOff);

		boolean hotbarChanged = updateHotbarSlot(player);
		// Changes on two consecutive ticks give streak 1 then 2 with the window refreshed to 4, so
		// rapid scrolling is active from the second change; four quiet ticks run the window down
		// to 0 and the fifth resets the streak.
		if (hotbarChanged)
		{
			hotbarChangeStreak = Math.min(8, hotbarChangeStreak + 1);
			hotbarRapidWindowTicks = HOTBAR_RAPID_WINDOW_TICKS;
		}
		else if (hotbarRapidWindowTicks > 0)
		{
			hotbarRapidWindowTicks--;
		}
		else
		{
			hotbarChangeStreak = 0;
		}
		// A throw or crossbow-shot clip pauses the cycle; an emptied main hand stops being drawn
		// at once so the thrown item does not stay in the hand during the throw.
		boolean blockingClipActive = isBlockingEquipClipActive(currentMain);
		if (blockingClipActive)
		{
			pausedByUseClip = true;
			if (currentMain.isEmpty() && !renderedMain.isEmpty())
			{
				renderedMain = ItemStack.EMPTY;
			}
		}
		else if (pausedByUseClip && phase != Phase.IDLE)
		{
			resumeEquipClip(player);
			pausedByUseClip = false;
		}
		else if (pausedByUseClip)
		{
			pausedByUseClip = false;
		}
		// A pending action clear suppresses that hand's change for this tick, keeping the old item
		// drawn until the action clip is half done.
		boolean suppressMainEquipChange = updatePendingActionClearMain(currentMain, currentOff);
		boolean suppressOffEquipChange = updatePendingActionClearOff(currentOff, currentMain);
		// Selecting another hotbar slot counts as a change even when its item matches the rendered
		// one, unless both stacks are empty.
		boolean mainChanged = !suppressMainEquipChange && (hasItemChanged(renderedMain, currentMain)
				|| (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain)));
		boolean offChanged = !suppressOffEquipChange && hasItemChanged(renderedOff, currentOff);
		// The reveal flags are updated before suppressOffhandRender is computed, because that
		// computation reads offhandRevealPending.
		updateOffhandRevealPending(player, currentOff, offChanged);
		updateOffhandAwaitingHandIn(player, currentOff);
		suppressOffhandRender = shouldSuppressOffhandRender(currentOff);

		switch (phase)
		{
			case IDLE -> handleIdle(client, player, currentMain, currentOff, mainChanged, offChanged);
			case LOWERING -> handleLowering(client, player, currentMain, currentOff, hotbarChanged);
			case RAISING -> handleRaising(client, player, currentMain, currentOff, hotbarChanged);
		}
		// Written after the phase handler so both mirrors describe the phase this tick ended in.
		equipActive = (phase != Phase.IDLE);
		activeType = switch (phase)
		{
			case IDLE -> null;
			case LOWERING -> "hand_out";
			case RAISING -> "hand_in";
		};

		if ("hand_out".equals(activeType) && cycleOff)
		{
			handOutGraceTicks = 2;
		}
		else if (handOutGraceTicks > 0)
		{
			handOutGraceTicks--;
		}

		// Persistent types keep ItemAnimationManager playing hand_out or hand_in for each hand in
		// the cycle, and the type of the other phase is cleared for both hands so the two never
		// overlap.
		if (phase == Phase.LOWERING)
		{
			if (cycleMain)
			{
				ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "hand_out", false);
			}
			else
			{
				ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
			}
			// On Fabric an empty off hand gets no hand_out type (see
			// shouldSuppressOffhandHandOut).
			if (cycleOff && !shouldSuppressOffhandHandOut(player, currentOff))
			{
				ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "hand_out", false);
			}
			else
			{
				ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
			}
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
		}
		else if (phase == Phase.RAISING)
		{
			if (cycleMain)
			{
				ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "hand_in", false);
			}
			else
			{
				ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
			}
			if (cycleOff)
			{
				ItemAnimationManager.setPersistentType(InteractionHand.OFF_HAND, "hand_in", false);
			}
			else
			{
				ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
			}
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
		}
		else
		{
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_out");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_out");
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "hand_in");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "hand_in");
		}
		logOffhandState(player, currentOff);
	}

	/**
	 * Requests that the next tick copy the live stacks into the rendered ones and drop pending
	 * changes and transition flags, without playing any clip.
	 */
	public static void requestRenderedSync()
	{
		syncRequested = true;
	}

	/**
	 * A null hand means the main hand; nothing happens until a machine and a local player exist.
	 */
	public static void triggerPickupEquipCycle(Minecraft client, InteractionHand hand)
	{
		if (instance == null || client == null || !(client.player instanceof LocalPlayer player))
		{
			return;
		}
		InteractionHand targetHand = (hand == null) ? InteractionHand.MAIN_HAND : hand;
		instance.forcePickupEquipCycle(player, targetHand);
	}

	public static void triggerImmediateEquipCycle(Minecraft client, InteractionHand hand)
	{
		if (instance == null || client == null || !(client.player instanceof LocalPlayer player))
		{
			return;
		}
		InteractionHand targetHand = (hand == null) ? InteractionHand.MAIN_HAND : hand;
		instance.forceImmediateEquipCycle(player, targetHand);
	}

	/**
	 * Decides what a change seen while idle does, checking in priority order: the blacklist
	 * transition, a deferred skip-equip swap, a change during mining, a looping action clip, a
	 * blocked equip, a skip-equip swap and finally a normal hand-out. With no change it just keeps
	 * the rendered stacks equal to the live ones.
	 */
	private void handleIdle(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
									boolean mainChanged, boolean offChanged)
	{
		// During walk-on-water a main-only change or a functional swap may still start an equip
		// over the looping pose, which otherwise absorbs every change.
		boolean walkOnWaterActive = isWalkOnWaterPoseActive()
				|| CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
		boolean functionalOffhandSwap = isFunctionalOffhandSwap(renderedMain, renderedOff, currentMain, currentOff,
				mainChanged, offChanged, false);
		boolean allowWalkOnWaterEquip = walkOnWaterActive && ((mainChanged && !offChanged) || functionalOffhandSwap);
		if (handleBlacklistToPunchyTransition(player, currentMain, currentOff, mainChanged, offChanged))
		{
			return;
		}
		// While deferred, further changes are queued; the pending stacks are applied without
		// animation once no non-equip action clip is playing, and the skip latches are cleared
		// with them.
		if (deferSwapWithoutEquip)
		{
			if (mainChanged || offChanged)
			{
				queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
			}
			if (!isSkipHandEquipWindowActive())
			{
				applyPending(player);
				deferSwapWithoutEquip = false;
				skipNextEquipMain = false;
				skipNextEquipOff = false;
			}
			else
			{
				applyEquipOverrides(player);
			}
			return;
		}
		// A change while mining is active or happened within the last 250 ms starts lowering at
		// once; because the current clip is a blend source, startLowering does not stop it first.
		if ((mainChanged || offChanged)
				&& shouldPreserveCurrentClipForHandOut()
				&& (ItemAnimationManager.isTypeActive("mining")
				|| MiningActionTracker.wasRecentMining(250_000_000L)))
		{
			queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
			startLowering(player);
			return;
		}
		// A looping action clip absorbs the change: the new stacks are drawn at once, nothing is
		// queued and no cycle starts.
		if (isLoopingActionClip() && !allowWalkOnWaterEquip)
		{
			if (mainChanged || offChanged)
			{
				trace("idle_kept_looping_action", player);
			}
			if (mainChanged)
			{
				renderedMain = copyStack(currentMain);
			}
			if (offChanged)
			{
				renderedOff = copyStack(currentOff);
			}
			pendingMainChange = false;
			pendingOffChange = false;
			applyEquipOverrides(player);
			return;
		}
		// While blocked, the change is queued and the overrides refreshed; since the rendered
		// stacks stay old, the same change is detected and queued again on every tick until the
		// block lifts.
		boolean blockEquip = shouldBlockEquip(client, currentMain, mainChanged, offChanged);
		if (!allowWalkOnWaterEquip && blockEquip && (mainChanged || offChanged))
		{
			clearRenderedEmptyHandsWhileUseBlocksEquip(player, currentMain, currentOff, mainChanged, offChanged);
			queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
			applyEquipOverrides(player);
			return;
		}
		else if ((allowWalkOnWaterEquip || !blockEquip) && (mainChanged || offChanged))
		{
			// Skip-equip changes, such as eat or drink entries that skip the equip, throwables
			// used up to empty, or trident swaps during a throw, are shown without a hand-out
			// through deferSwapWithoutEquip.
			if (shouldSkipHandEquipOnSwap(currentMain, currentOff, mainChanged, offChanged))
			{
				queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
				deferSwapWithoutEquip = true;
				applyEquipOverrides(player);
				return;
			}
			queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
			hideOffhandTridentThrowCache = shouldHideOffhandTridentThrowCache(currentOff, offChanged);
			startLowering(player);
			return;
		}
		// No change: the rendered stacks follow the live ones and the trident-throw hide flag is
		// dropped.
		renderedMain = copyStack(currentMain);
		renderedOff = copyStack(currentOff);
		hideOffhandTridentThrowCache = false;
		applyEquipOverrides(player);
	}

	/**
	 * Starts a cycle for a picked-up item in one hand. That hand's rendered stack is cleared so it
	 * lowers empty, and the new stack is revealed only when raising starts. A raise in progress is
	 * dropped and the cycle restarts from lowering; during lowering only the overrides are
	 * refreshed.
	 */
	private void forcePickupEquipCycle(LocalPlayer player, InteractionHand hand)
	{
		if (player == null)
		{
			return;
		}

		ItemStack currentMain = player.getMainHandItem();
		ItemStack currentOff = player.getOffhandItem();
		if (hand == InteractionHand.OFF_HAND)
		{
			pendingOffChange = true;
			pendingOff = copyStack(currentOff);
			renderedOff = ItemStack.EMPTY;
			pendingMainChange = false;
			pickupRevealOffOnRaise = true;
			pickupRevealMainOnRaise = false;
		}
		else
		{
			pendingMainChange = true;
			pendingMain = copyStack(currentMain);
			renderedMain = ItemStack.EMPTY;
			pendingOffChange = false;
			pickupRevealMainOnRaise = true;
			pickupRevealOffOnRaise = false;
		}
		deferSwapWithoutEquip = false;
		skipNextEquipMain = false;
		skipNextEquipOff = false;
		pausedByUseClip = false;

		if (phase == Phase.IDLE)
		{
			startLowering(player);
			return;
		}
		if (phase == Phase.RAISING)
		{
			activeHandInClip = null;
			activeHandInArm = null;
			phase = Phase.IDLE;
			startLowering(player);
			return;
		}

		applyEquipOverrides(player);
	}

	/**
	 * Like the pickup cycle, but the rendered stack is kept, so the old item lowers and the new
	 * one is applied at the swap point as usual. A running raise is dropped and lowering starts
	 * over.
	 */
	private void forceImmediateEquipCycle(LocalPlayer player, InteractionHand hand)
	{
		if (player == null)
		{
			return;
		}

		ItemStack currentMain = player.getMainHandItem();
		ItemStack currentOff = player.getOffhandItem();
		if (hand == InteractionHand.OFF_HAND)
		{
			pendingOffChange = true;
			pendingOff = copyStack(currentOff);
			pendingMainChange = false;
		}
		else
		{
			pendingMainChange = true;
			pendingMain = copyStack(currentMain);
			pendingOffChange = false;
		}
		pickupRevealMainOnRaise = false;
		pickupRevealOffOnRaise = false;
		deferSwapWithoutEquip = false;
		skipNextEquipMain = false;
		skipNextEquipOff = false;
		pausedByUseClip = false;
		if (phase == Phase.RAISING)
		{
			activeHandInClip = null;
			activeHandInArm = null;
			phase = Phase.IDLE;
		}
		if (phase == Phase.IDLE)
		{
			startLowering(player);
		}
		else
		{
			applyEquipOverrides(player);
		}
	}

	/**
	 * Handles a hand going from a blacklisted item to one this machine animates: vanilla's
	 * hand-out runs for its countdown, then the hand-in clip plays with no blend-in. Returns true
	 * while it owns the tick, which stops handleIdle from doing anything else.
	 */
	private boolean handleBlacklistToPunchyTransition(LocalPlayer player, ItemStack currentMain,
													  ItemStack currentOff, boolean mainChanged, boolean offChanged)
	{
		if (player == null)
		{
			return false;
		}
		boolean queued = false;
		if (!pendingBlacklistHandInMain && mainChanged && wasItemBlacklisted(renderedMain)
				&& !isHandBlacklisted(player, InteractionHand.MAIN_HAND))
		{
			pendingBlacklistHandInMain = true;
			pendingMainChange = true;
			pendingMain = copyStack(currentMain);
			// The counter is set to 4 and decremented to 3 within this same call, then reaches 0
			// on the third following tick, when the raise starts.
			vanillaHandOutMainTicks = VANILLA_HAND_OUT_TICKS;
			queued = true;
		}
		if (!pendingBlacklistHandInOff && offChanged && wasItemBlacklisted(renderedOff)
				&& !isHandBlacklisted(player, InteractionHand.OFF_HAND))
		{
			pendingBlacklistHandInOff = true;
			pendingOffChange = true;
			pendingOff = copyStack(currentOff);
			vanillaHandOutOffTicks = VANILLA_HAND_OUT_TICKS;
			queued = true;
		}
		if (!queued && !pendingBlacklistHandInMain && !pendingBlacklistHandInOff)
		{
			return false;
		}
		if (pendingBlacklistHandInMain && vanillaHandOutMainTicks > 0)
		{
			vanillaHandOutMainTicks--;
		}
		if (pendingBlacklistHandInOff && vanillaHandOutOffTicks > 0)
		{
			vanillaHandOutOffTicks--;
		}
		boolean readyMain = pendingBlacklistHandInMain && vanillaHandOutMainTicks <= 0;
		boolean readyOff = pendingBlacklistHandInOff && vanillaHandOutOffTicks <= 0;
		if (!readyMain && !readyOff)
		{
			applyEquipOverrides(player);
			return true;
		}
		// The live stack is copied again because the hand may have changed once more during the
		// countdown.
		if (readyMain)
		{
			pendingBlacklistHandInMain = false;
			pendingMainChange = true;
			pendingMain = copyStack(currentMain);
		}
		if (readyOff)
		{
			pendingBlacklistHandInOff = false;
			pendingOffChange = true;
			pendingOff = copyStack(currentOff);
		}
		// Only hands whose countdown has ended take part in this raise.
		cycleMain = readyMain;
		cycleOff = readyOff;
		blacklistTransitionHandIn = true;
		applyPending(player);
		startRaising(player);
		return true;
	}

	/**
	 * Per-tick driver for the hand-out. A looping action clip cancels the cycle, a throw or shot
	 * pauses it, and any other clip interrupts it unless the off-hand part can be detached. A new
	 * change restarts or shortcuts the lowering; otherwise the pending stacks are applied at the
	 * swap point or when the clip ends, and raising starts.
	 */
	private void handleLowering(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
								boolean hotbarChanged)
	{
		if (!shieldOppositeEquip && isLoopingActionClip())
		{
			resetToCurrent(player);
			return;
		}
		if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain))
		{
			pausedByUseClip = true;
			return;
		}
		if (isInterruptedByOtherClip())
		{
			if (tryDetachOffhandDuringAction(player))
			{
				return;
			}
			exitEquipPreservingSecondary(player);
			return;
		}

		boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
		if (changedNow)
		{
			if (detachedOffhandEquip)
			{
				restartSwapAfterDetachedAction(player);
				startLowering(player);
				return;
			}
			// During rapid hotbar scrolling a main-only change skips the rest of the hand-out and
			// raises the newest item directly, so scrolling does not replay a full hand-out per
			// slot.
			if (isRapidHotbarScrollActive() && pendingMainChange && !pendingOffChange)
			{
				swapTriggered = true;
				applyPending(player);
				startRaising(player);
				return;
			}
			// A functional swap recorded this tick or a burst of them jumps straight to hand-in
			// instead of restarting the hand-out.
			if (shouldForceDirectHandInOnRapidRepeat(player))
			{
				forceDirectHandInFromPending(player);
				return;
			}
			startLowering(player);
			return;
		}

		// The swap happens at the first swap effect or in the last 0.05 s of the hand-out clip,
		// whichever comes first.
		boolean handOutReadyToSwap = shouldSwapNow() || isHandOutInEarlyTransitionWindow();
		if (!swapTriggered && handOutReadyToSwap)
		{
			swapTriggered = true;
			// Checked before applyPending, which clears pendingOffChange; an off hand being
			// emptied has nothing to raise, so the cycle ends after lowering.
			boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
			applyPending(player);
			if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player))
			{
				finishLoweringWithoutRaise(player);
				return;
			}
			startRaising(player);
			return;
		}

		// Fallback for a hand-out clip that stopped or was replaced before any swap point was
		// reached.
		if (!isClipPlaying(activeHandOutClip))
		{
			boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
			applyPending(player);
			if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player))
			{
				finishLoweringWithoutRaise(player);
				return;
			}
			startRaising(player);
		}
	}

	/**
	 * Per-tick driver for the hand-in. It reveals pickup stacks, waits out a detached off-hand
	 * raise before a deferred main-hand cycle, reacts to new changes, and then guards against
	 * looping, blocking and interrupting clips. The cycle ends once neither the primary hand-in
	 * nor the split off-hand hand-in is still playing.
	 */
	private void handleRaising(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
							   boolean hotbarChanged)
	{
		revealPickupStackOnRaise(player);
		if (deferMainEquipUntilDetachedOffhandCompletes && detachedOffhandEquip)
		{
			if (isDetachedOffhandEquipClipActive())
			{
				return;
			}
			beginDeferredMainEquipAfterDetachedOffhand(player);
			return;
		}

		boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
		if (changedNow)
		{
			if (detachedOffhandEquip)
			{
				// A main-only change during a detached off-hand raise waits for that raise; any
				// other change restarts the cycle from lowering.
				if (pendingMainChange && !pendingOffChange)
				{
					deferMainEquipUntilDetachedOffhandCompletes = true;
					trace("defer_main_equip_until_detached_offhand_finishes", player);
					return;
				}
				restartSwapAfterDetachedAction(player);
				startLowering(player);
				return;
			}

			if (shouldForceDirectHandInOnRapidRepeat(player))
			{
				forceDirectHandInFromPending(player);
			}
			else
			{
				startLowering(player);
			}
			return;
		}
		// A detached off-hand raise may run under a main-hand looping action, so the loop guard
		// does not reset it.
		if (!shieldOppositeEquip && !isOffhandEquipDetachedForMainhandAction() && isLoopingActionClip())
		{
			trace("raising_loop_guard_reset", player);
			resetToCurrent(player);
			return;
		}
		if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain))
		{
			pausedByUseClip = true;
			return;
		}
		if (isInterruptedByOtherClip())
		{
			trace("raising_interrupted_by_primary", player);
			if (tryDetachOffhandDuringAction(player))
			{
				return;
			}
			exitEquipPreservingSecondary(player);
			return;
		}

		if (!isClipPlaying(activeHandInClip) && !isSecondaryEquipClipPlaying(activeHandInSecondaryClip))
		{
			finishRaise(player);
		}
	}

	private boolean shouldForceDirectHandInOnRapidRepeat(LocalPlayer player)
	{
		return wasFunctionalSwapRecordedThisTick(player) || isFunctionalSwapBurstActive(player);
	}

	/**
	 * Runs on the first tick with a player: items held at that point count as already equipped, so
	 * no cycle plays for them.
	 */
	private void initialize(LocalPlayer player)
	{
		renderedMain = copyStack(player.getMainHandItem());
		renderedOff = copyStack(player.getOffhandItem());
		lastHotbarSlot = resolveSelectedSlot(player);
		lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
		offhandAwaitingHandIn = false;
		offhandRevealPending = false;
		suppressOffhandRender = false;
		activeHandInClip = null;
		activeHandOutClip = null;
		activeHandInArm = null;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		pendingBlacklistHandInMain = false;
		pendingBlacklistHandInOff = false;
		blacklistTransitionHandIn = false;
		pickupRevealMainOnRaise = false;
		pickupRevealOffOnRaise = false;
		vanillaHandOutMainTicks = 0;
		vanillaHandOutOffTicks = 0;
		hotbarRapidWindowTicks = 0;
		hotbarChangeStreak = 0;
		recentFunctionalSwapTicks.clear();
		clearPendingActionClears();
		PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		initialized = true;
	}

	/**
	 * Cancels any cycle, draws the live stacks without animation and clears the secondary clip as
	 * well.
	 */
	private void resetToCurrent(LocalPlayer player)
	{
		trace("reset_to_current", player);
		resetEquipState(player, true);
		phase = Phase.IDLE;
		markEquipTransitionTick(player);
		applyEquipOverrides(player);
	}

	/**
	 * Shared by the reset paths. With clearSecondaryClip false, whatever the pose handler holds in
	 * its secondary slot keeps playing, as exitEquipPreservingSecondary needs.
	 */
	private void resetEquipState(LocalPlayer player, boolean clearSecondaryClip)
	{
		renderedMain = copyStack(player.getMainHandItem());
		renderedOff = copyStack(player.getOffhandItem());
		pendingMainChange = false;
		pendingOffChange = false;
		deferSwapWithoutEquip = false;
		skipNextEquipMain = false;
		skipNextEquipOff = false;
		swapTriggered = false;
		cycleMain = false;
		cycleOff = false;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
		activeHandInClip = null;
		activeHandOutClip = null;
		activeHandInArm = null;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		pendingBlacklistHandInMain = false;
		pendingBlacklistHandInOff = false;
		blacklistTransitionHandIn = false;
		vanillaHandOutMainTicks = 0;
		vanillaHandOutOffTicks = 0;
		hotbarRapidWindowTicks = 0;
		hotbarChangeStreak = 0;
		clearPendingActionClears();
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
		if (clearSecondaryClip)
		{
			PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		}
	}

	/**
	 * Used when another clip interrupts the cycle: the equip state is dropped but the secondary
	 * slot is left as it is.
	 */
	private void exitEquipPreservingSecondary(LocalPlayer player)
	{
		trace("exit_equip_preserving_secondary", player);
		resetEquipState(player, false);
		phase = Phase.IDLE;
		markEquipTransitionTick(player);
		applyEquipOverrides(player);
	}

	/**
	 * Like a reset, but the phase and active clips are left as they are, and a walk-on-water clip
	 * on the off arm's secondary slot is kept.
	 */
	private void syncRenderedItems(LocalPlayer player)
	{
		renderedMain = copyStack(player.getMainHandItem());
		renderedOff = copyStack(player.getOffhandItem());
		pendingMainChange = false;
		pendingOffChange = false;
		deferSwapWithoutEquip = false;
		skipNextEquipMain = false;
		skipNextEquipOff = false;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		lastOffhandEmpty = renderedOff == null || renderedOff.isEmpty();
		pendingBlacklistHandInMain = false;
		pendingBlacklistHandInOff = false;
		blacklistTransitionHandIn = false;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		vanillaHandOutMainTicks = 0;
		vanillaHandOutOffTicks = 0;
		hotbarRapidWindowTicks = 0;
		hotbarChangeStreak = 0;
		recentFunctionalSwapTicks.clear();
		clearPendingActionClears();
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
		if (!shouldPreserveWalkOnWaterOffhandSecondary())
		{
			PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		}
		applyEquipOverrides(player);
	}

	/**
	 * Ends a cycle and marks the transition tick. Changes seen during the raise are still pending
	 * afterwards and start a new raise at once, without a hand-out.
	 */
	private void finishRaise(LocalPlayer player)
	{
		trace("finish_raise", player);
		phase = Phase.IDLE;
		cycleMain = false;
		cycleOff = false;
		deferSwapWithoutEquip = false;
		skipNextEquipMain = false;
		skipNextEquipOff = false;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		activeHandInClip = null;
		activeHandInArm = null;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		pendingBlacklistHandInMain = false;
		pendingBlacklistHandInOff = false;
		blacklistTransitionHandIn = false;
		vanillaHandOutMainTicks = 0;
		vanillaHandOutOffTicks = 0;
		boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
		debugWalkOnWaterEquip("finishRaise", preserveWalkOnWaterSecondary);
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
		if (!preserveWalkOnWaterSecondary)
		{
			PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		}
		clearPendingActionClears();
		markEquipTransitionTick(player);
		applyEquipOverrides(player);
		if (pendingMainChange || pendingOffChange)
		{
			restartRaisingFromPending(player);
		}
	}

	private void restartRaisingFromPending(LocalPlayer player)
	{
		if (!pendingMainChange && !pendingOffChange)
		{
			return;
		}
		cycleMain = pendingMainChange;
		cycleOff = pendingOffChange;
		applyPending(player);
		startRaising(player);
	}

	/**
	 * Drops the current clips and raises the pending stacks immediately; a detached off-hand cycle
	 * is instead normalised and restarted from lowering.
	 */
	private void forceDirectHandInFromPending(LocalPlayer player)
	{
		if (!pendingMainChange && !pendingOffChange)
		{
			return;
		}
		if (detachedOffhandEquip)
		{
			restartSwapAfterDetachedAction(player);
			startLowering(player);
			return;
		}
		clearSecondaryClipUnlessPreservingWalkOnWater("forceDirectHandInFromPending");
		activeHandOutClip = null;
		activeHandInClip = null;
		activeHandInArm = null;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		swapTriggered = true;
		cycleMain = pendingMainChange;
		cycleOff = pendingOffChange;
		applyPending(player);
		startRaising(player);
	}

	/**
	 * Turns a detached off-hand cycle back into a normal one, clearing and unpinning the secondary
	 * clip, so the caller can restart from lowering.
	 */
	private void restartSwapAfterDetachedAction(LocalPlayer player)
	{
		trace("restart_swap_after_detached_action", player);
		detachedOffhandEquip = false;
		deferMainEquipUntilDetachedOffhandCompletes = false;
		activeHandInClip = null;
		activeHandInSecondaryClip = null;
		activeHandOutClip = null;
		activeHandInArm = null;
		shieldOppositeEquip = false;
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
		PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
	}

	/**
	 * True while the secondary slot still holds a hand-in or hand-out clip that this machine
	 * started.
	 */
	private boolean isDetachedOffhandEquipClipActive()
	{
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		return secondary != null && (secondary == activeHandInClip || secondary == activeHandOutClip);
	}

	/**
	 * Starts the deferred main-hand cycle; cycleOff is cleared because the off-hand raise has
	 * finished.
	 */
	private void beginDeferredMainEquipAfterDetachedOffhand(LocalPlayer player)
	{
		trace("begin_deferred_main_equip_after_detached_offhand", player);
		deferMainEquipUntilDetachedOffhandCompletes = false;
		detachedOffhandEquip = false;
		cycleOff = false;
		activeHandInClip = null;
		activeHandInSecondaryClip = null;
		activeHandOutClip = null;
		activeHandInArm = null;
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
		PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
		phase = Phase.IDLE;
		startLowering(player);
	}

	/**
	 * The functional swap is recorded first because it compares against the pending or rendered
	 * stacks that are about to be overwritten. The flags of an unchanged hand are cleared here,
	 * not kept.
	 */
	private void queuePending(LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
							  boolean mainChanged, boolean offChanged, boolean hotbarChanged)
	{
		recordFunctionalSwapIfNeeded(player, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
		pendingMainChange = mainChanged;
		pendingOffChange = offChanged;
		if (mainChanged)
		{
			pendingMain = copyStack(currentMain);
		}
		if (offChanged)
		{
			pendingOff = copyStack(currentOff);
		}
	}

	/**
	 * Starts the hand-out for the hands flagged pending. It picks a clip (custom per item, split
	 * per hand, or the default), decides the arm and dual-handed handling, then plays it in one of
	 * several blend modes. With no clip at all it falls back to item-type animations and raises at
	 * once; over a shield the clip goes on the secondary slot.
	 */
	private void startLowering(LocalPlayer player)
	{
		trace("start_lowering", player);
		deferSwapWithoutEquip = false;
		cycleMain = pendingMainChange;
		cycleOff = pendingOffChange;

		// The trident-throw hide flag survives only when the off hand is in the cycle and goes
		// from a trident to empty.
		if (!cycleOff || pendingOff == null || !pendingOff.isEmpty() || renderedOff == null
				|| !(renderedOff.getItem() instanceof TridentItem))
		{
			hideOffhandTridentThrowCache = false;
		}

		boolean autoWalkOnWaterBlend = isWalkOnWaterPoseActive()
				|| CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();

		// The phase is left as it was; a later call starts the hand-out once the start clip has
		// moved past 0.0005 s.
		if (autoWalkOnWaterBlend && shouldDelayWalkOnWaterHandOut())
		{
			return;
		}

		boolean rapidHotbarLowering = cycleMain && isRapidHotbarScrollActive();
		shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);

		if (!shieldOppositeEquip && !shouldPreserveCurrentClipForHandOut())
		{
			stopConflictingClip();
		}
		EquipSelection selection = resolveHandOutClip();
		AnimationClip clip = selection.clip;
		// An explicit custom clip for one hand while both hands change: if it has no tracks for
		// the other arm, that arm plays the default clip on the secondary slot; otherwise the
		// custom clip covers both.
		boolean customSingleHand = cycleMain && cycleOff && selection.explicitCustom && selection.hand != null;
		boolean splitRebasedSwapHands = false;
		InteractionHand customSingleHandOther = null;
		AnimationClip customSingleHandSecondary = null;
		if (customSingleHand)
		{
			Minecraft client = Minecraft.getInstance();
			InteractionHand other = selection.hand == InteractionHand.MAIN_HAND
					? InteractionHand.OFF_HAND
					: InteractionHand.MAIN_HAND;
			AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, other);
			HumanoidArm otherArm = (player == null) ? null : resolveArm(player, other);
			if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm))
			{
				customSingleHandOther = other;
				customSingleHandSecondary = defaultClip;
				clip = selection.clip;
				CustomAnimationResolver.applyLoopSpeed(selection.entry);
			}
			else
			{
				customSingleHand = false;
				CustomAnimationResolver.applyLoopSpeed(selection.entry);
			}
		}
		if (clip == null)
		{
			CustomAnimationResolver.applyLoopSpeed(null);
			Minecraft client = Minecraft.getInstance();
			InteractionHand hand = (cycleOff && !cycleMain) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
			clip = PunchyAnimationManager.resolveHandedClip("hand_out", client, hand);
		}
		else if (!customSingleHand)
		{
			CustomAnimationResolver.applyLoopSpeed(selection.entry);
		}
		// When both hands change during another action, the hand-out plays split, with the acting
		// arm on the primary clip and the other arm on the secondary, both blending from the
		// current pose.
		if (!customSingleHand && cycleMain && cycleOff && !autoWalkOnWaterBlend && shouldBlendHandOutFromCurrent()
				&& player != null)
		{
			HumanoidArm previousActionArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
			if (previousActionArm != null)
			{
				InteractionHand primaryHand = resolveHandForArm(player, previousActionArm);
				InteractionHand otherHand = primaryHand == InteractionHand.MAIN_HAND
						? InteractionHand.OFF_HAND
						: InteractionHand.MAIN_HAND;
				Minecraft client = Minecraft.getInstance();
				AnimationClip primaryClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, primaryHand);
				AnimationClip secondaryClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, otherHand);
				if (primaryClip != null && secondaryClip != null)
				{
					clip = primaryClip;
					customSingleHandOther = otherHand;
					customSingleHandSecondary = secondaryClip;
					splitRebasedSwapHands = true;
				}
			}
		}
		// With no hand-out clip, item-type animations play once and the swap and raise happen
		// immediately.
		if (clip == null)
		{
			if (cycleMain)
			{
				ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_out");
			}
			if (cycleOff && !shouldSuppressOffhandHandOut(player, player.getOffhandItem()))
			{
				ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_out");
			}
			clearSecondaryClipUnlessPreservingWalkOnWater("startLowering:noClip");
			applyPending(player);
			startRaising(player);
			return;
		}

		activeHandOutClip = clip;
		swapTriggered = false;
		applyEquipOverrides(player);
		HumanoidArm arm = resolveActiveArm(player);
		if (customSingleHand)
		{
			arm = resolveArm(player, selection.hand);
		}
		else if (splitRebasedSwapHands && player != null)
		{
			arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		}
		// A both-hands change during walk-on-water plays on both arms rather than one.
		if (autoWalkOnWaterBlend && cycleMain && cycleOff)
		{
			arm = null;
		}
		// Exactly one hand in the cycle forces a single-arm pose, unless the custom clip itself
		// declares a dual-handed effect.
		boolean forceSingleArmEquip = cycleMain ^ cycleOff;
		boolean customDualHandedEquip = selection.explicitCustom
				&& PunchyAnimationManager.hasAnyDualHandedEffect(clip);
		boolean ignoreDynamicDualHanded = autoWalkOnWaterBlend || (forceSingleArmEquip && !customDualHandedEquip);
		if (!ignoreDynamicDualHanded
				&& PunchyAnimationManager.isDualHandedActive(Minecraft.getInstance(), clip, 0.0f))
		{
			arm = null;
		}
		// The inverse of ANIMATION_SPEED floored at 0.01: ANIMATION_SPEED 0.5 gives 2.0, and the
		// rapid-scroll boost makes that 5.2.
		float speedMultiplier = resolveEquipSpeedMultiplier();
		if (rapidHotbarLowering)
		{
			speedMultiplier *= HOTBAR_HAND_OUT_SPEED_BOOST;
		}
		// Over a shield the hand-out starts at its first non-neutral keyframe on the secondary
		// slot, leaving the primary shield pose untouched.
		if (shieldOppositeEquip)
		{
			float handOutStartTime = resolveEquipBlendStartTime(clip);
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, arm, speedMultiplier, handOutStartTime);
			phase = Phase.LOWERING;
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
		if ((customSingleHand || splitRebasedSwapHands)
				&& customSingleHandSecondary != null && customSingleHandOther != null)
		{
			HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
		}
		boolean skipBlendIn = rapidHotbarLowering
				|| selection.entry == null
				|| CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
		// Blend modes in order: rebase from the walk-on-water pose, custom blend-from-origin
		// entries (which start nothing here), rebase from the swim handler, blend from the current
		// clip, or plain play.
		if (autoWalkOnWaterBlend)
		{
			float handOutStartTime = resolveEquipBlendStartTime(clip);
			if (cycleMain && cycleOff)
			{
				PunchyAnimationManager.setSourceHand(Minecraft.getInstance(), InteractionHand.OFF_HAND);
				PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
			}
			else
			{
				PunchyAnimationManager.setSourceHand(Minecraft.getInstance(), resolveHandForArm(player, arm));
				if (arm != null)
				{
					PunchyAnimationManager.POSE_HANDLER.setRebaseSourceArmForNextPlay(arm);
				}
			}
			PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
			PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
			PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrent(clip, speedMultiplier, false,
					handOutStartTime);
		}
		else if (CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip))
		{
			// Entries that blend from the current origin start no hand-out clip here.
		}
		else if (shouldBlendHandOutFromSwim())
		{
			float handOutStartTime = resolveEquipBlendStartTime(clip);
			PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(
					PunchyAnimationManager.SWIM_HANDLER,
					clip,
					speedMultiplier,
					false,
					handOutStartTime);
		}
		else if (CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip))
		{
			float handOutStartTime = resolveEquipBlendStartTime(clip);
			PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier,
					false, handOutStartTime);
		}
		else if (shouldBlendHandOutFromCurrent())
		{
			float handOutStartTime = resolveEquipBlendStartTime(clip);
			PunchyAnimationManager.POSE_HANDLER.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false,
					handOutStartTime);
		}
		else
		{
			PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
		}
		phase = Phase.LOWERING;
	}

	/**
	 * Starts the hand-in for cycleMain and cycleOff after the pending stacks were applied. With
	 * both hands changing it tries a split, main clip on the primary slot and off clip on the
	 * secondary. With no clip at all, item-type animations play once and the machine returns to
	 * IDLE.
	 */
	private void startRaising(LocalPlayer player)
	{
		trace("start_raising", player);
		// A detached off-only cycle raises on the secondary slot and leaves the primary clip to
		// the main-hand action.
		if (detachedOffhandEquip && cycleOff && !cycleMain)
		{
			startDetachedOffhandRaising(player);
			return;
		}
		suppressOffhandRender = false;
		boolean autoWalkOnWaterBlend = CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
		if (!shieldOppositeEquip)
		{
			stopConflictingClip();
		}
		// An off hand that is empty by now has nothing to raise: an off-only cycle ends, and a
		// both-hands cycle drops the off hand.
		if (player != null && cycleOff)
		{
			ItemStack currentOff = player.getOffhandItem();
			if (currentOff == null || currentOff.isEmpty())
			{
				if (!cycleMain)
				{
					finishLoweringWithoutRaise(player);
					return;
				}
				cycleOff = false;
			}
		}
		EquipSelection selection = resolveHandInClip(player);
		AnimationClip clip = selection.clip;
		boolean splitDualHandIn = false;
		EquipSelection splitMainSelection = null;
		EquipSelection splitOffSelection = null;
		if (cycleMain && cycleOff && player != null)
		{
			ItemStack mainTarget = resolveRaiseTargetStack(InteractionHand.MAIN_HAND, pendingMain, renderedMain, player);
			ItemStack offTarget = resolveRaiseTargetStack(InteractionHand.OFF_HAND, pendingOff, renderedOff, player);
			splitMainSelection = resolveCustomEquipClip(mainTarget, InteractionHand.MAIN_HAND, "hand_in");
			splitOffSelection = resolveCustomEquipClip(offTarget, InteractionHand.OFF_HAND, "hand_in");
			Minecraft client = Minecraft.getInstance();
			if (splitMainSelection.clip == null)
			{
				splitMainSelection = new EquipSelection(
						PunchyAnimationManager.resolveHandedClip("hand_in", client, InteractionHand.MAIN_HAND),
						null,
						InteractionHand.MAIN_HAND,
						false);
			}
			if (splitOffSelection.clip == null)
			{
				splitOffSelection = new EquipSelection(
						PunchyAnimationManager.resolveHandedClip("hand_in", client, InteractionHand.OFF_HAND),
						null,
						InteractionHand.OFF_HAND,
						false);
			}
			if (splitMainSelection.clip != null && splitOffSelection.clip != null)
			{
				splitDualHandIn = true;
				selection = splitMainSelection;
				clip = selection.clip;
			}
		}
		boolean customSingleHand = !splitDualHandIn
				&& cycleMain
				&& cycleOff
				&& selection.explicitCustom
				&& selection.hand != null;
		InteractionHand customSingleHandOther = null;
		AnimationClip customSingleHandSecondary = null;
		if (customSingleHand)
		{
			Minecraft client = Minecraft.getInstance();
			InteractionHand other = selection.hand == InteractionHand.MAIN_HAND
					? InteractionHand.OFF_HAND
					: InteractionHand.MAIN_HAND;
			AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_in", client, other);
			HumanoidArm otherArm = (player == null) ? null : resolveArm(player, other);
			if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm))
			{
				customSingleHandOther = other;
				customSingleHandSecondary = defaultClip;
				clip = selection.clip;
				CustomAnimationResolver.applyLoopSpeed(selection.entry);
			}
			else
			{
				customSingleHand = false;
				CustomAnimationResolver.applyLoopSpeed(selection.entry);
			}
		}
		if (clip == null)
		{
			CustomAnimationResolver.applyLoopSpeed(null);
			Minecraft client = Minecraft.getInstance();
			InteractionHand hand = (cycleOff && !cycleMain) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
			clip = PunchyAnimationManager.resolveHandedClip("hand_in", client, hand);
		}
		else if (!customSingleHand)
		{
			CustomAnimationResolver.applyLoopSpeed(selection.entry);
		}
		if (clip == null)
		{
			if (cycleMain)
			{
				ItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, "hand_in");
			}
			if (cycleOff)
			{
				ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_in");
			}
			PunchyAnimationManager.clearAllEquipOverrides();
			clearSecondaryClipUnlessPreservingWalkOnWater("startRaising:noClip");
			phase = Phase.IDLE;
			cycleMain = false;
			cycleOff = false;
			blacklistTransitionHandIn = false;
			pickupRevealMainOnRaise = false;
			pickupRevealOffOnRaise = false;
			return;
		}

		activeHandInClip = clip;
		// handleRaising waits for this split off-hand clip as well before finishing the cycle.
		if (splitDualHandIn && splitOffSelection != null)
		{
			activeHandInSecondaryClip = splitOffSelection.clip;
		}
		applyEquipOverrides(player);
		// The secondary slot is cleared unless the equip runs over a shield, a main-only raise
		// runs during walk-on-water, or the split off-hand hand-in is already there.
		if (!shieldOppositeEquip
				&& !(autoWalkOnWaterBlend && cycleMain && !cycleOff)
				&& !isSecondaryEquipClipPlaying(activeHandInSecondaryClip))
		{
			clearSecondaryClipUnlessPreservingWalkOnWater("startRaising");
		}
		HumanoidArm poseArm = resolveActiveArm(player);
		if (customSingleHand)
		{
			poseArm = resolveArm(player, selection.hand);
		}
		boolean forceSingleArmEquip = cycleMain ^ cycleOff;
		boolean customDualHandedEquip = selection.explicitCustom
				&& PunchyAnimationManager.hasAnyDualHandedEffect(clip);
		boolean ignoreDynamicDualHanded = splitDualHandIn
				|| autoWalkOnWaterBlend
				|| (forceSingleArmEquip && !customDualHandedEquip);
		if (splitDualHandIn)
		{
			poseArm = resolveArm(player, InteractionHand.MAIN_HAND);
		}
		if (!ignoreDynamicDualHanded
				&& PunchyAnimationManager.isDualHandedActive(Minecraft.getInstance(), clip, 0.0f))
		{
			poseArm = null;
		}
		activeHandInArm = customSingleHand ? null : poseArm;
		float speedMultiplier = resolveEquipSpeedMultiplier();
		// Over a shield the hand-in starts at time 0 on the secondary slot, again leaving the
		// primary pose alone.
		if (shieldOppositeEquip)
		{
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, poseArm, speedMultiplier, 0.0f);
			blacklistTransitionHandIn = false;
			phase = Phase.RAISING;
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(poseArm);
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
		// The off arm's pose is cleared before its own hand-in is placed on the secondary slot.
		if (splitDualHandIn && splitOffSelection != null && splitOffSelection.clip != null && player != null)
		{
			HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
			PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(splitOffSelection.clip, offArm, speedMultiplier);
		}
		if (customSingleHand && customSingleHandSecondary != null && customSingleHandOther != null)
		{
			HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
		}
		boolean skipBlendIn = blacklistTransitionHandIn
				|| selection.entry == null
				|| CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
		// Rebases from the current pose during walk-on-water, for custom blend-from-origin
		// entries, or while swimming with the hand-out still current; with no single arm set, both
		// arms are rebased.
		if (autoWalkOnWaterBlend || CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip)
				|| shouldBlendHandInFromCurrentDuringSwim())
		{
			if (autoWalkOnWaterBlend)
			{
				PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
			}
			if (poseArm == null)
			{
				PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
			}
			PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier,
					false, 0.0f);
		}
		else
		{
			PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
		}
		blacklistTransitionHandIn = false;
		phase = Phase.RAISING;
	}

	/**
	 * Copies the pending stacks into the rendered ones, which is the visible swap. A pickup-cycle
	 * hand is held back while lowering so it stays empty until revealPickupStackOnRaise shows it.
	 */
	private void applyPending(LocalPlayer player)
	{
		boolean deferMainForPickupReveal = pickupRevealMainOnRaise && phase == Phase.LOWERING;
		boolean deferOffForPickupReveal = pickupRevealOffOnRaise && phase == Phase.LOWERING;
		if (pendingMainChange && !deferMainForPickupReveal)
		{
			renderedMain = copyStack(pendingMain);
			pendingMainChange = false;
			pickupRevealMainOnRaise = false;
		}
		if (pendingOffChange && !deferOffForPickupReveal)
		{
			renderedOff = copyStack(pendingOff);
			pendingOffChange = false;
			pickupRevealOffOnRaise = false;
		}
		applyEquipOverrides(player);
	}

	/**
	 * Runs each raising tick; it shows a held-back pickup stack as soon as the phase is RAISING
	 * and refreshes the overrides only when something was revealed.
	 */
	private void revealPickupStackOnRaise(LocalPlayer player)
	{
		boolean changed = false;
		if (phase != Phase.RAISING)
		{
			return;
		}
		if (pickupRevealMainOnRaise && pendingMainChange)
		{
			renderedMain = copyStack(pendingMain);
			pendingMainChange = false;
			pickupRevealMainOnRaise = false;
			changed = true;
		}
		if (pickupRevealOffOnRaise && pendingOffChange)
		{
			renderedOff = copyStack(pendingOff);
			pendingOffChange = false;
			pickupRevealOffOnRaise = false;
			changed = true;
		}
		if (changed)
		{
			applyEquipOverrides(player);
		}
	}

	/**
	 * Pushes the rendered stacks as per-arm overrides. The off arm gets no override while it is
	 * empty and outside the cycle, or while its render is suppressed and it is empty; that second
	 * case returns early and skips the detached clear below.
	 */
	private void applyEquipOverrides(LocalPlayer player)
	{
		HumanoidArm mainArm = resolveArm(player, InteractionHand.MAIN_HAND);
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		PunchyAnimationManager.setEquipOverride(mainArm, renderedMain);
		if (!cycleOff && renderedOff.isEmpty())
		{
			PunchyAnimationManager.clearEquipOverride(offArm);
		}
		else
		{
			if (suppressOffhandRender && (renderedOff == null || renderedOff.isEmpty()))
			{
				PunchyAnimationManager.clearEquipOverride(offArm);
				return;
			}
			PunchyAnimationManager.setEquipOverride(offArm, renderedOff);
		}
		// In a detached off-only cycle the off arm's primary pose is cleared so only the secondary
		// hand-in moves it.
		if (detachedOffhandEquip && cycleOff && !cycleMain)
		{
			PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
		}
	}

	/**
	 * Change detection during a cycle compares with the pending stack when one is queued,
	 * otherwise with the rendered stack, so seeing the same pending item again is not a new
	 * change. Changed hands get fresh pending copies; unchanged hands keep theirs.
	 */
	private boolean updatePendingIfChanged(LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
										 boolean hotbarChanged)
	{
		boolean mainChanged = false;
		boolean offChanged = false;
		ItemStack previousMain = pendingMainChange ? pendingMain : renderedMain;
		ItemStack previousOff = pendingOffChange ? pendingOff : renderedOff;
		if (pendingMainChange)
		{
			mainChanged = hasItemChanged(pendingMain, currentMain);
		}
		else
		{
			mainChanged = hasItemChanged(renderedMain, currentMain)
					|| (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
		}
		if (pendingOffChange)
		{
			offChanged = hasItemChanged(pendingOff, currentOff);
		}
		else
		{
			offChanged = hasItemChanged(renderedOff, currentOff);
		}
		recordFunctionalSwapIfNeeded(player, previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
		if (mainChanged)
		{
			pendingMainChange = true;
			pendingMain = copyStack(currentMain);
		}
		if (offChanged)
		{
			pendingOffChange = true;
			pendingOff = copyStack(currentOff);
		}
		return mainChanged || offChanged;
	}

	/**
	 * True when a recent trident action, a looping clip, a consume animation, active item use or a
	 * throw or shot clip should hold the equip back. Item use does not block when the used stack
	 * was swapped away, or when the change is in the hand opposite a raised shield.
	 */
	private boolean shouldBlockEquip(Minecraft client, ItemStack currentMain, boolean mainChanged, boolean offChanged)
	{
		if (client == null || client.player == null)
		{
			return true;
		}
		if (TridentStateMachine.isRecentActionBlockingEquip(client))
		{
			return true;
		}
		if (isLoopingActionClip())
		{
			return true;
		}
		if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation())
		{
			return true;
		}
		if (client.player.isUsingItem() && !isUsingStaleSwappedItem(client.player)
				&& !isOppositeHandSwapDuringShieldUse(client.player, mainChanged, offChanged))
		{
			return true;
		}
		return isBlockingEquipClipActive(currentMain);
	}

	/**
	 * True when the used hand no longer holds the stack being used, for example after it was
	 * swapped out mid-use.
	 */
	private boolean isUsingStaleSwappedItem(LocalPlayer player)
	{
		if (player == null || !player.isUsingItem())
		{
			return false;
		}
		ItemStack useStack = player.getUseItem();
		if (useStack == null || useStack.isEmpty())
		{
			return false;
		}
		InteractionHand usedHand = player.getUsedItemHand();
		if (usedHand == null)
		{
			return false;
		}
		ItemStack currentStack = player.getItemInHand(usedHand);
		return currentStack == null
				|| currentStack.isEmpty()
				|| !ItemStack.isSameItemSameComponents(currentStack, useStack);
	}

	/**
	 * True for a one-handed change in the hand that does not hold the raised shield.
	 */
	private boolean isOppositeHandSwapDuringShieldUse(LocalPlayer player, boolean mainChanged, boolean offChanged)
	{
		if (player == null)
		{
			return false;
		}
		InteractionHand usedHand = resolveActiveShieldHand(player);
		if (usedHand == null)
		{
			return false;
		}
		return (usedHand == InteractionHand.OFF_HAND && mainChanged && !offChanged)
				|| (usedHand == InteractionHand.MAIN_HAND && offChanged && !mainChanged);
	}

	/**
	 * Uses the cycle flags rather than this tick's change flags, so it describes the cycle that is
	 * running.
	 */
	private boolean shouldRunOppositeHandEquipOverShield(LocalPlayer player)
	{
		return isOppositeHandSwapDuringShieldUse(player, cycleMain, cycleOff);
	}

	/**
	 * Only a one-handed cycle over a shield defers rendered syncs.
	 */
	private boolean shouldDeferRenderedSyncDuringShieldOppositeEquip()
	{
		return shieldOppositeEquip
				&& phase != Phase.IDLE
				&& ((cycleMain && !cycleOff) || (cycleOff && !cycleMain));
	}

	/**
	 * A shield counts as raised when it is the used item, or when use is held while use_shield
	 * plays; in that case the off hand is checked first.
	 */
	private InteractionHand resolveActiveShieldHand(LocalPlayer player)
	{
		if (player == null)
		{
			return null;
		}
		if (player.isUsingItem())
		{
			ItemStack useStack = player.getUseItem();
			if (useStack != null && useStack.getItem() instanceof ShieldItem)
			{
				return player.getUsedItemHand();
			}
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.options == null || !client.options.keyUse.isDown())
		{
			return null;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || !PunchyAnimationManager.isClipNamed(clip, "use_shield"))
		{
			return null;
		}
		if (player.getOffhandItem().getItem() instanceof ShieldItem)
		{
			return InteractionHand.OFF_HAND;
		}
		if (player.getMainHandItem().getItem() instanceof ShieldItem)
		{
			return InteractionHand.MAIN_HAND;
		}
		return null;
	}

	/**
	 * True when the primary slot plays a clip that is neither an equip clip nor a throw or shot. A
	 * detached or shield-opposite equip running on the secondary slot is never interrupted by the
	 * primary clip.
	 */
	private boolean isInterruptedByOtherClip()
	{
		if (detachedOffhandEquip && cycleOff && !cycleMain)
		{
			AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
			if (secondary != null && isEquipClip(secondary))
			{
				return false;
			}
		}
		if (shieldOppositeEquip)
		{
			AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
			if (secondary != null && isEquipClip(secondary))
			{
				return false;
			}
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (isBlockingEquipClip(clip))
		{
			return false;
		}
		return PunchyAnimationManager.POSE_HANDLER.isPlaying() && !isEquipClip(clip);
	}

	/**
	 * Stops a non-equip, non-blocking primary clip with a blend-out so the equip clip can take
	 * over the pose.
	 */
	private void stopConflictingClip()
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || isEquipClip(clip) || isBlockingEquipClip(clip))
		{
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.setLooping(false);
		PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
		PunchyAnimationManager.clearSourceHand();
	}

	public static boolean isEquipInProgress()
	{
		return equipActive;
	}

	/**
	 * True only while a cycle includes the main hand.
	 */
	public static boolean isMainHandEquipCycleInProgress()
	{
		return (instance != null && equipActive && instance.cycleMain);
	}

	public static boolean isOffhandEquipDetachedForMainhandAction()
	{
		return instance != null && instance.detachedOffhandEquip && instance.cycleOff && !instance.cycleMain;
	}

	public static boolean canDetachOffhandForMainhandAction()
	{
		// Offered only while an off-hand cycle runs and has not already been detached.
		return (instance != null && equipActive && !instance.detachedOffhandEquip && instance.cycleOff);
	}

	public static boolean isOppositeShieldEquipInProgress(InteractionHand shieldHand)
	{
		if (instance == null || shieldHand == null || !instance.shieldOppositeEquip)
		{
			return false;
		}
		return (shieldHand == InteractionHand.OFF_HAND && instance.cycleMain && !instance.cycleOff)
				|| (shieldHand == InteractionHand.MAIN_HAND && instance.cycleOff && !instance.cycleMain);
	}

	/**
	 * Turns a running cycle into one for the hand opposite the shield: the shield hand's part is
	 * dropped and synced to its live stack, and the secondary clip is pinned. Returns false when
	 * the opposite hand is not changing.
	 */
	public static boolean prepareOppositeEquipForShieldUse(Minecraft client, InteractionHand shieldHand)
	{
		if (instance == null || client == null || client.player == null || shieldHand == null)
		{
			return false;
		}
		return instance.prepareOppositeEquipForShieldUseInternal(client.player, shieldHand);
	}

	public static boolean isShieldOppositeEquipInProgress()
	{
		return instance != null && instance.shieldOppositeEquip;
	}

	private boolean prepareOppositeEquipForShieldUseInternal(LocalPlayer player, InteractionHand shieldHand)
	{
		if (!equipActive || player == null)
		{
			return false;
		}
		boolean shieldIsOffhand = shieldHand == InteractionHand.OFF_HAND;
		boolean shieldCycle = shieldIsOffhand ? cycleOff : cycleMain;
		boolean oppositeCycle = shieldIsOffhand ? cycleMain : cycleOff;
		if (shieldOppositeEquip
				&& ((shieldIsOffhand && cycleMain && !cycleOff)
				|| (!shieldIsOffhand && cycleOff && !cycleMain)))
		{
			return true;
		}
		if (!oppositeCycle)
		{
			return false;
		}
		if (shieldCycle)
		{
			if (shieldIsOffhand)
			{
				cycleOff = false;
				pendingOffChange = false;
				pendingOff = copyStack(player.getOffhandItem());
				renderedOff = copyStack(player.getOffhandItem());
				offhandRevealPending = false;
				offhandAwaitingHandIn = false;
				suppressOffhandRender = false;
			}
			else
			{
				cycleMain = false;
				pendingMainChange = false;
				pendingMain = copyStack(player.getMainHandItem());
				renderedMain = copyStack(player.getMainHandItem());
			}
		}
		shieldOppositeEquip = true;
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
		return true;
	}

	public static String getActiveType()
	{
		return activeType;
	}

	/**
	 * The grace counter extends this briefly past the end of an off-hand hand-out.
	 */
	public static boolean shouldTreatHandOutActive()
	{
		if ("hand_out".equals(activeType))
		{
			return true;
		}
		return handOutGraceTicks > 0;
	}

	/**
	 * Allowed only during the blacklist countdown of that hand, and never while a clip with a
	 * dual-handed effect plays.
	 */
	public static boolean shouldAllowVanillaHandOut(InteractionHand hand)
	{
		if (isDualHandedPoseBlockingVanillaHandOut())
		{
			return false;
		}
		InteractionHand resolved = (hand == null) ? InteractionHand.MAIN_HAND : hand;
		if (resolved == InteractionHand.OFF_HAND)
		{
			return vanillaHandOutOffTicks > 0;
		}
		return vanillaHandOutMainTicks > 0;
	}

	/**
	 * True while lowering an off hand whose pending stack is empty, so the old item stays drawn
	 * until the hand-out ends.
	 */
	public static boolean shouldKeepOffhandVisibleUntilHandOutEnds()
	{
		if (instance == null)
		{
			return false;
		}
		return instance.phase == Phase.LOWERING
				&& instance.cycleOff
				&& instance.pendingOffChange
				&& (instance.pendingOff == null || instance.pendingOff.isEmpty());
	}

	/**
	 * Any off-hand flag counts, but only while a phase is active.
	 */
	public static boolean isOffhandEquipTransitionActive()
	{
		if (instance == null)
		{
			return false;
		}
		if (instance.phase == Phase.IDLE)
		{
			return false;
		}
		return instance.cycleOff
				|| instance.pendingOffChange
				|| instance.offhandRevealPending
				|| instance.offhandAwaitingHandIn;
	}

	public static boolean cancelOffhandTransitionForPoseOverride(LocalPlayer player)
	{
		if (instance == null || player == null)
		{
			return false;
		}
		return instance.cancelOffhandTransitionForPoseOverrideInternal(player);
	}

	/**
	 * True while an incoming off-hand item should not be drawn yet. It returns false as soon as a
	 * hand-in is active for the off arm, both arms, or the off hand's cycle.
	 */
	public static boolean shouldHideIncomingOffhandUntilHandInStarts(LocalPlayer player)
	{
		if (instance == null || player == null)
		{
			return false;
		}
		ItemStack currentOff = player.getOffhandItem();
		if (currentOff == null || currentOff.isEmpty())
		{
			return false;
		}
		if (instance.isHandInActive())
		{
			HumanoidArm offArm = instance.resolveArm(player, InteractionHand.OFF_HAND);
			boolean offhandHandInActive = instance.cycleOff
					|| instance.activeHandInArm == null
					|| instance.activeHandInArm == offArm;
			if (offhandHandInActive)
			{
				return false;
			}
		}
		boolean renderedEmpty = instance.renderedOff == null || instance.renderedOff.isEmpty();
		boolean pendingHasItem = instance.pendingOff != null && !instance.pendingOff.isEmpty();
		return instance.offhandRevealPending
				|| (instance.offhandAwaitingHandIn && !instance.isHandInActive())
				|| renderedEmpty && !pendingHasItem;
	}

	/**
	 * Returns copies so callers cannot change the machine's stacks. During an off-hand transition
	 * the non-empty rendered stack wins, then the non-empty pending stack, then the live one.
	 */
	public static ItemStack getVisualOffhandStack(LocalPlayer player)
	{
		if (player == null)
		{
			return ItemStack.EMPTY;
		}
		if (instance == null)
		{
			ItemStack off = player.getOffhandItem();
			return off == null ? ItemStack.EMPTY : off.copy();
		}
		boolean offhandTransitionActive = instance.cycleOff
				|| instance.pendingOffChange
				|| instance.detachedOffhandEquip
				|| instance.offhandRevealPending
				|| instance.offhandAwaitingHandIn;
		if (offhandTransitionActive)
		{
			if (instance.renderedOff != null && !instance.renderedOff.isEmpty())
			{
				return instance.renderedOff.copy();
			}
			if (instance.pendingOff != null && !instance.pendingOff.isEmpty())
			{
				return instance.pendingOff.copy();
			}
		}
		ItemStack off = player.getOffhandItem();
		return off == null ? ItemStack.EMPTY : off.copy();
	}

	/**
	 * A playing clip with any dual-handed effect owns both arms, so vanilla's hand-out is held
	 * back.
	 */
	private static boolean isDualHandedPoseBlockingVanillaHandOut()
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		return PunchyAnimationManager.hasAnyDualHandedEffect(clip);
	}

	public static boolean abortEquipForAction(Minecraft client)
	{
		return abortEquipForAction(client, null);
	}

	public static boolean abortEquipForAction(Minecraft client, InteractionHand hand)
	{
		if (instance == null || client == null || client.player == null)
		{
			return false;
		}
		return instance.abortEquipForActionInternal(client.player, hand);
	}

	public static boolean prepareOffhandForMainhandAction(Minecraft client)
	{
		if (instance == null || client == null || client.player == null)
		{
			return false;
		}
		return instance.prepareDetachedOffhandForMainhandAction(client.player);
	}

	public static void requestFlightOffhandLandingHide(LocalPlayer player)
	{
		if (instance == null || player == null)
		{
			return;
		}
		instance.requestFlightOffhandLandingHideInternal(player);
	}

	/**
	 * Lets an action interrupt the cycle. A main-hand action keeps a detached or detachable
	 * off-hand equip, an action in the shield hand keeps the equip opposite it, and an equip clip
	 * on the other arm is left alone. Otherwise a playing equip clip is stopped and the machine
	 * reset; it returns false only when no cycle runs.
	 */
	private boolean abortEquipForActionInternal(LocalPlayer player, InteractionHand hand)
	{
		if (!equipActive)
		{
			return false;
		}
		if (hand == InteractionHand.MAIN_HAND && detachedOffhandEquip && cycleOff && !cycleMain)
		{
			trace("keep_detached_offhand_for_action", player);
			return true;
		}
		if (isOppositeShieldEquipInProgress(hand))
		{
			return true;
		}
		if (hand == InteractionHand.MAIN_HAND && prepareDetachedOffhandForMainhandAction(player))
		{
			return true;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		HumanoidArm actionArm = (hand == null) ? null : resolveArm(player, hand);
		if (clip != null && isEquipClip(clip) && PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
			if (actionArm != null && equipArm != null && equipArm != actionArm)
			{
				return true;
			}
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
			PunchyAnimationManager.clearSourceHand();
		}
		resetToCurrent(player);
		return true;
	}

	/**
	 * Moves the off-hand part of the cycle to the secondary slot so the main hand is free, and
	 * syncs the main-hand state to its live stack. It needs an equip clip on the off arm, either
	 * secondary or primary on the off arm or both arms. During lowering it goes straight to the
	 * off-hand raise.
	 */
	private boolean prepareDetachedOffhandForMainhandAction(LocalPlayer player)
	{
		if (player == null || detachedOffhandEquip || !cycleOff)
		{
			return false;
		}
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		PoseHandlerState preserved = captureOffhandEquipState(offArm);
		if (preserved == null)
		{
			return false;
		}
		renderedMain = copyStack(player.getMainHandItem());
		pendingMain = copyStack(player.getMainHandItem());
		pendingMainChange = false;
		cycleMain = false;
		skipNextEquipMain = false;
		pendingBlacklistHandInMain = false;
		vanillaHandOutMainTicks = 0;
		clearPendingMainActionClear();
		detachedOffhandEquip = true;
		trace("detach_offhand_for_mainhand_action", player);
		if (phase == Phase.LOWERING)
		{
			activeHandOutClip = preserved.clip();
			swapTriggered = true;
			applyPending(player);
			startDetachedOffhandRaising(player);
			PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
			PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
			debugOffhandDetach("prepareDetachedOffhandForMainhandAction.forceRaise", player, player.getOffhandItem());
			return true;
		}
		if (phase == Phase.RAISING)
		{
			activeHandInClip = preserved.clip();
			activeHandInArm = offArm;
		}
		// The captured clip continues from its captured time on the off arm, so the off hand does
		// not restart its motion.
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(preserved.clip(), offArm, resolveEquipSpeedMultiplier(), preserved.time());
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
		debugOffhandDetach("prepareDetachedOffhandForMainhandAction", player, player.getOffhandItem());
		applyEquipOverrides(player);
		return true;
	}

	/**
	 * Plays one off-hand lowering for an empty off hand, only while idle, on the ground, not
	 * flying or gliding, and with nothing pending or cycling.
	 */
	private void requestFlightOffhandLandingHideInternal(LocalPlayer player)
	{
		if (player == null || phase != Phase.IDLE)
		{
			return;
		}
		ItemStack currentOff = player.getOffhandItem();
		if (currentOff != null && !currentOff.isEmpty())
		{
			return;
		}
		if (player.isFallFlying() || player.getAbilities().flying || !player.onGround())
		{
			return;
		}
		if (pendingMainChange || pendingOffChange || cycleMain || cycleOff)
		{
			return;
		}
		pendingMainChange = false;
		pendingOffChange = true;
		pendingOff = ItemStack.EMPTY;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		startLowering(player);
	}

	/**
	 * Looks at the secondary clip first, then the primary clip when it plays on the off arm or
	 * both arms; null when neither is an equip clip.
	 */
	private PoseHandlerState captureOffhandEquipState(HumanoidArm offArm)
	{
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		if (secondary != null && isEquipClip(secondary)
				&& PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm)
		{
			return new PoseHandlerState(secondary, PunchyAnimationManager.POSE_HANDLER.getSecondaryTime());
		}
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current != null && isEquipClip(current))
		{
			HumanoidArm activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
			if (activeArm == null || activeArm == offArm)
			{
				return new PoseHandlerState(current, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
			}
		}
		return null;
	}

	/**
	 * Identity with this machine's clips is checked first, then the names hand_in and hand_out and
	 * their "_" suffixed variants, then the manager's own name check.
	 */
	private boolean isEquipClip(AnimationClip clip)
	{
		if (clip == null)
		{
			return false;
		}
		if (clip == activeHandInClip || clip == activeHandOutClip)
		{
			return true;
		}
		String name = clip.getName();
		if (name != null && (name.equals("hand_in")
				|| name.equals("hand_out")
				|| name.startsWith("hand_in_")
				|| name.startsWith("hand_out_")))
		{
			return true;
		}
		return PunchyAnimationManager.isClipNamed(clip, "hand_in")
				|| PunchyAnimationManager.isClipNamed(clip, "hand_out");
	}

	/**
	 * Inspect clips never count as looping actions, so they never cancel an equip.
	 */
	private boolean isLoopingActionClip()
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		if (isEquipClip(clip) || isBlockingEquipClip(clip))
		{
			return false;
		}
		if (isInspectLikeClip(clip))
		{
			return false;
		}
		return clip.isLoop() || PunchyAnimationManager.POSE_HANDLER.isForceLooping();
	}

	private boolean isActionClipActive()
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		return !isEquipClip(clip) && !isBlockingEquipClip(clip);
	}

	/**
	 * Returns true while the main-hand change must be hidden. A non-empty main hand cancels the
	 * delay. Once set, it lasts until the recorded clip is replaced, stops or reaches its clear
	 * time; then the rendered stack becomes empty and the pending change is dropped.
	 */
	private boolean updatePendingActionClearMain(ItemStack currentMain, ItemStack currentOff)
	{
		if (currentMain != null && !currentMain.isEmpty())
		{
			clearPendingMainActionClear();
			return false;
		}
		if (pendingMainActionClear)
		{
			if (shouldFinishPendingActionClear(pendingMainActionClearClip, pendingMainActionClearTime))
			{
				renderedMain = ItemStack.EMPTY;
				pendingMainChange = false;
				clearPendingMainActionClear();
				return false;
			}
			return true;
		}
		if (!shouldDelayActionClear(currentMain, currentOff, renderedMain, renderedOff, pendingMainChange, cycleMain))
		{
			return false;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		pendingMainActionClear = true;
		pendingMainActionClearClip = clip;
		pendingMainActionClearTime = resolveActionClearTime(clip);
		return true;
	}

	/**
	 * Off-hand counterpart of updatePendingActionClearMain, with the hands' roles exchanged.
	 */
	private boolean updatePendingActionClearOff(ItemStack currentOff, ItemStack currentMain)
	{
		if (currentOff != null && !currentOff.isEmpty())
		{
			clearPendingOffActionClear();
			return false;
		}
		if (pendingOffActionClear)
		{
			if (shouldFinishPendingActionClear(pendingOffActionClearClip, pendingOffActionClearTime))
			{
				renderedOff = ItemStack.EMPTY;
				pendingOffChange = false;
				clearPendingOffActionClear();
				return false;
			}
			return true;
		}
		if (!shouldDelayActionClear(currentOff, currentMain, renderedOff, renderedMain, pendingOffChange, cycleOff))
		{
			return false;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		pendingOffActionClear = true;
		pendingOffActionClearClip = clip;
		pendingOffActionClearTime = resolveActionClearTime(clip);
		return true;
	}

	/**
	 * Delays only for a hand that just emptied while idle, with nothing pending or cycling and an
	 * action clip playing, and never for a functional swap. When the hand-out could blend from the
	 * current clip, it delays only if a use or interact clip must finish first.
	 */
	private boolean shouldDelayActionClear(ItemStack current, ItemStack oppositeCurrent, ItemStack rendered,
										   ItemStack oppositeRendered, boolean pendingChange, boolean cycle)
	{
		if (!isActionClipActive())
		{
			return false;
		}
		if (isFunctionalOffhandSwap(rendered, oppositeRendered, current, oppositeCurrent, true, true, false))
		{
			return false;
		}
		if (shouldPreserveCurrentClipForHandOut() && !shouldFinishUseClipBeforeClearing(current, rendered))
		{
			return false;
		}
		if (phase != Phase.IDLE || pendingChange || cycle)
		{
			return false;
		}
		return current != null && current.isEmpty() && rendered != null && !rendered.isEmpty();
	}

	private boolean shouldFinishUseClipBeforeClearing(ItemStack current, ItemStack rendered)
	{
		if (current == null || !current.isEmpty() || rendered == null || rendered.isEmpty())
		{
			return false;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		return ItemAnimationManager.isTypeActive("useItem")
				|| PunchyAnimationManager.isClipNamed(clip, "interact");
	}

	/**
	 * Half the clip length, so a 0.8 s clip drops the item at 0.4 s; a null clip gives 0 and the
	 * item is dropped at once.
	 */
	private float resolveActionClearTime(AnimationClip clip)
	{
		if (clip == null)
		{
			return 0.0f;
		}
		return Math.max(0.0f, clip.getLength() * 0.5f);
	}

	/**
	 * Any change or stop of the recorded clip ends the wait, not only reaching the time.
	 */
	private boolean shouldFinishPendingActionClear(AnimationClip expectedClip, float clearTime)
	{
		AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (expectedClip == null || currentClip != expectedClip)
		{
			return true;
		}
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return true;
		}
		return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= clearTime;
	}

	private void clearPendingActionClears()
	{
		clearPendingMainActionClear();
		clearPendingOffActionClear();
	}

	private void clearPendingMainActionClear()
	{
		pendingMainActionClear = false;
		pendingMainActionClearClip = null;
		pendingMainActionClearTime = 0.0f;
	}

	private void clearPendingOffActionClear()
	{
		pendingOffActionClear = false;
		pendingOffActionClearClip = null;
		pendingOffActionClearTime = 0.0f;
	}

	/**
	 * True when there is a pose to blend from: a playing or blending-out clip that is a hand-in or
	 * any non-equip clip other than a throw or shot. A hand-out clip returns false.
	 */
	private boolean shouldBlendHandOutFromCurrent()
	{
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current == null || (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()))
		{
			return false;
		}
		if (isBlockingEquipClip(current))
		{
			return false;
		}
		if (current == activeHandInClip || PunchyAnimationManager.isClipNamed(current, "hand_in"))
		{
			return true;
		}
		if (isEquipClip(current))
		{
			return false;
		}
		return true;
	}

	/**
	 * True while swimming with the hand-out still the current primary clip, so the hand-in rebases
	 * from it.
	 */
	private boolean shouldBlendHandInFromCurrentDuringSwim()
	{
		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying())
		{
			return false;
		}
		AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
		if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP)
		{
			return false;
		}
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current == null || (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()))
		{
			return false;
		}
		if (isBlockingEquipClip(current))
		{
			return false;
		}
		return current == activeHandOutClip
				|| PunchyAnimationManager.isClipNamed(current, "hand_out");
	}

	/**
	 * True only while swimming with nothing on the primary slot, so the swim pose becomes the
	 * hand-out's origin.
	 */
	private boolean shouldBlendHandOutFromSwim()
	{
		if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying())
		{
			return false;
		}
		AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
		if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP)
		{
			return false;
		}
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current == null || (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()))
		{
			return true;
		}
		return false;
	}

	private boolean isInspectLikeClip(AnimationClip clip)
	{
		if (clip == null)
		{
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank())
		{
			return false;
		}
		return name.trim().toLowerCase(Locale.ROOT).contains("inspect");
	}

	/**
	 * Matches start, loop and end clips by name, case-insensitively, while the clip plays or
	 * blends out.
	 */
	private boolean isWalkOnWaterPoseActive()
	{
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current == null)
		{
			return false;
		}
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())
		{
			return false;
		}
		String name = current.getName();
		if (name == null || name.isBlank())
		{
			return false;
		}
		String normalized = name.trim().toLowerCase(Locale.ROOT);
		return normalized.contains("walk_on_water_start")
				|| normalized.contains("walk_on_water_loop")
				|| normalized.contains("walk_on_water_end");
	}

	/**
	 * During a main-only equip on water, keeps the off arm in the walk-on-water pose: an existing
	 * secondary clip on the off arm stays, otherwise the current walk-on-water clip is copied
	 * there at its current time.
	 */
	private void preserveWalkOnWaterOffhandDuringMainhandEquip(LocalPlayer player, boolean autoWalkOnWaterBlend)
	{
		if (!autoWalkOnWaterBlend || player == null || !cycleMain || cycleOff)
		{
			return;
		}
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		if (secondary != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm)
		{
			syncWalkOnWaterSecondaryPause(secondary);
			return;
		}
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (current == null || !containsWalkOnWaterName(current))
		{
			return;
		}
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(current, offArm,
				PunchyAnimationManager.clipSpeedMultiplier(current),
				PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
		syncWalkOnWaterSecondaryPause(current);
	}

	/**
	 * The off arm's walk_on_water_loop is paused while no movement key is held, and any other clip
	 * is unpaused.
	 */
	private void syncWalkOnWaterSecondaryPause(AnimationClip clip)
	{
		if (clip == null || !containsWalkOnWaterLoopName(clip))
		{
			PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(false);
			return;
		}
		Minecraft client = Minecraft.getInstance();
		boolean movementActive = client != null
				&& client.options != null
				&& (client.options.keyUp.isDown()
				|| client.options.keyDown.isDown()
				|| client.options.keyLeft.isDown()
				|| client.options.keyRight.isDown());
		PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(!movementActive);
	}

	/**
	 * True only when the off hand is in no transition at all and the secondary clip is a
	 * walk_on_water_ clip on the off arm.
	 */
	private boolean shouldPreserveWalkOnWaterOffhandSecondary()
	{
		if (cycleOff || pendingOffChange || detachedOffhandEquip || offhandRevealPending || offhandAwaitingHandIn)
		{
			return false;
		}
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		HumanoidArm secondaryArm = PunchyAnimationManager.POSE_HANDLER.getSecondaryArm();
		if (secondary == null || secondaryArm == null || !containsWalkOnWaterName(secondary))
		{
			return false;
		}
		Minecraft client = Minecraft.getInstance();
		LocalPlayer player = (client == null) ? null : client.player;
		if (player == null)
		{
			return false;
		}
		return secondaryArm == resolveArm(player, InteractionHand.OFF_HAND);
	}

	private void debugWalkOnWaterEquip(String event, boolean preserveSecondary)
	{
		PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
	}

	/**
	 * Used on every path that would clear the secondary clip, so a walk-on-water off-arm pose
	 * survives equips of the main hand.
	 */
	private void clearSecondaryClipUnlessPreservingWalkOnWater(String event)
	{
		boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
		debugWalkOnWaterEquip(event, preserveWalkOnWaterSecondary);
		if (!preserveWalkOnWaterSecondary)
		{
			PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		}
	}

	private static String debugClipName(AnimationClip clip)
	{
		return clip == null ? "null" : String.valueOf(clip.getName());
	}

	private boolean shouldDelayWalkOnWaterHandOut()
	{
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (!containsWalkOnWaterStartName(current))
		{
			return false;
		}
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() <= WALK_ON_WATER_MIN_REBASE_TIME;
	}

	private boolean containsWalkOnWaterStartName(AnimationClip clip)
	{
		return containsWalkOnWaterNamedPhase(clip, "walk_on_water_start");
	}

	private boolean containsWalkOnWaterLoopName(AnimationClip clip)
	{
		return containsWalkOnWaterNamedPhase(clip, "walk_on_water_loop");
	}

	/**
	 * Any walk_on_water_ phase matches, start, loop or end.
	 */
	private boolean containsWalkOnWaterName(AnimationClip clip)
	{
		return containsWalkOnWaterNamedPhase(clip, "walk_on_water_");
	}

	private boolean containsWalkOnWaterNamedPhase(AnimationClip clip, String needle)
	{
		if (clip == null || clip.getName() == null)
		{
			return false;
		}
		String normalized = clip.getName().trim().toLowerCase(Locale.ROOT);
		return normalized.contains(needle);
	}

	private boolean shouldPreserveCurrentClipForHandOut()
	{
		return shouldBlendHandOutFromCurrent();
	}

	/**
	 * Finds where the clip first leaves its neutral pose, to skip a still lead-in. Each track
	 * contributes its first positive-time non-neutral keyframe; tracks first moving at 0.10 s and
	 * 0.25 s give 0.10 s. With none, the start is 0, and the result is clamped to the clip length.
	 */
	private float resolveEquipBlendStartTime(AnimationClip clip)
	{
		if (clip == null)
		{
			return 0.0f;
		}
		float firstActiveTime = Float.POSITIVE_INFINITY;
		for (BoneTrack track : clip.getTracks().values())
		{
			if (track == null)
			{
				continue;
			}
			for (Keyframe keyframe : track.getKeyframes())
			{
				if (keyframe == null)
				{
					continue;
				}
				float time = keyframe.timeStamp();
				if (time <= 0.0f || isNeutralKeyframe(keyframe))
				{
					continue;
				}
				firstActiveTime = Math.min(firstActiveTime, time);
				break;
			}
		}
		if (!Float.isFinite(firstActiveTime))
		{
			return 0.0f;
		}
		return Math.max(0.0f, Math.min(firstActiveTime, clip.getLength()));
	}

	/**
	 * Zero position and rotation within 0.0001 and unit scale; a null vector counts as neutral.
	 */
	private boolean isNeutralKeyframe(Keyframe keyframe)
	{
		return isZeroVector(keyframe.position())
				&& isZeroVector(keyframe.rotationEuler())
				&& isIdentityScale(keyframe.scale());
	}

	private boolean isZeroVector(Vector3f vector)
	{
		return vector == null
				|| (Math.abs(vector.x) < 0.0001f
				&& Math.abs(vector.y) < 0.0001f
				&& Math.abs(vector.z) < 0.0001f);
	}

	private boolean isIdentityScale(Vector3f vector)
	{
		return vector == null
				|| (Math.abs(vector.x - 1.0f) < 0.0001f
				&& Math.abs(vector.y - 1.0f) < 0.0001f
				&& Math.abs(vector.z - 1.0f) < 0.0001f);
	}

	/**
	 * A bone belongs to an arm when its lower-cased name contains "left" or "right"; an empty clip
	 * or null arm gives false.
	 */
	private boolean clipHasTracksForArm(AnimationClip clip, HumanoidArm arm)
	{
		if (clip == null || arm == null || clip.getTracks().isEmpty())
		{
			return false;
		}
		for (String boneName : clip.getTracks().keySet())
		{
			if (isBoneForArm(boneName, arm))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isBoneForArm(String boneName, HumanoidArm arm)
	{
		if (boneName == null || arm == null)
		{
			return false;
		}
		String normalized = boneName.toLowerCase(Locale.ROOT);
		if (arm == HumanoidArm.LEFT)
		{
			return normalized.contains("left");
		}
		return normalized.contains("right");
	}

	/**
	 * Throw and crossbow-shot clips pause a cycle instead of interrupting or cancelling it.
	 */
	private boolean isBlockingEquipClip(AnimationClip clip)
	{
		return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")
				|| PunchyAnimationManager.isClipNamed(clip, "use_crossbow_shot");
	}

	private boolean isBlockingEquipClipActive(ItemStack currentMain)
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && isBlockingEquipClip(clip))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only hands that emptied and are not the used hand stop being drawn.
	 */
	private void clearRenderedEmptyHandsWhileUseBlocksEquip(LocalPlayer player, ItemStack currentMain,
															ItemStack currentOff, boolean mainChanged, boolean offChanged)
	{
		if (player == null || !player.isUsingItem())
		{
			return;
		}
		InteractionHand usedHand = player.getUsedItemHand();
		if (mainChanged && usedHand != InteractionHand.MAIN_HAND
				&& (currentMain == null || currentMain.isEmpty()))
		{
			renderedMain = ItemStack.EMPTY;
		}
		if (offChanged && usedHand != InteractionHand.OFF_HAND
				&& (currentOff == null || currentOff.isEmpty()))
		{
			renderedOff = ItemStack.EMPTY;
		}
	}

	/**
	 * After a blocking clip ends, the phase's clip is restarted only if it no longer plays; a
	 * running clip is left alone.
	 */
	private void resumeEquipClip(LocalPlayer player)
	{
		if (player == null)
		{
			return;
		}
		if (phase == Phase.LOWERING && !isClipPlaying(activeHandOutClip))
		{
			startLowering(player);
			return;
		}
		if (phase == Phase.RAISING && !isClipPlaying(activeHandInClip))
		{
			startRaising(player);
		}
	}

	/**
	 * An off-only cycle whose pending off stack is empty has nothing to raise.
	 */
	private boolean shouldSkipRaiseForOffhandRemovalBefore()
	{
		if (cycleMain || !cycleOff)
		{
			return false;
		}
		if (!pendingOffChange)
		{
			return false;
		}
		return pendingOff == null || pendingOff.isEmpty();
	}

	/**
	 * The same test after applyPending, using the rendered and live off stacks.
	 */
	private boolean shouldSkipRaiseForOffhandRemovalAfter(LocalPlayer player)
	{
		if (cycleMain || !cycleOff)
		{
			return false;
		}
		if (renderedOff != null && !renderedOff.isEmpty())
		{
			return false;
		}
		ItemStack currentOff = (player == null) ? ItemStack.EMPTY : player.getOffhandItem();
		return currentOff == null || currentOff.isEmpty();
	}

	/**
	 * Ends an off-hand removal without a hand-in and marks the transition tick. Changes queued
	 * meanwhile start a new lowering.
	 */
	private void finishLoweringWithoutRaise(LocalPlayer player)
	{
		phase = Phase.IDLE;
		cycleMain = false;
		cycleOff = false;
		swapTriggered = false;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		activeHandOutClip = null;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		pendingBlacklistHandInMain = false;
		pendingBlacklistHandInOff = false;
		blacklistTransitionHandIn = false;
		vanillaHandOutMainTicks = 0;
		vanillaHandOutOffTicks = 0;
		boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
		debugWalkOnWaterEquip("finishLoweringWithoutRaise", preserveWalkOnWaterSecondary);
		PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
		if (!preserveWalkOnWaterSecondary)
		{
			PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
		}
		markEquipTransitionTick(player);
		applyEquipOverrides(player);
		if (pendingMainChange || pendingOffChange)
		{
			startLowering(player);
		}
	}

	private void markEquipTransitionTick(LocalPlayer player)
	{
		if (player == null)
		{
			return;
		}
		lastEquipTransitionPlayerTick = player.tickCount;
	}

	/**
	 * With the mark at 100, tickCount 103 and maxTicks 5 this gives true; a tickCount below the
	 * mark, as after a new player, gives false.
	 */
	public static boolean wasEquipTransitionRecent(Minecraft client, int maxTicks)
	{
		if (client == null || client.player == null || maxTicks < 0)
		{
			return false;
		}
		int mark = lastEquipTransitionPlayerTick;
		if (mark < 0)
		{
			return false;
		}
		int now = client.player.tickCount;
		return now >= mark && (now - mark) <= maxTicks;
	}

	private boolean shouldBypassTridentThrowBlock(ItemStack currentMain)
	{
		if (currentMain == null || currentMain.isEmpty())
		{
			return false;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (!PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
				&& !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
				&& !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"))
		{
			return false;
		}
		return hasItemChanged(renderedMain, currentMain);
	}

	/**
	 * A recent off-hand use within 1.8 s overrides any hiding.
	 */
	public boolean isOffhandRenderSuppressed()
	{
		if (UseActionTracker.wasRecentUseForHand(InteractionHand.OFF_HAND, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS))
		{
			return false;
		}
		return suppressOffhandRender
				|| (offhandAwaitingHandIn && !isHandInActive());
	}

	/**
	 * The trident-throw hide applies only while the off hand is lowering.
	 */
	public static boolean shouldHideOffhandTridentThrowCacheRender()
	{
		HandEquipStateMachine instance = HandEquipStateMachine.instance;
		return instance != null
				&& instance.hideOffhandTridentThrowCache
				&& instance.phase == Phase.LOWERING
				&& instance.cycleOff;
	}

	public boolean isHandInActiveForOffhand()
	{
		return isHandInActive();
	}

	/**
	 * Only on Fabric, and only for an empty off hand.
	 */
	private boolean shouldSuppressOffhandHandOut(LocalPlayer player, ItemStack currentOff)
	{
		if (!isFabricPlatform())
		{
			return false;
		}
		return currentOff == null || currentOff.isEmpty();
	}

	/**
	 * Any error while reading the platform name counts as not Fabric.
	 */
	private static boolean isFabricPlatform()
	{
		try
		{
			return Services.PLATFORM != null && "fabric".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
		}
		catch (Throwable ignored)
		{
			return false;
		}
	}

	/**
	 * The off hand is lowered while its render is suppressed or a reveal is pending, or while it
	 * awaits a hand-in that has not started or plays on the other arm only.
	 */
	public boolean shouldLowerOffhand(LocalPlayer player)
	{
		if (player == null)
		{
			return false;
		}
		if (UseActionTracker.wasRecentUseForHand(InteractionHand.OFF_HAND, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS))
		{
			return false;
		}
		if (suppressOffhandRender || offhandRevealPending)
		{
			return true;
		}
		if (offhandAwaitingHandIn)
		{
			if (!isHandInActive())
			{
				return true;
			}
			HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
			return activeHandInArm != null && activeHandInArm != offArm;
		}
		return false;
	}

	/**
	 * Hides the off hand while a reveal is pending or while it lowers with nothing rendered.
	 */
	private boolean shouldSuppressOffhandRender(ItemStack currentOff)
	{
		if (offhandRevealPending)
		{
			return true;
		}
		if (phase == Phase.LOWERING && cycleOff && (renderedOff == null || renderedOff.isEmpty()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Cleared once an off-hand hand-in runs; set when an item arrives in an empty rendered off
	 * hand; cleared when the live and pending off stacks are both empty and nothing is pending.
	 */
	private void updateOffhandRevealPending(LocalPlayer player, ItemStack currentOff, boolean offChanged)
	{
		if (isHandInActive() && shouldClearOffhandReveal(player))
		{
			offhandRevealPending = false;
			return;
		}
		boolean renderedEmpty = (renderedOff == null || renderedOff.isEmpty());
		boolean currentHasItem = !(currentOff == null || currentOff.isEmpty());
		if (renderedEmpty && currentHasItem && (offChanged || pendingOffChange))
		{
			offhandRevealPending = true;
			return;
		}
		if (!currentHasItem && (pendingOff == null || pendingOff.isEmpty()) && !pendingOffChange)
		{
			offhandRevealPending = false;
		}
	}

	/**
	 * Detects the arrival edge, empty last tick and holding now; lastOffhandEmpty is updated every
	 * tick, so the edge fires once per arrival.
	 */
	private void updateOffhandAwaitingHandIn(LocalPlayer player, ItemStack currentOff)
	{
		boolean handInActive = isHandInActive();
		if (handInActive && shouldClearOffhandReveal(player))
		{
			offhandAwaitingHandIn = false;
			lastOffhandEmpty = (currentOff == null || currentOff.isEmpty());
			return;
		}
		boolean currentEmpty = (currentOff == null || currentOff.isEmpty());
		if (lastOffhandEmpty && !currentEmpty)
		{
			offhandAwaitingHandIn = true;
		}
		else if (currentEmpty)
		{
			offhandAwaitingHandIn = false;
		}
		lastOffhandEmpty = currentEmpty;
	}

	/**
	 * For a detached off-only raise the hand-in lives on the secondary slot and counts as active
	 * without checking isPlaying.
	 */
	private boolean isHandInActive()
	{
		boolean detachedOffhandHandIn = detachedOffhandEquip && cycleOff && !cycleMain;
		AnimationClip clip = detachedOffhandHandIn
				? PunchyAnimationManager.POSE_HANDLER.getSecondaryClip()
				: PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		return phase == Phase.RAISING
				&& clip != null
				&& clip == activeHandInClip
				&& (detachedOffhandHandIn || PunchyAnimationManager.POSE_HANDLER.isPlaying());
	}

	/**
	 * A null player or an off-hand cycle clears the reveal; otherwise the hand-in must be on the
	 * off arm, and a null arm gives false.
	 */
	private boolean shouldClearOffhandReveal(LocalPlayer player)
	{
		if (player == null)
		{
			return true;
		}
		if (cycleOff)
		{
			return true;
		}
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		if (activeHandInArm == null)
		{
			return false;
		}
		return activeHandInArm == offArm;
	}

	/**
	 * Lets a pose override take the off hand: off stacks are synced to live and off-hand equip
	 * clips are stopped. Returns false when no off-hand state exists; the phase returns to IDLE
	 * only when the main hand is not cycling.
	 */
	private boolean cancelOffhandTransitionForPoseOverrideInternal(LocalPlayer player)
	{
		if (player == null)
		{
			return false;
		}
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		boolean primaryOffhandEquip = current != null
				&& PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& isEquipClip(current)
				&& PunchyAnimationManager.POSE_HANDLER.getActiveArm() == offArm;
		boolean secondaryOffhandEquip = secondary != null && isEquipClip(secondary);
		boolean offhandStateActive = cycleOff
				|| pendingOffChange
				|| offhandRevealPending
				|| offhandAwaitingHandIn
				|| primaryOffhandEquip
				|| secondaryOffhandEquip;
		if (!offhandStateActive)
		{
			return false;
		}
		pendingOff = copyStack(player.getOffhandItem());
		renderedOff = copyStack(player.getOffhandItem());
		pendingOffChange = false;
		cycleOff = false;
		suppressOffhandRender = false;
		offhandRevealPending = false;
		offhandAwaitingHandIn = false;
		detachedOffhandEquip = false;
		shieldOppositeEquip = false;
		pendingBlacklistHandInOff = false;
		vanillaHandOutOffTicks = 0;
		if (primaryOffhandEquip)
		{
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
			PunchyAnimationManager.clearSourceHand();
		}
		if (secondaryOffhandEquip)
		{
			clearSecondaryClipUnlessPreservingWalkOnWater("finishPrimaryOffhandEquip");
		}
		if (!cycleMain)
		{
			phase = Phase.IDLE;
			activeHandInClip = null;
			activeHandInSecondaryClip = null;
			activeHandOutClip = null;
			activeHandInArm = null;
		}
		applyEquipOverrides(player);
		return true;
	}

	/**
	 * Raises the off hand on the secondary slot from time 0, targeting the pending stack or else
	 * the live one; with neither it ends like a removal.
	 */
	private void startDetachedOffhandRaising(LocalPlayer player)
	{
		suppressOffhandRender = false;
		if (player != null)
		{
			ItemStack targetOff = (pendingOff != null && !pendingOff.isEmpty()) ? pendingOff : player.getOffhandItem();
			if (targetOff == null || targetOff.isEmpty())
			{
				finishLoweringWithoutRaise(player);
				return;
			}
			renderedOff = copyStack(targetOff);
			pendingOff = copyStack(targetOff);
			pendingOffChange = false;
			debugOffhandDetach("startDetachedOffhandRaising.sync", player, targetOff);
		}
		EquipSelection selection = resolveHandInClip(player);
		AnimationClip clip = selection.clip;
		if (clip == null)
		{
			CustomAnimationResolver.applyLoopSpeed(null);
			clip = PunchyAnimationManager.resolveHandedClip("hand_in", Minecraft.getInstance(),
					InteractionHand.OFF_HAND);
		}
		else
		{
			CustomAnimationResolver.applyLoopSpeed(selection.entry);
		}
		if (clip == null)
		{
			ItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, "hand_in");
			phase = Phase.IDLE;
			cycleOff = false;
			detachedOffhandEquip = false;
			shieldOppositeEquip = false;
			blacklistTransitionHandIn = false;
			return;
		}
		activeHandInClip = clip;
		activeHandInArm = (player == null) ? null : resolveArm(player, InteractionHand.OFF_HAND);
		applyEquipOverrides(player);
		if (activeHandInArm != null)
		{
			PunchyAnimationManager.POSE_HANDLER.requestClearArm(activeHandInArm);
		}
		PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, activeHandInArm, resolveEquipSpeedMultiplier(), 0.0f);
		debugOffhandDetach("startDetachedOffhandRaising.play", player, player != null ? player.getOffhandItem() : ItemStack.EMPTY);
		blacklistTransitionHandIn = false;
		phase = Phase.RAISING;
	}

	private void debugOffhandTransition(String event, LocalPlayer player)
	{
	}

	private void trace(String event, LocalPlayer player)
	{
		PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
	}

	private static String stackName(ItemStack stack)
	{
		if (stack == null || stack.isEmpty())
		{
			return "empty";
		}
		return String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
	}

	private String formatDebugTime(float value)
	{
		return String.format(Locale.ROOT, "%.3f", value);
	}

	private void debugOffhandDetach(String event, LocalPlayer player, ItemStack currentOff)
	{
	}

	/**
	 * When another clip interrupts, an off-hand equip already on the off arm's secondary slot
	 * becomes a detached one. Unlike prepareDetachedOffhandForMainhandAction, the clip is not
	 * moved; only the main-hand state is synced.
	 */
	private boolean tryDetachOffhandDuringAction(LocalPlayer player)
	{
		if (player == null)
		{
			return false;
		}
		if (detachedOffhandEquip || !cycleOff)
		{
			return false;
		}
		AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
		HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
		if (secondary == null || !isEquipClip(secondary))
		{
			return false;
		}
		if (PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() != offArm)
		{
			return false;
		}
		renderedMain = copyStack(player.getMainHandItem());
		pendingMain = copyStack(player.getMainHandItem());
		pendingMainChange = false;
		cycleMain = false;
		skipNextEquipMain = false;
		pendingBlacklistHandInMain = false;
		vanillaHandOutMainTicks = 0;
		clearPendingMainActionClear();
		detachedOffhandEquip = true;
		if (phase == Phase.RAISING)
		{
			activeHandInArm = offArm;
		}
		applyEquipOverrides(player);
		debugOffhandDetach("tryDetachOffhandDuringAction.detach", player, player.getOffhandItem());
		return true;
	}

	private void logOffhandState(LocalPlayer player, ItemStack currentOff)
	{
	}

	/**
	 * In secondary mode the effects are read from the secondary clip at its time; with no clip on
	 * the relevant slot the swap happens at once.
	 */
	private boolean shouldSwapNow()
	{
		if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip)
		{
			AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
			if (clip == null)
			{
				return true;
			}
			float time = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();
			boolean swapNow = clip.isEffectActive(EFFECT_SWAP_END, time)
					|| clip.isEffectActive(EFFECT_SWAP, time)
					|| clip.isEffectActive(EFFECT_SWAP_ITEM, time);
			if (!swapNow)
			{
				return false;
			}
			return true;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null)
		{
			return true;
		}
		float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
		boolean swapNow = clip.isEffectActive(EFFECT_SWAP_END, time)
				|| clip.isEffectActive(EFFECT_SWAP, time)
				|| clip.isEffectActive(EFFECT_SWAP_ITEM, time);
		return swapNow;
	}

	/**
	 * In secondary mode a clip counts as playing while it sits in the secondary slot.
	 */
	private boolean isClipPlaying(AnimationClip clip)
	{
		if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip)
		{
			return clip != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryClip() == clip;
		}
		return clip != null
				&& PunchyAnimationManager.POSE_HANDLER.isPlaying()
				&& PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
	}

	private boolean isSecondaryEquipClipPlaying(AnimationClip clip)
	{
		return clip != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryClip() == clip;
	}

	/**
	 * A 0.4 s hand-out is ready from 0.35 s. The secondary branch also needs more than 0.05 s to
	 * have passed; a length of zero or less counts as already ended.
	 */
	private boolean isHandOutInEarlyTransitionWindow()
	{
		if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip)
		{
			AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
			if (clip == null || clip != activeHandOutClip)
			{
				return false;
			}
			float length = clip.getLength();
			if (length <= 0.0f)
			{
				return true;
			}
			float time = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();
			return time > HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS
					&& time >= Math.max(0.0f, length - HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS);
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null
				|| clip != activeHandOutClip
				|| !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		float length = clip.getLength();
		if (length <= 0.0f)
		{
			return true;
		}
		return PunchyAnimationManager.POSE_HANDLER.getCurrentTime()
				>= Math.max(0.0f, length - HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS);
	}

	/**
	 * A selected slot of -1 is never reported as a change.
	 */
	private boolean updateHotbarSlot(LocalPlayer player)
	{
		int slot = resolveSelectedSlot(player);
		if (slot < 0)
		{
			return false;
		}
		boolean changed = slot != lastHotbarSlot;
		lastHotbarSlot = slot;
		return changed;
	}

	/**
	 * Moving between empty slots does not animate.
	 */
	private boolean shouldAnimateHotbarChange(ItemStack rendered, ItemStack current)
	{
		return !rendered.isEmpty() || !current.isEmpty();
	}

	private boolean isRapidHotbarScrollActive()
	{
		return hotbarRapidWindowTicks > 0 && hotbarChangeStreak >= HOTBAR_RAPID_MIN_STREAK;
	}

	/**
	 * Overload that compares against the pending stacks when queued, otherwise the rendered ones.
	 */
	private void recordFunctionalSwapIfNeeded(LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
											boolean mainChanged, boolean offChanged, boolean hotbarChanged)
	{
		ItemStack previousMain = pendingMainChange ? pendingMain : renderedMain;
		ItemStack previousOff = pendingOffChange ? pendingOff : renderedOff;
		recordFunctionalSwapIfNeeded(player, previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
	}

	/**
	 * A functional swap is both hands changing where each new stack equals the other hand's
	 * previous one, meaning the hands exchanged stacks; hotbar changes never count.
	 */
	private void recordFunctionalSwapIfNeeded(LocalPlayer player, ItemStack previousMain, ItemStack previousOff,
											ItemStack currentMain, ItemStack currentOff,
											boolean mainChanged, boolean offChanged, boolean hotbarChanged)
	{
		if (player == null)
		{
			return;
		}
		if (isFunctionalOffhandSwap(previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged))
		{
			trimFunctionalSwapTicks(player.tickCount);
			recentFunctionalSwapTicks.addLast(player.tickCount);
		}
	}

	private boolean isFunctionalSwapBurstActive(LocalPlayer player)
	{
		if (player == null)
		{
			return false;
		}
		// Trimming first means only swaps within the last 10 ticks are counted.
		trimFunctionalSwapTicks(player.tickCount);
		return recentFunctionalSwapTicks.size() >= F_SWAP_BURST_MIN_COUNT;
	}

	private boolean wasFunctionalSwapRecordedThisTick(LocalPlayer player)
	{
		if (player == null)
		{
			return false;
		}
		trimFunctionalSwapTicks(player.tickCount);
		Integer latestTick = recentFunctionalSwapTicks.peekLast();
		return latestTick != null && latestTick == player.tickCount;
	}

	/**
	 * With now at 20 and entries 9 and 12, 9 is removed because 11 exceeds 10, and 12 is kept.
	 */
	private void trimFunctionalSwapTicks(int now)
	{
		while (!recentFunctionalSwapTicks.isEmpty())
		{
			int tick = recentFunctionalSwapTicks.peekFirst();
			if (now - tick <= F_SWAP_BURST_WINDOW_TICKS)
			{
				break;
			}
			recentFunctionalSwapTicks.removeFirst();
		}
	}

	private boolean isFunctionalOffhandSwap(ItemStack previousMain, ItemStack previousOff,
										  ItemStack currentMain, ItemStack currentOff,
										  boolean mainChanged, boolean offChanged, boolean hotbarChanged)
	{
		if (hotbarChanged || !mainChanged || !offChanged)
		{
			return false;
		}
		return areEquivalentStacks(previousMain, currentOff) && areEquivalentStacks(previousOff, currentMain);
	}

	private boolean areEquivalentStacks(ItemStack left, ItemStack right)
	{
		return !hasItemChanged(left, right);
	}

	/**
	 * Null means both arms or neither.
	 */
	private HumanoidArm resolveActiveArm(LocalPlayer player)
	{
		if (cycleMain && cycleOff)
		{
			return null;
		}
		if (cycleMain)
		{
			return resolveArm(player, InteractionHand.MAIN_HAND);
		}
		if (cycleOff)
		{
			return resolveArm(player, InteractionHand.OFF_HAND);
		}
		return null;
	}

	/**
	 * The main hand maps to the player's main arm and the off hand to the other arm.
	 */
	private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand)
	{
		boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
		if (hand == InteractionHand.MAIN_HAND)
		{
			return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
		}
		return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
	}

	/**
	 * A null player or arm maps to the main hand.
	 */
	private InteractionHand resolveHandForArm(LocalPlayer player, HumanoidArm arm)
	{
		if (player == null || arm == null)
		{
			return InteractionHand.MAIN_HAND;
		}
		return resolveArm(player, InteractionHand.MAIN_HAND) == arm
				? InteractionHand.MAIN_HAND
				: InteractionHand.OFF_HAND;
	}

	/**
	 * The hand-out uses the stacks still rendered, the outgoing items.
	 */
	private EquipSelection resolveHandOutClip()
	{
		EquipSelection mainSelection = cycleMain
				? resolveCustomEquipClip(renderedMain, InteractionHand.MAIN_HAND, "hand_out")
				: new EquipSelection(null, null, InteractionHand.MAIN_HAND, false);
		EquipSelection offSelection = cycleOff
				? resolveCustomEquipClip(renderedOff, InteractionHand.OFF_HAND, "hand_out")
				: new EquipSelection(null, null, InteractionHand.OFF_HAND, false);
		return chooseEquipSelection(mainSelection, offSelection);
	}

	/**
	 * The hand-in uses the incoming items, chosen by resolveRaiseTargetStack.
	 */
	private EquipSelection resolveHandInClip(LocalPlayer player)
	{
		ItemStack mainTarget = resolveRaiseTargetStack(InteractionHand.MAIN_HAND, pendingMain, renderedMain, player);
		ItemStack offTarget = resolveRaiseTargetStack(InteractionHand.OFF_HAND, pendingOff, renderedOff, player);
		EquipSelection mainSelection = cycleMain
				? resolveCustomEquipClip(mainTarget, InteractionHand.MAIN_HAND, "hand_in")
				: new EquipSelection(null, null, InteractionHand.MAIN_HAND, false);
		EquipSelection offSelection = cycleOff
				? resolveCustomEquipClip(offTarget, InteractionHand.OFF_HAND, "hand_in")
				: new EquipSelection(null, null, InteractionHand.OFF_HAND, false);
		return chooseEquipSelection(mainSelection, offSelection);
	}

	/**
	 * Pending first, then live, then rendered; empty only when all three are empty.
	 */
	private ItemStack resolveRaiseTargetStack(InteractionHand hand, ItemStack pending, ItemStack rendered,
											 LocalPlayer player)
	{
		if (pending != null && !pending.isEmpty())
		{
			return pending;
		}
		ItemStack live = ItemStack.EMPTY;
		if (player != null)
		{
			live = (hand == InteractionHand.OFF_HAND) ? player.getOffhandItem() : player.getMainHandItem();
		}
		if (live != null && !live.isEmpty())
		{
			return live;
		}
		if (rendered != null && !rendered.isEmpty())
		{
			return rendered;
		}
		return ItemStack.EMPTY;
	}

	/**
	 * explicitCustom is true only when a named clip was found rather than the type fallback. A
	 * lookup with no clip still returns its entry, which callers use for loop-speed settings.
	 */
	private EquipSelection resolveCustomEquipClip(ItemStack stack, InteractionHand hand, String type)
	{
		if (stack == null || type == null)
		{
			return new EquipSelection(null, null, hand, false);
		}
		PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
		Minecraft client = Minecraft.getInstance();
		CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
				stack, type, entry, client, hand);
		if (lookup.clip() == null)
		{
			return new EquipSelection(null, entry, hand, false);
		}
		boolean explicitCustom = !lookup.usedTypeFallback()
				&& lookup.resolvedName() != null
				&& !lookup.resolvedName().isBlank();
		return new EquipSelection(lookup.clip(), entry, hand, explicitCustom);
	}

	/**
	 * A hand without a clip yields to the other; during walk-on-water an off-only cycle takes the
	 * off clip; otherwise an explicit custom clip beats a fallback and the main hand wins ties.
	 */
	private EquipSelection chooseEquipSelection(EquipSelection mainSelection, EquipSelection offSelection)
	{
		if (mainSelection.clip == null)
		{
			return offSelection;
		}
		if (offSelection.clip == null)
		{
			return mainSelection;
		}
		if (isWalkOnWaterPoseActive() && cycleOff && !cycleMain)
		{
			return offSelection;
		}
		if (mainSelection.explicitCustom != offSelection.explicitCustom)
		{
			return mainSelection.explicitCustom ? mainSelection : offSelection;
		}
		return mainSelection;
	}

	private float resolveEquipSpeedMultiplier()
	{
		return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
	}

	/**
	 * Null and empty both become ItemStack.EMPTY.
	 */
	private ItemStack copyStack(ItemStack stack)
	{
		if (stack == null || stack.isEmpty())
		{
			return ItemStack.EMPTY;
		}
		return stack.copy();
	}

	private String clipName(AnimationClip clip)
	{
		if (clip == null)
		{
			return "null";
		}
		String name = clip.getName();
		return name == null || name.isBlank() ? "<unnamed>" : name;
	}

	private boolean wasItemBlacklisted(ItemStack stack)
	{
		return PunchyConfig.isItemBlacklisted(stack);
	}

	private boolean isHandBlacklisted(LocalPlayer player, InteractionHand hand)
	{
		return PunchyConfig.isHandBlacklisted(player, hand);
	}

	/**
	 * A change is a different item or a difference in vanilla components other than damage.
	 * Crossbows compare by item only, so loading one is not a change. Both directions are checked,
	 * so a component present on only one side counts.
	 */
	@SuppressWarnings("unchecked")
	private boolean hasItemChanged(ItemStack previous, ItemStack current)
	{
		ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
		ItemStack now = current == null ? ItemStack.EMPTY : current;
		if (!prev.is(now.getItem()))
		{
			return true;
		}
		if (prev.getItem() instanceof CrossbowItem && now.getItem() instanceof CrossbowItem)
		{
			return false;
		}
		for (TypedDataComponent<?> dataComponent : now.getComponents())
		{
			if (shouldIgnoreComponentForEquipDiff(dataComponent.type()))
			{
				continue;
			}
			TypedDataComponent<Object> typedComponent = (TypedDataComponent<Object>) dataComponent;
			if (!prev.getComponents().has(typedComponent.type()))
			{
				return true;
			}

			if (!Objects.equals(prev.get(typedComponent.type()), typedComponent.value()))
			{
				return true;
			}
		}
		for (TypedDataComponent<?> dataComponent : prev.getComponents())
		{
			if (shouldIgnoreComponentForEquipDiff(dataComponent.type()))
			{
				continue;
			}
			if (now.getComponents().has(dataComponent.type()))
			{
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Damage and every component outside the minecraft namespace are ignored, so wear and other
	 * namespaces' data never start an equip.
	 */
	private boolean shouldIgnoreComponentForEquipDiff(DataComponentType<?> type)
	{
		if (type == null)
		{
			return false;
		}
		if (type == DataComponents.DAMAGE)
		{
			return true;
		}
		Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
		return id != null && !("minecraft".equals(id.getNamespace()));
	}

	/**
	 * Consumes the latch of the hand it acts on. Main is checked first, so when main matches only
	 * main's latch is cleared.
	 */
	private boolean shouldSkipHandEquipOnSwap(ItemStack currentMain, ItemStack currentOff,
											 boolean mainChanged, boolean offChanged)
	{
		if (!mainChanged && !offChanged)
		{
			return false;
		}
		if (mainChanged && shouldIgnoreMainhandTridentSwap(currentMain))
		{
			skipNextEquipMain = false;
			return true;
		}
		if (mainChanged && (hasSkipHandEquipFlag(renderedMain, currentMain) || skipNextEquipMain))
		{
			skipNextEquipMain = false;
			return true;
		}
		if (offChanged && (hasSkipHandEquipFlag(renderedOff, currentOff) || skipNextEquipOff))
		{
			skipNextEquipOff = false;
			return true;
		}
		return false;
	}

	/**
	 * True when either stack is a trident and a trident action is recent or a trident use or throw
	 * clip is current.
	 */
	private boolean shouldIgnoreMainhandTridentSwap(ItemStack currentMain)
	{
		ItemStack previousMain = renderedMain == null ? ItemStack.EMPTY : renderedMain;
		ItemStack nextMain = currentMain == null ? ItemStack.EMPTY : currentMain;
		boolean tridentRelated = previousMain.getItem() instanceof TridentItem
				|| nextMain.getItem() instanceof TridentItem;
		if (!tridentRelated)
		{
			return false;
		}
		Minecraft client = Minecraft.getInstance();
		if (TridentStateMachine.isRecentActionBlockingEquip(client))
		{
			return true;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (PunchyAnimationManager.isClipNamed(clip, "use_trident")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"))
		{
			return true;
		}
		return PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()
				&& (PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
				|| PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"));
	}

	/**
	 * True only when the off hand changed from a trident to empty.
	 */
	private boolean shouldHideOffhandTridentThrowCache(ItemStack currentOff, boolean offChanged)
	{
		if (!offChanged || currentOff == null || !currentOff.isEmpty())
		{
			return false;
		}
		ItemStack previousOff = renderedOff == null ? ItemStack.EMPTY : renderedOff;
		return previousOff.getItem() instanceof TridentItem;
	}

	/**
	 * Latches only while a non-equip, non-throw action clip plays.
	 */
	private void updateSkipEquipLatches(ItemStack currentMain, ItemStack currentOff)
	{
		if (!isSkipHandEquipWindowActive())
		{
			return;
		}
		if (hasSkipHandEquipFlagForStack(currentMain))
		{
			skipNextEquipMain = true;
		}
		if (hasSkipHandEquipFlagForStack(currentOff))
		{
			skipNextEquipOff = true;
		}
	}

	private boolean hasSkipHandEquipFlag(ItemStack previous, ItemStack current)
	{
		if (isThrowableConsumedToEmpty(previous, current))
		{
			return true;
		}
		return hasSkipHandEquipFlagForStack(previous)
				|| hasSkipHandEquipFlagForStack(current);
	}

	/**
	 * A throwable that left the hand empty counts as used when its useItem custom clip or
	 * throw_item is the current clip.
	 */
	private boolean isThrowableConsumedToEmpty(ItemStack previous, ItemStack current)
	{
		if (!isThrowableSkipEquipStack(previous))
		{
			return false;
		}
		if (current != null && !current.isEmpty())
		{
			return false;
		}
		AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (activeClip == null)
		{
			return false;
		}
		PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(previous, "useItem");
		if (entry != null && isEntryActiveForCurrentUseClip(entry, "useItem", activeClip))
		{
			return true;
		}
		return PunchyAnimationManager.isClipNamed(activeClip, "throw_item");
	}

	private boolean isThrowableSkipEquipStack(ItemStack stack)
	{
		if (stack == null || stack.isEmpty())
		{
			return false;
		}
		return stack.is(Items.SPLASH_POTION)
				|| stack.is(Items.LINGERING_POTION)
				|| stack.is(Items.EXPERIENCE_BOTTLE)
				|| stack.is(Items.SNOWBALL)
				|| stack.is(Items.EGG)
				|| stack.is(Items.ENDER_PEARL)
				|| stack.is(Items.ENDER_EYE);
	}

	/**
	 * For each use type with a skip-hand-equip entry for the stack, true when that entry's clip is
	 * the current one.
	 */
	private boolean hasSkipHandEquipFlagForStack(ItemStack stack)
	{
		if (stack == null || stack.isEmpty())
		{
			return false;
		}
		AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (activeClip == null)
		{
			return false;
		}
		String[] types = new String[]
				{
						"useDrink",
						"useEat",
						"useItem"
				};
		for (String type : types)
		{
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
			if (!CustomAnimationResolver.shouldSkipHandEquip(entry))
			{
				continue;
			}
			if (isEntryActiveForCurrentUseClip(entry, type, activeClip))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isSkipHandEquipWindowActive()
	{
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying())
		{
			return false;
		}
		return !isEquipClip(clip) && !isBlockingEquipClip(clip);
	}

	/**
	 * A named custom clip must be the current clip; otherwise default clips are chosen by type,
	 * compared case-insensitively with underscores removed, so "use_drink" and "useDrink" both
	 * match.
	 */
	private boolean isEntryActiveForCurrentUseClip(PunchyTuningConfig.CustomAnimationEntry entry,
											   String type,
											   AnimationClip activeClip)
	{
		if (activeClip == null || type == null)
		{
			return false;
		}
		String customName = CustomAnimationResolver.resolveSingleName(entry);
		if (customName != null && !customName.isBlank())
		{
			return PunchyAnimationManager.isClipNamed(activeClip, customName);
		}
		String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "");
		if ("usedrink".equals(normalized))
		{
			return PunchyAnimationManager.isClipNamed(activeClip, "use_drink");
		}
		if ("useeat".equals(normalized))
		{
			return PunchyAnimationManager.isClipNamed(activeClip, "use_eat");
		}
		if ("useitem".equals(normalized))
		{
			return PunchyAnimationManager.isClipNamed(activeClip, "interact")
					|| PunchyAnimationManager.isClipNamed(activeClip, "mining_use_foward")
					|| PunchyAnimationManager.isClipNamed(activeClip, "mining_use_digging");
		}
		return false;
	}

	/**
	 * Any exception from getSelectedSlot yields -1, which updateHotbarSlot treats as no change.
	 */
	private int resolveSelectedSlot(LocalPlayer player)
	{
		if (player == null)
		{
			return -1;
		}
		Inventory inventory = player.getInventory();
		if (inventory == null)
		{
			return -1;
		}
		try
		{
			return inventory.getSelectedSlot();
		}
		catch (Exception ignored)
		{
			return -1;
		}
	}

	/**
	 * The clip picked for one hand, with its custom entry and whether it came from an explicit
	 * name.
	 */
	private record EquipSelection(
			AnimationClip clip,
			PunchyTuningConfig.CustomAnimationEntry entry,
			InteractionHand hand,
			boolean explicitCustom
	)
	{
	}

	/**
	 * A clip and the time it had reached, captured so it can continue on the secondary slot.
	 */
	private record PoseHandlerState(AnimationClip clip, float time)
	{
	}
}
