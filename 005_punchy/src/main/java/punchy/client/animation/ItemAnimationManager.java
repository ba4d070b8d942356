/*
 * Runs item animation for each arm on every client tick. It picks an action type for the arm,
 * resolves that type to a clip from the held item's custom animation entries or a type fallback,
 * and tells the arm's PoseHandler how to start, blend into or stop that clip. The type comes from
 * a one-shot forced type, else a persistent type, else idle. Callers post forced and persistent
 * requests per hand through the public setters, which also pass them on to
 * BedrockItemAnimationManager; tick maps each arm to a hand and reads them. All state sits in
 * static enum maps, so applyToParts and the isX queries only see what the most recent tick left
 * behind. Entries are filtered by type, item list and world triggers (water, weather, time of day,
 * nearby blocks, biome), and the entry with the most triggers wins.
 */
package punchy.client.animation;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.render.ToolTuning;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Holds only static state and methods; the private constructor stops instances being made.
 */
public final class ItemAnimationManager {
    /**
     * One PoseHandler per arm, created lazily by tick through computeIfAbsent and never removed,
     * so applyToParts does nothing for an arm until tick has run once.
     */
    private static final EnumMap<HumanoidArm, PoseHandler> HANDLERS = new EnumMap<>(HumanoidArm.class);
    /**
     * Clip that tick last started for each arm. It is compared by identity with the newly desired
     * clip to decide whether to switch, and it is set to null on stop rather than removed.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> ACTIVE_CLIPS = new EnumMap<>(HumanoidArm.class);
    /**
     * Action type of the active clip, read by isTypeActive and used to decide whether a change of
     * type should trigger the movement state machine's action animation.
     */
    private static final EnumMap<HumanoidArm, String> ACTIVE_TYPES = new EnumMap<>(HumanoidArm.class);
    /**
     * Config entry that produced the active clip; its skip_blend_out flag decides whether the next
     * switch or stop cuts instantly.
     */
    private static final EnumMap<HumanoidArm, PunchyTuningConfig.CustomAnimationEntry> ACTIVE_ENTRIES = new EnumMap<>(HumanoidArm.class);
    /**
     * Reset to false for each arm at the start of every tick, then set true when a matching entry
     * disables the swim animation.
     */
    private static final EnumMap<HumanoidArm, Boolean> SWIM_SUPPRESSION = new EnumMap<>(HumanoidArm.class);
    /**
     * Idle clip and its playhead per arm; the time keeps advancing while another clip plays, so
     * idle can resume in phase.
     */
    private static final EnumMap<HumanoidArm, AnimationClip> IDLE_CLIPS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Float> IDLE_TIMES = new EnumMap<>(HumanoidArm.class);
    /**
     * One-shot requests per hand; tick removes each one when it reads it, so a request affects a
     * single tick's choice.
     */
    private static final EnumMap<InteractionHand, ForcedAction> FORCED_TYPES = new EnumMap<>(InteractionHand.class);
    /**
     * Requests that stay in force until clearPersistentType or clearAllPersistentTypes removes
     * them.
     */
    private static final EnumMap<InteractionHand, PersistentAction> PERSISTENT_ACTIONS = new EnumMap<>(InteractionHand.class);
    /**
     * Blend-in used when nothing was playing before; zero means the first clip starts at full
     * weight.
     */
    private static final float ITEM_BLEND_IN_SECONDS = 0.0F;
    /**
     * Blend-in used when switching from a clip that is still playing.
     */
    private static final float ITEM_BLEND_TRANSITION_SECONDS = 0.40F;
    private static final float ITEM_BLEND_OUT_SECONDS = 3.0F;
    private static final float ITEM_BLEND_OUT_SLOW = 3.6F;
    /**
     * One game tick at 20 ticks per second, 0.05 seconds; tick always advances handlers by this
     * fixed step times the global speed.
     */
    private static final float ITEM_BASE_DELTA_SECONDS = 1.0F / 20.0F;

    private ItemAnimationManager() {
    }

    /**
     * Queues a non-immediate one-shot type for the hand.
     */
    public static void forceTypeOnce(InteractionHand hand, String type) {
        forceTypeOnce(hand, type, false);
    }

