/*
 * Keeps the settings in one static Data object that Gson reads from and writes to a JSON file
 * under the game directory. Readers use the static getters on the live object; editors take a
 * deep-copy snapshot, change it and hand it back through applyRuntime or applyAndSave, which store
 * a fresh copy so the caller's object stays detached. The pack-mix setters change the live maps in
 * place and save at once. Read and write errors are swallowed: a failed load gives defaults and a
 * failed save keeps the change in memory only.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The mod's own settings (the config screen's toggles, the item blacklist and the "Mix the packs" choices),
 * kept in config/punchy/punchy.json.
 */
public final class PunchyConfig {
    /**
     * Pretty printing keeps the file readable; the same instance also does the JSON round trip
     * used for deep copies.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy.json";
    /**
     * Replaced as a whole by load and applyRuntime, while the pack-mix methods and
     * replaceAnimationPackSelections change it in place.
     */
    private static Data current = new Data();

    private PunchyConfig() {
    }

    /**
     * Field initializers are the defaults; Gson builds Data through its no-argument constructor,
     * so keys missing from the file keep these values.
     */
    public static final class Data {
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public boolean renderArmorArmsFP = false;
        public boolean interactiveStuffCompat = false;
        public boolean bettercombatCompat = false;
        public boolean swordBlockingCompat = false;
        public float animationSpeed = 5.5f;
        public boolean disableResourcePackModelParts = false;
        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;
        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean disableEnhancedFireArmEffects = false;
        public boolean disableNewKeyframeMoves = false;
        public boolean enableBlurGlowAtDark = true;
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
        public float sprintArmSwingIntensity = 1.0f;
        public float sprintArmSwingSpeed = 0.0f;
        public boolean enableFreezeShake = true;
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableSweat = true;
        public boolean enableBurn = true;
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean firstPersonModelHideEnabled = true;
        /**
         * Pitch in degrees; any value above 85 counts as never, see isFirstPersonModelHideNever.
         */
        public float firstPersonModelHidePitch = 60.0f;
        public List<String> itemBlacklist = new ArrayList<>();
        /**
         * Keyed by the blacklist entry exactly as written, untrimmed and not lowercased, because
         * matchingEntry returns the raw entry.
         */
        public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        /**
         * Keys join slot and type as slotId|type, built by typeKey.
         */
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        public Map<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    // ---- Lifecycle ----

