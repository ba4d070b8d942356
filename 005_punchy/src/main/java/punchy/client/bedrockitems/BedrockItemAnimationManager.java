/*
 * Plays data-driven Bedrock item animations on each arm of the local player, one fixed 0.05-second
 * step per client tick. For each arm, tick works out the stack being drawn, its item definition
 * and a desired action type. The type comes from, in order: visual use-item poses, consume
 * finishing, attack pulses, eating or drinking, charged use, one-shot forced types, persistent
 * types, or idle. It then picks the most specific config entry whose world triggers (water,
 * weather, time, block, biome) match, resolves a clip name with an optional _left/_right variant,
 * and decides whether the arm's PoseHandler keeps, finishes, replaces or blends out its clip.
 * keep_looping intros hand over to a loop clip, and idle is layered as a secondary clip. All state
 * sits in static per-arm or per-hand maps: forceTypeOnce and setPersistentType queue requests that
 * tick reads, and applyToParts later writes the handler's pose into model parts during rendering.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Static-only class with one shared state set for the local player's two arms; the private
 * constructor blocks instances.
 */
public final class BedrockItemAnimationManager {
    /**
     * One PoseHandler per arm, created lazily by tick; applyToParts and isAnyDualHandedActive skip
     * arms that have not been ticked yet.
     */
    private static final EnumMap<HumanoidArm, PoseHandler> HANDLERS = new EnumMap<>(HumanoidArm.class);
    /**
     * The clip tick last started on each arm, or the keep-loop clip; a null value means nothing
     * was started, and it is compared by identity with the desired clip.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Action type that started the active clip; if the type changes, tick restarts playback even
     * when the clip object is the same.
     */
    private static final EnumMap<HumanoidArm, String> ACTIVE_TYPES = new EnumMap<>(HumanoidArm.class);
    /** Last-applied animation entry per arm. */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(HumanoidArm.class);
    /** Entry that last triggered CLIP selection per arm (used to detect keep_looping transition). */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> CLIP_ENTRIES = new EnumMap<>(HumanoidArm.class);
    /** Override loop entry once a keep_looping transition has started. */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> KEEP_LOOP_ACTIVE_ENTRY = new EnumMap<>(HumanoidArm.class);
    /**
     * Trimmed keep_looping clip name that is playing; tick passes it back as the override name
     * only while the same entry object is still chosen and its triggers still hold.
     */
    private static final EnumMap<HumanoidArm, String> KEEP_LOOP_ACTIVE_NAME = new EnumMap<>(HumanoidArm.class);
    /**
     * Whether the handler was still playing at the end of the previous tick; read as wasPlaying to
     * choose the longer idle blend after something was playing.
     */
    private static final EnumMap<HumanoidArm, Boolean> LAST_PLAYING = new EnumMap<>(HumanoidArm.class);
    /**
     * Cleared to false for every arm at the start of each tick, then set when the definition or
     * the chosen entry disables the swim animation.
     */
    private static final EnumMap<HumanoidArm, Boolean> SWIM_SUPPRESSION = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm countdown that keeps a raining=true trigger matching for up to
     * RAIN_FALSE_GRACE_TICKS evaluations after rain stops at the player.
     */
    private static final EnumMap<HumanoidArm, Integer> RAIN_GRACE_TICKS = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm countdown that keeps an inside_water=true trigger matching for up to
     * INSIDE_WATER_FALSE_GRACE_TICKS evaluations after the eyes leave water.
     */
    private static final EnumMap<HumanoidArm, Integer> INSIDE_WATER_GRACE_TICKS = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm countdown that keeps keep_looping entries matching for KEEP_LOOP_FALSE_GRACE_TICKS
     * evaluations after their world triggers fail.
     */
    private static final EnumMap<HumanoidArm, Integer> KEEP_LOOP_FALSE_GRACE_TICKS_MAP = new EnumMap<>(HumanoidArm.class);
    /**
     * True only when the left arm plays a clip whose name ends in _left; applyToParts passes it to
     * setMirrorX.
     */
    private static final EnumMap<HumanoidArm, Boolean> ANIM_MIRROR = new EnumMap<>(HumanoidArm.class);
    /**
     * Identity key of the last stack per arm, built by getStackKey; a different key wipes the
     * arm's clip state.
     */
    private static final EnumMap<HumanoidArm, String> LAST_STACK_KEY = new EnumMap<>(HumanoidArm.class);
    /**
     * Idle clip and its running playback time per arm, kept so idle resumes in phase instead of
     * restarting from zero.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> IDLE_CLIPS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> IDLE_TIMES = new EnumMap<>(HumanoidArm.class);
    /**
     * Highest attack epoch already turned into an attack animation per arm; removing the entry
     * makes the default 0 apply again.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_ATTACK_TRIGGER_EPOCH = new EnumMap<>(HumanoidArm.class);
    /**
     * Highest visual use-item epoch already seen per arm, so each new epoch restarts the useItem
     * clip once.
     */
    private static final EnumMap<HumanoidArm, Long> LAST_VISUAL_USE_ITEM_EPOCH = new EnumMap<>(HumanoidArm.class);
    /**
     * One-shot requests per hand; consumeForcedTypeForArm removes each one on the tick that reads
     * it.
     */
    private static final EnumMap<InteractionHand, ForcedAction> FORCED_TYPES = new EnumMap<>(InteractionHand.class);
    /**
     * Requests per hand that stay until clearPersistentType or clearAllPersistentTypes removes
     * them.
     */
    private static final EnumMap<InteractionHand, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(InteractionHand.class);

    /**
     * Blend-in with no previous clip is instant, unless idle starts right after something was
     * playing, which uses ITEM_IDLE_BLEND_SECONDS.
     */
    private static final float ITEM_BLEND_IN_SECONDS = 0.0f;
    /**
     * Blend used when a new clip replaces one that is still playing, except idle-to-idle, which
     * uses the 0.6 s idle blend.
     */
    private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.4f;
    /**
     * Blend into a keep_looping clip when the intro is still on the handler.
     */
    private static final float ITEM_KEEP_LOOP_BLEND_SECONDS = 0.55f;
    private static final float ITEM_IDLE_BLEND_SECONDS = 0.6f;
    /**
     * Blend-out used when the playing clip's triggers stop matching and no idle clip exists.
     */
    private static final float ITEM_TRIGGER_BLEND_OUT_SECONDS = 1.0f;
    /**
     * At the fixed 0.05 s step, 100 evaluations is about five seconds of rain grace if evaluated
     * once per tick.
     */
    private static final int RAIN_FALSE_GRACE_TICKS = 100;
    /**
     * Blend-out duration and slow parameter used when an arm has an active clip but nothing
     * desired.
     */
    private static final float ITEM_BLEND_OUT_SECONDS = 3.0f;
    private static final float ITEM_BLEND_OUT_SLOW = 3.6f;
    /**
     * Fixed time advanced on the handler and the idle clock on every tick, whatever the real frame
     * time.
     */
    private static final float ITEM_BASE_DELTA_SECONDS = 0.05f;
    /**
     * Short grace so brief surface bobbing does not flip inside_water entries off.
     */
    private static final int INSIDE_WATER_FALSE_GRACE_TICKS = 4;
    /**
     * Grace for keep_looping entries, so a one- or two-tick trigger miss does not break the loop.
     */
    private static final int KEEP_LOOP_FALSE_GRACE_TICKS = 6;

    /**
     * Type strings produced by consume resolution; isConsumeType recognizes exactly these two.
     */
    private static final String TYPE_USE_DRINK = "useDrink";
    private static final String TYPE_USE_EAT = "useEat";

    /**
     * One-shot request; immediate selects the immediate play branch in tick.
     */
    private record ForcedAction(String type, boolean immediate) {
    }