    /**
     * A null hand queues the type for both hands. A null or blank type is ignored, and a new
     * request replaces any unconsumed one for the same hand.
     */
    public static void forceTypeOnce(InteractionHand hand, String type, boolean immediate) {
        if (type == null || type.isBlank()) {
            return;
        }
        if (hand == null) {
            FORCED_TYPES.put(InteractionHand.MAIN_HAND, new ForcedAction(type, immediate));
            FORCED_TYPES.put(InteractionHand.OFF_HAND, new ForcedAction(type, immediate));
            BedrockItemAnimationManager.forceTypeOnce(InteractionHand.MAIN_HAND, type, immediate);
            BedrockItemAnimationManager.forceTypeOnce(InteractionHand.OFF_HAND, type, immediate);
            return;
        }
        FORCED_TYPES.put(hand, new ForcedAction(type, immediate));
        BedrockItemAnimationManager.forceTypeOnce(hand, type, immediate);
    }

    public static void setPersistentType(InteractionHand hand, String type, Boolean loopOverride) {
        setPersistentType(hand, type, loopOverride, false);
    }

    /**
     * Replaces any earlier persistent action for the hand. A null loopOverride lets shouldLoop
     * decide looping from the type.
     */
    public static void setPersistentType(InteractionHand hand, String type, Boolean loopOverride, boolean immediate) {
        if (hand == null || type == null || type.isBlank()) {
            return;
        }
        PERSISTENT_ACTIONS.put(hand, new PersistentAction(type, loopOverride, immediate));
        BedrockItemAnimationManager.setPersistentType(hand, type, loopOverride, immediate);
    }

    /**
     * Clears only when the given type is null or blank, which acts as a wildcard, or when it
     * equals the stored type. A mismatched type leaves the action in place, and the Bedrock side
     * is told only when a local action existed.
     */
    public static void clearPersistentType(InteractionHand hand, String type) {
        if (hand == null) {
            return;
        }
        PersistentAction current = PERSISTENT_ACTIONS.get(hand);
        if (current == null) {
            return;
        }
        if (type == null || type.isBlank() || type.equals(current.type)) {
            PERSISTENT_ACTIONS.remove(hand);
            BedrockItemAnimationManager.clearPersistentType(hand, type);
        }
    }

    public static void clearAllPersistentTypes() {
        PERSISTENT_ACTIONS.clear();
        BedrockItemAnimationManager.clearAllPersistentTypes();
    }

