/*
 * Chooses which configured custom animation entry, combat combo or clip applies to a held item
 * stack, and plays it through the shared pose handler. Lookups read entry lists from ToolTuning
 * and keep those whose normalized type matches, whose item or target-block filters match, and
 * whose world triggers (water, weather, time, nearby blocks, biome) hold for the local player.
 * Survivors are then ranked by how many conditions they set. Name resolvers turn a chosen entry
 * into clip names for start, loop, end, combo or critical phases, and resolveNamedOrTypeFallback
 * maps a name to a clip under a mix-pack option, falling back to a per-type clip. Playback reads
 * and writes state on PunchyAnimationManager.POSE_HANDLER, so results depend on what that handler
 * is doing at the moment of the call.
 */
package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

final class CustomAnimationResolver {
    /**
     * Clip effect names checked with hasEffectAny; a clip carrying either one is played rebased
     * from the current pose instead of with a normal blend-in.
     */
    private static final String EFFECT_BLEND_FROM_CURRENT_ORIGIN = "blend_from_current_origin";
    private static final String EFFECT_REBASE_BLEND_IN = "rebase_blend_in";
    // Rebase return speed used when an action starts out of walk_on_water_v2.
    static final float WALK_ON_WATER_ACTION_REBASE_SPEED = 0.95f;

    /**
     * Only static helpers are used, so no instance is ever created.
     */
    private CustomAnimationResolver() {
    }

    /**
     * Returns the best-ranked match with defaults allowed, or null when nothing matches; the
     * ranking comes from findEntries.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String targetType) {
        List<PunchyTuningConfig.CustomAnimationEntry> matches = findEntries(stack, targetType, true);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Same as the two-argument form, but allowFallback picks which ToolTuning list is searched.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String targetType, boolean allowFallback) {
        List<PunchyTuningConfig.CustomAnimationEntry> matches = findEntries(stack, targetType, allowFallback);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Unlike findEntries, the entry's items list is read here as block ids for the targeted block,
     * not as held-item ids, and the first entry in configured order that passes wins, with no
     * specificity sort.
     */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionEntry(ItemStack stack, BlockState targetState) {
        if (stack == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Normalizing both sides lets spellings such as "Interaction" or "inter_action" match the
        // same type.
        String typeTarget = normalizeType("interaction");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!typeTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            // An entry with no block list still has to pass its blockState filter, so a bare
            // blockState entry applies to every block that has those property values.
            if (!matchesInteractionBlocks(entry.items, targetState, entry.blockState)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String targetType) {
        return findEntries(stack, targetType, true);
    }

    /**
     * Returns every entry of the requested type that passes its item filter and world triggers,
     * most specific first; null stack, null type or blank type all give an empty list.
     */
    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String targetType, boolean allowFallback) {
        if (stack == null || targetType == null || targetType.isBlank()) {
            return List.of();
        }
        // allowFallback selects between the two ToolTuning lists; with false, only
        // getCustomAnimationWithoutDefaults is consulted.
        List<PunchyTuningConfig.CustomAnimationEntry> entries = allowFallback
            ? ToolTuning.getCustomAnimation(stack)
            : ToolTuning.getCustomAnimationWithoutDefaults(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        String typeTarget = normalizeType(targetType);
        List<PunchyTuningConfig.CustomAnimationEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!typeTarget.equals(normalizeType(entry.type))) {
                continue;
            }
            // An entry with a null or empty items list applies to any stack; a non-empty list must
            // contain the stack's item id or one of its tags.
            if (entry.items != null && !entry.items.isEmpty() && !matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!matchesWorldTriggers(entry)) {
                continue;
            }
            matches.add(entry);
        }
        // ArrayList.sort is stable, so entries with equal scores keep their configured order. For
        // example, an entry with items and in_water (score 101) sorts ahead of one with only
        // biome_detection (score 1).
        if (matches.size() > 1) {
            // Prefer stricter trigger conditions first, then preserve configured order.
            matches.sort((a, b) -> Integer.compare(entrySpecificityScore(b), entrySpecificityScore(a)));
        }
        return matches;
    }

