/*
 * Reports the outcome of client item uses, use-on-block actions and entity interactions to
 * UseActionTracker, and feeds held-stack snapshots to UseItemStateMachine. HEAD injections capture
 * the held stack before the game processes the action, and useItemOn also records a provisional
 * fallback use at that point. RETURN injections then read the returned InteractionResult: an
 * action that consumed the input is recorded as a use. Otherwise the fallback for that hand is
 * discarded, except that a non-consuming useItemOn is still recorded when bone meal is involved.
 */
package punchy.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

	// Capture the throwable snapshot of the held stack before the use is processed.
	@Inject(method = "useItem", at = @At("HEAD"))
	private void punchy$onUseItemHead(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		// A null player still triggers the snapshot call, with an empty stack for the hand.
		ItemStack stack = player == null ? ItemStack.EMPTY : player.getItemInHand(hand);
		UseItemStateMachine.capturePendingThrowableSnapshot(hand, stack);
	}

	// Capture the bone meal use-on snapshot and record a fallback use before the use-on is processed.
	@Inject(method = "useItemOn", at = @At("HEAD"))
	private void punchy$onUseItemOnHead(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		// The hand is also null-checked here, since getItemInHand needs a hand, and the snapshot
		// call still runs with an empty stack.
		ItemStack stack = player == null || hand == null ? ItemStack.EMPTY : player.getItemInHand(hand);
		UseItemStateMachine.capturePendingBoneMealUseOnSnapshot(hand, stack);
		// The fallback is recorded before the outcome is known; the RETURN injection below either
		// confirms it with recordUse or drops it.
		UseActionTracker.recordFallbackUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
	}

	@Inject(method = "useItemOn", at = @At("RETURN"))
	private void punchy$onUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = cir.getReturnValue();
		boolean tracked = shouldTrackUse(result);
		if (tracked) {
			UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
		} else if (!UseItemStateMachine.hasPendingBoneMealUseOnSnapshot(hand) && !isBoneMealUse(player, hand)) {
			UseActionTracker.discardFallbackForHand(hand);
		} else {
			UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
		}
	}

	@Inject(method = "useItem", at = @At("RETURN"))
	private void punchy$onUseItem(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = cir.getReturnValue();
		boolean tracked = shouldTrackUse(result);
		if (tracked) {
			UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM);
		} else {
			// useItem records no fallback at HEAD, but a non-consuming result still clears any
			// fallback pending for this hand.
			UseActionTracker.discardFallbackForHand(hand);
		}
	}

	/**
	 * Entity interactions record only consuming results and leave fallback state untouched.
	 */
	@Inject(method = "interact", at = @At("RETURN"))
	private void punchy$onInteract(Player player, Entity entity, EntityHitResult hit, InteractionHand hand,
			CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = cir.getReturnValue();
		boolean tracked = shouldTrackUse(result);
		if (tracked) {
			UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.INTERACT);
		}
	}

	private boolean shouldTrackUse(InteractionResult result) {
		// A null return value counts as not consumed, so it is never recorded.
		return result != null && result.consumesAction();
	}

	private boolean isBoneMealUse(Player player, InteractionHand hand) {
		if (player == null || hand == null) {
			return false;
		}
		ItemStack stack = player.getItemInHand(hand);
		return stack != null && stack.is(Items.BONE_MEAL);
	}
}