    /**
     * Returns true only while a handler is still playing. A finished non-looping clip whose type
     * is still recorded in ACTIVE_TYPES counts as inactive.
     */
    public static boolean isTypeActive(String type) {
        if (type == null || type.isBlank()) {
            return false;
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            String activeType = ACTIVE_TYPES.get(arm);
            if (type.equals(activeType)) {
                PoseHandler handler = HANDLERS.get(arm);
                if (handler != null && handler.isPlaying()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks both the primary clip and the idle overlay held as the handler's secondary clip, each
     * at its own playhead.
     */
    public static boolean isAnyDualHandedActive() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            PoseHandler handler = HANDLERS.get(arm);
            if (handler == null) {
                continue;
            }
            if (handler.isPlaying() && handler.isCurrentDualHandedActive()) {
                return true;
            }
            AnimationClip secondary = handler.getSecondaryClip();
            if (secondary != null && PunchyAnimationManager.isDualHandedActive(secondary, handler.getSecondaryTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per arm, in order: resolve stack and hand, handle the blacklist, pick the desired type and
     * clip, keep the idle clock running, apply the entry's flags, then start, switch or stop
     * playback before ticking the handler. Returns early when there is no player, leaving all
     * state unchanged.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        float speed = PunchyAnimationManager.ANIMATION_SPEED;
        for (HumanoidArm arm : HumanoidArm.values()) {
            SWIM_SUPPRESSION.put(arm, false);
            PoseHandler handler = HANDLERS.computeIfAbsent(arm, key -> new PoseHandler());
            // Always true here; it is passed to the handler on every tick.
            boolean swapTranslationYZ = true;
            boolean javaBlock = false;

            ItemStack stack = resolveStack(client, arm);
            // Forced and persistent requests are keyed by hand, so each arm's hand depends on
            // which arm the player has set as main.
            InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
            // A blacklisted hand drops its requests and idle clock and blends out whatever was
            // playing. The continue skips handler.tick, so this arm's handler is not advanced
            // while the hand stays blacklisted.
            if (PunchyConfig.isHandBlacklisted(client.player, hand)) {
                FORCED_TYPES.remove(hand);
                PERSISTENT_ACTIONS.remove(hand);
                IDLE_CLIPS.remove(arm);
                IDLE_TIMES.remove(arm);
                if (handler.isPlaying()) {
                logPlaybackOnce(arm, stack, ACTIVE_TYPES.get(arm), ACTIVE_CLIPS.get(arm), ACTIVE_ENTRIES.get(arm), null, false, false, "blacklist_stop");
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                }
                ACTIVE_CLIPS.put(arm, null);
                ACTIVE_TYPES.remove(arm);
                ACTIVE_ENTRIES.remove(arm);
                ModelPartsParticleSystem.resetArm(arm);
                continue;
            }
            // Any entry matching the item can switch on swim suppression, whatever its type; the
            // selected entry can switch it on as well, further down.
            if (hasItemSuppression(stack, true)) {
                SWIM_SUPPRESSION.put(arm, true);
            }

            ActionState desiredState = resolveDesiredState(client, arm, stack);
            String type = desiredState.type;
            AnimationClip desired = resolveDesiredClip(client, arm, stack, type);
            // Resolved every tick, even when idle is not the desired type, so the idle clock and
            // overlay always have a clip to follow.
            AnimationClip idleClip = resolveDesiredClip(client, arm, stack, "idle");
            // Must run before any play call below, because idle starts are seeded with this time
            // to stay in phase.
            float idleTime = updateIdleTime(arm, handler, idleClip, ITEM_BASE_DELTA_SECONDS, speed);
            PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, type, client, arm);
            if (entry != null && entry.isJavaBlock != null) {
                javaBlock = entry.isJavaBlock;
            }
            if (entry != null) {
                handler.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
            } else {
                handler.resetLoopSpeedParams();
            }
            if (entry != null && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                SWIM_SUPPRESSION.put(arm, true);
            }
            handler.setSwapTranslationYZ(swapTranslationYZ);
            handler.setJavaBlock(javaBlock);
            AnimationClip active = ACTIVE_CLIPS.get(arm);
            String activeType = ACTIVE_TYPES.get(arm);
            // Lets a one-shot clip play out instead of being cut when the request falls back to
            // idle or to no clip. For example, a non-looping swing playing when the request drops
            // to idle is kept as desired until the handler stops playing, and idle starts on a
            // later tick. Looping, hold-on-last-frame, force-looped and falling clips are not
            // protected.
            boolean allowActiveToFinish = active != null
                    && handler.isPlaying()
                    && handler.getCurrentClip() == active
                    && !active.isLoop()
                    && !active.isHoldOnLastFrame()
                    && !handler.isForceLooping()
                    && (desired == null || "idle".equals(type))
                    && !"falling".equals(activeType);
            if (allowActiveToFinish) {
                desired = active;
            }

            // While the clip is in its suppressed span, playback blends out slowly and the arm
            // skips its handler tick for this frame. Fishing rods are exempt. ACTIVE_ENTRIES is
            // kept, so its skip_blend_out still applies on the next switch.
            if (!stack.is(Items.FISHING_ROD) && shouldSuppressMeshAnimation(desired)) {
                if (active != null) {
                    logPlaybackOnce(arm, stack, activeType, active, ACTIVE_ENTRIES.get(arm), null, false, false, "mesh_suppressed");
                    handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_CLIPS.put(arm, null);
                    ACTIVE_TYPES.remove(arm);
                }
                ModelPartsParticleSystem.clearArmAnimationState(arm);
                continue;
            }
            // Identity comparison: re-requesting the same clip object leaves playback untouched,
            // and only a different clip or null starts a transition.
            if (desired != active) {
                PunchyTuningConfig.CustomAnimationEntry activeEntry = ACTIVE_ENTRIES.get(arm);
                // When the outgoing entry asks to skip blend-out, the incoming clip is also cut in
                // with no blend and no rebased idle blend.
                boolean forceCutFromActive = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                if (desired != null) {
                    handler.setActiveArm(null);
                    // An explicit loop override from a persistent action wins over the type-based
                    // rule.
                    boolean loop = desiredState.loopOverride != null ? desiredState.loopOverride.booleanValue() : shouldLoop(desired, type);
                    handler.setLooping(loop);
                    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired);
                    // Captured before any play call, since starting the new clip changes what the
                    // handler reports as current.
                    boolean hasPrevious = handler.isPlaying() && handler.getCurrentClip() != null;
                    // Identity with the resolved idle clip, not the type string, decides whether
                    // idle-phase starts are used.
                    boolean isIdleDesired = desired == idleClip;
                    boolean skipBlendIn = entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
                    // Rebased idle blending applies only when returning to idle from something
                    // still visible, either a playing clip or a blend-out in progress.
                    boolean useRebasedIdleBlend = isIdleDesired
                            && !skipBlendIn
                            && (hasPrevious || handler.isBlendOutActive());
                    if (forceCutFromActive) {
                        skipBlendIn = true;
                        useRebasedIdleBlend = false;
                    }
                    if (skipBlendIn) {
                        handler.setBlendInDurationNext(0.0F);
                    }
                    // Immediate requests with nothing previous always start directly at zero
                    // blend. Non-immediate ones still go through the blend-from-current calls,
                    // with a zero or transition duration.
                    if (desiredState.immediate) {
                        if (hasPrevious) {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(ITEM_BLEND_TRANSITION_SECONDS);
                            }
                            if (isIdleDesired) {
                                if (skipBlendIn) {
                                    // Idle starts at idleTime instead of zero, so it lines up with
                                    // the clock kept by updateIdleTime.
                                    handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                                } else if (useRebasedIdleBlend) {
                                    // Easing is set just before the play call that consumes it.
                                    handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                    handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                                } else {
                                    handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                                }
                            } else {
                                if (skipBlendIn) {
                                    handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                                } else {
                                    handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                                }
                            }
                        } else {
                            if (!skipBlendIn) {
                                handler.setBlendInDurationNext(0.0F);
                            }
                            if (isIdleDesired) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            }
                        }
                    } else {
                        // With a previous clip the blend is 0.40 s; from rest it is
                        // ITEM_BLEND_IN_SECONDS, which is zero.
                        if (!skipBlendIn) {
                            handler.setBlendInDurationNext(hasPrevious ? ITEM_BLEND_TRANSITION_SECONDS : ITEM_BLEND_IN_SECONDS);
                        }
                        if (isIdleDesired) {
                            if (skipBlendIn) {
                                handler.playAtTime(desired, speedMultiplier, true, desired.isHoldOnLastFrame(), idleTime);
                            } else if (useRebasedIdleBlend) {
                                handler.setBlendInEasingNext(PoseHandler.BlendInEasing.STRONG_OUT_BACK);
                                handler.playAtTimeRebasedFromCurrentReturnToOrigin(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                            } else {
                                handler.playAtTimeWithBlendFromCurrent(desired, speedMultiplier, desired.isHoldOnLastFrame(), idleTime);
                            }
                        } else {
                            if (skipBlendIn) {
                                handler.play(desired, speedMultiplier, true, desired.isHoldOnLastFrame());
                            } else {
                                handler.playWithBlendFromCurrentDynamic(desired, speedMultiplier, desired.isHoldOnLastFrame());
                            }
                        }
                    }
                    // The movement state machine is notified only when a non-idle type starts or
                    // changes, not when the same type restarts with a different clip.
                    if (!isIdleDesired && (activeType == null || !activeType.equals(type))) {
                        MovementStateMachine.get().triggerActionAnimation(arm);
                    }
                    ACTIVE_TYPES.put(arm, type);
                    ACTIVE_ENTRIES.put(arm, entry);
                    // Logged as a switch when a clip was playing before, otherwise as a start.
                    logPlaybackOnce(arm, stack, type, desired, entry, PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry), loop, desiredState.immediate, hasPrevious ? "switch" : "start");
                } else if (active != null) {
                    boolean skipBlendOut = activeEntry != null && Boolean.TRUE.equals(activeEntry.skip_blend_out);
                    logPlaybackOnce(arm, stack, activeType, active, activeEntry, PunchyTuningConfig.getMixPreferredOptionForEntry(stack, activeEntry), false, false, skipBlendOut ? "stop_skip_blend" : "stop_blend_out");
                    if (skipBlendOut) {
                        handler.setBlendOutDurationNext(0.0F);
                    } else {
                        handler.setBlendOutDurationNext(ITEM_BLEND_OUT_SECONDS);
                    }
                    handler.setBlendOutSlowNext(ITEM_BLEND_OUT_SLOW);
                    handler.setLooping(false);
                    handler.stopImmediateWithBlendOut();
                    ACTIVE_TYPES.remove(arm);
                    ACTIVE_ENTRIES.remove(arm);
                }
                // Recorded after either branch, so a stop stores null and the next non-null clip
                // counts as a change.
                ACTIVE_CLIPS.put(arm, desired);
            }

            handler.setMirrorX(arm == HumanoidArm.LEFT);
            // Runs after the primary is settled so the overlay decision sees this tick's active
            // clip.
            syncIdleOverlay(handler, arm, idleClip, idleTime, ACTIVE_CLIPS.get(arm));
            // Advances by a fixed 0.05 s times the global speed, whatever the real frame time.
            handler.tick(ITEM_BASE_DELTA_SECONDS, speed);
            ModelPartsParticleSystem.onHandlerTick(client, arm, handler);
        }
    }

    /**
     * Only poses parts; interpolation between ticks uses partialTicks. Mirroring is set again
     * because this can run for either arm between ticks.
     */
    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        if (arm == null || parts == null || parts.isEmpty()) {
            return;
        }
        PoseHandler handler = HANDLERS.get(arm);
        if (handler == null) {
            return;
        }
        handler.setMirrorX(arm == HumanoidArm.LEFT);
        handler.applyTransformations(parts, partialTicks, true);
    }

