/*
 * Turns triggerable animation requests into one-shot clip playback on the client, one check per
 * tick. A tick first takes a trigger queued through TriggerableActionTracker, otherwise polls the
 * configured keys and bindings of the held items for a fresh press. The trigger's hand (or main
 * hand, then off hand) picks an item stack, whose custom animation entries are matched to the key
 * or binding to resolve a clip. An equip occupying the same arm is aborted first, then playback is
 * submitted to AnimationIntentCoordinator. Key down states live in a static map shared by all
 * instances and pruned to codes still configured.
 */
package punchy.client.state;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class TriggerableStateMachine {
    /**
     * Last seen down state per raw key code, used to detect press edges so a held key fires once
     * rather than every tick.
     */
    private static final Map<Integer, Boolean> LAST_KEY_STATE = new HashMap<>();

  public static void trigger(net.minecraft.world.InteractionHand hand) {
      // Key code -1 tells resolveEntryForKey not to match by key, so without a binding id it picks
      // the first entry with a blank key, else the first entry.
      TriggerableActionTracker.record(hand, -1);
    }

    public void tick(net.minecraft.client.Minecraft client) {
      if (client == null || client.player == null) {
        return;
      }

      ClipSelection selection;
      // A queued trigger wins, and key polling is skipped entirely that tick, so LAST_KEY_STATE is
      // not updated then.
      TriggerableActionTracker.Trigger trigger = TriggerableActionTracker.consumeTrigger();
      if (trigger == null) {
        trigger = pollKeyTrigger(client);
      }
      if (trigger == null) {
        return;
      }
      ItemAnimationManager.forceTypeOnce(trigger.hand(), "triggerable");

        // A trigger naming a hand looks only at that hand's stack; one without a hand tries main
        // hand before off hand.
        if (trigger.hand() != null) {
          ItemStack stack = client.player.getItemInHand(trigger.hand());
          selection = resolveFromStack(client, stack, trigger.hand(), "triggerable", trigger.keyCode(), trigger.bindingId());
      } else {
          selection = resolveCustomClip(client, "triggerable", trigger.keyCode(), trigger.bindingId());
      }

      if (selection.clip == null) {
        return;
      }

      // An equip on the same arm must be aborted before playing; if the abort is refused, this
      // already consumed trigger is dropped.
      if (HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForHand(client, selection.hand)) {
        if (!HandEquipStateMachine.abortEquipForAction(client, selection.hand)) {
          return;
        }
      }

      playClip(client, selection);
    }

    private void playClip(net.minecraft.client.Minecraft client, ClipSelection selection) {
      AnimationClip clip = selection.clip;
      if (clip == null) {
        return;
      }
        // A null arm means playback is not restricted to one arm.
        HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
      // A dual-handed clip is not restricted to a single arm.
      if (PunchyAnimationManager.isDualHandedActive(client, clip, 0f)) {
        arm = null;
      }
      final var targetHand = selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand;
      final float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
      final boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
      final var entry = selection.entry;
      final var requestedArm = arm;
      // Everything inside runs only when the coordinator invokes it, hence the final copies.
      // Overlap priming runs before setActiveArm, so it still sees the active arm left by the
      // equip.
      AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
      CustomAnimationResolver.applyLoopSpeed(entry);
        PunchyAnimationManager.setSourceHand(client, targetHand);
      primeOppositeArmOverlapDuringEquip(client, targetHand, requestedArm);
      PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
      // Triggerables play once rather than looping.
      PunchyAnimationManager.POSE_HANDLER.setLooping(false);
      CustomAnimationResolver.playConfiguredClip(
          clip, entry, speedMultiplier, skipBlendIn, false);
      });
    }

    private ClipSelection resolveCustomClip(net.minecraft.client.Minecraft client, String type, int keyCode, String bindingId) {
      if (client == null || client.player == null) {
        return new ClipSelection(null, null, null);
      }
      ItemStack main = client.player.getMainHandItem();
      // An off-hand clip is only used when the main-hand stack yields none.
      ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, keyCode, bindingId);
      if (selection.clip != null) {
        return selection;
      }
      ItemStack off = client.player.getOffhandItem();
      return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, keyCode, bindingId);
    }

    private ClipSelection resolveFromStack(net.minecraft.client.Minecraft client, ItemStack stack, InteractionHand hand, String type, int keyCode, String bindingId) {
      if (stack == null) {
        return new ClipSelection(null, null, null);
      }
      if (PunchyConfig.isItemBlacklisted(stack)) {
        return new ClipSelection(null, null, null);
      }
      List<PunchyTuningConfig.CustomAnimationEntry> entries = CustomAnimationResolver.findEntries(stack, type);
      // Entry may be null when nothing matches, yet the lookup below is still attempted with it.
      PunchyTuningConfig.CustomAnimationEntry entry = resolveEntryForKey(entries, keyCode, bindingId);
      CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
      if (lookup.clip() == null) {
        return new ClipSelection(null, null, null);
      }
      return new ClipSelection(lookup.clip(), hand, entry);
    }

  /**
   * Precedence is binding id, then key code, then the first entry with a blank key, then the first
   * entry. For example, with entries keyed "G" and "" and key code -1 with no binding, the second
   * entry is returned. A binding id or key code that matches nothing returns null instead of
   * falling through.
   */
  private PunchyTuningConfig.CustomAnimationEntry resolveEntryForKey(List<PunchyTuningConfig.CustomAnimationEntry> entries, int keyCode, String bindingId) {
    if (entries == null || entries.isEmpty()) {
      return null;
    }
    if (bindingId != null) {
      for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
        if (TriggerableKeybinds.matches(entry, bindingId)) {
          return entry;
        }
      }
      return null;
    }
    if (keyCode >= 0) {
      for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
        if (entry == null) continue;
        if (TriggerableKeyResolver.matches(entry.key, keyCode)) return entry;
      }
      return null;
    }
    for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
      if (entry == null) continue;
      if (entry.key == null || entry.key.isBlank()) return entry;
    }
    return entries.get(0);
  }

    private TriggerableActionTracker.Trigger pollKeyTrigger(net.minecraft.client.Minecraft client) {
      if (client == null || client.player == null) {
        return null;
      }
      // No polling while any screen is open, so keystrokes inside screens never fire triggerables.
      if (client.screen != null) {
        return null;
      }
      var window = client.getWindow();
      if (window == null) {
        return null;
      }
      List<PunchyTuningConfig.CustomAnimationEntry> mainEntries =
          CustomAnimationResolver.findEntries(client.player.getMainHandItem(), "triggerable");
      List<PunchyTuningConfig.CustomAnimationEntry> offEntries =
          CustomAnimationResolver.findEntries(client.player.getOffhandItem(), "triggerable");
      // Clearing means a key still held when switching to an item with entries reads as previously
      // up and fires on the first tick.
      if (mainEntries.isEmpty() && offEntries.isEmpty()) {
        LAST_KEY_STATE.clear();
        return null;
      }

      java.util.List<KeyCandidate> candidates = new java.util.ArrayList<>();
      addCandidates(candidates, mainEntries, InteractionHand.MAIN_HAND);
      addCandidates(candidates, offEntries, InteractionHand.OFF_HAND);

      if (candidates.isEmpty()) {
        LAST_KEY_STATE.clear();
        return null;
      }

        java.util.Set<Integer> activeCodes = new java.util.HashSet<>();
        KeyCandidate fired = null;
        // The loop keeps going after a candidate fires so every code's state is recorded.
        // Main-hand candidates come first, so they win ties. wasPressed is evaluated for each
        // binding candidate before the fired check.
        for (KeyCandidate candidate : candidates) {
          if (candidate.bindingId != null) {
                if (TriggerableKeybinds.wasPressed(candidate.entry) && fired == null) {
                  fired = candidate;
              }
              continue;
            }
          int code = candidate.keyCode;
          // If two entries share a code, the first candidate stores it as down, so the second sees
          // wasDown true and only the first fires.
          activeCodes.add(code);
        boolean down = InputConstants.isKeyDown(window, code);
        boolean wasDown = LAST_KEY_STATE.getOrDefault(code, false);
        if (down && !wasDown && fired == null) {
          fired = candidate;
        }
        LAST_KEY_STATE.put(code, down);
      }
      // Dropping unconfigured codes means a key added back later starts from not-down.
      LAST_KEY_STATE.keySet().removeIf(code -> !activeCodes.contains(code));
      if (fired == null) {
        return null;
      }
        return new TriggerableActionTracker.Trigger(fired.hand, fired.keyCode, fired.bindingId);
    }

    /**
     * All-null fields mean no clip was found; a non-null clip always comes with the hand it was
     * resolved for.
     */
    private record ClipSelection(AnimationClip clip, InteractionHand hand, PunchyTuningConfig.CustomAnimationEntry entry) {
    }

    /**
     * A registered binding takes priority over the entry's raw key; entries with neither are
     * skipped.
     */
    private void addCandidates(java.util.List<KeyCandidate> out, List<PunchyTuningConfig.CustomAnimationEntry> entries, InteractionHand hand) {
      if (entries == null || entries.isEmpty()) {
        return;
      }
      for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
        if (entry == null) {
          continue;
        }
        String bindingId = TriggerableKeybinds.hasBinding(entry)
            ? TriggerableKeybinds.idFor(entry)
            : null;
        // Binding candidates carry key code -1, so each candidate has either a non-negative code
        // or a binding id.
        int keyCode = bindingId == null ? TriggerableKeyResolver.resolveKeyCode(entry.key) : -1;
        if (keyCode < 0 && bindingId == null) {
          continue;
        }
        out.add(new KeyCandidate(hand, keyCode, bindingId, entry));
      }
    }

    /**
     * Carries both the source entry and its resolved key or binding so a fired candidate can
     * become a Trigger.
     */
    private record KeyCandidate(InteractionHand hand, int keyCode, String bindingId,
        PunchyTuningConfig.CustomAnimationEntry entry) {
    }

    /**
     * No active equip arm means no conflict. An action arm that cannot be resolved is treated as
     * conflicting; otherwise abort only when both arms are the same.
     */
    private boolean shouldAbortEquipForHand(net.minecraft.client.Minecraft client, InteractionHand actionHand) {
      if (client == null || actionHand == null) {
        return false;
      }
      HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
      if (equipArm == null) {
        return false;
      }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, actionHand);
        if (actionArm == null) {
          return true;
        }
        return actionArm == equipArm;
      }

      /**
       * While an equip is in progress, hands the arm opposite the action to the pose handler
       * if no arm is active yet, so the action can overlap the equip.
       */
      private void primeOppositeArmOverlapDuringEquip(net.minecraft.client.Minecraft client, InteractionHand actionHand, HumanoidArm actionArm) {
        if (client == null || actionHand == null || actionArm == null) {
          return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
          return;
        }
        // A main-hand action also asks the equip machine to prepare the off hand, even when an arm
        // is already active.
        if (actionHand == InteractionHand.MAIN_HAND) {
          HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }

        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
          return;
        }

        // Only LEFT maps to RIGHT; any other arm maps to LEFT.
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT
            ? HumanoidArm.RIGHT
            : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
      }
}
