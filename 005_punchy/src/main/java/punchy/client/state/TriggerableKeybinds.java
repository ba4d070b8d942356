/*
 * Turns tuning-config animation entries of type "triggerable" into Minecraft key mappings shown in
 * the controls menu, reports one-tick presses, and saves remapped keys to a JSON file under the
 * game directory. reload marks registration as pending, and registerWhenReady then builds or
 * reuses one binding per normalized id and puts the active ones into the options key list. Until
 * that succeeds, tick retries it. Each tick then records newly pressed keys and writes the file if
 * any key string changed. Entries are never removed from BINDINGS; ids dropped from the config
 * only leave ACTIVE_IDS, which hides them from the menu and stops their presses.
 */
package punchy.client.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.OptionsAccessor;

public final class TriggerableKeybinds {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String TRANSLATION_PREFIX = "key.punchy.triggerable.";
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("punchy", "triggerable"));
    /**
     * Keyed by normalized id and kept across reloads, so a KeyMapping is created once per id and
     * reused afterwards.
     */
    private static final Map<String, Binding> BINDINGS = new LinkedHashMap<>();
    /**
     * Ids found in the latest config; presses, hasBinding and the controls menu only consider
     * these.
     */
    private static final Set<String> ACTIVE_IDS = new LinkedHashSet<>();
    /**
     * Rebuilt on every tick, so an id stays here for exactly one tick per physical press.
     */
    private static final Set<String> PRESSED_IDS = new LinkedHashSet<>();
    /**
     * Maps id to the mapping's saveString form; it is filled from disk once and then compared
     * every tick to detect remaps.
     */
    private static final Map<String, String> PERSISTED_KEYS = new LinkedHashMap<>();
    private static boolean persistenceLoaded;
    private static boolean registrationPending;

    private TriggerableKeybinds() {
    }

    public static void reload() {
        registrationPending = true;
        registerWhenReady();
    }

    private static void registerWhenReady() {
        Minecraft client = Minecraft.getInstance();
        // Returning here leaves registrationPending set, so tick tries again later.
        if (client == null || client.options == null) {
            return;
        }
        // Loads saved keys before any mapping is created, so restorePersistedKey can apply them;
        // only the first call reads the file.
        loadPersistedKeys(client);
        Map<String, TriggerDefinition> definitions = collectDefinitions();
        ACTIVE_IDS.clear();
        for (TriggerDefinition definition : definitions.values()) {
            Binding binding = BINDINGS.get(definition.id());
            if (binding == null) {
                KeyMapping mapping = new KeyMapping(
                        translationKey(definition.id()),
                        TriggerableKeyResolver.resolveKeyCode(definition.defaultKey()),
                        CATEGORY);
                restorePersistedKey(mapping, definition.id());
                binding = new Binding(definition.id(), mapping, definition.title());
                BINDINGS.put(definition.id(), binding);
            } else {
                // An existing binding keeps its mapping and user-chosen key; a changed default key
                // in the config does not reach it, only the title is refreshed.
                binding.title = definition.title();
            }
            ACTIVE_IDS.add(definition.id());
        }
        // Stays pending if the options object could not be updated.
        registrationPending = !synchronizeControlsMenu(client);
    }

    public static void tick() {
        if (registrationPending) registerWhenReady();
        PRESSED_IDS.clear();
        for (Binding binding : BINDINGS.values()) {
            boolean down = binding.mapping.isDown();
            // Edge detection: a key held across many ticks counts as one press, on the tick it
            // goes down.
            if (ACTIVE_IDS.contains(binding.id) && down && !binding.wasDown) {
                PRESSED_IDS.add(binding.id);
            }
            binding.wasDown = down;
        }
        // Runs every tick, but the file is only written when some key string differs from the
        // stored one.
        saveRemappedKeysIfNeeded();
    }

    /**
     * Returns true for one client tick after the named triggerable keybind was
     * physically pressed.
     */
    static boolean wasPressed(PunchyTuningConfig.CustomAnimationEntry entry) {
        String id = idFor(entry);
        return id != null && ACTIVE_IDS.contains(id) && PRESSED_IDS.contains(id);
    }

    /**
     * Whether the entry's resolved ID has an active binding, even if it is not
     * currently held.
     */
    static boolean hasBinding(PunchyTuningConfig.CustomAnimationEntry entry) {
        String id = idFor(entry);
        return id != null && ACTIVE_IDS.contains(id) && BINDINGS.containsKey(id);
    }

    /** Whether the entry resolves to the given binding ID. */
    static boolean matches(PunchyTuningConfig.CustomAnimationEntry entry, String bindingId) {
        return bindingId != null && bindingId.equals(idFor(entry));
    }

    /**
     * Falls back from id to name, animation, then key. For example, "My Anim:Wave/2" becomes "my
     * anim:wave/2", then "my anim_wave/2", then "my_anim_wave/2", then "my_anim_wave_2".
     */
    static String idFor(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (!isTriggerable(entry)) return null;
        String requested = entry.id;
        if (requested == null || requested.isBlank()) requested = entry.name;
        if (requested == null || requested.isBlank()) requested = entry.animation;
        if (requested == null || requested.isBlank()) requested = entry.key;
        if (requested == null || requested.isBlank()) return null;
        String normalized = requested.trim().toLowerCase(Locale.ROOT)
                .replace(':', '_')
                .replaceAll("[^a-z0-9._/-]", "_")
                .replace('/', '_');
        return normalized.isBlank() ? null : normalized;
    }

    public static String getTitle(String translationKey) {
        // Maps a menu translation key back to its title; for example,
        // "key.punchy.triggerable.wave" looks up binding "wave".
        if (translationKey == null || !translationKey.startsWith(TRANSLATION_PREFIX)) return null;
        Binding binding = BINDINGS.get(translationKey.substring(TRANSLATION_PREFIX.length()));
        return binding == null ? null : binding.title;
    }

    private static Map<String, TriggerDefinition> collectDefinitions() {
        Map<String, TriggerDefinition> definitions = new LinkedHashMap<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : ToolTuning.getAllCustomAnimations()) {
            String id = idFor(entry);
            // Entries without a default key get no binding. When ids collide, putIfAbsent keeps
            // the first entry.
            if (id == null || entry.key == null || entry.key.isBlank()) continue;
            definitions.putIfAbsent(id, new TriggerDefinition(id, displayTitle(entry), entry.key));
        }
        return definitions;
    }

    private static boolean isTriggerable(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && entry.type != null && "triggerable".equalsIgnoreCase(entry.type.trim());
    }

    private static String displayTitle(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry.title != null && !entry.title.isBlank()) return entry.title.trim();
        String name = entry.name;
        if (name == null || name.isBlank()) name = entry.animation;
        if (name == null || name.isBlank()) name = entry.id;
        return name == null || name.isBlank() ? "Triggerable animation" : name.trim();
    }

    private static String translationKey(String id) {
        return TRANSLATION_PREFIX + id;
    }

    private static boolean synchronizeControlsMenu(Minecraft client) {
        // Without the accessor, nothing changes and false keeps registration pending.
        if (!(client.options instanceof OptionsAccessor options)) return false;
        List<KeyMapping> mappings = new ArrayList<>(List.of(options.punchy$getKeyMappings()));
        // Clears every earlier triggerable mapping first, so reloads do not duplicate entries and
        // inactive ids leave the menu.
        mappings.removeIf(TriggerableKeybinds::isPunchyTriggerableMapping);
        for (String id : ACTIVE_IDS) {
            Binding binding = BINDINGS.get(id);
            if (binding != null) mappings.add(binding.mapping);
        }
        options.punchy$setKeyMappings(mappings.toArray(KeyMapping[]::new));
        // Rebuilds Minecraft's key-to-mapping lookup so the replaced list responds to input.
        KeyMapping.resetMapping();
        return true;
    }

    private static boolean isPunchyTriggerableMapping(KeyMapping mapping) {
        return mapping != null && mapping.getName().startsWith(TRANSLATION_PREFIX);
    }

    private static void loadPersistedKeys(Minecraft client) {
        if (persistenceLoaded) return;
        // Set before reading, so a missing or unreadable file is not tried again.
        persistenceLoaded = true;
        Path path = storagePath(client);
        if (path == null || !Files.isRegularFile(path)) return;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) return;
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // Only primitive values are kept; nested objects or arrays are skipped.
                if (entry.getValue().isJsonPrimitive()) {
                    PERSISTED_KEYS.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void restorePersistedKey(KeyMapping mapping, String id) {
        String serialized = PERSISTED_KEYS.get(id);
        if (serialized == null || serialized.isBlank()) return;
        try {
            // An unparseable string is ignored and the mapping keeps its default key.
            mapping.setKey(InputConstants.getKey(serialized));
        } catch (RuntimeException ignored) {
        }
    }

    private static void saveRemappedKeysIfNeeded() {
        Minecraft client = Minecraft.getInstance();
        // Skips saving until the file has been read, so defaults cannot overwrite saved keys.
        if (client == null || !persistenceLoaded) return;
        boolean changed = false;
        for (Binding binding : BINDINGS.values()) {
            String current = binding.mapping.saveString();
            // Inactive bindings are saved too, since the loop covers all of BINDINGS.
            if (!current.equals(PERSISTED_KEYS.get(binding.id))) {
                PERSISTED_KEYS.put(binding.id, current);
                changed = true;
            }
        }
        if (!changed) return;
        Path path = storagePath(client);
        if (path == null) return;
        try {
            // Creates the config/punchy folders on first save.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(PERSISTED_KEYS, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Path storagePath(Minecraft client) {
        return client.gameDirectory == null ? null : client.gameDirectory.toPath().resolve("config")
                .resolve("punchy").resolve("triggerable-keybindings.json");
    }

    private record TriggerDefinition(String id, String title, String defaultKey) {}

    private static final class Binding {
        private final String id;
        private final KeyMapping mapping;
        private String title;
        /**
         * The down state seen on the previous tick, compared against the current one to find new
         * presses.
         */
        private boolean wasDown;

        private Binding(String id, KeyMapping mapping, String title) {
            this.id = id;
            this.mapping = mapping;
            this.title = title;
        }
    }
}