    /**
     * Lookup order: with no entry name, the global fallback clip for the type is used. Otherwise
     * the arm-suffixed name is tried, then the bare name. For an entry named "swing" on the left
     * arm, "swing_left" is tried before "swing". Returns null for a null type or an empty stack.
     */
    private static AnimationClip resolveDesiredClip(Minecraft client, HumanoidArm arm, ItemStack stack, String type) {
        if (type == null) {
            return null;
        }
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = resolveEntry(stack, type, client, arm);
        String name = resolveEntryName(entry);
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        if (name == null || name.isBlank()) {
            PunchyAnimationManager.ClipResolution fallback = PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
            if (fallback != null && fallback.clip() != null) {
                logResolutionOnce(arm, stack, type, type, preferredOption, entry, fallback);
                return fallback.clip();
            }
            return null;
        }
        if (arm != null) {
            String suffix = arm == HumanoidArm.LEFT ? "_left" : "_right";
            PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(name + suffix, client, hand, preferredOption);
            if (resolution != null && resolution.clip() != null) {
                logResolutionOnce(arm, stack, type, name + suffix, preferredOption, entry, resolution);
                return resolution.clip();
            }
        }
        PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(name, client, hand, preferredOption);
        if (resolution != null && resolution.clip() != null) {
            logResolutionOnce(arm, stack, type, name, preferredOption, entry, resolution);
            return resolution.clip();
        }
        return null;
    }