    /**
     * Returns the first combat entry of the given type in configured order, or null.
     */
    static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(ItemStack stack, String typeKey) {
        List<PunchyTuningConfig.BetterCombatEntry> matches = findBetterCombatEntries(stack, typeKey);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Matches on normalized type only; combat entries are not filtered by items or world triggers
     * and are not re-sorted.
     */
    static List<PunchyTuningConfig.BetterCombatEntry> findBetterCombatEntries(ItemStack stack, String typeKey) {
        if (stack == null || typeKey == null || typeKey.isBlank()) {
            return List.of();
        }
        List<PunchyTuningConfig.BetterCombatEntry> entries = ToolTuning.getBetterCombat(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        String typeTarget = normalizeType(typeKey);
        List<PunchyTuningConfig.BetterCombatEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.BetterCombatEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (typeTarget.equals(normalizeType(entry.type))) {
                matches.add(entry);
            }
        }
        return matches;
    }

    /**
     * Collects attack_1 to attack_6 in order, trimmed, skipping null or blank slots. For example,
     * attack_1="a", attack_3=" c " gives ["a", "c"]. A null entry gives an empty, still mutable
     * list.
     */
    static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> names = new ArrayList<>(6);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.attack_1);
        addIfPresent(names, entry.attack_2);
        addIfPresent(names, entry.attack_3);
        addIfPresent(names, entry.attack_4);
        addIfPresent(names, entry.attack_5);
        addIfPresent(names, entry.attack_6);
        return names;
    }

    /**
     * Uses var_1 to var_3 when any is set; name becomes the single combo step only when all three
     * are missing or blank.
     */
    static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        List<String> names = new ArrayList<>(3);
        if (entry == null) {
            return names;
        }
        addIfPresent(names, entry.var_1);
        addIfPresent(names, entry.var_2);
        addIfPresent(names, entry.var_3);
        if (names.isEmpty()) {
            addIfPresent(names, entry.name);
        }
        return names;
    }

    /**
     * Priority is animation, then name, then var_1, each trimmed; a blank value falls through to
     * the next, and null comes back when none are set.
     */
    static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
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
     * Yields the same result as resolveSingleName, since that method also checks animation first.
     */
    static String resolveInteractionName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Start, loop and end resolvers each prefer their phase-specific field and otherwise share
     * resolveSingleName, so an entry with only a name plays that clip for every phase.
     */
    static String resolveStartName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.start != null && !entry.start.isBlank()) {
            return entry.start.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * looping takes priority over keep_looping when both are set.
     */
    static String resolveLoopingName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.looping != null && !entry.looping.isBlank()) {
            return entry.looping.trim();
        }
        if (entry.keep_looping != null && !entry.keep_looping.isBlank()) {
            return entry.keep_looping.trim();
        }
        return resolveSingleName(entry);
    }

    static String resolveEndName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.end != null && !entry.end.isBlank()) {
            return entry.end.trim();
        }
        return resolveSingleName(entry);
    }

    /**
     * Compares the trimmed type case-insensitively with "interaction" without stripping
     * underscores, dashes or spaces, unlike normalizeType.
     */
    static boolean isInteractionEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && entry.type != null && "interaction".equalsIgnoreCase(entry.type.trim());
    }

    /**
     * Has no fallback: without critical_hit the result is null, so callers can tell that no
     * critical variant exists.
     */
    static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.critical_hit != null && !entry.critical_hit.isBlank()) {
            return entry.critical_hit.trim();
        }
        return null;
    }

    /**
     * A null entry resets the loop-speed parameters so settings from a previous entry do not carry
     * over.
     */
    static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
        } else {
            PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
        }
    }

    /**
     * These flags are Boolean objects, so a missing (null) value counts as false.
     */
    static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    /**
     * The entry flag wins on its own; otherwise the clip must exist and either carry one of the
     * two effects or be starting while the walk-on-water pose is still active.
     */
    static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry, AnimationClip clip) {
        if (entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin)) {
            return true;
        }
        return clip != null && (clip.hasEffectAny(EFFECT_BLEND_FROM_CURRENT_ORIGIN)
            || clip.hasEffectAny(EFFECT_REBASE_BLEND_IN)
            || shouldAutoBlendFromWalkOnWater());
    }

    /**
     * Returns false while the walk-on-water state machine reports render locomotion. Otherwise it
     * needs walk_on_water_v2 active as an item animation type and the pose handler holding a clip
     * that is still playing or blending out.
     */
    static boolean shouldAutoBlendFromWalkOnWater() {
        boolean renderLocomotionActive = PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive();
        if (renderLocomotionActive) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
            && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * Null clips are ignored. A rebased start replaces the normal play call, so skipBlendIn has no
     * effect on that path.
     */
    static void playConfiguredClip(
        AnimationClip clip,
        PunchyTuningConfig.CustomAnimationEntry entry,
        float speed,
        boolean skipBlendIn,
        boolean holdOnLastFrame
    ) {
        if (clip == null) {
            return;
        }
        if (shouldBlendFromCurrentOrigin(entry, clip)) {
            // Rebased playback starts at the clip's first non-neutral keyframe time, skipping any
            // leading rest frames.
            float rebaseStartTime = resolveBlendFromCurrentOriginStartTime(clip);
            // The faster return speed is set just before the rebased play call, and only when the
            // auto walk-on-water condition holds.
            if (shouldAutoBlendFromWalkOnWater()) {
                // walk_on_water_v2 -> action uses a faster rebase return.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(WALK_ON_WATER_ACTION_REBASE_SPEED);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speed, holdOnLastFrame, rebaseStartTime);
            return;
        }
        // Starting from an idle pose skips the blend-in even when the entry did not ask for it.
        boolean effectiveSkipBlendIn = skipBlendIn || shouldSkipBlendInOnIdlePose();
        PunchyAnimationManager.POSE_HANDLER.play(clip, speed, effectiveSkipBlendIn, holdOnLastFrame);
    }

    static boolean shouldSkipBlendInOnIdlePose() {
        // The pose is idle when it is neither playing nor blending out.
        return !PunchyAnimationManager.POSE_HANDLER.isPlaying() && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive();
    }

    /**
     * Resolves a clip for a type by trying the entry's name under a mix-pack option, then a
     * per-type fallback clip. The returned lookup records which entry survived, the name tried and
     * whether the fallback was used.
     */
    static ClipLookup resolveNamedOrTypeFallback(
        ItemStack stack,
        String typeKey,
        PunchyTuningConfig.CustomAnimationEntry entry,
        Minecraft client,
        InteractionHand hand
    ) {
        // Without a type, no clip is resolved; the given entry is handed back unchanged.
        if (typeKey == null || typeKey.isBlank()) {
            return new ClipLookup(null, entry, null, false);
        }
        boolean globalHandFallback = isGlobalHandEquipType(typeKey);
        // The preferred option comes from the stack and type, and later steps may override or fill
        // it.
        String optionId = PunchyTuningConfig.getMixPreferredOptionForType(stack, typeKey);
        if (globalHandFallback && (optionId == null || optionId.isBlank())) {
            optionId = PunchyTuningConfig.getGlobalMixPriorityOptionId();
        }
        if (globalHandFallback) {
            String desiredName = resolveSingleName(entry);
            if (desiredName != null && !desiredName.isBlank()) {
                PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(
                    desiredName,
                    client,
                    hand,
                    optionId
                );
                if (resolution != null && resolution.clip() != null && optionMatchesPreferred(resolution.optionId(), optionId)) {
                    return new ClipLookup(resolution.clip(), entry, desiredName, false);
                }
            }
            PunchyAnimationManager.ClipResolution fallback = PunchyAnimationManager.resolveTypeFallbackClipWithSource(
                typeKey,
                client,
                hand,
                optionId
            );
            if (fallback != null && fallback.clip() != null) {
                return new ClipLookup(fallback.clip(), null, fallback.clip().getName(), true);
            }
            return new ClipLookup(null, null, desiredName, false);
        }
        PunchyTuningConfig.CustomAnimationEntry effectiveEntry = entry;
        // An entry pinned to a different mix-compat option is unavailable for the preferred option.
        if (effectiveEntry != null && optionId != null && !optionId.isBlank()) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                String normalizedEntryOption = entryOption.trim().toLowerCase(Locale.ROOT);
                String normalizedPreferred = optionId.trim().toLowerCase(Locale.ROOT);
                if (!normalizedPreferred.equals(normalizedEntryOption)
                    && PunchyTuningConfig.isMixCompatOption(normalizedEntryOption)) {
                    effectiveEntry = null;
                }
            }
        }
        // A surviving entry's own option replaces the preferred one. For example, preferred "a"
        // with entry option "b" that is not a mix-compat option keeps the entry and resolves under
        // "b". If "b" were mix-compat, the entry would have been dropped above and "a" kept.
        if (effectiveEntry != null) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                optionId = entryOption.trim().toLowerCase(Locale.ROOT);
            }
        }
        // When neither source gave an option, one is asked for from the entry; a null
        // effectiveEntry is passed as is.
        if (optionId == null || optionId.isBlank()) {
            optionId = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, effectiveEntry);
        }
        // A dropped or nameless entry gives a null name, so resolution goes straight to the type
        // fallback.
        String name = resolveSingleName(effectiveEntry);
        AnimationClip clip = null;
        if (name != null && !name.isBlank()) {
            clip = PunchyAnimationManager.resolveNamedClip(name, client, hand, optionId);
        }
        if (clip != null) {
            return new ClipLookup(clip, effectiveEntry, name, false);
        }
        // The fallback lookup keeps effectiveEntry so the caller can still apply its flags, and
        // reports the fallback clip's own name.
        PunchyAnimationManager.ClipResolution fallback = PunchyAnimationManager.resolveTypeFallbackClipWithSource(
            typeKey,
            client,
            hand,
            optionId
        );
        if (fallback != null && fallback.clip() != null) {
            return new ClipLookup(fallback.clip(), effectiveEntry, fallback.clip().getName(), true);
        }
        // With neither a named nor a fallback clip, the lookup carries a null clip but still
        // reports the attempted name.
        return new ClipLookup(null, effectiveEntry, name, false);
    }

    /**
     * Uses the top-ranked entry from findEntry, defaults allowed, as the entry to resolve.
     */
    static ClipLookup resolveNamedOrTypeFallback(ItemStack stack, String typeKey, Minecraft client, InteractionHand hand) {
        return resolveNamedOrTypeFallback(stack, typeKey, findEntry(stack, typeKey), client, hand);
    }

    /**
     * Only sets a zero next blend-out when the flag is true; otherwise the handler's setting is
     * left as it was.
     */
    static void applySkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (shouldSkipBlendOut(entry)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0f);
        }
    }

    /**
     * The entry may be null when it was dropped for a mismatched option. usedTypeFallback is true
     * only when the clip came from the per-type fallback.
     */
    record ClipLookup(
        AnimationClip clip,
        PunchyTuningConfig.CustomAnimationEntry entry,
        String resolvedName,
        boolean usedTypeFallback
    ) {
    }

    /**
     * Scans each track's keyframes in the order the track returns them, takes the first one after
     * time 0 that moves away from rest, then keeps the minimum over all tracks. For example, track
     * A with a neutral frame at 0.1 and a moved frame at 0.25, and track B with a moved frame at
     * 0.4, give 0.25.
     */
    private static float resolveBlendFromCurrentOriginStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        // Infinity marks "no moving keyframe found"; it becomes 0 below.
        float earliestMovingTime = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) {
                    continue;
                }
                float time = keyframe.timeStamp();
                // Keyframes at or before time 0 never count, even if they are posed, so the result
                // is always a later frame.
                if (time <= 0f) {
                    continue;
                }
                if (isNeutralKeyframe(keyframe)) {
                    continue;
                }
                earliestMovingTime = Math.min(earliestMovingTime, time);
                // Only the first qualifying keyframe per track is taken, so later frames in that
                // track are not compared.
                break;
            }
        }
        if (!Float.isFinite(earliestMovingTime)) {
            return 0f;
        }
        // Clamped to the clip's length so a keyframe time beyond the clip cannot start playback
        // past its end.
        return Math.max(0f, Math.min(earliestMovingTime, clip.getLength()));
    }

    /**
     * A keyframe counts as neutral when position and rotation are zero and scale is one, each
     * within 1e-4; null components count as neutral.
     */
    private static boolean isNeutralKeyframe(Keyframe keyframe) {
        return isZeroVector(keyframe.position())
            && isZeroVector(keyframe.rotationEuler())
            && isIdentityScale(keyframe.scale());
    }

    private static boolean isZeroVector(Vector3f vector) {
        return vector == null
            || (Math.abs(vector.x) < 1.0e-4f
            && Math.abs(vector.y) < 1.0e-4f
            && Math.abs(vector.z) < 1.0e-4f);
    }

    private static boolean isIdentityScale(Vector3f scale) {
        return scale == null
            || (Math.abs(scale.x - 1f) < 1.0e-4f
            && Math.abs(scale.y - 1f) < 1.0e-4f
            && Math.abs(scale.z - 1f) < 1.0e-4f);
    }

    /**
     * Trims before testing, so whitespace-only values are skipped and stored names never carry
     * surrounding spaces.
     */
    private static void addIfPresent(List<String> out, String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            out.add(trimmed);
        }
    }
    
    /**
     * Lowercases and removes underscores, dashes and spaces, then merges the two mining spellings.
     * For example, "Mining_V2" becomes "miningv2" and then "mining", and "walk-on water" becomes
     * "walkonwater". Null becomes the empty string.
     */
    private static String normalizeType(String type) {
        if (type == null) return "";
        String normalized = type.trim().toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    private static boolean isGlobalHandEquipType(String typeKey) {
        return false;
    }

    /**
     * Blank or null on either side counts as no match, so a missing preferred option never accepts
     * a resolution.
     */
    private static boolean optionMatchesPreferred(String actual, String preferred) {
        if (actual == null || actual.isBlank() || preferred == null || preferred.isBlank()) {
            return false;
        }
        return actual.trim().equalsIgnoreCase(preferred.trim());
    }

    /**
     * Block ids go through Identifier.tryParse, so "stone" and "minecraft:stone" compare equal.
     * Unparseable or blank ids are skipped, and a null target fails whenever a block list is
     * present.
     */
    private static boolean matchesInteractionBlocks(
        List<String> blocks,
        BlockState targetState,
        JsonObject blockState
    ) {
        // Without a block list, only the property filter decides.
        if (blocks == null || blocks.isEmpty()) {
            return matchesBlockState(targetState, blockState);
        }
        if (targetState == null) {
            return false;
        }
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(targetState.getBlock());
        if (blockId == null) {
            return false;
        }
        String targetId = blockId.toString();
        for (String block : blocks) {
            if (block == null) {
                continue;
            }
            String trimmed = block.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed == null) {
                continue;
            }
            if (targetId.equals(parsed.toString())) {
                return matchesBlockState(targetState, blockState);
            }
        }
        return false;
    }

    /**
     * Every non-blank key in the JSON object must name a property of the target block. Its
     * primitive value must equal that property's value as text, ignoring case; for example,
     * {"facing":"north"} matches only north-facing states. A null or empty object matches any
     * state.
     */
    private static boolean matchesBlockState(BlockState targetState, JsonObject blockState) {
        if (blockState == null || blockState.isEmpty()) {
            return true;
        }
        if (targetState == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : blockState.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            // A key naming a property the block does not have fails the whole match, not just that
            // key.
            Property<?> property = findProperty(targetState, key.trim());
            if (property == null) {
                return false;
            }
            JsonElement requiredValue = entry.getValue();
            // Arrays and objects are rejected; only primitives such as strings, numbers or
            // booleans can be compared.
            if (requiredValue == null || !requiredValue.isJsonPrimitive()) {
                return false;
            }
            String expected = requiredValue.getAsString();
            if (expected == null) {
                return false;
            }
            String actual = String.valueOf(targetState.getValue(property));
            if (!expected.trim().equalsIgnoreCase(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Property names are compared case-insensitively; the first property in the state's order
     * wins.
     */
    private static Property<?> findProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * An item filter is weighted 100 while each world trigger adds 1. Because there are six world
     * triggers, at most 6 points, any item-filtered entry outranks every entry without one.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.items != null && !entry.items.isEmpty()) {
            score += 100;
        }
        if (entry.in_water != null) {
            score += 1;
        }
        if (entry.inside_water != null) {
            score += 1;
        }
        if (entry.block_detection != null) {
            score += 1;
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
     * The ranking used by findEntries; it currently equals the trigger score.
     */
    private static int entrySpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        return triggerSpecificityScore(entry);
    }

    /**
     * Each set trigger must hold, and unset (null) triggers are ignored.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return false;
        }
        // Entries without triggers pass without touching the client, so they work even before a
        // player or level exists.
        if (entry.in_water == null
            && entry.inside_water == null
            && entry.block_detection == null
            && entry.weather_detection == null
            && entry.time_detection == null
            && entry.biome_detection == null) {
            return true;
        }
        // Once any trigger is set, a missing player or level fails the entry rather than ignoring
        // the trigger.
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return false;
        }
        LocalPlayer player = client.player;
        Level world = client.level;
        if (world == null) {
            return false;
        }
        // in_water=false requires that the player is not touching water; unboxing the Boolean
        // makes it a strict comparison.
        if (entry.in_water != null) {
            boolean inWaterContact = isInWaterContact(world, player);
            if (entry.in_water != inWaterContact) {
                return false;
            }
        }
        // inside_water tests only the eye position, so standing waist-deep satisfies in_water but
        // not inside_water.
        if (entry.inside_water != null) {
            boolean insideWater = player.isEyeInFluid(FluidTags.WATER);
            if (entry.inside_water != insideWater) {
                return false;
            }
        }
        if (entry.weather_detection != null && !matchesWeather(entry.weather_detection, world)) {
            return false;
        }
        if (entry.time_detection != null && !matchesTime(entry.time_detection, world)) {
            return false;
        }
        if (entry.block_detection != null && !matchesBlock(entry.block_detection, world, player.blockPosition())) {
            return false;
        }
        if (entry.biome_detection != null && !matchesBiome(entry.biome_detection, world, player.blockPosition())) {
            return false;
        }
        return true;
    }

    /**
     * Besides the player's own water checks, samples a 3 by 3 by 3 grid: heights 0.05, 0.60 and
     * 1.10 above the feet, each at x and z offsets of 0 and ±0.30. That gives 27 positions, and
     * any water fluid among them counts.
     */
    private static boolean isInWaterContact(Level world, Player player) {
        if (world == null || player == null) {
            return false;
        }
        if (player.isInWater() || player.isEyeInFluid(FluidTags.WATER)) {
            return true;
        }
        double baseX = player.getX();
        double baseY = player.getY();
        double baseZ = player.getZ();
        double[] ySamples = new double[] {baseY + 0.05, baseY + 0.60, baseY + 1.10};
        double[] xOffsets = new double[] {0.0, -0.30, 0.30};
        double[] zOffsets = new double[] {0.0, -0.30, 0.30};

        for (double y : ySamples) {
            for (double dx : xOffsets) {
                for (double dz : zOffsets) {
                    BlockPos sample = BlockPos.containing(baseX + dx, y, baseZ + dz);
                    if (world.getFluidState(sample).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each set field must equal the level's state; unset fields are ignored. A null detection or
     * null level passes.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, Level world) {
        if (weather == null || world == null) {
            return true;
        }
        boolean raining = world.isRaining();
        boolean thundering = world.isThundering();
        if (weather.raining != null && weather.raining != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering != thundering) {
            return false;
        }
        // Clear means neither raining nor thundering, so clear=true together with raining=true can
        // never both hold.
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            if (weather.clear != clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes hour bounds in ticks of a 24000-tick day; a negative or missing bound means
     * open-ended.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, Level world) {
        if (time == null || world == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        // A range with at least two values overrides min and max, using its first two elements.
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        // No bounds at all accepts any time.
        if (min < 0 && max < 0) {
            return true;
        }
        // Reduces the overworld clock to the tick within the current day.
        int timeOfDay = (int) (world.getOverworldClockTime() % 24000L);
        if (min < 0) {
            return timeOfDay <= max;
        }
        if (max < 0) {
            return timeOfDay >= min;
        }
        if (min <= max) {
            return timeOfDay >= min && timeOfDay <= max;
        }
        // When min is greater than max, the window wraps past midnight. For example, min 13000 and
        // max 1000 match ticks 13000 to 23999 and 0 to 1000.
        return timeOfDay >= min || timeOfDay <= max;
    }

    /**
     * Checks blocks around the player's block position shifted by the offsets. With radius 0 only
     * that one position is tested; with radius r, every position in a cube of side 2r+1 is tested
     * until one matches. For example, radius 2 gives up to 125 lookups.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection detection, Level world, BlockPos playerPos) {
        if (detection == null || world == null || playerPos == null) {
            return true;
        }
        List<String> blockIds = detection.blocks;
        // The single block field is used only when the blocks list is null or empty.
        if ((blockIds == null || blockIds.isEmpty()) && detection.block != null) {
            blockIds = List.of(detection.block);
        }
        // With no block ids configured at all, the trigger passes.
        if (blockIds == null || blockIds.isEmpty()) {
            return true;
        }

        // Negative radii are treated as 0.
        int radius = detection.radius != null ? Math.max(0, detection.radius) : 0;
        int offsetX = detection.offsetX != null ? detection.offsetX : 0;
        int offsetY = detection.offsetY != null ? detection.offsetY : 0;
        int offsetZ = detection.offsetZ != null ? detection.offsetZ : 0;
        BlockPos base = playerPos.offset(offsetX, offsetY, offsetZ);

        if (radius == 0) {
            return matchesBlockList(world.getBlockState(base), blockIds);
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                    if (matchesBlockList(world.getBlockState(cursor), blockIds)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same search shape as matchesBlock, with each position tested against the biome list.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection detection, Level world, BlockPos playerPos) {
        if (detection == null || world == null || playerPos == null) {
            return true;
        }
        List<String> biomeIds = detection.biomes;
        if ((biomeIds == null || biomeIds.isEmpty()) && detection.biome != null) {
            biomeIds = List.of(detection.biome);
        }
        if (biomeIds == null || biomeIds.isEmpty()) {
            return true;
        }

        int radius = detection.radius != null ? Math.max(0, detection.radius) : 0;
        int offsetX = detection.offsetX != null ? detection.offsetX : 0;
        int offsetY = detection.offsetY != null ? detection.offsetY : 0;
        int offsetZ = detection.offsetZ != null ? detection.offsetZ : 0;
        BlockPos base = playerPos.offset(offsetX, offsetY, offsetZ);

        if (radius == 0) {
            return matchesBiomeList(world, base, biomeIds);
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                    if (matchesBiomeList(world, cursor, biomeIds)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries starting with "#" are biome tags; others are exact biome keys. Any one match
     * succeeds, and unparseable entries are skipped.
     */
    private static boolean matchesBiomeList(Level world, BlockPos pos, List<String> biomeIds) {
        if (world == null || pos == null || biomeIds == null || biomeIds.isEmpty()) {
            return false;
        }
        Holder<Biome> biome = world.getBiome(pos);
        for (String rawId : biomeIds) {
            if (rawId == null || rawId.isBlank()) {
                continue;
            }
            String trimmed = rawId.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Biome> tag = TagKey.create(Registries.BIOME, tagId);
                if (biome.is(tag)) {
                    return true;
                }
                continue;
            }
            Identifier id = Identifier.tryParse(trimmed);
            if (id == null) {
                continue;
            }
            ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);
            if (biome.is(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries starting with "#" are block tags tested on the state; others are compared as parsed
     * identifier strings against the block's registry id.
     */
    private static boolean matchesBlockList(BlockState state, List<String> blockIds) {
        if (state == null || blockIds == null || blockIds.isEmpty()) {
            return false;
        }
        // A null registry key leaves tags as the only way to match.
        Identifier currentId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String current = currentId == null ? null : currentId.toString();
        for (String rawId : blockIds) {
            if (rawId == null || rawId.isBlank()) {
                continue;
            }
            String trimmed = rawId.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Block> tag = TagKey.create(Registries.BLOCK, tagId);
                if (state.is(tag)) {
                    return true;
                }
                continue;
            }
            Identifier id = Identifier.tryParse(trimmed);
            if (id != null && current != null && current.equals(id.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty stack never matches, so entries with an item filter are never picked for an empty
     * hand.
     */
    private static boolean matchesItemList(ItemStack stack, List<String> itemIds) {
        if (stack == null || stack.isEmpty() || itemIds == null || itemIds.isEmpty()) {
            return false;
        }
        Identifier currentId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (currentId == null) {
            return false;
        }
        String current = currentId.toString();

        for (String rawId : itemIds) {
            if (rawId == null || rawId.isBlank()) {
                continue;
            }
            String trimmed = rawId.trim();
            // A leading "#" names an item tag, and the rest must parse as an identifier.
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
                if (stack.is(tag)) {
                    return true;
                }
                continue;
            }

            // Parsing lets an id written without a namespace match its minecraft-namespaced
            // registry key.
            Identifier id = Identifier.tryParse(trimmed);
            if (id != null && current.equals(id.toString())) {
                return true;
            }
        }
        return false;
    }
}