    /**
     * Lasting request; a null loopOverride lets shouldLoop decide from the type.
     */
    private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
    }

    /**
     * Result of resolveDesiredState; EMPTY carries no type and is returned when there is no
     * player.
     */
    private record ActionState(String type, Boolean loopOverride, boolean immediate) {
        private static final ActionState EMPTY = new ActionState(null, null, false);
    }

    private BedrockItemAnimationManager() {
    }

    /**
     * A null hand queues the type for both hands; blank or null types are ignored, and
     * putForcedType decides whether a pending request is replaced.
     */
    public static void forceTypeOnce(net.minecraft.world.InteractionHand hand, String type, boolean immediate) {
        if (type == null || type.isBlank()) {
            return;
        }
        if (hand == null) {
            putForcedType(InteractionHand.MAIN_HAND, type, immediate);
            putForcedType(InteractionHand.OFF_HAND, type, immediate);
            return;
        }
        putForcedType(hand, type, immediate);
    }

    /**
     * Replaces any persistent action already set for the hand; null hand or blank type is ignored.
     */
    public static void setPersistentType(net.minecraft.world.InteractionHand hand, String type, Boolean loopOverride, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
    }

    /**
     * A null or blank type clears whatever is stored; otherwise it clears only when the stored
     * type is exactly equal, case-sensitive.
     */
    public static void clearPersistentType(net.minecraft.world.InteractionHand hand, String type) {
        if (hand == null) {
            return;
        }
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current == null) {
            return;
        }
        if (type == null || type.isBlank() || type.equals(current.type)) {
            PERSISTENT_ACTIONS.remove(hand);
        }
    }

    public static void clearAllPersistentTypes() {
        PERSISTENT_ACTIONS.clear();
    }

    /**
     * Returns true if any arm currently plays a dual-handed bedrock item animation,
     * either as its primary clip or as its secondary clip.
     */
    public static boolean isAnyDualHandedActive() {
        // Arms whose handler has not been created yet are skipped.
        for (HumanoidArm arm : HumanoidArm.values()) {
            PoseHandler handler = HANDLERS.get(arm);
            if (handler == null) continue;
            if (handler.isPlaying() && handler.isCurrentDualHandedActive()) return true;
            // The secondary clip is checked even when the primary is not playing, because the idle
            // overlay can run on its own.
            AnimationClip secondary = handler.getSecondaryClip();
            if (secondary != null && PunchyAnimationManager.isDualHandedActive(secondary, handler.getSecondaryTime())) return true;
        }
        return false;
    }

    /**
     * Runs once per client tick and handles each arm independently. Every exit path that continues
     * must leave LAST_PLAYING and the clip maps consistent for the next tick.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            // Reset every tick so suppression only reflects the stack and entry chosen now.
            SWIM_SUPPRESSION.put(arm, false);
            RAIN_GRACE_TICKS.putIfAbsent(arm, 0);
            INSIDE_WATER_GRACE_TICKS.putIfAbsent(arm, 0);
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.putIfAbsent(arm, 0);
            ANIM_MIRROR.putIfAbsent(arm, false);
            // Pose flags are reset here and re-applied later from the chosen entry, so a previous
            // item's flags never leak.
            PoseHandler handler = HANDLERS.computeIfAbsent(arm, key -> new PoseHandler());
            handler.setSwapTranslationYZ(false);
            boolean javaBlock = false;
            handler.setJavaBlock(false);
            // Read before any handler change this tick, so it describes the previous tick's end
            // state.
            boolean wasPlaying = Boolean.TRUE.equals(LAST_PLAYING.get(arm));
            ItemStack stack = resolveStack(client, arm);
            // Hand mapping depends on the player's main arm, so the right arm is the off hand for
            // a left-handed player.
            net.minecraft.world.InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
            // Empty or blacklisted hands stop at once and forget the stack key, so the next item
            // counts as a change and starts from clean state.
            if (stack.isEmpty() || PunchyConfig.isHandBlacklisted(client.player, hand)) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                LAST_STACK_KEY.remove(arm);
                LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
                continue;
            }

            // Items blocked by their custom name get no Bedrock animation.
            if (BedrockItemSystem.get().isBlockedByCustomName(stack)) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                LAST_STACK_KEY.remove(arm);
                LAST_ATTACK_TRIGGER_EPOCH.remove(arm);
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }

            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            // A null key only happens for an empty stack or an item without a registry id; in that
            // case no reset runs.
            String currentKey = getStackKey(stack, def);
            String lastKey = LAST_STACK_KEY.get(arm);
            // Any change of item, custom model data, hover name or definition cuts the old clip
            // without blending.
            if (currentKey != null && !currentKey.equals(lastKey)) {
                stopHandler(handler, arm);
                ACTIVE_CLIPS.put(arm, null);
                ACTIVE_TYPES.remove(arm);
                ACTIVE_ENTRIES.remove(arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
            }
            // Stored even when the definition is missing, so the reset above does not repeat each
            // tick.
            LAST_STACK_KEY.put(arm, currentKey);
            if (def == null) {
                stopHandler(handler, arm);
                CLIP_ENTRIES.remove(arm);
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }

            // Any entry for this stack that disables swimming suppresses it, even if a different
            // entry is chosen below.
            if (hasItemSuppression(def, stack, true)) {
                SWIM_SUPPRESSION.put(arm, true);
            }

            ActionState desiredState = resolveDesiredState(client, arm, stack);
            String type = desiredState.type;
            // The idle entry and clip are resolved every tick, because they serve as fallback, as
            // the secondary overlay and for phase tracking.
            PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
            PunchyTuningConfig.CustomAnimationEntry idleEntry = resolveEntry(def, stack, "idle", client, arm);
            AnimationClip idleClip = resolveDesiredClip(def, idleEntry, arm, null);
            // No entry for the requested type falls back to the idle entry.
            if (entry == null && idleEntry != null && !"idle".equals(type)) {
                entry = idleEntry;
                type = "idle";
            }
            String keepLoopOverride = null;
            if (entry != null) {
                PunchyTuningConfig.CustomAnimationEntry activeKeepEntry = KEEP_LOOP_ACTIVE_ENTRY.get(arm);
                String activeKeepName = KEEP_LOOP_ACTIVE_NAME.get(arm);
                // The override survives only while resolveEntry returns the same entry object and
                // its triggers still hold; otherwise the loop state is dropped so the intro plays
                // again.
                if (activeKeepEntry == entry && activeKeepName != null && !activeKeepName.isBlank()
                        && matchesWorldTriggersStable(entry, client, arm)) {
                    keepLoopOverride = activeKeepName;
                } else {
                    KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                    KEEP_LOOP_ACTIVE_NAME.remove(arm);
                }
            } else {
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
            }
            AnimationClip desired = resolveDesiredClip(def, entry, arm, keepLoopOverride);
            // An entry whose clip name resolves to nothing is replaced by idle when an idle clip
            // exists.
            if (desired == null && idleClip != null && !"idle".equals(type)) {
                entry = idleEntry;
                type = "idle";
                desired = idleClip;
            }
            // With no idle clip, a clip already playing for the same type keeps running, and its
            // original entry is restored.
            if (desired == null && entry != null) {
                if (idleClip != null) {
                    entry = idleEntry;
                    type = "idle";
                    desired = idleClip;
                } else if (handler.isPlaying() && handler.getCurrentClip() != null
                        && ACTIVE_TYPES.get(arm) != null && ACTIVE_TYPES.get(arm).equals(type)) {
                    desired = handler.getCurrentClip();
                    type = ACTIVE_TYPES.getOrDefault(arm, type);
                    PunchyTuningConfig.CustomAnimationEntry activeEntry = CLIP_ENTRIES.get(arm);
                    if (activeEntry != null) {
                        entry = activeEntry;
                    }
                }
            }
            boolean mirrorAnim = false;
            // Mirroring is decided from the final desired clip, e.g. the left arm resolving
            // "swing_left" sets mirror; "swing" or a right-arm clip does not.
            if (arm == HumanoidArm.LEFT && desired != null) {
                String name = desired.getName();
                if (name != null && name.endsWith("_left")) {
                    mirrorAnim = true;
                }
            }
            ANIM_MIRROR.put(arm, mirrorAnim);
            // Snapshot of last tick's choices, used below to decide whether anything changed.
            AnimationClip active = ACTIVE_CLIPS.get(arm);
            String activeType = ACTIVE_TYPES.get(arm);
            PunchyTuningConfig.CustomAnimationEntry previousActiveEntry = ACTIVE_ENTRIES.get(arm);
            PunchyTuningConfig.CustomAnimationEntry clipEntry = CLIP_ENTRIES.get(arm);

            // A keep_looping intro finished while the handler stopped and its triggers still
            // match: start the loop clip and skip the rest of this arm's tick.
            if (active != null && clipEntry != null && clipEntry.keep_looping != null && !clipEntry.keep_looping.isBlank()
                    && !handler.isPlaying() && matchesWorldTriggersStable(clipEntry, client, arm)) {
                AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
                // The intro counts as ended if the finished clip is the entry's base or sided
                // clip, or the clip resolved for the entry.
                boolean introEnded = isEndedClipForEntry(def, active, clipEntry, arm) || (introClip != null && active == introClip);
                if (introEnded) {
                    String transitionType = activeType != null ? activeType : type;
                    // The loop starts at the intro's current time, so the handoff has no time
                    // jump.
                    if (startKeepLoopTransition(def, handler, arm, transitionType, clipEntry, clipEntry.keep_looping.trim(), handler.getCurrentTime())) {
                        handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
                        ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                        LAST_PLAYING.put(arm, handler.isPlaying());
                        continue;
                    }
                }
            }

            // Idle time moves forward every tick, even while another clip plays, so returning to
            // idle lands in phase.
            float idleTime = updateIdleTime(arm, handler, idleClip, ITEM_BASE_DELTA_SECONDS);
            // The clip still playing was chosen by an entry whose world triggers no longer match,
            // even after any grace.
            boolean triggerInvalid = active != null && handler.isPlaying() && handler.getCurrentClip() == active
                    && clipEntry != null && !matchesWorldTriggersStable(clipEntry, client, arm);
            if (triggerInvalid) {
                KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                KEEP_LOOP_ACTIVE_NAME.remove(arm);
                // Without idle the clip blends out over one second, or cuts if skip_blend_out, and
                // all arm state is cleared.
                if (idleClip == null) {
                    handler.setLooping(false);
                    boolean skipBlendOut = Boolean.TRUE.equals(clipEntry.skip_blend_out);
                    handler.setBlendOutDurationNext(skipBlendOut ? 0.0f : ITEM_TRIGGER_BLEND_OUT_SECONDS);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_CLIPS.put(arm, null);
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                    CLIP_ENTRIES.remove(arm);
                    active = null;
                    activeType = null;
                    ModelPartsParticleSystem.clearArmAnimationState(arm);
                    LAST_PLAYING.put(arm, handler.isPlaying());
                    continue;
                }
                // With an idle clip the arm switches to idle instead of stopping.
                desired = idleClip;
                entry = idleEntry;
                type = "idle";
            }

            boolean consumeFinishLock = ConsumeStateMachine.isEquipBlockedByConsumeAnimation();
            // Entering a water entry with a different clip must not be held back by the finish
            // rule below.
            boolean transitioningToWaterState = entry != null
                    && (Boolean.TRUE.equals(entry.inside_water) || Boolean.TRUE.equals(entry.in_water))
                    && desired != null
                    && desired != active;
            // A one-shot clip plays to its end when the new desire is nothing or idle, unless it
            // is falling, a water switch, or a consume clip outside the consume finish lock.
            boolean allowActiveToFinish = !triggerInvalid
                    && active != null
                    && handler.isPlaying()
                    && handler.getCurrentClip() == active
                    && !active.isLoop()
                    && !active.isHoldOnLastFrame()
                    && !handler.isForceLooping()
                    && (desired == null || "idle".equals(type))
                    && !"falling".equals(activeType)
                    && !transitioningToWaterState
                    && (!isConsumeType(activeType) || consumeFinishLock);
            // A clip that holds its last frame is kept, with its type and entry, when falling
            // starts, so the held pose is not replaced by the falling clip.
            boolean preserveHoldOnLastFrameDuringFalling = !triggerInvalid
                    && active != null
                    && handler.getCurrentClip() == active
                    && active.isHoldOnLastFrame()
                    && "falling".equals(type)
                    && !"falling".equals(activeType)
                    && !transitioningToWaterState;
            if (allowActiveToFinish) {
                desired = active;
            }
            if (preserveHoldOnLastFrameDuringFalling) {
                desired = active;
                type = activeType;
                if (clipEntry != null) {
                    entry = clipEntry;
                }
            }

            // The same eat or drink clip finished with no blend-out running while the item is
            // still in use; clearing the active clip makes it start again.
            boolean repeatConsumeWhileHolding = desired != null
                    && desired == active
                    && isConsumeType(type)
                    && !handler.isPlaying()
                    && !handler.isBlendOutActive();
            if (repeatConsumeWhileHolding) {
                active = null;
                ACTIVE_CLIPS.put(arm, null);
            }

            // Non-immediate requests wait until a running blend-out ends before starting, only
            // advancing the handler meanwhile.
            if (active == null && desired != null && !desiredState.immediate && handler.isBlendOutActive() && handler.getCurrentClip() != null) {
                handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
                ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                LAST_PLAYING.put(arm, handler.isPlaying());
                continue;
            }


            // Recorded on every tick that gets here, so getActiveEntry reflects this tick's choice
            // even when the clip is unchanged.
            ACTIVE_ENTRIES.put(arm, entry);
            if (entry != null) {
                if (entry.isJavaBlock != null) {
                    javaBlock = entry.isJavaBlock;
                }
                // Loop speed parameters follow the entry; no entry restores the defaults.
                handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
            } else {
                handler.resetLoopSpeedParams();
            }
            handler.setSwapTranslationYZ(false);
            handler.setJavaBlock(javaBlock);
            if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                SWIM_SUPPRESSION.put(arm, true);
            }

            // Called on every tick that gets here, because it records the epoch it sees as a side
            // effect.
            boolean restartVisualForcedUseItem = shouldRestartVisualForcedUseItem(arm, type, desired);
            if (restartVisualForcedUseItem) {
                active = null;
                ACTIVE_CLIPS.put(arm, null);
            }

            // A type change restarts playback even when the same clip object is desired.
            boolean typeChanged = !Objects.equals(activeType, type);
            if (desired != active || typeChanged) {
                // The outgoing entry's flags decide whether the old clip may blend out.
                PunchyTuningConfig.CustomAnimationEntry activeEntry = previousActiveEntry != null ? previousActiveEntry : CLIP_ENTRIES.get(arm);
                boolean desiredWaterState = entry != null
                        && (Boolean.TRUE.equals(entry.inside_water) || Boolean.TRUE.equals(entry.in_water));
                boolean activeWeatherState = activeEntry != null && activeEntry.weather_detection != null;
                // Moving from a weather-driven entry into a water entry cuts hard on both sides
                // and drops any keep-loop state.
                boolean forceImmediateWaterCut = desiredWaterState && activeWeatherState;
                if (forceImmediateWaterCut) {
                    KEEP_LOOP_ACTIVE_ENTRY.remove(arm);
                    KEEP_LOOP_ACTIVE_NAME.remove(arm);
                }
                boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                boolean forceCutToDesired = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                if (forceImmediateWaterCut) {
                    forceCutFromActive = true;
                    forceCutToDesired = true;
                }
                boolean hardCut = forceCutFromActive || forceCutToDesired;
                if (desired != null) {
                    // A hard cut resets the pose first, so the new clip does not blend from the
                    // old one.
                    if (hardCut && (handler.isPlaying() || handler.isBlendOutActive())) {
                        handler.resetImmediate();
                    }
                    handler.setActiveArm(null);
                    // Loop precedence: the request's override, else shouldLoop by type; an entry
                    // with keep_looping never loops its intro; an active keep-loop override always
                    // loops. E.g. "mining" loops, but not if its entry names a keep_looping clip.
                    boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride : shouldLoop(type);
                    if (entry != null && entry.keep_looping != null && !entry.keep_looping.isBlank()) {
                        loop = false;
                    }
                    if (keepLoopOverride != null) {
                        loop = true;
                    }
                    handler.setLooping(loop);
                    // Whether a clip is on the handler right now, which chooses between transition
                    // and blend-in durations.
                    boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
                    // Identity check against the idle clip resolved this tick.
                    boolean isIdleDesired = desired == idleClip;
                    float speedMultiplier = 1.0f;

                    boolean blendFromCurrentOrigin = shouldBlendFromCurrentOrigin(entry);
                    boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                    if (forceCutFromActive || forceCutToDesired) {
                        skipBlendIn = true;
                    }
                    // Idle blends from the current pose back to its origin when something played
                    // now or last tick and blend-in is not skipped, or blend_from_current_origin
                    // is set.
                    boolean useRebasedIdleBlend = isIdleDesired && (blendFromCurrentOrigin || !skipBlendIn) && (hasPrevious || wasPlaying);
                    if (skipBlendIn) {
                        handler.setBlendInDurationNext(0.0f);
                    }
                    // Immediate requests pick durations from hasPrevious and the previous type.
                    if (desiredState.immediate) {
                        if (hasPrevious) {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(isIdleDesired && "idle".equals(activeType)
                                        ? ITEM_IDLE_BLEND_SECONDS
                                        : ITEM_BLEND_TRANSITION_SECONDS);
                            }
                            if (isIdleDesired) {
                                if (skipBlendIn) {
                                    // Idle starts at idleTime so it continues in phase rather than
                                    // at zero.
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                } else if (useRebasedIdleBlend) {
                                    handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                    handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                                } else {
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                }
                            } else if (skipBlendIn) {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            } else if (blendFromCurrentOrigin) {
                                handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        } else {
                            // Nothing on the handler: instant start, except idle right after
                            // something was playing, which gets the 0.6 s idle blend.
                            if (!skipBlendIn) {
                                float blend = ITEM_BLEND_IN_SECONDS;
                                if (isIdleDesired && wasPlaying) {
                                    blend = ITEM_IDLE_BLEND_SECONDS;
                                }
                                handler.setBlendInDurationNext(blend);
                            }
                            if (isIdleDesired) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else if (blendFromCurrentOrigin && wasPlaying) {
                                handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        }
                    } else {
                        // Non-immediate path; blend is 0.4 s over a playing clip, 0 s from
                        // nothing, and 0.6 s for idle after idle or after a stop.
                        if (!skipBlendIn) {
                            float blend = hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS : ITEM_BLEND_IN_SECONDS;
                            if (hasPrevious && isIdleDesired && "idle".equals(activeType)) {
                                blend = ITEM_IDLE_BLEND_SECONDS;
                            } else if (!hasPrevious && isIdleDesired && wasPlaying) {
                                blend = ITEM_IDLE_BLEND_SECONDS;
                            }
                            handler.setBlendInDurationNext(blend);
                        }
                        if (isIdleDesired) {
                            if (skipBlendIn) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else if (useRebasedIdleBlend) {
                                handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            }
                        } else if (skipBlendIn) {
                            handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                        } else if (blendFromCurrentOrigin) {
                            handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                            handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), 0.0f);
                        } else {
                            handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                        }
                    }
                    // The movement action hook fires only when entering a non-idle type, not on
                    // every restart of the same type.
                    if (!isIdleDesired && (activeType == null || !activeType.equals(type))) {
                        MovementStateMachine.get().triggerActionAnimation(arm);
                    }
                    ACTIVE_TYPES.put(arm, type);
                    CLIP_ENTRIES.put(arm, entry);
                } else if (active != null) {
                    boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                    if (skipBlendOut) {
                        handler.resetImmediate();
                    } else {
                        handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                        handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                        handler.setLooping(false);
                        handler.stopImmediateWithBlendOut();
                    }
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                    CLIP_ENTRIES.remove(arm);
                }
                // Null when nothing is desired, so the next tick sees no active clip.
                ACTIVE_CLIPS.put(arm, desired);
            }
            // Idle is layered as a secondary clip whenever a non-idle primary is active.
            syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));
            PunchyTuningConfig.CustomAnimationEntry liveEntry = CLIP_ENTRIES.get(arm);
            String liveKeepName = liveEntry != null ? liveEntry.keep_looping : null;
            AnimationClip liveClip = ACTIVE_CLIPS.get(arm);
            // A playing keep_looping intro hands over early, within 0.3 s of its end. E.g. length
            // 1.2 and time 1.0 give remaining 0.2, so the loop clip starts at time 1.0.
            if (liveEntry != null && liveKeepName != null && !liveKeepName.isBlank()
                    && liveClip != null && handler.isPlaying() && handler.getCurrentClip() == liveClip
                    && !liveClip.isLoop() && !liveClip.isHoldOnLastFrame() && !handler.isForceLooping()
                    && isEndedClipForEntry(def, liveClip, liveEntry, arm)
                    && matchesWorldTriggersStable(liveEntry, client, arm)) {
                float remaining = Math.max(0.0f, liveClip.getLength() - handler.getCurrentTime());
                if (remaining <= 0.3f) {
                    if (startKeepLoopTransition(def, handler, arm, type, liveEntry, liveKeepName.trim(), handler.getCurrentTime())) {
                        handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
                        ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                        LAST_PLAYING.put(arm, handler.isPlaying());
                        continue;
                    }
                }
            }
            // Normal path: advance the handler one fixed step and let the particle system follow
            // its state.
            handler.tick(ITEM_BASE_DELTA_SECONDS, 1.0f);
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
            // The intro may have ended during this very step; if its entry has keep_looping and
            // still matches, the loop starts now instead of next tick.
            if (!handler.isPlaying()) {
                clipEntry = CLIP_ENTRIES.get(arm);
                String keepName = clipEntry != null ? clipEntry.keep_looping : null;
                if (keepName != null && !keepName.isBlank() && matchesWorldTriggersStable(clipEntry, client, arm)) {
                    AnimationClip introClip = resolveDesiredClip(def, clipEntry, arm, null);
                    AnimationClip endedClip = handler.getCurrentClip();
                    AnimationClip activeClip = ACTIVE_CLIPS.get(arm);
                    boolean introEnded = isEndedClipForEntry(def, endedClip, clipEntry, arm)
                            || (endedClip == null && introClip != null && activeClip == introClip);
                    // The stopped clip was not this entry's intro, so no loop is started.
                    if (!introEnded) {
                        ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
                        LAST_PLAYING.put(arm, handler.isPlaying());
                        continue;
                    }
                    // The result is not needed; on failure the arm simply stays stopped.
                    if (startKeepLoopTransition(def, handler, arm, type, clipEntry, keepName.trim(), handler.getCurrentTime())) {
                        // Keep playing keep_looping immediately after intro.
                    }
                }
            }
            LAST_PLAYING.put(arm, handler.isPlaying());
        }
    }

    /**
     * Requires tick to have created the arm's handler; the mirror flag is set right before
     * applying, so each arm renders with its own flag.
     */
    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        if (arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        PoseHandler handler = HANDLERS.get(arm);
        if (handler == null) {
            return;
        }
        boolean mirrorX = Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
        handler.setMirrorX(mirrorX);
        handler.applyTransformations(parts, partialTicks, true);
    }

    /**
     * Read during rendering; true only after this tick found a swim-disabling entry for the arm.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
    }

    /**
     * Mirrors the ANIM_MIRROR flag computed in tick.
     */
    public static boolean isAnimMirrorActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(ANIM_MIRROR.get(arm));
    }

    /** Returns the most recently applied animation entry for the given arm, or null. */
    public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(HumanoidArm arm) {
        if (arm == null) return null;
        return ACTIVE_ENTRIES.get(arm);
    }

    /**
     * Only the swim flag is supported; entries with an items list count only when the stack
     * matches that list.
     */
    private static boolean hasItemSuppression(BedrockItemDefinition def, ItemStack stack, boolean swim) {
        if (def == null || stack == null || stack.isEmpty()) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty()) {
                if (!BedrockItemSystem.matchesItemList(stack, entry.items)) {
                    continue;
                }
            }
            if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "itemId:cmd|name=hover|def=defId". E.g. a diamond sword with custom model data list
     * [7] named "Blade" and no definition gives "minecraft:diamond_sword:7|name=blade|def=null".
     */
    private static String getStackKey(ItemStack stack, BedrockItemDefinition def) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        int cmd = -1;
        // Custom model data is read as an Integer, or through a value() or getValue() method
        // returning an Integer or a list whose first element is an Integer; anything else, or any
        // failure, leaves -1.
        try {
            Object cmdObj = stack.get(DataComponents.CUSTOM_MODEL_DATA);
            if (cmdObj instanceof Integer intCmd) {
                cmd = intCmd;
            } else if (cmdObj != null) {
                try {
                    java.lang.reflect.Method m = cmdObj.getClass().getMethod("value");
                    Object v = m.invoke(cmdObj);
                    if (v instanceof Integer) {
                        cmd = (Integer) v;
                    } else if (v instanceof java.util.List<?> list && !list.isEmpty() && list.get(0) instanceof Integer) {
                        cmd = (Integer) list.get(0);
                    }
                } catch (Throwable ignored) {
                }
                if (cmd == -1) {
                    try {
                        java.lang.reflect.Method m = cmdObj.getClass().getMethod("getValue");
                        Object v = m.invoke(cmdObj);
                        if (v instanceof Integer) {
                            cmd = (Integer) v;
                        } else if (v instanceof java.util.List<?> list && !list.isEmpty() && list.get(0) instanceof Integer) {
                            cmd = (Integer) list.get(0);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            cmd = -1;
        }
        // The hover name is trimmed and lower-cased, so renaming an item changes the key and
        // resets the arm.
        String customName = "";
        try {
            net.minecraft.network.chat.Component hover = stack.getHoverName();
            if (hover != null) {
                String raw = hover.getString();
                customName = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
            customName = "";
        }
        String defKey = def != null && def.getId() != null ? def.getId().toString() : "null";
        return itemId + ":" + cmd + "|name=" + customName + "|def=" + defKey;
    }

    /**
     * Hard reset with no blend that clears the active clip, type and entry; keep-loop and
     * clip-entry maps are left for callers to clear.
     */
    private static void stopHandler(PoseHandler handler, HumanoidArm arm) {
        handler.setLooping(false);
        handler.resetImmediate();
        ACTIVE_CLIPS.put(arm, null);
        ACTIVE_TYPES.remove(arm);
        ACTIVE_ENTRIES.remove(arm);
    }

    /**
     * Sources are checked in fixed priority order, and the first match wins. Attack pulses and
     * one-shot forced types are consumed only when reached, so a higher source can leave them
     * pending.
     */
    private static ActionState resolveDesiredState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        if (client == null || client.player == null) {
            return ActionState.EMPTY;
        }
        ActionState forcedVisualUseItem = resolveVisualForcedUseItemState(client, arm, stack);
        if (forcedVisualUseItem != null) {
            return forcedVisualUseItem;
        }
        String consumeTypeFinishing = resolveConsumeTypeForArmDuringFinish(client, arm);
        if (consumeTypeFinishing != null) {
            return new ActionState(resolveTypeWithFallback(stack, consumeTypeFinishing), null, true);
        }
        if (consumeAttackPulseForArm(client, arm)) {
            return new ActionState(resolveTypeWithFallback(stack, "attack"), null, true);
        }
        String consumeType = resolveConsumeTypeForArm(client, arm);
        if (consumeType != null) {
            return new ActionState(resolveTypeWithFallback(stack, consumeType), null, true);
        }
        if (isChargeUseActiveForArm(client, arm)) {
            return new ActionState(resolveTypeWithFallback(stack, "useItem"), true, true);
        }
        ForcedAction forced = consumeForcedTypeForArm(client, arm);
        if (forced != null) {
            return new ActionState(resolveTypeWithFallback(stack, forced.type), null, forced.immediate);
        }
        PersistentAction persistent = getPersistentForArm(client, arm);
        if (persistent != null) {
            return new ActionState(resolveTypeWithFallback(stack, persistent.type), persistent.loopOverride, persistent.immediate);
        }
        return new ActionState(resolveTypeWithFallback(stack, "idle"), null, false);
    }

    /**
     * Applies only while the item is force-shown on this arm and the main pose handler plays a
     * use-style pose; the result never loops and plays immediately.
     */
    private static ActionState resolveVisualForcedUseItemState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        if (client == null || client.player == null || arm == null || stack == null || stack.isEmpty()) {
            return null;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return null;
        }
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        String poseName = poseClip.getName();
        if (poseName == null || poseName.isBlank()) {
            return null;
        }
        if (!isVisualUseItemPose(poseName)) {
            return null;
        }
        String resolved = resolveTypeWithFallback(stack, "useItem");
        if (resolved == null) {
            return null;
        }
        return new ActionState(resolved, Boolean.FALSE, true);
    }

    /**
     * Works on the normalized pose name, e.g. "Use_Flint" becomes "useflint", which starts with
     * "use" and matches.
     */
    private static boolean isVisualUseItemPose(String poseName) {
        String normalized = normalizeType(poseName);
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.contains("strikefire")) {
            return true;
        }
        if (normalized.contains("interact") || normalized.contains("interaction")) {
            return true;
        }
        return normalized.startsWith("use") || normalized.contains("flintsteel");
    }

    /**
     * Records the current epoch and reports true only the first time a higher epoch is seen for
     * the arm. E.g. stored 3, current 4 gives true and stores 4; the next tick gives false.
     */
    private static boolean shouldRestartVisualForcedUseItem(HumanoidArm arm, String type, AnimationClip desired) {
        if (arm == null || desired == null || !"useItem".equals(type)) {
            return false;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return false;
        }
        long currentEpoch = UseItemStateMachine.getVisualUseItemEpoch();
        if (currentEpoch <= 0L) {
            return false;
        }
        long lastEpoch = LAST_VISUAL_USE_ITEM_EPOCH.getOrDefault(arm, 0L);
        LAST_VISUAL_USE_ITEM_EPOCH.put(arm, currentEpoch);
        return currentEpoch > lastEpoch;
    }

    /**
     * Requires the use key to be held and the item in use to be in this arm's hand; only DRINK and
     * EAT animations map to a type.
     */
    private static String resolveConsumeTypeForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        if (!client.player.isUsingItem() || client.options == null || !client.options.keyUse.isDown()) {
            return null;
        }
        InteractionHand usedHand = client.player.getUsedItemHand();
        InteractionHand expected = resolveHand(client, arm);
        if (usedHand != expected) {
            return null;
        }
        ItemStack usingStack = client.player.getUseItem();
        if (usingStack == null || usingStack.isEmpty()) {
            return null;
        }
        net.minecraft.world.item.ItemUseAnimation useAnim = usingStack.getUseAnimation();
        if (useAnim == net.minecraft.world.item.ItemUseAnimation.DRINK) {
            return TYPE_USE_DRINK;
        }
        if (useAnim == net.minecraft.world.item.ItemUseAnimation.EAT) {
            return TYPE_USE_EAT;
        }
        return null;
    }

    /**
     * Active only while the consume state machine blocks equipping. Its forced type wins;
     * otherwise the main pose clip's name decides, provided the clip belongs to this arm or to no
     * arm.
     */
    private static String resolveConsumeTypeForArmDuringFinish(Minecraft client, HumanoidArm arm) {
        if (!ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return null;
        }
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        String forcedType = ConsumeStateMachine.getForcedConsumeTypeForArm(arm);
        if (forcedType != null) {
            return forcedType;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return null;
        }
        HumanoidArm clipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (clipArm != null && clipArm != arm) {
            return null;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "use_drink")) {
            return TYPE_USE_DRINK;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "use_eat")) {
            return TYPE_USE_EAT;
        }
        return null;
    }

    /**
     * Charged uses are bows, crossbows, tridents and spear stacks, held with the use key in this
     * arm's hand.
     */
    private static boolean isChargeUseActiveForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return false;
        }
        if (!client.player.isUsingItem() || client.options == null || !client.options.keyUse.isDown()) {
            return false;
        }
        InteractionHand usedHand = client.player.getUsedItemHand();
        InteractionHand expected = resolveHand(client, arm);
        if (usedHand != expected) {
            return false;
        }
        ItemStack usingStack = client.player.getUseItem();
        if (usingStack == null || usingStack.isEmpty()) {
            return false;
        }
        return usingStack.getItem() instanceof net.minecraft.world.item.BowItem
                || usingStack.getItem() instanceof net.minecraft.world.item.CrossbowItem
                || usingStack.getItem() instanceof net.minecraft.world.item.TridentItem
                || SpearStateMachine.isSpearStack(usingStack);
    }

    /**
     * Removing the entry consumes the request, so a one-shot type drives a single tick's decision.
     */
    private static ForcedAction consumeForcedTypeForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = resolveHand(client, arm);
        return FORCED_TYPES.remove(hand);
    }

    /**
     * The arm's own persistent action wins. Otherwise a force-shown arm borrows the source arm's
     * action while the main pose is inside a dual-handed segment.
     */
    private static PersistentAction getPersistentForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = resolveHand(client, arm);
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current != null) {
            return current;
        }
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        if (!PunchyAnimationManager.isItemForceShown(arm)) {
            return null;
        }
        HumanoidArm sourceArm = PunchyAnimationManager.getSourceArm();
        if (sourceArm == null || sourceArm == arm) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return null;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return null;
        }
        InteractionHand sourceHand = resolveHand(client, sourceArm);
        return PERSISTENT_ACTIONS.get(sourceHand);
    }

    /**
     * Returns true once per new epoch recorded for this arm's hand. E.g. seen 5, epoch 6 gives
     * true and stores 6; repeating epoch 6 gives false.
     */
    private static boolean consumeAttackPulseForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return false;
        }
        InteractionHand armHand = resolveHand(client, arm);
        InteractionHand attackHand = AttackActionTracker.peekLastRecordedHand();
        if (attackHand != armHand) {
            return false;
        }
        long epoch = AttackActionTracker.peekEpoch();
        long seen = LAST_ATTACK_TRIGGER_EPOCH.getOrDefault(arm, 0L);
        if (epoch <= seen) {
            return false;
        }
        LAST_ATTACK_TRIGGER_EPOCH.put(arm, epoch);
        return true;
    }

    /**
     * A forced consume stack overrides the hand; the off hand uses the visual off-hand stack, and
     * the render resolver gets the final say.
     */
    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        ItemStack forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.isEmpty()) {
            return forcedConsumeStack;
        }
        if (client == null || client.player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        net.minecraft.world.InteractionHand hand;
        if (arm == HumanoidArm.RIGHT) {
            hand = mainRight ? net.minecraft.world.InteractionHand.MAIN_HAND : net.minecraft.world.InteractionHand.OFF_HAND;
        } else {
            hand = mainRight ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND;
        }
        ItemStack baseStack;
        if (hand == net.minecraft.world.InteractionHand.OFF_HAND) {
            baseStack = HandEquipStateMachine.getVisualOffhandStack(client.player);
        } else {
            baseStack = client.player.getMainHandItem();
        }
        return PunchyAnimationManager.resolveRenderStack(client.player, arm, baseStack);
    }

    /**
     * Precondition: client.player is not null. E.g. a player whose main arm is LEFT maps the RIGHT
     * arm to OFF_HAND.
     */
    private static net.minecraft.world.InteractionHand resolveHand(Minecraft client, HumanoidArm arm) {
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? net.minecraft.world.InteractionHand.MAIN_HAND : net.minecraft.world.InteractionHand.OFF_HAND;
        }
        return mainRight ? net.minecraft.world.InteractionHand.OFF_HAND : net.minecraft.world.InteractionHand.MAIN_HAND;
    }

    /**
     * Convenience form that first resolves the entry for the type and then its clip, with no
     * override.
     */
    private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, ItemStack stack, String type, Minecraft client, HumanoidArm arm) {
        if (def == null || type == null || type.isBlank()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(def, stack, type, client, arm);
        return resolveDesiredClip(def, entry, arm, null);
    }

    /**
     * Order: override name sided then plain, then entry name sided then plain. E.g. left arm with
     * animation "swing" tries "swing_left", then "swing". A sided override is tried only if the
     * plain override exists.
     */
    private static AnimationClip resolveDesiredClip(BedrockItemDefinition def, PunchyTuningConfig.CustomAnimationEntry entry, HumanoidArm arm, String overrideName) {
        if (def == null) {
            return null;
        }
        if (overrideName != null && !overrideName.isBlank()) {
            AnimationClip overrideClip = resolveClipByName(def, overrideName.trim());
            if (overrideClip != null) {
                if (arm != null) {
                    String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
                    AnimationClip sided = resolveClipByName(def, overrideName.trim() + suffix);
                    if (sided != null) {
                        return sided;
                    }
                }
                return overrideClip;
            }
        }
        String name = resolveEntryName(entry);
        if (name == null || name.isBlank()) {
            return null;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, name + suffix);
            if (sided != null) {
                return sided;
            }
        }
        return resolveClipByName(def, name);
    }

    /**
     * Tries the bare name, then the name qualified with the definition's namespace, e.g. "swing",
     * then "ns:swing".
     */
    private static AnimationClip resolveClipByName(BedrockItemDefinition def, String name) {
        if (def == null || name == null || name.isBlank()) {
            return null;
        }
        AnimationClip clip = def.getAnimations().get(name);
        if (clip != null) {
            return clip;
        }
        return def.getAnimations().get(def.getId().getNamespace() + ":" + name);
    }

    /**
     * Side-specific variant first, then the plain name; unlike resolveDesiredClip, the plain clip
     * need not exist for the sided one to be used.
     */
    private static AnimationClip resolveKeepLoopClip(BedrockItemDefinition def, String name, HumanoidArm arm) {
        if (def == null || name == null || name.isBlank()) {
            return null;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, name + suffix);
            if (sided != null) {
                return sided;
            }
        }
        return resolveClipByName(def, name);
    }

    /**
     * Compares by identity with the entry's base clip, then with its sided clip when an arm is
     * given; a null entry name gives false.
     */
    private static boolean isEndedClipForEntry(BedrockItemDefinition def, AnimationClip ended,
                                               PunchyTuningConfig.CustomAnimationEntry entry, HumanoidArm arm) {
        if (def == null || ended == null || entry == null) {
            return false;
        }
        String baseName = resolveEntryName(entry);
        if (baseName == null || baseName.isBlank()) {
            return false;
        }
        AnimationClip base = resolveClipByName(def, baseName);
        if (base != null && ended == base) {
            return true;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            AnimationClip sided = resolveClipByName(def, baseName + suffix);
            return ended == sided;
        }
        return false;
    }

    /**
     * Returns false and changes nothing if the loop clip cannot be found. On success the handler
     * loops it from keepStartTime and the active and keep-loop maps are updated, while
     * CLIP_ENTRIES keeps the intro entry so later ticks still recognize it.
     */
    private static boolean startKeepLoopTransition(BedrockItemDefinition def, PoseHandler handler, HumanoidArm arm,
                                                   String type, PunchyTuningConfig.CustomAnimationEntry clipEntry,
                                                   String keepName, float keepStartTime) {
        if (def == null || handler == null || clipEntry == null || keepName == null || keepName.isBlank()) {
            return false;
        }
        AnimationClip keepClip = resolveKeepLoopClip(def, keepName, arm);
        if (keepClip == null) {
            return false;
        }

        boolean skipBlendIn = Boolean.TRUE.equals(clipEntry.skip_blend_in);
        boolean blendFromCurrentOrigin = shouldBlendFromCurrentOrigin(clipEntry);
        // With nothing playing there is nothing to blend from, so the clip starts directly.
        boolean noActiveClipNow = !handler.isPlaying() || handler.getCurrentClip() == null;

        handler.setLooping(true);
        if (skipBlendIn || noActiveClipNow) {
            handler.playAtTime(keepClip, 1.0f, true, false, keepStartTime);
        } else {
            handler.setBlendInDurationNext(ITEM_KEEP_LOOP_BLEND_SECONDS);
            if (blendFromCurrentOrigin) {
                handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                handler.playAtTimeRebasedFromCurrentReturnToOrigin(keepClip, 1.0f, false, keepStartTime);
            } else {
                handler.playAtTime(keepClip, 1.0f, true, false, keepStartTime);
            }
        }

        ACTIVE_CLIPS.put(arm, keepClip);
        ACTIVE_TYPES.put(arm, type);
        KEEP_LOOP_ACTIVE_ENTRY.put(arm, clipEntry);
        KEEP_LOOP_ACTIVE_NAME.put(arm, keepName);
        return true;
    }

    /**
     * Filters by normalized type, item list and stable triggers, then prefers any entry with
     * triggers by highest specificity. Ties keep the earlier entry, because the comparison is
     * strict. Triggerless entries all score 0, so the first one is the fallback.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(BedrockItemDefinition def, ItemStack stack, String type, Minecraft client, HumanoidArm arm) {
        if (def == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String normalized = normalizeType(type);
        PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
        int bestTriggeredScore = -1;
        PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
        int bestFallbackScore = -1;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!matchesRequestedType(normalized, normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty()) {
                if (!BedrockItemSystem.matchesItemList(stack, entry.items)) {
                    continue;
                }
            }
            // Trigger checks update the per-arm grace counters, so every evaluation, including
            // those for non-chosen entries, advances them.
            if (!matchesWorldTriggersStable(entry, client, arm)) {
                continue;
            }
            int score = triggerSpecificityScore(entry);
            if (score > 0) {
                if (score > bestTriggeredScore) {
                    bestTriggeredScore = score;
                    bestTriggered = entry;
                }
            } else if (score > bestFallbackScore) {
                bestFallbackScore = score;
                bestFallback = entry;
            }
        }
        return bestTriggered != null ? bestTriggered : bestFallback;
    }

    /**
     * Clip name precedence is animation, then name, then var_1, each trimmed; a blank value falls
     * through to the next.
     */
    private static String resolveEntryName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    /**
     * Resets to zero when the idle clip changes, takes the live time when the handler plays idle
     * as primary or secondary, and otherwise advances its own clock.
     */
    private static float updateIdleTime(HumanoidArm arm, PoseHandler handler, AnimationClip idleClip, float baseDeltaSeconds) {
        if (idleClip == null) {
            IDLE_CLIPS.remove(arm);
            IDLE_TIMES.remove(arm);
            return 0.0f;
        }
        AnimationClip previous = IDLE_CLIPS.put(arm, idleClip);
        Float stored = IDLE_TIMES.get(arm);
        float idleTime = stored == null ? 0.0f : stored.floatValue();
        if (previous != idleClip) {
            idleTime = 0.0f;
        }
        if (handler != null && handler.isPlaying() && handler.getCurrentClip() == idleClip) {
            idleTime = handler.getCurrentTime();
        } else if (handler != null && handler.getSecondaryClip() == idleClip) {
            idleTime = handler.getSecondaryTime();
        } else {
            float delta = baseDeltaSeconds;
            idleTime = advanceLoopTime(idleClip, idleTime, delta);
        }
        IDLE_TIMES.put(arm, idleTime);
        return idleTime;
    }

    /**
     * The overlay exists only while a non-idle primary is active; it is attached at idleTime once
     * and then left to run.
     */
    private static void syncIdleOverlay(PoseHandler handler, HumanoidArm arm, AnimationClip idleClip, float idleTime, AnimationClip primaryClip) {
        if (handler == null) {
            return;
        }
        if (idleClip == null || primaryClip == null || primaryClip == idleClip) {
            if (handler.getSecondaryClip() != null) {
                handler.clearSecondaryClip();
            }
            return;
        }
        if (handler.getSecondaryClip() != idleClip) {
            handler.setSecondaryClipAtTime(idleClip, arm, 1.0f, idleTime);
        }
    }

    /**
     * Looping clips wrap, non-looping clamp. E.g. length 2.0, time 1.98, delta 0.05 gives 0.03
     * when looping and 2.0 otherwise; length 0 or less gives 0.
     */
    private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next = next % length;
            if (next < 0.0f) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Only these three exact, case-sensitive types loop by default.
     */
    private static boolean shouldLoop(String type) {
        if (type == null) {
            return false;
        }
        return "mining".equals(type) || "useItem".equals(type) || "idle".equals(type);
    }

    private static boolean isConsumeType(String type) {
        return TYPE_USE_DRINK.equals(type) || TYPE_USE_EAT.equals(type);
    }

    private static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin);
    }

    /**
     * Returns the type unchanged; the stack argument is not read.
     */
    private static String resolveTypeWithFallback(ItemStack stack, String type) {
        return type;
    }

    /**
     * An incoming request replaces the pending one when its priority is equal or higher. E.g.
     * pending attack (100) and incoming inspect (80) keep attack; a second attack replaces the
     * first.
     */
    private static void putForcedType(InteractionHand hand, String type, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        ForcedAction incoming = new ForcedAction(type, immediate);
        ForcedAction current = FORCED_TYPES.get(hand);
        if (current == null) {
            FORCED_TYPES.put(hand, incoming);
            return;
        }
        int currentPriority = forcedTypePriority(current.type);
        int incomingPriority = forcedTypePriority(incoming.type);
        if (incomingPriority > currentPriority) {
            FORCED_TYPES.put(hand, incoming);
        } else if (incomingPriority == currentPriority) {
            FORCED_TYPES.put(hand, incoming);
        }
    }

    /**
     * Names are normalized first, so "use_item" and "useItem" both rank 45; unknown types rank 40,
     * above consume and below useItem.
     */
    private static int forcedTypePriority(String type) {
        String normalized = normalizeType(type);
        if ("attack".equals(normalized)) {
            return 100;
        }
        if ("triggerable".equals(normalized)) {
            return 90;
        }
        if ("inspect".equals(normalized)) {
            return 80;
        }
        if ("handout".equals(normalized)) {
            return 60;
        }
        if ("handin".equals(normalized)) {
            return 55;
        }
        if ("mining".equals(normalized)) {
            return 50;
        }
        if ("useitem".equals(normalized)) {
            return 45;
        }
        if ("usedrink".equals(normalized) || "useeat".equals(normalized)) {
            return 44;
        }
        if ("idle".equals(normalized)) {
            return 0;
        }
        return 40;
    }

    /**
     * E.g. " Use_Item " becomes "useitem"; null becomes the empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Both arguments are already normalized; besides exact equality, an idle request also accepts
     * entries typed as in-water.
     */
    private static boolean matchesRequestedType(String requestedType, String entryType) {
        if (requestedType == null || entryType == null) {
            return false;
        }
        if (requestedType.equals(entryType)) {
            return true;
        }
        return "idle".equals(requestedType) && "inwater".equals(entryType);
    }

    /**
     * Water flags weigh most. E.g. inside_water plus weather_detection scores 4 and beats in_water
     * alone at 2; no triggers scores 0.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.in_water != null) {
            score += 2;
        }
        if (entry.inside_water != null) {
            score += 3;
        }
        if (entry.block_detection != null) {
            score+= 1;
        }
        if (entry.weather_detection != null) {
            score += 1;
        }
        if (entry.time_detection != null) {
            score += 1;
        }
        if (entry.biome_detection != null) {
            score += 1;
        }
        return score;
    }

    /**
     * An entry with no triggers always matches; with any trigger, a missing player or level fails
     * it. Each set trigger must hold.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, HumanoidArm arm) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null && entry.inside_water == null
                && entry.block_detection == null
                && entry.weather_detection == null && entry.time_detection == null
                && entry.biome_detection == null) {
            return true;
        }
        if (client == null || client.player == null) {
            return false;
        }
        LocalPlayer player = client.player;
        Level level = client.level;
        if (level == null) {
            return false;
        }
        String normalizedType = normalizeType(entry.type);
        // An in-water typed entry without an explicit in_water flag still requires water contact.
        if ("inwater".equals(normalizedType)) {
            if (entry.in_water == null) {
                if (!isInWaterContact(level, player)) {
                    return false;
                }
            }
        }
        if (entry.in_water != null) {
            boolean inWater = isInWaterContact(level, player);
            if (entry.in_water != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.isEyeInFluid(FluidTags.WATER);
            // Only a true inside_water requirement gets grace; each failed evaluation uses up one
            // of the 4 counts.
            if (Boolean.TRUE.equals(entry.inside_water) && arm != null) {
                int grace = INSIDE_WATER_GRACE_TICKS.getOrDefault(arm, 0);
                if (inside) {
                    grace = INSIDE_WATER_FALSE_GRACE_TICKS;
                } else if (grace > 0) {
                    grace--;
                    inside = true;
                }
                INSIDE_WATER_GRACE_TICKS.put(arm, grace);
            }
            if (entry.inside_water != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level, player, arm)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, level)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, level, player.blockPosition())) {
            return false;
        }
        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, level, player.blockPosition())) {
            return false;
        }
        return true;
    }

    /**
     * Weather entries return the raw result because rain has its own grace; keep_looping entries
     * get a 6-evaluation grace, refilled on each match.
     */
    private static boolean matchesWorldTriggersStable(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, HumanoidArm arm) {
        boolean matched = matchesWorldTriggers(entry, client, arm);
        if (entry != null && entry.weather_detection != null) {
            return matched;
        }
        if (arm != null && entry != null && entry.keep_looping != null && !entry.keep_looping.isBlank()) {
            int grace = KEEP_LOOP_FALSE_GRACE_TICKS_MAP.getOrDefault(arm, 0);
            if (matched) {
                KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, KEEP_LOOP_FALSE_GRACE_TICKS);
                return true;
            }
            if (grace > 0) {
                KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, grace - 1);
                return true;
            }
            KEEP_LOOP_FALSE_GRACE_TICKS_MAP.put(arm, 0);
            return false;
        }
        return matched;
    }

    /**
     * Beyond the player's own water checks, samples 27 points: three heights times a 3x3 grid
     * offset by 0.3 blocks, so standing next to water counts.
     */
    private static boolean isInWaterContact(Level level, Player player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.isInWater() || player.isEyeInFluid(FluidTags.WATER)) {
            return true;
        }
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        double[] ys = new double[]{y + 0.05, y + 0.6, y + 1.1};
        double[] xs = new double[]{x, x - 0.3, x + 0.3};
        double[] zs = new double[]{z, z - 0.3, z + 0.3};
        for (double sampleY : ys) {
            for (double sampleX : xs) {
                for (double sampleZ : zs) {
                    BlockPos pos = BlockPos.containing(sampleX, sampleY, sampleZ);
                    if (level.getFluidState(pos).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, Level level, Player player, HumanoidArm arm) {
        if (weather == null || level == null) {
            return true;
        }
        boolean isRainingAt = level.isRaining();
        boolean isThundering = level.isThundering();
        if (player != null) {
            // Rain is checked one block above the feet and the block above that; a global raining
            // flag also counts as raining here.
            BlockPos pos = BlockPos.containing(player.getX(), player.getY() + 1.0, player.getZ());
            isRainingAt = level.isRaining() || level.isRainingAt(pos) || level.isRainingAt(pos.above());
            // Thunder counts only where it is also raining for the player.
            isThundering = level.isThundering() && isRainingAt;
        }
        if (weather.raining != null) {
            boolean desired = weather.raining;
            boolean effectiveRaining = isRainingAt;
            // Only a raining=true requirement gets grace; after rain stops, each evaluation uses
            // one of the 100 counts.
            if (desired && arm != null) {
                int grace = RAIN_GRACE_TICKS.getOrDefault(arm, 0);
                if (isRainingAt) {
                    grace = RAIN_FALSE_GRACE_TICKS;
                } else if (grace > 0) {
                    grace--;
                    effectiveRaining = true;
                }
                RAIN_GRACE_TICKS.put(arm, grace);
            }
            if (desired != effectiveRaining) {
                return false;
            }
        }
        if (weather.thundering != null && weather.thundering != isThundering) {
            return false;
        }
        // Clear means neither raining nor thundering as computed above.
        if (weather.clear != null) {
            boolean clear = !isRainingAt && !isThundering;
            if (weather.clear != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * A range of two or more values overrides min and max, and a negative bound means unset. A min
     * above max wraps past midnight, e.g. 13000 to 1000 matches 20000 and 500 but not 6000.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, Level level) {
        if (time == null || level == null) {
            return true;
        }
        int min = -1;
        int max = -1;
        if (time.min != null) {
            min = time.min;
        }
        if (time.max != null) {
            max = time.max;
        }
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        // Day time is the overworld clock reduced to one 24000-tick day.
        int dayTime = (int) (level.getOverworldClockTime() % 24000L);
        if (min < 0) {
            return dayTime <= max;
        }
        if (max < 0) {
            return dayTime >= min;
        }
        if (min <= max) {
            return dayTime >= min && dayTime <= max;
        }
        return dayTime >= min || dayTime <= max;
    }

    /**
     * Checks a cube of side 2r+1 around the offset center, e.g. radius 1 checks 27 blocks; it
     * returns on the first match, and a missing or empty target list matches.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, Level level, BlockPos origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = block.blocks;
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = java.util.List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        // A negative radius is treated as 0, checking only the center block.
        int radius = block.radius == null ? 0 : Math.max(0, block.radius);
        int offX = block.offsetX == null ? 0 : block.offsetX;
        int offY = block.offsetY == null ? 0 : block.offsetY;
        int offZ = block.offsetZ == null ? 0 : block.offsetZ;
        BlockPos center = origin.offset(offX, offY, offZ);
        if (radius == 0) {
            return matchesBlockList(level.getBlockState(center), targets);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (matchesBlockList(level.getBlockState(cursor), targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same cube search as blocks, but testing the biome at each position.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, Level level, BlockPos origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = java.util.List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = biome.radius == null ? 0 : Math.max(0, biome.radius);
        int offX = biome.offsetX == null ? 0 : biome.offsetX;
        int offY = biome.offsetY == null ? 0 : biome.offsetY;
        int offZ = biome.offsetZ == null ? 0 : biome.offsetZ;
        BlockPos center = origin.offset(offX, offY, offZ);
        if (radius == 0) {
            return matchesBiomeList(level, center, targets);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (matchesBiomeList(level, cursor, targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries starting with "#" are biome tags; others are exact biome ids. Blank or unparsable
     * entries are skipped.
     */
    private static boolean matchesBiomeList(Level level, BlockPos pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Holder<Biome> holder = level.getBiome(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    TagKey<Biome> tag = TagKey.create(Registries.BIOME, tagId);
                    if (holder.is(tag)) {
                        return true;
                    }
                }
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed == null) {
                continue;
            }
            net.minecraft.resources.ResourceKey<Biome> key = net.minecraft.resources.ResourceKey.create(Registries.BIOME, parsed);
            if (holder.is(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain ids are compared as full strings after parsing, so "stone" matches "minecraft:stone"
     * through the default namespace; "#" entries test block tags.
     */
    private static boolean matchesBlockList(net.minecraft.world.level.block.state.BlockState state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String current = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag =
                            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, tagId);
                    if (state.is(tag)) {
                        return true;
                    }
                }
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed == null) {
                continue;
            }
            if (current != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }
}