    private static void logResolutionOnce(HumanoidArm arm, ItemStack stack, String type, String clipLookupName, String preferredOption, PunchyTuningConfig.CustomAnimationEntry entry, PunchyAnimationManager.ClipResolution resolution) {
    }

    private static void logPlaybackOnce(HumanoidArm arm, ItemStack stack, String type, AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, String preferredOption, boolean loop, boolean immediate, String note) {
    }

    /**
     * The idle playhead is taken from the handler when idle is its primary clip, else from its
     * secondary overlay, else advanced locally. It resets to zero whenever the resolved idle clip
     * object changes. With no idle clip the stored time is dropped and zero is returned.
     */
    private static float updateIdleTime(HumanoidArm arm, PoseHandler handler, AnimationClip idleClip, float baseDeltaSeconds, float speed) {
        if (idleClip == null) {
            IDLE_CLIPS.remove(arm);
            IDLE_TIMES.remove(arm);
            return 0.0F;
        }
        AnimationClip previous = IDLE_CLIPS.put(arm, idleClip);
        Float stored = IDLE_TIMES.get(arm);
        float idleTime = stored == null ? 0.0F : stored.floatValue();
        if (previous != idleClip) {
            idleTime = 0.0F;
        }
        if (handler != null && handler.isPlaying() && handler.getCurrentClip() == idleClip) {
            idleTime = handler.getCurrentTime();
        } else if (handler != null && handler.getSecondaryClip() == idleClip) {
            idleTime = handler.getSecondaryTime();
        } else {
            // For example, a 0.05 s step at speed 1 and multiplier 1 on a 2.0 s looping clip at
            // 1.98 s gives 2.03, which wraps to 0.03.
            float delta = baseDeltaSeconds * speed * PunchyAnimationManager.clipSpeedMultiplier(idleClip);
            idleTime = advanceLoopTime(idleClip, idleTime, delta);
        }
        IDLE_TIMES.put(arm, idleTime);
        return idleTime;
    }

