/*
 * Keeps the client-side set of animation clips and decides, every frame, which clip, hand and item
 * to show. loadAnimations reads clip variants from all resource packs into ALL_CLIP_VARIANTS,
 * picks one default clip per name into ALL_CLIPS, and fills the public clip fields. The resolve
 * methods then look clips up by name, hand and mix-pack option, and cache each answer until the
 * next reload or selection change. Per-tick update methods read the shared POSE_HANDLER and
 * SWIM_HANDLER, along with activeSourceArm and the two override maps, to compute item render
 * overrides, mesh suppression, sounds and blacklist stops. resolveRenderStack reads whatever the
 * last updateItemOverrides call wrote.
 */
package punchy.client.animation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.PunchyClient;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class PunchyAnimationManager {
    /**
     * Effect names looked up on clips to decide when both arms take part. The start and stop
     * markers only matter while the player holds an offhand item.
     */
    private static final String EFFECT_DUAL_HANDED = "dual_handed";
    private static final String EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM = "dual_handed_if_has_off_item";
    private static final String EFFECT_START_WITH_OFFHAND = "start_here_if_off_hand_item";
    private static final String EFFECT_START_WITH_OFFHAND_ALIAS = "start_if_offhand_item";
    private static final String EFFECT_STOP_WITH_OFFHAND = "stop_if_offhand_item";
    /**
     * The main player pose player and a separate one for swimming. Most dual-handed, sound and
     * item checks below read POSE_HANDLER, and a few also consult SWIM_HANDLER.
     */
    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();

    /**
     * Shortcut references into ALL_CLIPS, filled by assignKnownClips. Each one is null when no
     * pack supplies a clip with the matching name.
     */
    public static AnimationClip PUNCH_CLIP;
    public static AnimationClip INTERACT_CLIP;
    public static AnimationClip USE_BOW_RIGHT_CLIP;
    public static AnimationClip USE_BOW_LEFT_CLIP;
    public static AnimationClip ATTACK_CLIP;
    public static AnimationClip ATTACK_SPEAR_CLIP;
    public static AnimationClip ATTACK_TRIDENT_CLIP;
    public static AnimationClip ATTACK_MACE_CLIP;
    public static AnimationClip USE_SPEAR_POSE_1;
    public static AnimationClip USE_SPEAR_POSE_2;
    public static AnimationClip USE_SPEAR_POSE_3_RIGHT;
    public static AnimationClip USE_SPEAR_POSE_3_LEFT;
    public static AnimationClip USE_SHIELD_RIGHT_CLIP;
    public static AnimationClip USE_SHIELD_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_RIGHT_CLIP;
    public static AnimationClip USE_CROSSBOW_LEFT_CLIP;
    public static AnimationClip USE_CROSSBOW_SHOT_CLIP;
    public static AnimationClip USE_TRIDENT_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_CLIP;
    public static AnimationClip USE_EAT_CLIP;
    public static AnimationClip USE_DRINK_CLIP;
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip SWIMING_ABOVE_CLIP;
    public static AnimationClip ROWING_CLIP;
    public static AnimationClip ROWING_BACK_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_LOYALTY_CLIP;
    public static AnimationClip USE_TRIDENT_THROW_RIPTIDE_CLIP;
    public static AnimationClip MINING_FORWARD_CLIP;
    public static AnimationClip MINING_SIDEWAYS_CLIP;
    public static AnimationClip MINING_DIGGING_CLIP;
    public static AnimationClip MINING_USE_FORWARD_CLIP;
    public static AnimationClip MINING_USE_DIGGING_CLIP;
    public static AnimationClip PUT_OUT_FIRE_CLIP;
    public static AnimationClip HAND_IN_CLIP;
    public static AnimationClip HAND_OUT_CLIP;
    public static AnimationClip WAKE_UP_CLIP;
    /**
     * Global playback speed, kept in 0.5 to 7.0 by setAnimationSpeed. clipSpeedMultiplier divides
     * by it for many clips.
     */
    public static float ANIMATION_SPEED = 5.5f;
    /**
     * Per-arm item replacements computed from the current clip's effects. The map is rebuilt
     * whenever a clip is playing and emptied when none is.
     */
    private static final EnumMap<HumanoidArm, ItemOverrideState> ITEM_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * Per-arm forced stacks set from outside through setEquipOverride. Clearing one marks its
     * entry inactive and leaves the entry in the map.
     */
    private static final EnumMap<HumanoidArm, EquipOverrideState> EQUIP_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    /**
     * The arm that started the current action. Dual-handed hiding, the hide_item effect and the
     * trident-throw hiding all measure the other arm against it, so null switches those features
     * off.
     */
    private static HumanoidArm activeSourceArm;
    /**
     * Clip instance and playback time at the last sound update, used to play only the sound
     * markers crossed since the previous tick.
     */
    private static AnimationClip lastSoundClip;
    private static float lastSoundTime;
    /**
     * Set by loadAnimations when any loaded variant has sound effects. While it is false,
     * updateSoundEffects does nothing beyond resetting its tracking.
     */
    public static boolean SOUND_ENABLED = false;
    /**
     * Offhand suppression tied to one clip instance. shouldSuppressOffhandForAttack clears both
     * fields once that clip stops or is replaced.
     */
    private static boolean suppressOffhandForAttack;
    private static AnimationClip suppressOffhandClip;
    /**
     * Default clip per clip name, chosen at load time.
     */
    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    /**
     * Every variant of each clip name, keyed by option id in the order the loader returned them.
     */
    private static final Map<String, LinkedHashMap<String, AnimationClip>> ALL_CLIP_VARIANTS = new HashMap<>();
    /**
     * Maps a normalized animation type key to the clip names tried, in order, when no specific
     * clip is configured.
     */
    private static final Map<String, List<String>> TYPE_CLIP_ALIASES = buildTypeClipAliases();
    /**
     * Resolved results keyed as "clipName|option", with "__auto__" standing for no preference.
     * Misses are stored too, so the cache must be cleared whenever ALL_CLIPS or ALL_CLIP_VARIANTS
     * change.
     */
    private static final Map<String, ClipResolution> CLIP_RESOLUTION_CACHE = new HashMap<>();
    /**
     * Effect prefixes and exact names that switch, hide or force-show the item drawn in a given
     * arm. They are compared after lowercasing and trimming.
     */
    private static final String LEFT_SWITCH_PREFIX = "left_switch_item_";
    private static final String RIGHT_SWITCH_PREFIX = "right_switch_item_";
    private static final String HIDE_LEFT_SWITCH_PREFIX = "hide_left_switch_item_";
    private static final String HIDE_RIGHT_SWITCH_PREFIX = "hide_right_switch_item_";
    private static final String SHOW_LEFT_SWITCH = "show_left_switch_item";
    private static final String SHOW_RIGHT_SWITCH = "show_right_switch_item";
    private static final String SHOW_LEFT_SWITCH_PREFIX = "show_left_switch_item_";
    private static final String SHOW_RIGHT_SWITCH_PREFIX = "show_right_switch_item_";
    private static final String HIDE_ITEM_EFFECT = "hide_item";
    /**
     * Debounce window of 150 ms. Each requestTuningReload pushes the deadline out again, so a
     * burst of requests produces one reload.
     */
    private static final long MIX_RELOAD_DEBOUNCE_NANOS = 150_000_000L;

    private static boolean MIX_RELOAD_PENDING = false;
    private static long MIX_RELOAD_DEADLINE_NANOS = 0L;

    /**
     * An option id paired with its display label, produced by packOptionLabel.
     */
    public record PackOption(String optionId, String label) {
    }

    /**
     * A resolved clip together with the option id it came from and a note string. The note records
     * which fallback branch produced the result, and later branches prefix earlier notes, for
     * example "type_fallback:attack:resource_order_default".
     */
    public record ClipResolution(AnimationClip clip, String optionId, String note) {
    }

    /**
     * Keys are passed through normalizeTypeKey, so lookups ignore case, underscores, dashes and
     * spaces. "mining_v2" also normalizes to "mining", so its put overwrites the mining entry with
     * an identical list. The lists name clips that are tried in order by
     * resolveTypeFallbackClipWithSource.
     */
    private static Map<String, List<String>> buildTypeClipAliases() {
        Map<String, List<String>> aliases = new HashMap<>();
        aliases.put(normalizeTypeKey("attack"), List.of("attack"));
        aliases.put(normalizeTypeKey("mining"), List.of(
                "mining",
                "mining_foward",
                "mining_forward",
                "mining_sideways",
                "mining_digging"
        ));
        aliases.put(normalizeTypeKey("mining_v2"), List.of(
                "mining",
                "mining_foward",
                "mining_forward",
                "mining_sideways",
                "mining_digging"
        ));
        aliases.put(normalizeTypeKey("useItem"), List.of(
                "use_item",
                "useitem",
                "interaction",
                "interact",
                "mining_use_foward",
                "mining_use_forward",
                "mining_use_digging"
        ));
        aliases.put(normalizeTypeKey("interaction"), List.of("interaction", "interact", "use_item", "useitem"));
        aliases.put(normalizeTypeKey("spear_charge"), List.of(
                "use_spear_pose_1",
                "use_spear_pose_1_left",
                "use_spear_pose_1_right",
                "use_spear_pose_2",
                "use_spear_pose_2_left",
                "use_spear_pose_2_right",
                "use_spear_pose_3",
                "use_spear_pose_3_left",
                "use_spear_pose_3_right"
        ));
        aliases.put(normalizeTypeKey("inspect"), List.of("inspect"));
        aliases.put(normalizeTypeKey("hand_in"), List.of("hand_in", "handin"));
        aliases.put(normalizeTypeKey("hand_out"), List.of("hand_out", "handout"));
        aliases.put(normalizeTypeKey("falling"), List.of("falling"));
        aliases.put(normalizeTypeKey("triggerable"), List.of("triggerable"));
        aliases.put(normalizeTypeKey("use_shield"), List.of("use_shield"));
        aliases.put(normalizeTypeKey("use_bow"), List.of("use_bow"));
        aliases.put(normalizeTypeKey("use_crossbow"), List.of("use_crossbow"));
        aliases.put(normalizeTypeKey("use_crossbow_shot"), List.of("use_crossbow_shot"));
        aliases.put(normalizeTypeKey("useEat"), List.of("use_eat", "useeat"));
        aliases.put(normalizeTypeKey("useDrink"), List.of("use_drink", "usedrink"));
        aliases.put(normalizeTypeKey("idle"), List.of("idle"));
        return aliases;
    }

    /**
     * Resets all clip maps, the cache and sound tracking, then stops both handlers before loading
     * so nothing keeps playing a clip from the previous load. assignKnownClips runs last, so the
     * public fields only point at the new clips.
     */
    public static void loadAnimations(ResourceManager manager) {
        ALL_CLIPS.clear();
        ALL_CLIP_VARIANTS.clear();
        CLIP_RESOLUTION_CACHE.clear();
        SOUND_ENABLED = false;
        lastSoundClip = null;
        lastSoundTime = 0.0f;
        POSE_HANDLER.stopImmediateWithBlendOut();
        SWIM_HANDLER.stopImmediateWithBlendOut();
        Map<String, LinkedHashMap<String, AnimationClip>> loadedVariants = PunchyAnimationLoader.loadAllWithPackVariants(manager);
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : loadedVariants.entrySet()) {
            // Clip names with no usable variants are skipped entirely, so they never appear in
            // ALL_CLIPS or ALL_CLIP_VARIANTS.
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = new LinkedHashMap<>();
            for (Map.Entry<String, AnimationClip> variant : entry.getValue().entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null) {
                    continue;
                }
                // One variant with sounds is enough to turn sound processing on for every clip.
                if (!variant.getValue().getSoundEffects().isEmpty()) {
                    SOUND_ENABLED = true;
                }
                variants.put(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            if (variants.isEmpty()) {
                continue;
            }
            ALL_CLIP_VARIANTS.put(entry.getKey(), variants);
            // The default clip is the "punchy_default" variant when present. Otherwise it is the
            // first variant in loader order, so with variants {packA, packB} and no default,
            // packA's clip becomes the ALL_CLIPS entry.
            AnimationClip merged = variants.get("punchy_default");
            if (merged == null) {
                merged = variants.values().iterator().next();
            }
            if (merged != null) {
                ALL_CLIPS.put(entry.getKey(), AnimationClip.copyOf(merged));
            }
        }
        assignKnownClips();
    }

    public static List<String> getMixPackAnimationNames() {
        return PunchyTuningConfig.getMixPackSlotIds();
    }

    public static String getMixPackEntryLabel(String entryId) {
        return PunchyTuningConfig.getMixPackSlotLabel(entryId);
    }

    /**
     * Builds the options shown for one mix-pack slot: configured ids, minus blanks and duplicates,
     * plus the current selection. "punchy_default" is dropped whenever any other id is present,
     * and it is the only entry when nothing else remains. For example, configured
     * ["punchy_default", "pack:x"] yields only "pack:x".
     */
    public static List<PackOption> getMixPackOptions(String animationName) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotOptionIds(animationName);
        LinkedHashSet<String> resolvedOptionIds = new LinkedHashSet<>();
        if (optionIds != null) {
            for (String optionId : optionIds) {
                if (optionId == null || optionId.isBlank()) {
                    continue;
                }
                resolvedOptionIds.add(optionId);
            }
        }
        String selected = getSelectedMixPackOption(animationName);
        if (selected != null && !selected.isBlank()) {
            resolvedOptionIds.add(selected);
        }
        boolean hasNonDefault = false;
        for (String optionId : resolvedOptionIds) {
            if (!"punchy_default".equals(optionId)) {
                hasNonDefault = true;
                break;
            }
        }
        if (hasNonDefault) {
            resolvedOptionIds.remove("punchy_default");
        }
        if (resolvedOptionIds.isEmpty()) {
            resolvedOptionIds.add("punchy_default");
        }

        List<PackOption> options = new ArrayList<>();
        for (String optionId : resolvedOptionIds) {
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        return options;
    }

    public static String getSelectedMixPackOption(String animationName) {
        return PunchyTuningConfig.getMixPackSelectedOption(animationName);
    }

    /**
     * Reapplies the selections and rebuilds clip state only when the config reports a change, so
     * selecting the same option again costs nothing.
     */
    public static boolean selectMixPackOption(String animationName, String optionId) {
        boolean changed = PunchyTuningConfig.setMixPackSelection(animationName, optionId);
        if (!changed) {
            return false;
        }
        applyMixSelectionsNowLight();
        return true;
    }

    public static List<String> getMixPackEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackSlotEntryTypes(animationName);
    }

    public static List<String> getMixPackExpandableEntryTypes(String animationName) {
        return PunchyTuningConfig.getMixPackExpandableEntryTypes(animationName);
    }

    /**
     * Like getMixPackOptions, but for one entry type inside a slot. A missing list gives an empty
     * result, and the slot's main selection is put first when it is not already listed. Blank ids
     * are skipped, and "punchy_default" is kept only when it is the sole id.
     */
    public static List<PackOption> getMixPackTypeOptions(String animationName, String entryType) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(animationName, entryType);
        if (optionIds == null) {
            return List.of();
        }

        List<String> normalizedOptionIds = new ArrayList<>(optionIds);
        String selectedMain = getSelectedMixPackOption(animationName);
        if (selectedMain != null
                && !selectedMain.isBlank()
                && !normalizedOptionIds.contains(selectedMain)) {
            normalizedOptionIds.add(0, selectedMain);
        }

        boolean hasNonDefault = false;
        for (String optionId : normalizedOptionIds) {
            if (optionId == null || optionId.isBlank()) {
                continue;
            }
            if (!"punchy_default".equals(optionId)) {
                hasNonDefault = true;
                break;
            }
        }

        if (normalizedOptionIds.isEmpty()) {
            return List.of();
        }
        List<PackOption> options = new ArrayList<>();
        for (String optionId : normalizedOptionIds) {
            if (optionId == null || optionId.isBlank()) {
                continue;
            }
            if (hasNonDefault && "punchy_default".equals(optionId)) {
                continue;
            }
            options.add(new PackOption(optionId, packOptionLabel(optionId)));
        }
        if (options.isEmpty()) {
            options.add(new PackOption("punchy_default", packOptionLabel("punchy_default")));
        }
        return options;
    }

    public static String getSelectedMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.getMixPackSelectedEntryTypeOption(animationName, entryType);
    }

    public static boolean hasExplicitMixPackTypeOption(String animationName, String entryType) {
        return PunchyTuningConfig.hasMixPackEntryTypeOverride(animationName, entryType);
    }

    public static boolean selectMixPackTypeOption(String animationName, String entryType, String optionId) {
        boolean changed = PunchyTuningConfig.setMixPackEntryTypeSelection(animationName, entryType, optionId);
        if (!changed) {
            return false;
        }
        applyMixSelectionsNowLight();
        return true;
    }

    public static void resetMixPacksToResourcePackOrder() {
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
        applyMixSelectionsNowLight();
    }

    /**
     * Intended to be polled. Nothing happens until a reload is pending and its deadline has
     * passed, and then the full reload runs once.
     */
    public static void flushPendingMixReload(Minecraft client) {
        if (!MIX_RELOAD_PENDING) {
            return;
        }
        long now = System.nanoTime();
        if (now < MIX_RELOAD_DEADLINE_NANOS) {
            return;
        }
        applyMixReloadNow(client);
    }

    public static void requestTuningReload() {
        scheduleMixReload();
    }

    /**
     * The light path re-applies the stored selections without reloading resources and cancels any
     * pending debounced reload, so that reload will not run afterwards.
     */
    public static void applyMixSelectionsNowLight() {
        MIX_RELOAD_PENDING = false;
        MIX_RELOAD_DEADLINE_NANOS = 0L;
        PunchyTuningConfig.applyMixSelectionsOnly();
        rebuildActiveClipsFromSelections();
    }

    private static void scheduleMixReload() {
        MIX_RELOAD_PENDING = true;
        MIX_RELOAD_DEADLINE_NANOS = System.nanoTime() + MIX_RELOAD_DEBOUNCE_NANOS;
    }

    /**
     * Uses the client's resource manager when available and falls back to the config's own loader
     * otherwise, then rebuilds clip state the same way the light path does.
     */
    private static void applyMixReloadNow(Minecraft client) {
        MIX_RELOAD_PENDING = false;
        MIX_RELOAD_DEADLINE_NANOS = 0L;
        if (client != null && client.getResourceManager() != null) {
            PunchyTuningConfig.loadAndApply(client.getResourceManager());
        } else {
            PunchyTuningConfig.loadAndApply();
        }
        rebuildActiveClipsFromSelections();
    }

    /**
     * Clears cached resolutions so the next lookups see the current selections, then points the
     * public fields at the ALL_CLIPS entries again.
     */
    private static void rebuildActiveClipsFromSelections() {
        CLIP_RESOLUTION_CACHE.clear();
        assignKnownClips();
    }

    /**
     * Each field is a plain ALL_CLIPS lookup and becomes null when the name is absent. The keys
     * must match the loaded clip names exactly, including "swiming" and "mining_foward".
     */
    private static void assignKnownClips() {
        PUNCH_CLIP = ALL_CLIPS.get("punch");
        INTERACT_CLIP = ALL_CLIPS.get("interact");
        USE_BOW_RIGHT_CLIP = ALL_CLIPS.get("use_bow_right");
        USE_BOW_LEFT_CLIP = ALL_CLIPS.get("use_bow_left");
        ATTACK_CLIP = ALL_CLIPS.get("attack");
        ATTACK_SPEAR_CLIP = ALL_CLIPS.get("attack_spear");
        ATTACK_TRIDENT_CLIP = ALL_CLIPS.get("attack_trident");
        ATTACK_MACE_CLIP = ALL_CLIPS.get("attack_mace");
        USE_SPEAR_POSE_1 = ALL_CLIPS.get("use_spear_pose_1");
        USE_SPEAR_POSE_2 = ALL_CLIPS.get("use_spear_pose_2");
        USE_SPEAR_POSE_3_RIGHT = ALL_CLIPS.get("use_spear_pose_3_right");
        USE_SPEAR_POSE_3_LEFT = ALL_CLIPS.get("use_spear_pose_3_left");
        USE_SHIELD_RIGHT_CLIP = ALL_CLIPS.get("use_shield_right");
        USE_SHIELD_LEFT_CLIP = ALL_CLIPS.get("use_shield_left");
        USE_CROSSBOW_RIGHT_CLIP = ALL_CLIPS.get("use_crossbow_right");
        USE_CROSSBOW_LEFT_CLIP = ALL_CLIPS.get("use_crossbow_left");
        USE_CROSSBOW_SHOT_CLIP = ALL_CLIPS.get("use_crossbow_shot");
        USE_TRIDENT_CLIP = ALL_CLIPS.get("use_trident");
        USE_TRIDENT_THROW_CLIP = ALL_CLIPS.get("use_trident_throw");
        USE_EAT_CLIP = ALL_CLIPS.get("use_eat");
        USE_DRINK_CLIP = ALL_CLIPS.get("use_drink");
        SWIMING_CLIP = ALL_CLIPS.get("swiming");
        SWIMING_ABOVE_CLIP = ALL_CLIPS.get("swiming_above");
        ROWING_CLIP = ALL_CLIPS.get("rowing");
        ROWING_BACK_CLIP = ALL_CLIPS.get("rowing_back");
        FALLING_IN_WATER_CLIP = ALL_CLIPS.get("falling_in_water");
        USE_TRIDENT_THROW_LOYALTY_CLIP = ALL_CLIPS.get("use_trident_throw_loyalty");
        USE_TRIDENT_THROW_RIPTIDE_CLIP = ALL_CLIPS.get("use_trident_throw_riptide");
        MINING_FORWARD_CLIP = ALL_CLIPS.get("mining_foward");
        MINING_SIDEWAYS_CLIP = ALL_CLIPS.get("mining_sideways");
        MINING_DIGGING_CLIP = ALL_CLIPS.get("mining_digging");
        MINING_USE_FORWARD_CLIP = ALL_CLIPS.get("mining_use_foward");
        MINING_USE_DIGGING_CLIP = ALL_CLIPS.get("mining_use_digging");
        PUT_OUT_FIRE_CLIP = ALL_CLIPS.get("put_out_fire");
        HAND_IN_CLIP = ALL_CLIPS.get("hand_in");
        HAND_OUT_CLIP = ALL_CLIPS.get("hand_out");
        WAKE_UP_CLIP = ALL_CLIPS.get("wake_up");
    }

    /**
     * Returns null for blank input so that the caller treats it the same as having no preference.
     */
    private static String normalizeOptionId(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return null;
        }
        return optionId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Removes case, underscores, dashes and spaces, so "useItem", "use_item" and "Use-Item" all
     * become "useitem". Blank input yields "", which has no alias entry.
     */
    private static String normalizeTypeKey(String type) {
        if (type == null || type.isBlank()) {
            return "";
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }


    /**
     * Turns a pack option id into a menu label. Two ids get fixed labels that use Minecraft
     * formatting codes. Others lose a "pack:" prefix, a "file/" or "file\" prefix and a .zip or
     * .jar suffix, are split on separators, and are title-cased word by word. For example,
     * "pack:file/My_Cool-Pack.zip" becomes "My Cool Pack".
     */
    private static String packOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        if ("pack:punchy:punchy".equals(optionId)) {
            return "§bPunchy! §eDefault";
        }
        if ("punchy_default".equals(optionId)) {
            return "§7Default";
        }

        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.isBlank()) {
            return "Unknown";
        }

        cleaned = cleaned.replace('_', ' ').replace('-', ' ').replace('/', ' ').replace('\\', ' ');
        String[] parts = cleaned.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Stray "file" words left after splitting are dropped, and an id that leaves no words
            // is labelled "Unknown".
            if (part == null || part.isBlank() || "file".equalsIgnoreCase(part)) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            String lowered = part.toLowerCase(Locale.ROOT);
            builder.append(Character.toUpperCase(lowered.charAt(0)));
            if (lowered.length() > 1) {
                builder.append(lowered.substring(1));
            }
        }
        return builder.isEmpty() ? "Unknown" : builder.toString();
    }

    private static AnimationClip resolveClipByOption(String clipName, String preferredOptionId) {
        return resolveClipByOptionWithSource(clipName, preferredOptionId).clip();
    }

    /**
     * Plain lookup of the default clip by trimmed name, with no hand suffix handling and no option
     * preference.
     */
    public static AnimationClip resolveCustomClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        return ALL_CLIPS.get(key);
    }

    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand) {
        return resolveHandedClip(baseName, client, hand, null);
    }

    /**
     * Looks up the base name plus its "_right" and "_left" forms. When neither suffixed form
     * exists, the base clip is returned. Otherwise the hand picks a side: (hand is MAIN_HAND) ==
     * (main arm is RIGHT) selects right. For example, a left-handed player using OFF_HAND gives
     * false == false, so the right clip is used. Each side falls back to base, then to the other
     * side.
     */
    public static AnimationClip resolveHandedClip(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return null;
        }
        // Without an explicit option, the preference comes from the item held in that hand.
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        AnimationClip base = resolveClipByOption(key, preferred);
        AnimationClip right = resolveClipByOption(key + "_right", preferred);
        AnimationClip left = resolveClipByOption(key + "_left", preferred);
        boolean hasSuffixed = right != null || left != null;
        if (hasSuffixed) {
            // Without a player or hand to decide the side, base is preferred, then right, then
            // left.
            if (client == null || client.player == null || hand == null) {
                return base != null ? base : (right != null ? right : left);
            }
            boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.player.getMainArm() == HumanoidArm.RIGHT);
            if (useRight) {
                if (right != null) {
                    return right;
                }
                if (base != null) {
                    return base;
                }
                return left;
            }
            if (left != null) {
                return left;
            }
            if (base != null) {
                return base;
            }
            return right;
        }
        return base;
    }

    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand) {
        return resolveNamedClip(name, client, hand, null);
    }

    /**
     * Names already ending in "_left" or "_right" are resolved directly. Other names go through
     * the hand-side choice, so "use_bow" may come back as "use_bow_left".
     */
    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOption(key, preferred);
        }
        return resolveHandedClip(key, client, hand, preferred);
    }

    public static ClipResolution resolveNamedClipWithSource(String name, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (name == null || name.isBlank()) {
            return new ClipResolution(null, null, "name_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = name.trim();
        if (key.endsWith("_left") || key.endsWith("_right")) {
            return resolveClipByOptionWithSource(key, preferred);
        }
        return resolveHandedClipWithSource(key, client, hand, preferred);
    }

    /**
     * Same choice order as resolveHandedClip, but it returns the ClipResolution and prefixes its
     * note with the branch taken. A direct hit on the chosen side keeps the original note
     * unchanged.
     */
    public static ClipResolution resolveHandedClipWithSource(String baseName, Minecraft client, InteractionHand hand, String preferredOptionId) {
        if (baseName == null || baseName.isBlank()) {
            return new ClipResolution(null, null, "base_blank");
        }
        String preferred = preferredOptionId;
        if (preferred == null || preferred.isBlank()) {
            preferred = inferPreferredOptionFromHand(client, hand);
        }
        String key = baseName.trim();
        ClipResolution base = resolveClipByOptionWithSource(key, preferred);
        ClipResolution right = resolveClipByOptionWithSource(key + "_right", preferred);
        ClipResolution left = resolveClipByOptionWithSource(key + "_left", preferred);
        boolean hasSuffixed = right.clip() != null || left.clip() != null;
        if (!hasSuffixed) {
            return base;
        }
        if (client == null || client.player == null || hand == null) {
            if (base.clip() != null) {
                return new ClipResolution(base.clip(), base.optionId(), "suffixed_no_context_base:" + base.note());
            }
            if (right.clip() != null) {
                return new ClipResolution(right.clip(), right.optionId(), "suffixed_no_context_right:" + right.note());
            }
            if (left.clip() != null) {
                return new ClipResolution(left.clip(), left.optionId(), "suffixed_no_context_left:" + left.note());
            }
            return new ClipResolution(null, null, "suffixed_no_context_missing");
        }

        boolean useRight = (hand == InteractionHand.MAIN_HAND) == (client.player.getMainArm() == HumanoidArm.RIGHT);
        if (useRight) {
            if (right.clip() != null) {
                return right;
            }
            if (base.clip() != null) {
                return new ClipResolution(base.clip(), base.optionId(), "suffixed_main_fallback_base:" + base.note());
            }
            if (left.clip() != null) {
                return new ClipResolution(left.clip(), left.optionId(), "suffixed_main_fallback_left:" + left.note());
            }
            return new ClipResolution(null, null, "suffixed_main_missing");
        }

        if (left.clip() != null) {
            return left;
        }
        if (base.clip() != null) {
            return new ClipResolution(base.clip(), base.optionId(), "suffixed_off_fallback_base:" + base.note());
        }
        if (right.clip() != null) {
            return new ClipResolution(right.clip(), right.optionId(), "suffixed_off_fallback_right:" + right.note());
        }
        return new ClipResolution(null, null, "suffixed_off_missing");
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand) {
        return resolveTypeFallbackClip(type, client, hand, null);
    }

    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        return resolveTypeFallbackClipWithSource(type, client, hand, preferredOptionId).clip();
    }

    /**
     * Tries the alias names for the type in list order and returns the first one that resolves.
     * For the "mining" type that means "mining" first, then "mining_foward", and so on. The note
     * records which alias matched.
     */
    public static ClipResolution resolveTypeFallbackClipWithSource(String type, Minecraft client, InteractionHand hand, String preferredOptionId) {
        List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return new ClipResolution(null, null, "type_unmapped");
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            ClipResolution resolution = resolveNamedClipWithSource(candidate, client, hand, preferredOptionId);
            if (resolution != null && resolution.clip() != null) {
                return new ClipResolution(resolution.clip(), resolution.optionId(), "type_fallback:" + candidate + ":" + resolution.note());
            }
        }
        return new ClipResolution(null, null, "type_missing");
    }

    /**
     * Presence-only version of the type fallback that needs no client or hand. It counts a clip
     * under the base name or either suffixed form as present.
     */
    public static boolean hasTypeFallbackClip(String type, String preferredOptionId) {
        List<String> candidates = TYPE_CLIP_ALIASES.get(normalizeTypeKey(type));
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (hasNamedOrHandedClip(candidate, preferredOptionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blank, missing or "punchy_default" preferences return the ALL_CLIPS default. A named
     * preference returns that variant when it exists and otherwise falls back to the default.
     * Results are cached under clipName|option, for example "punch|__auto__".
     */
    private static ClipResolution resolveClipByOptionWithSource(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return new ClipResolution(null, null, "clip_blank");
        }
        String normalized = normalizeOptionId(preferredOptionId);
        String cacheKey = clipName + "|" + (normalized == null ? "__auto__" : normalized);
        ClipResolution cached = CLIP_RESOLUTION_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        LinkedHashMap<String, AnimationClip> variants = ALL_CLIP_VARIANTS.get(clipName);
        ClipResolution resolved;
        if (normalized == null || normalized.isBlank() || "punchy_default".equals(normalized)) {
            AnimationClip clip = ALL_CLIPS.get(clipName);
            resolved = new ClipResolution(clip, clip == null ? null : "punchy_default", clip == null ? "clip_missing" : "resource_order_default");
        } else {
            AnimationClip preferred = variants == null ? null : variants.get(normalized);
            if (preferred != null) {
                resolved = new ClipResolution(preferred, normalized, "preferred_option_variant");
            } else {
                // No variant for the preferred option: fall back to the resource-order default.
                AnimationClip fallback = ALL_CLIPS.get(clipName);
                resolved = new ClipResolution(
                        fallback,
                        fallback == null ? null : "punchy_default",
                        fallback == null ? "preferred_option_missing" : "preferred_option_fallback_default"
                );
            }
        }
        CLIP_RESOLUTION_CACHE.put(cacheKey, resolved);
        return resolved;
    }

    private static boolean hasNamedOrHandedClip(String clipName, String preferredOptionId) {
        if (clipName == null || clipName.isBlank()) {
            return false;
        }
        if (resolveClipByOption(clipName, preferredOptionId) != null) {
            return true;
        }
        return resolveClipByOption(clipName + "_left", preferredOptionId) != null
                || resolveClipByOption(clipName + "_right", preferredOptionId) != null;
    }

    /**
     * Yields null without a player or hand, which makes every lookup use the default clip.
     */
    private static String inferPreferredOptionFromHand(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return null;
        }
        ItemStack stack = client.player.getItemInHand(hand);
        return PunchyTuningConfig.getMixPreferredOptionForEntry(stack, null);
    }

    public static void logMixSelectionTrace(String context, String key, String clipName, String preferredOptionId, ClipResolution resolution) {
    }

    /**
     * Matches the base name and its two hand forms, so isClipNamed(clip, "use_shield") is true for
     * "use_shield_left". A null clip never matches.
     */
    public static boolean isClipNamed(AnimationClip clip, String baseName) {
        if (clip == null || baseName == null || baseName.isBlank()) {
            return false;
        }
        String name = clip.getName();
        String key = baseName.trim();
        return key.equals(name) || (key + "_left").equals(name) || (key + "_right").equals(name);
    }

    /**
     * Converts the arm to the hand that arm holds for the current player before asking the config.
     * With no player, nothing counts as blacklisted.
     */
    public static boolean isHandBlacklisted(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return false;
        }
        InteractionHand hand = getHandForArm(mc, arm);
        return PunchyConfig.isHandBlacklisted(mc.player, hand);
    }

    /**
     * A null hand is treated as the main hand.
     */
    public static boolean isHandBlacklisted(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) {
            return false;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return PunchyConfig.isHandBlacklisted(client.player, resolved);
    }

    public static boolean isAnyHandBlacklisted() {
        return isHandBlacklisted(HumanoidArm.RIGHT) || isHandBlacklisted(HumanoidArm.LEFT);
    }

    /**
     * A clip is blocked when its own arm is blacklisted. It is also blocked when it is dual-handed
     * right now, some hand is blacklisted, and either no source arm is recorded or the source arm
     * itself is blacklisted. The dual-handed check uses the playback time of whichever handler is
     * playing this clip, and time 0 otherwise.
     */
    public static boolean shouldBlockClip(AnimationClip clip, HumanoidArm activeArm) {
        if (clip == null) {
            return false;
        }
        if (activeArm != null && isHandBlacklisted(activeArm)) {
            return true;
        }
        if (isDualHandedActive(clip, resolveDualHandedEffectTime(clip)) && isAnyHandBlacklisted()) {
            HumanoidArm sourceArm = getSourceArm();
            if (sourceArm == null) {
                return true;
            }
            return isHandBlacklisted(sourceArm);
        }
        return false;
    }

    /**
     * Stops a playing pose as soon as blacklisting applies. Looping is turned off first, so the
     * blend-out is not followed by a restart.
     */
    public static void enforceBlacklist(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            return;
        }
        HumanoidArm arm = POSE_HANDLER.getActiveArm();
        if (shouldBlockClip(clip, arm)) {
            POSE_HANDLER.setLooping(false);
            POSE_HANDLER.stopImmediateWithBlendOut();
        }
    }

    /**
     * Maps an arm to its stack using handedness. For a right-handed player, RIGHT gives the
     * main-hand item and LEFT gives the offhand item, and the reverse holds for a left-handed
     * player.
     */
    private static ItemStack getStackForArm(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return ItemStack.EMPTY;
        }
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
                ? (mainRight ? player.getMainHandItem() : player.getOffhandItem())
                : (mainRight ? player.getOffhandItem() : player.getMainHandItem());
    }

    /**
     * Out-of-range speeds are clamped rather than rejected, so 10 becomes 7.0 and 0 becomes 0.5.
     */
    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = Mth.clamp(speed, 0.5f, 7.0f);
    }

    public static boolean isDualHandedActive() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        float time = POSE_HANDLER.getCurrentTime();
        return isDualHandedActive(clip, time);
    }

    /**
     * True if the clip carries either dual-handed effect anywhere, at any time.
     */
    public static boolean hasAnyDualHandedEffect(AnimationClip clip) {
        return clip != null && (clip.hasEffectAny(EFFECT_DUAL_HANDED) || clip.hasEffectAny(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM));
    }

    public static boolean isDualHandedActive(AnimationClip clip, float time) {
        return isDualHandedActive(Minecraft.getInstance(), clip, time);
    }

    /**
     * A clip with the plain dual-handed effect active is dual-handed unless the offhand start and
     * stop markers say otherwise. The conditional effect counts only when some offhand context
     * exists.
     */
    public static boolean isDualHandedActive(Minecraft client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (clip.isEffectActive(EFFECT_DUAL_HANDED, time)) {
            return isConditionalOffhandWindowActive(client, clip, time);
        }
        return hasDualHandedOffhandContext(client) && clip.isEffectActive(EFFECT_DUAL_HANDED_IF_HAS_OFF_ITEM, time);
    }

    /**
     * Uses the latest start and stop markers at or before the given time, where NaN means no
     * marker. With only a start marker the window is open, and with only a stop marker it is
     * closed. With both, the later one wins: start 0.2 and stop 0.5 at time 0.6 gives closed.
     */
    private static boolean isConditionalOffhandWindowActive(Minecraft client, AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }

        // Without an offhand item the start/stop markers don't apply.
        if (!hasOffhandItem(client)) {
            return true;
        }

        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(EFFECT_STOP_WITH_OFFHAND, time);
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasStop = !Float.isNaN(lastStop);

        if (!hasStart && !hasStop) {
            return true;
        }
        if (!hasStart) {
            return !hasStop;
        }
        return !hasStop || lastStart > lastStop;
    }

    /**
     * Both start spellings are accepted, and the later of the two marker times is used when both
     * exist.
     */
    private static float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND, time);
        float alias = clip.getLastEffectTime(EFFECT_START_WITH_OFFHAND_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    /**
     * Swim dual-handedness applies only to a playing swim clip that is not bound to a single arm.
     */
    public static boolean isSwimDualHandedActive() {
        if (!SWIM_HANDLER.isPlaying()) {
            return false;
        }
        if (SWIM_HANDLER.getActiveArm() != null) {
            return false;
        }
        AnimationClip clip = SWIM_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        return isDualHandedActive(clip, SWIM_HANDLER.getCurrentTime());
    }

    public static boolean isOffhandHiddenIfEmptyActive() {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive() || SWIM_HANDLER.isOffhandHiddenIfEmptyActive();
    }

    public static boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        return POSE_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks) || SWIM_HANDLER.isOffhandHiddenIfEmptyActive(partialTicks);
    }

    /**
     * True only for a blacklisted hand that is not the source arm's hand while a dual-handed pose
     * is playing. Callers can then keep that hand visible as the passive half of the pose.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return false;
        }
        if (!PunchyConfig.isHandBlacklisted(client.player, hand)) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            return false;
        }
        HumanoidArm sourceArm = getSourceArm();
        if (sourceArm == null) {
            return false;
        }
        return getHandForArm(client, sourceArm) != hand;
    }

    /**
     * Decides per tick whether the vanilla use animation of the active hand is suppressed or
     * released, based on mesh markers in the current clip. A blacklisted used hand has its
     * suppressor state cleared and force turned off.
     */
    public static void updateUseMeshSuppression(Minecraft client) {
        if (client == null || client.player == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        if (client.player.isUsingItem()
                && PunchyConfig.isHandBlacklisted(client.player, client.player.getUsedItemHand())) {
            UseAnimationSuppressor.clear();
            UseAnimationSuppressor.force(false);
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        InteractionHand activeHand = resolveMeshSuppressorHand(client);
        if (activeHand == null) {
            UseAnimationSuppressor.clear();
            return;
        }
        // Only the active hand keeps suppressor state.
        InteractionHand oppositeHand = activeHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        UseAnimationSuppressor.clear(oppositeHand);
        // Shield and trident clips always suppress the mesh animation, whatever markers they
        // carry.
        if (isClipNamed(clip, "use_shield") || isClipNamed(clip, "use_trident")) {
            UseAnimationSuppressor.suppress(activeHand);
            return;
        }

        float time = POSE_HANDLER.getCurrentTime();
        // Clips with none of these markers leave the suppressor cleared, so the vanilla animation
        // runs unchanged.
        boolean hasTrigger = clip.hasEffectAny("start_mesh_animation")
                || clip.hasEffectAny("loadstart")
                || clip.hasEffectAny("load_start")
                || clip.hasEffectAny("suppress_mesh_animation");
        if (!hasTrigger) {
            UseAnimationSuppressor.clear();
            return;
        }

        // The local getLastEffectTime returns +infinity for a clip-wide effect and -infinity when
        // the effect is absent. A clip-wide suppress with only timed starts therefore always
        // suppresses. If both suppress and start are clip-wide, +inf > +inf is false, so the mesh
        // is released.
        float lastSuppress = getLastEffectTime(clip, "suppress_mesh_animation", time);
        float lastStart = Math.max(getLastEffectTime(clip, "start_mesh_animation", time),
                Math.max(getLastEffectTime(clip, "loadstart", time),
                        getLastEffectTime(clip, "load_start", time)));
        if (lastSuppress > lastStart) {
            UseAnimationSuppressor.suppress(activeHand);
            return;
        }

        // With no start marker reached yet, lastStart is -infinity, and the mesh stays suppressed
        // until one is crossed.
        boolean started = lastStart >= 0.0f;
        if (!started) {
            UseAnimationSuppressor.suppress(activeHand);
        } else {
            // When the player is using a non-empty item, the value passed on is the item's full
            // use duration rather than the remaining ticks.
            int remaining = client.player.isUsingItem() ? client.player.getUseItemRemainingTicks() : 0;
            if (client.player.isUsingItem()) {
                ItemStack useStack = client.player.getUseItem();
                if (!useStack.isEmpty()) {
                    remaining = useStack.getUseDuration(client.player);
                }
            }
            UseAnimationSuppressor.release(activeHand, client.level.getGameTime(), remaining);
        }
    }

    /**
     * While an item is being used, the used hand wins. Otherwise the hand of the recorded source
     * arm is used, and there is none when no source arm is recorded.
     */
    private static InteractionHand resolveMeshSuppressorHand(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        if (client.player.isUsingItem()) {
            return client.player.getUsedItemHand();
        }
        if (activeSourceArm == null) {
            return null;
        }
        return getHandForArm(client, activeSourceArm);
    }

    /**
     * Unlike AnimationClip.getLastEffectTime, which signals a missing marker with NaN, this
     * version uses infinities so that plain > and >= comparisons work. Clip-wide effects rank as
     * +infinity and absent ones as -infinity.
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
     * Rebuilds both arms' overrides from fresh states on every call. Clip-wide effects are applied
     * first, then timeline entries up to the current time, so a later switch replaces an earlier
     * one.
     */
    public static void updateItemOverrides(Minecraft client) {
        if (client == null || client.player == null) {
            clearItemOverrides();
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            clearItemOverrides();
            return;
        }
        float time = POSE_HANDLER.getCurrentTime();
        ItemOverrideState left = new ItemOverrideState();
        ItemOverrideState right = new ItemOverrideState();
        applyItemEffectsOrdered(clip.getEffects(), left, right);
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            applyItemEffectsOrdered(entry.getValue(), left, right);
        }
        ITEM_OVERRIDES.put(HumanoidArm.RIGHT, right);
        ITEM_OVERRIDES.put(HumanoidArm.LEFT, left);
    }

    /**
     * Plays sound markers crossed since the previous tick. A new clip instance resets the tracking
     * and plays its time-0 sounds. When time goes backwards, as on a loop, the range restarts at
     * 0, so the markers from 0 to the current time play again.
     */
    public static void updateSoundEffects(Minecraft client) {
        if (!SOUND_ENABLED) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }
        if (client == null) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || !POSE_HANDLER.isPlaying()) {
            lastSoundClip = null;
            lastSoundTime = 0.0f;
            return;
        }
        float currentTime = POSE_HANDLER.getCurrentTime();
        if (clip != lastSoundClip) {
            lastSoundClip = clip;
            lastSoundTime = 0.0f;
            playSoundsAtTime(clip, 0.0f, client);
        }
        if (currentTime < lastSoundTime) {
            playSoundsBetween(clip, 0.0f, currentTime, client);
        } else {
            playSoundsBetween(clip, lastSoundTime, currentTime, client);
        }
        lastSoundTime = currentTime;
    }

    /**
     * Picks the stack to draw in an arm. The order is: the arm actively using an item shows its
     * real item; a forced consume stack; offhand suppression unless force-shown; offhand trident
     * and equip-transition handling; hiding the source arm during trident throws; the clip's item
     * override; the equip override; dual-handed hiding; and finally the real item.
     */
    public static ItemStack resolveRenderStack(Player player, HumanoidArm arm, ItemStack baseStack) {
        if (player == null || arm == null) {
            return baseStack;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        boolean forceShow = override != null && override.forceShow;

        if (player.isUsingItem()) {
            InteractionHand usedHand = player.getUsedItemHand();
            HumanoidArm usedArm = usedHand == InteractionHand.MAIN_HAND
                    ? player.getMainArm()
                    : opposite(player.getMainArm());
            if (usedArm == arm) {
                return baseStack;
            }
        }

        ItemStack forcedConsumeStack = ConsumeStateMachine.getForcedRenderStack(arm);
        if (forcedConsumeStack != null && !forcedConsumeStack.isEmpty()) {
            return forcedConsumeStack;
        }

        // A force-show effect on this arm overrides the general offhand suppression.
        if (!forceShow && PunchyClient.shouldSuppressOffhandRender(player)) {
            HumanoidArm offArm = player.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            if (arm == offArm) {
                return ItemStack.EMPTY;
            }
        }

        HumanoidArm offArm = player.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        if (arm == offArm && HandEquipStateMachine.shouldHideOffhandTridentThrowCacheRender()) {
            return ItemStack.EMPTY;
        }
        if (arm == offArm && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            ItemStack visualOffhand = HandEquipStateMachine.getVisualOffhandStack((LocalPlayer) player);
            if (visualOffhand != null && !visualOffhand.isEmpty()) {
                return visualOffhand;
            }
        }

        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if ((isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide"))
                && activeSourceArm != null
                && arm == activeSourceArm) {
            return ItemStack.EMPTY;
        }

        // A hidden override blanks the arm. An override with an empty stack falls through, so
        // "show_left_switch_item" alone keeps the real item and only disables hiding.
        if (override != null) {
            if (override.hidden) {
                return ItemStack.EMPTY;
            }
            if (!override.stack.isEmpty()) {
                return override.stack;
            }
        }
        EquipOverrideState equipOverride = EQUIP_OVERRIDES.get(arm);
        if (equipOverride != null && equipOverride.active) {
            return equipOverride.stack;
        }
        if (shouldHideBaseItem(player, arm)) {
            return ItemStack.EMPTY;
        }
        return baseStack;
    }

    /**
     * During a dual-handed pose, the arm other than the source arm hides its own item, except for
     * shield clips or when an effect force-shows that arm.
     */
    private static boolean shouldHideBaseItem(Player player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return false;
        }
        ItemOverrideState override = ITEM_OVERRIDES.get(arm);
        if (override != null && override.forceShow) {
            return false;
        }
        if (!isDualHandedActive()) {
            return false;
        }
        if (activeSourceArm == null) {
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (isClipNamed(clip, "use_shield")) {
            return false;
        }
        return arm != activeSourceArm;
    }

    /**
     * Records the arm, not the hand, so the value stays correct for left-handed players when
     * compared with rendered arms.
     */
    public static void setSourceHand(Minecraft client, InteractionHand hand) {
        activeSourceArm = getUseArm(client, hand);
    }

    public static void clearSourceHand() {
        activeSourceArm = null;
    }

    public static HumanoidArm getSourceArm() {
        return activeSourceArm;
    }

    /**
     * Clears the source arm once the pose stops or leaves its dual-handed window. Nothing sets it
     * again here.
     */
    public static void syncSourceHandToActiveClip() {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (!POSE_HANDLER.isPlaying() || !isDualHandedActive(clip, POSE_HANDLER.getCurrentTime())) {
            activeSourceArm = null;
        }
    }

    private static boolean hasOffhandItem(Minecraft client) {
        return client != null
                && client.player != null
                && client.player.getOffhandItem() != null
                && !client.player.getOffhandItem().isEmpty();
    }

    /**
     * Besides a real offhand item, states where the offhand is being suppressed, lowered, kept
     * visible through a hand-out, or swapped also count as having offhand context. Those states
     * only apply to a LocalPlayer.
     */
    private static boolean hasDualHandedOffhandContext(Minecraft client) {
        if (hasOffhandItem(client)) {
            return true;
        }
        if (client == null || !(client.player instanceof LocalPlayer localPlayer)) {
            return false;
        }
        return PunchyClient.shouldSuppressOffhandRender(localPlayer)
                || PunchyClient.shouldLowerOffhand(localPlayer)
                || HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                || HandEquipStateMachine.isOffhandEquipTransitionActive();
    }

    /**
     * Returns the live time of whichever handler is playing this exact clip instance, with
     * POSE_HANDLER checked first, and 0 otherwise.
     */
    private static float resolveDualHandedEffectTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        if (POSE_HANDLER.getCurrentClip() == clip && POSE_HANDLER.isPlaying()) {
            return POSE_HANDLER.getCurrentTime();
        }
        if (SWIM_HANDLER.getCurrentClip() == clip && SWIM_HANDLER.isPlaying()) {
            return SWIM_HANDLER.getCurrentTime();
        }
        return 0.0f;
    }

    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean enable) {
        if (enable && clip != null) {
            suppressOffhandForAttack = true;
            suppressOffhandClip = clip;
        } else {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
        }
    }

    /**
     * Self-clearing check: the flag survives only while POSE_HANDLER plays the same clip instance
     * that enabled it.
     */
    public static boolean shouldSuppressOffhandForAttack() {
        if (!suppressOffhandForAttack) {
            return false;
        }
        if (!POSE_HANDLER.isPlaying()) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        if (clip == null || clip != suppressOffhandClip) {
            suppressOffhandForAttack = false;
            suppressOffhandClip = null;
            return false;
        }
        return true;
    }

    public static boolean isItemForceShown(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        ItemOverrideState state = ITEM_OVERRIDES.get(arm);
        return state != null && state.forceShow;
    }

    private static void clearItemOverrides() {
        ITEM_OVERRIDES.clear();
    }

    /**
     * Plays every sound name in each marker the clip reports between the two times. Whether the
     * bounds are inclusive depends on AnimationClip.
     */
    private static void playSoundsBetween(AnimationClip clip, float start, float end, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (Map.Entry<Float, Set<String>> entry : clip.getSoundEffectsBetween(start, end).entrySet()) {
            for (String name : entry.getValue()) {
                playAnimationSound(name, client);
            }
        }
    }

    private static void playSoundsAtTime(AnimationClip clip, float time, Minecraft client) {
        if (clip == null || client == null) {
            return;
        }
        for (String name : clip.getSoundEffectsAt(time)) {
            playAnimationSound(name, client);
        }
    }

    /**
     * Plays nothing unless punchy:sounds/animationssounds/<name>.ogg exists as a resource. A
     * failed lookup also plays nothing. The event is built on the fly and played as a UI sound
     * instance, so no registered sound event is needed.
     */
    private static void playAnimationSound(String name, Minecraft client) {
        if (name == null || name.isBlank() || client == null) {
            return;
        }
        String clean = name.trim();
        Identifier fileId = Identifier.fromNamespaceAndPath("punchy", "sounds/animationssounds/" + clean + ".ogg");
        try {
            if (client.getResourceManager().getResource(fileId).isEmpty()) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        Identifier soundId = Identifier.fromNamespaceAndPath("punchy", "animationssounds/" + clean);
        SoundEvent event = SoundEvent.createVariableRangeEvent(soundId);
        client.getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0f));
    }

    /**
     * A null stack becomes EMPTY. An active override with an empty stack still wins in
     * resolveRenderStack and shows an empty hand.
     */
    public static void setEquipOverride(HumanoidArm arm, ItemStack stack) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.computeIfAbsent(arm, key -> new EquipOverrideState());
        state.active = true;
        state.stack = stack == null ? ItemStack.EMPTY : stack;
    }

    public static void clearEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        if (state == null) {
            return;
        }
        state.active = false;
        state.stack = ItemStack.EMPTY;
    }

    public static void clearAllEquipOverrides() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            clearEquipOverride(arm);
        }
    }

    public static boolean isEquipOverrideActive(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active;
    }

    /**
     * Unlike isEquipOverrideActive, this also requires a non-empty stack.
     */
    public static boolean hasRenderableEquipOverride(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        EquipOverrideState state = EQUIP_OVERRIDES.get(arm);
        return state != null && state.active && state.stack != null && !state.stack.isEmpty();
    }

    /**
     * Two passes: switch effects first, then hide, show and hide_item in a second pass. Within one
     * effect set a hide or show therefore always lands after a switch, whatever order they are
     * listed in. For example, {left_switch_item_x, hide_left_switch_item_y} ends with the left arm
     * hidden.
     */
    private static void applyItemEffectsOrdered(Iterable<String> effects, ItemOverrideState left, ItemOverrideState right) {
        if (effects == null) {
            return;
        }

        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (!normalized.startsWith(LEFT_SWITCH_PREFIX) && !normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
                continue;
            }
            applyItemEffect(normalized, left, right);
        }

        for (String effect : effects) {
            if (effect == null || effect.isBlank()) {
                continue;
            }
            String normalized = effect.toLowerCase(Locale.ROOT).trim();
            if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX) || normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (normalized.equals(SHOW_LEFT_SWITCH)
                    || normalized.equals(SHOW_RIGHT_SWITCH)
                    || normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)
                    || normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
                applyItemEffect(normalized, left, right);
            }
            if (HIDE_ITEM_EFFECT.equals(normalized)) {
                applyHideItemEffect(left, right);
            }
        }
    }

    /**
     * The prefix checks run in a fixed order and the first match applies. The text after a switch
     * prefix is an item id, such as "left_switch_item_minecraft:stick". Hiding clears forceShow,
     * while switching and showing set it.
     */
    private static void applyItemEffect(String effect, ItemOverrideState left, ItemOverrideState right) {
        if (effect == null || effect.isBlank()) {
            return;
        }
        String normalized = effect.toLowerCase(Locale.ROOT).trim();
        if (normalized.startsWith(LEFT_SWITCH_PREFIX)) {
            left.stack = resolveItemStack(normalized.substring(LEFT_SWITCH_PREFIX.length()));
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.startsWith(RIGHT_SWITCH_PREFIX)) {
            right.stack = resolveItemStack(normalized.substring(RIGHT_SWITCH_PREFIX.length()));
            right.hidden = false;
            right.forceShow = true;
            return;
        }
        if (normalized.startsWith(HIDE_LEFT_SWITCH_PREFIX)) {
            left.stack = ItemStack.EMPTY;
            left.hidden = true;
            left.forceShow = false;
            return;
        }
        if (normalized.startsWith(HIDE_RIGHT_SWITCH_PREFIX)) {
            right.stack = ItemStack.EMPTY;
            right.hidden = true;
            right.forceShow = false;
            return;
        }
        if (normalized.equals(SHOW_LEFT_SWITCH)) {
            left.stack = ItemStack.EMPTY;
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.equals(SHOW_RIGHT_SWITCH)) {
            right.stack = ItemStack.EMPTY;
            right.hidden = false;
            right.forceShow = true;
            return;
        }
        // A blank or "*" suffix force-shows the arm without replacing its item.
        if (normalized.startsWith(SHOW_LEFT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_LEFT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                left.stack = ItemStack.EMPTY;
            } else {
                left.stack = resolveItemStack(suffix);
            }
            left.hidden = false;
            left.forceShow = true;
            return;
        }
        if (normalized.startsWith(SHOW_RIGHT_SWITCH_PREFIX)) {
            String suffix = normalized.substring(SHOW_RIGHT_SWITCH_PREFIX.length()).trim();
            if (suffix.isBlank() || "*".equals(suffix)) {
                right.stack = ItemStack.EMPTY;
            } else {
                right.stack = resolveItemStack(suffix);
            }
            right.hidden = false;
            right.forceShow = true;
        }
    }

    /**
     * Hides the arm opposite the source arm, and does nothing when no source arm is recorded.
     * forceShow is left untouched, and resolveRenderStack checks hidden before the other override
     * fields.
     */
    private static void applyHideItemEffect(ItemOverrideState left, ItemOverrideState right) {
        if (activeSourceArm == null) {
            return;
        }
        if (activeSourceArm == HumanoidArm.RIGHT) {
            left.stack = ItemStack.EMPTY;
            left.hidden = true;
        } else {
            right.stack = ItemStack.EMPTY;
            right.hidden = true;
        }
    }

    /**
     * Ids arrive lowercased from the effect text. Unparsable or unregistered ids resolve to EMPTY
     * and do not throw, so a bad effect simply leaves that arm without a replacement stack.
     */
    private static ItemStack resolveItemStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(itemId.trim());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Mutable per-arm result of one updateItemOverrides pass: a replacement stack, a hide flag and
     * a force-show flag.
     */
    private static final class ItemOverrideState {
        ItemStack stack = ItemStack.EMPTY;
        boolean hidden;
        boolean forceShow;
    }

    /**
     * Mutable per-arm equip state that is reused across calls. active decides whether stack is
     * used at all.
     */
    private static final class EquipOverrideState {
        ItemStack stack = ItemStack.EMPTY;
        boolean active;
    }

    /**
     * Returns a playback factor per clip name. Bow, shield, crossbow, trident, mace, swim, dry_out
     * and hand in/out clips get 1 / ANIMATION_SPEED, which is about 0.18 at the default 5.5.
     * Interact gets 5.4 / 5.5, about 0.98, and all others get 1. The 0.01 floor keeps the divisor
     * positive even if the public speed field is written directly.
     */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        if (clip == null) {
            return 1.0f;
        }
        if (isClipNamed(clip, "use_bow")
                || isClipNamed(clip, "use_shield")
                || isClipNamed(clip, "use_crossbow")
                || isClipNamed(clip, "use_crossbow_shot")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_trident")
                || isClipNamed(clip, "use_trident_throw")
                || isClipNamed(clip, "use_trident_throw_loyalty")
                || isClipNamed(clip, "use_trident_throw_riptide")
                || isClipNamed(clip, "attack_mace")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "use_eat") || isClipNamed(clip, "use_drink")) {
            return 1.0f;
        }
        // Compared by identity, so only the exact instance held in SWIMING_CLIP matches, not other
        // variants of that name.
        if (clip == SWIMING_CLIP) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "falling_in_water")) {
            return 1.0f;
        }
        if (isClipNamed(clip, "dry_out")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "hand_in") || isClipNamed(clip, "hand_out")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        if (isClipNamed(clip, "interact")) {
            return 5.4f / Math.max(0.01f, ANIMATION_SPEED);
        }
        return 1.0f;
    }

    /**
     * Falls back to the right arm when no player exists.
     */
    public static HumanoidArm getMiningArm() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? HumanoidArm.RIGHT : mc.player.getMainArm();
    }

    /**
     * OFF_HAND maps to the arm opposite the main arm. With no player, RIGHT is returned.
     */
    public static HumanoidArm getUseArm(Minecraft mc, InteractionHand hand) {
        if (mc == null || mc.player == null) {
            return HumanoidArm.RIGHT;
        }
        return hand == InteractionHand.OFF_HAND ? opposite(mc.player.getMainArm()) : mc.player.getMainArm();
    }

    /**
     * Inverse of getUseArm. With no player or arm, MAIN_HAND is returned.
     */
    public static InteractionHand getHandForArm(Minecraft mc, HumanoidArm arm) {
        if (mc == null || mc.player == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        boolean mainRight = mc.player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private static HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }
}