    /** Reads the file; a missing or unreadable file gives the defaults. */
    public static void load() {
        Data loaded = null;
        Path file = configFile();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Gson returns null for an empty file, which also falls back to defaults below.
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception ignored) {
            }
        }
        // Any exception above leaves loaded null, so a corrupt file loads as defaults instead of
        // failing.
        current = loaded == null ? new Data() : loaded;
    }

    /** A deep copy of the live settings that callers may edit. */
    public static Data snapshot() {
        return copy(current);
    }

    public static void applyAndSave(Data data) {
        // Stores first, so the file written is the copy just taken.
        applyRuntime(data);
        save();
    }

    public static void applyRuntime(Data data) {
        // Copying keeps later edits to data by the caller away from the live settings.
        current = copy(data);
    }

    private static void save() {
        Path file = configFile();
        try {
            // Creates config/punchy on first save; any I/O failure is ignored and the change stays
            // only in memory.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(current, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Path configFile() {
        Minecraft client = Minecraft.getInstance();
        // Without a client instance the path is relative to the working directory.
        Path configDir = client != null ? client.gameDirectory.toPath().resolve("config") : Path.of("config");
        return configDir.resolve("punchy").resolve(FILE_NAME);
    }

    private static Data copy(Data data) {
        // A JSON round trip copies deeply, so the list and maps of the result are new objects.
        return GSON.fromJson(GSON.toJson(data), Data.class);
    }

    // ---- Getters ----

    public static float getAnimationSpeed() { return current.animationSpeed; }
    /**
     * Each getter reads the live object, so it reflects the latest load, applyRuntime or pack-mix
     * change at once.
     */
    public static boolean isModEnabled() { return current.enableMod; }
    public static boolean isTuningEnabled() { return current.enableTuning; }
    public static boolean isBetterCombatCompatEnabled() { return current.bettercombatCompat; }
    public static boolean isInteractiveStuffCompatEnabled() { return current.interactiveStuffCompat; }
    public static boolean renderArmorArmsFP() { return current.renderArmorArmsFP; }
    public static boolean disableArmPhysics() { return current.disableArmPhysics; }
    public static boolean disableNativeItemPhysics() { return current.disableNativeItemPhysics; }
    public static boolean disableBoatMinecartRaftModels() { return current.disableBoatMinecartRaftModels; }
    public static boolean disablePistonModels() { return current.disablePistonModels; }
    public static boolean disableChestModels() { return current.disableChestModels; }
    public static boolean disableEnchantingTableModels() { return current.disableEnchantingTableModels; }
    public static boolean disableBoatFirstPersonAnimations() { return current.disableBoatFirstPersonAnimations; }
    public static boolean disableEnhancedFireArmEffects() { return current.disableEnhancedFireArmEffects; }
    public static boolean disableNewKeyframeMoves() { return current.disableNewKeyframeMoves; }
    public static boolean disableResourcePackModelParts() { return current.disableResourcePackModelParts; }
    public static boolean enableCrawlAnimation() { return current.enableCrawlAnimation; }
    public static boolean enableClimbAnimation() { return current.enableClimbAnimation; }
    public static boolean enableSwimAnimation() { return current.enableSwimAnimation; }
    public static boolean enableElytraFlightAnimation() { return current.enableElytraFlightAnimation; }
    public static boolean enableCustomWalk() { return current.enableCustomWalk; }
    public static boolean enableSprintArmSwing() { return current.enableSprintArmSwing; }
    public static boolean enableFallArmAnimation() { return current.enableFallArmAnimation; }
    public static boolean enableFreezeShake() { return current.enableFreezeShake; }
    public static boolean enableFreezeArmOverlay() { return current.enableFreezeArmOverlay; }
    public static boolean enableMud() { return current.enableMud; }
    public static boolean enableSweat() { return current.enableSweat; }
    public static boolean enableBurn() { return current.enableBurn; }
    public static float getSprintArmSwingIntensity() { return current.sprintArmSwingIntensity; }
    public static float getSprintArmSwingSpeed() { return current.sprintArmSwingSpeed; }
    public static boolean isFirstPersonModelHideEnabled() { return current.firstPersonModelHideEnabled; }
    public static float getFirstPersonModelHidePitch() { return current.firstPersonModelHidePitch; }

    /** Past 85 degrees the pitch slider reads "never". */
    public static boolean isFirstPersonModelHideNever() {
        // For example 86 reads as never, while 85 is still an ordinary pitch.
        return current.firstPersonModelHidePitch > 85.0f;
    }

    // ---- Blacklist ----

    /** An entry `ns` matches every item of that namespace; `ns:path` is a pattern with `*` and `?`. */
    public static boolean isItemBlacklisted(ItemStack stack) {
        return matchingEntry(stack) != null;
    }

    /** The stack in that hand is blacklisted, or the other hand holds one whose entry is marked dual handed. */
    public static boolean isHandBlacklisted(Player player, InteractionHand hand) {
        // Null player or hand is treated as not blacklisted.
        if (player == null || hand == null) {
            return false;
        }
        if (isItemBlacklisted(player.getItemInHand(hand))) {
            return true;
        }
        // Flips the hand so a two-handed entry held in the other hand also blocks this one.
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        String entry = matchingEntry(player.getItemInHand(other));
        // The dual-handed flag is looked up by the raw entry text; a missing flag counts as false.
        return entry != null && Boolean.TRUE.equals(current.blacklistApplyDualHanded.get(entry));
    }

    private static String matchingEntry(ItemStack stack) {
        // Empty or null stacks never match, so an empty hand is not blacklisted by its own
        // content.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String itemId = id.toString();
        for (String entry : current.itemBlacklist) {
            String e = entry.trim().toLowerCase(Locale.ROOT);
            // Entry " Minecraft " becomes "minecraft" and, having no colon, matches every item of
            // that namespace; "minecraft:*_sword" holds a colon and is matched as a glob against
            // the full id.
            boolean match = e.indexOf(':') < 0 ? e.equals(id.getNamespace()) : globMatches(e, itemId);
            if (match) {
                // The first matching entry in list order wins and is returned as written.
                return entry;
            }
        }
        return null;
    }

    private static boolean globMatches(String pattern, String value) {
        // Each * becomes .*, each ? exactly one character, and every other character is quoted
        // literally, so "minecraft:?ow" matches "minecraft:bow" and dots in the pattern stay
        // literal.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        // String.matches needs the whole id to match, not a substring.
        return value.matches(regex.toString());
    }

    // ---- Mix the packs ----

    public static String getAnimationPackSelection(String slotId) {
        // Null when the slot has no choice.
        return current.animationPackSelections.get(slotId);
    }

    public static void setAnimationPackSelection(String slotId, String optionId) {
        // A null option removes the slot's choice instead of storing null.
        if (optionId == null) {
            current.animationPackSelections.remove(slotId);
        } else {
            current.animationPackSelections.put(slotId, optionId);
        }
        // Every change here saves the file at once.
        save();
    }

    public static void clearAnimationPackSelections() {
        current.animationPackSelections.clear();
        save();
    }

    public static String getAnimationPackTypeSelection(String slotId, String type) {
        // Null when that slot and type have no choice.
        return current.animationPackTypeSelections.get(typeKey(slotId, type));
    }

    /** A null option removes the per-type choice. */
    public static void setAnimationPackTypeSelection(String slotId, String type, String optionId) {
        if (optionId == null) {
            current.animationPackTypeSelections.remove(typeKey(slotId, type));
        } else {
            current.animationPackTypeSelections.put(typeKey(slotId, type), optionId);
        }
        save();
    }

    public static void clearAnimationPackTypeSelections(String slotId) {
        // The separator is part of the prefix, so clearing slot "a" leaves keys of slot "ab"
        // alone.
        String prefix = slotId + "|";
        // Removing through the keySet view removes the entries from the map itself.
        current.animationPackTypeSelections.keySet().removeIf(key -> key.startsWith(prefix));
        save();
    }

    public static boolean isMixSpecificForceOverride(String slotId) {
        // A missing entry counts as false.
        return Boolean.TRUE.equals(current.mixSpecificForceOverride.get(slotId));
    }

    public static void setMixSpecificForceOverride(String slotId, boolean force) {
        current.mixSpecificForceOverride.put(slotId, force);
        save();
    }

    public static void replaceAnimationPackSelections(Map<String, String> selections, Map<String, String> typeSelections,
            Map<String, Boolean> forceOverrides) {
        // Copies the given maps, so later changes to them do not reach the live settings.
        current.animationPackSelections = new LinkedHashMap<>(selections);
        current.animationPackTypeSelections = new LinkedHashMap<>(typeSelections);
        current.mixSpecificForceOverride = new LinkedHashMap<>(forceOverrides);
        save();
    }

    private static String typeKey(String slotId, String type) {
        // For example slot "sword" and type "heavy" give "sword|heavy".
        return slotId + "|" + type;
    }
}