    /**
     * The overlay is only set when it differs from the idle clip, so once attached the handler
     * advances its own secondary playhead and idleTime only seeds it. It is removed when there is
     * no idle clip, no primary, or the primary is idle itself.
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
            handler.setSecondaryClipAtTime(idleClip, arm, PunchyAnimationManager.clipSpeedMultiplier(idleClip), idleTime);
        }
    }

    /**
     * Looping clips wrap with a modulo and fix negative results, so a negative delta also stays
     * within 0 to length. Non-looping clips stop at their length. A missing clip or a zero or
     * negative length yields 0.
     */
    private static float advanceLoopTime(AnimationClip clip, float time, float delta) {
        if (clip == null) {
            return 0.0F;
        }
        float length = clip.getLength();
        if (length <= 0.0F) {
            return 0.0F;
        }
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            if (next < 0.0F) {
                next += length;
            }
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Priority is forced, then persistent, then idle. Reading the forced request removes it, so it
     * shapes one tick only. Each type passes through resolveTypeWithFallback and may become idle
     * or null.
     */
    private static ActionState resolveDesiredState(Minecraft client, HumanoidArm arm, ItemStack stack) {
        if (client == null || client.player == null) {
            return ActionState.EMPTY;
        }
        if (!shouldAnimateArm(arm)) {
            return ActionState.EMPTY;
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

    private static ForcedAction consumeForcedTypeForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        // Remove, not get: this is what makes forced types one-shot.
        return FORCED_TYPES.remove(hand);
    }

    private static PersistentAction getPersistentForArm(Minecraft client, HumanoidArm arm) {
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        return PERSISTENT_ACTIONS.get(hand);
    }

    private static boolean shouldAnimateArm(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return true;
    }

    /**
     * The right arm holds the main-hand item only when the main arm is right; left-handed players
     * get the items swapped.
     */
    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
                ? (mainRight ? client.player.getMainHandItem() : client.player.getOffhandItem())
                : (mainRight ? client.player.getOffhandItem() : client.player.getMainHandItem());
    }

    /**
     * Only mining, useItem and idle loop by default, matched case-sensitively; any other type
     * plays once unless a persistent override says otherwise.
     */
    private static boolean shouldLoop(AnimationClip clip, String type) {
        if (clip == null) {
            return false;
        }
        if (type == null) {
            return false;
        }
        return "mining".equals(type) || "useItem".equals(type) || "idle".equals(type);
    }

    /**
     * Applies only while the shared POSE_HANDLER is playing this same clip. The latest suppress
     * timeline effect is compared with the latest start effect at the current time. With suppress
     * keyed at 0.2 s and start at 0.5 s: at 0.3 s the values are 0.2 and negative infinity, so the
     * clip is suppressed; at 0.6 s they are 0.2 and 0.5, so it is not. When neither has fired yet,
     * lastStart is negative and the clip stays suppressed.
     */
    private static boolean shouldSuppressMeshAnimation(AnimationClip desired) {
        if (desired == null) {
            return false;
        }
        if (!desired.hasEffectAny("suppress_mesh_animation")
                && !desired.hasEffectAny("start_mesh_animation")
                && !desired.hasEffectAny("loadstart")
                && !desired.hasEffectAny("load_start")) {
            return false;
        }
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip == null || poseClip != desired) {
            return false;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        float lastSuppress = getLastEffectTime(desired, "suppress_mesh_animation", time);
        float lastStart = Math.max(getLastEffectTime(desired, "start_mesh_animation", time),
                Math.max(getLastEffectTime(desired, "loadstart", time), getLastEffectTime(desired, "load_start", time)));
        if (lastSuppress > lastStart) {
            return true;
        }
        return lastStart < 0.0F;
    }

    /**
     * A clip-wide effect counts as positive infinity, so it outranks any timeline key. Otherwise
     * this keeps the key of the last matching entry the iteration yields, or negative infinity
     * when none fire up to the given time.
     */
    private static float getLastEffectTime(AnimationClip clip, String effect, float time) {
        if (clip == null || effect == null || effect.isEmpty()) {
            return Float.NEGATIVE_INFINITY;
        }
        if (clip.hasEffect(effect)) {
            return Float.POSITIVE_INFINITY;
        }
        float lastTime = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            if (entry.getValue().contains(effect)) {
                lastTime = entry.getKey();
            }
        }
        return lastTime;
    }

    /**
     * A type survives when the item has a named entry for it or a global fallback clip exists;
     * otherwise it becomes idle when idle is available, else null. hasEntry checks only type and
     * name, not item lists or world triggers.
     */
    private static String resolveTypeWithFallback(ItemStack stack, String type) {
        if (type == null || type.isBlank()) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        boolean hasTypeClip = hasEntry(stack, type) || PunchyAnimationManager.hasTypeFallbackClip(type, preferredOption);
        if (hasTypeClip) {
            return type;
        }
        if (!"idle".equals(type) && (hasEntry(stack, "idle") || PunchyAnimationManager.hasTypeFallbackClip("idle", preferredOption))) {
            return "idle";
        }
        return null;
    }

    /**
     * Keeps entries whose normalised type matches, whose item list (if any) contains the stack,
     * and whose world triggers all hold. Triggered entries with more triggers win over fewer.
     * Entries with no triggers are used only when no triggered entry matches. Ties keep the
     * earlier entry because comparisons are strict; among untriggered entries the first match
     * wins.
     */
    private static PunchyTuningConfig.CustomAnimationEntry resolveEntry(ItemStack stack, String targetType, Minecraft client, HumanoidArm arm) {
        if (stack == null || stack.isEmpty() || targetType == null || targetType.isBlank()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            logEntrySelectionOnce(arm, stack, targetType, entries, null, "no_entries");
            return null;
        }
        String normalizedTarget = normalizeType(targetType);
        PunchyTuningConfig.CustomAnimationEntry bestTriggered = null;
        int bestTriggeredScore = -1;
        PunchyTuningConfig.CustomAnimationEntry bestFallback = null;
        int bestFallbackScore = -1;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!matchesWorldTriggers(entry, client, arm)) {
                continue;
            }
            int score = triggerSpecificityScore(entry);
            if (score > 0) {
                if (score > bestTriggeredScore) {
                    bestTriggered = entry;
                    bestTriggeredScore = score;
                }
            } else if (score > bestFallbackScore) {
                bestFallback = entry;
                bestFallbackScore = score;
            }
        }
        PunchyTuningConfig.CustomAnimationEntry resolved = bestTriggered != null ? bestTriggered : bestFallback;
        logEntrySelectionOnce(arm, stack, targetType, entries, resolved, bestTriggered != null ? "triggered" : "fallback");
        return resolved;
    }

    private static void logEntrySelectionOnce(HumanoidArm arm, ItemStack stack, String targetType, List<PunchyTuningConfig.CustomAnimationEntry> entries, PunchyTuningConfig.CustomAnimationEntry resolved, String reason) {
    }

    /**
     * Uses the first non-blank of animation, name and var_1, trimmed; returns null when none is
     * set.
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
     * True when any entry of the normalised type has a usable name.
     */
    private static boolean hasEntry(ItemStack stack, String targetType) {
        if (stack == null || stack.isEmpty() || targetType == null || targetType.isBlank()) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        String normalizedTarget = normalizeType(targetType);
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (normalizedTarget.equals(normalizeType(entry.type))) {
                String name = resolveEntryName(entry);
                if (name != null && !name.isBlank()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lower-cases and strips underscores, hyphens and spaces, so "use_item", "Use-Item" and
     * "useItem" all become "useitem"; null becomes an empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        return type.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /**
     * Reports the value from the most recent tick; an arm not yet ticked reads false.
     */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        return Boolean.TRUE.equals(SWIM_SUPPRESSION.get(arm));
    }

    /**
     * Looks at every entry that matches the item, ignoring type and world triggers; with swim
     * false it always returns false.
     */
    private static boolean hasItemSuppression(ItemStack stack, boolean swim) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomItemAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (swim && Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the non-null trigger fields, from 0 to 6; a higher count marks a more specific entry.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.in_water != null) {
            score++;
        }
        if (entry.inside_water != null) {
            score++;
        }
        if (entry.block_detection != null) {
            score++;
        }
        if (entry.weather_detection != null) {
            score++;
        }
        if (entry.time_detection != null) {
            score++;
        }
        if (entry.biome_detection != null) {
            score++;
        }
        return score;
    }

    /**
     * An entry with no triggers matches even without a player or level, but any trigger fails
     * without them. Every present trigger must hold.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, HumanoidArm arm) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null
                && entry.inside_water == null
                && entry.block_detection == null
                && entry.weather_detection == null
                && entry.time_detection == null
                && entry.biome_detection == null) {
            return true;
        }
        if (client == null || client.player == null) {
            return false;
        }
        LocalPlayer player = client.player;
        net.minecraft.world.level.Level level = client.level;
        if (level == null) {
            return false;
        }
        if (entry.in_water != null) {
            // The in_water trigger uses the wider contact test, while inside_water needs the eyes
            // underwater.
            boolean inWater = isInWaterContact(level, player);
            if (entry.in_water != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.isEyeInFluid(FluidTags.WATER);
            if (entry.inside_water != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, level)) {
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
     * Besides the player's own water checks, samples 27 points: 3 heights (0.05, 0.6 and 1.1 above
     * the feet) by a 3 by 3 grid of horizontal offsets of 0 and ±0.3. This catches water touching
     * the body's edges.
     */
    private static boolean isInWaterContact(net.minecraft.world.level.Level level, Player player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.isInWater() || player.isEyeInFluid(FluidTags.WATER)) {
            return true;
        }
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        double[] ys = new double[]{y + 0.05D, y + 0.6D, y + 1.1D};
        double[] xs = new double[]{x, x - 0.3D, x + 0.3D};
        double[] zs = new double[]{z, z - 0.3D, z + 0.3D};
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

    /**
     * Each non-null flag must equal the world state; clear means neither raining nor thundering.
     * For example, clear=true while raining fails.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, net.minecraft.world.level.Level level) {
        if (weather == null || level == null) {
            return true;
        }
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        if (weather.raining != null && weather.raining != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering != thundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            if (weather.clear != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * A range list of two or more values overrides min and max. A negative or missing bound is
     * open, and when both are open every time matches. Day ticks are the clock modulo 24000, so
     * min 13000 with no max matches ticks 13000 to 23999.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, net.minecraft.world.level.Level level) {
        if (time == null || level == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        long dayTime = level.getOverworldClockTime();
        int tick = (int) (dayTime % 24000L);
        if (min < 0) {
            return tick <= max;
        }
        if (max < 0) {
            return tick >= min;
        }
        if (min <= max) {
            return tick >= min && tick <= max;
        }
        // Wrap-around range (e.g., 23000 to 1000)
        return tick >= min || tick <= max;
    }

    /**
     * Checks the player's block position plus the offsets, or a cube around it. A radius of r
     * scans (2r+1)^3 blocks, so radius 2 is 125 lookups, and stops at the first match. Negative
     * radii count as 0, and a single block field stands in when the list is empty.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, net.minecraft.world.level.Level level, BlockPos origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        java.util.List<String> targets = block.blocks;
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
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
     * Same search shape as matchesBlock, testing the biome at each position instead of the block.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, net.minecraft.world.level.Level level, BlockPos origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        java.util.List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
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
     * Entries starting with "#" are biome tags; the others are biome keys. Blank or unparseable
     * entries are skipped.
     */
    private static boolean matchesBiomeList(net.minecraft.world.level.Level level, BlockPos pos, java.util.List<String> targets) {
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
            if (parsed != null) {
                ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, parsed);
                if (holder.is(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Non-tag entries are parsed and compared by the identifier's string form, so the entry text
     * is normalised by parsing before it is compared with the block's registry id.
     */
    private static boolean matchesBlockList(BlockState state, java.util.List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String current = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    TagKey<Block> tag = TagKey.create(Registries.BLOCK, tagId);
                    if (state.is(tag)) {
                        return true;
                    }
                }
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching rules as matchesBlockList, applied to the stack's item id and item tags.
     */
    private static boolean matchesItemList(ItemStack stack, java.util.List<String> items) {
        if (stack == null || stack.isEmpty() || items == null || items.isEmpty()) {
            return false;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId != null) {
                    TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
                    if (stack.is(tag)) {
                        return true;
                    }
                }
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of resolveDesiredState; EMPTY carries no type, so no clip is desired.
     */
    private record ActionState(String type, Boolean loopOverride, boolean immediate) {
        private static final ActionState EMPTY = new ActionState(null, null, false);
    }

    private record PersistentAction(String type, Boolean loopOverride, boolean immediate) {
    }

    private record ForcedAction(String type, boolean immediate) {
    }
}
