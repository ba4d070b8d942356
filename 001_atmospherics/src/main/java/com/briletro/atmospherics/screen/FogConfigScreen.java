/*
 * FogConfigScreen and its base ConfigPageScreen make up a client settings UI.
 * ConfigPageScreen.init clears the widgets and lays out optional tab buttons. It then asks the
 * subclass's addRows for the current tab's rows in a two-column grid, and adds saved-colour
 * swatches when a colour row was placed, plus an exit button. Each row widget is bound to getter
 * and setter lambdas that read the live config through cfg() and biome() when called, so a fresh
 * init after undo, import or a preset shows current values. Every edit goes through changed(),
 * which captures an undo snapshot, saves, calls the subclass's markInstantApply and refreshes the
 * subtitle. FogConfigScreen fills five tabs and drives import, export, preset apply and reset,
 * each ending in afterConfigReplaced.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.BiomeFogSettings;
import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;
import com.briletro.atmospherics.particle.AirHazeRuntime;
import com.briletro.atmospherics.particle.WindStreakTuning;
import com.briletro.atmospherics.util.PresetFileDialogs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * Main Atmospherics screen (B key): master switch, biome picker, global and per-biome fog/haze settings,
 * import/export and the way to every other Atmospherics screen.
 */
public final class FogConfigScreen extends ConfigPageScreen {
    /**
     * Static and never cleared, so it is shared by every FogConfigScreen instance.
     */
    private static boolean guiScaleSuggested;

    public FogConfigScreen(Screen parent) {
        super("screen.ambientfog.title", parent, "fog",
                "screen.ambientfog.tab.main", "screen.ambientfog.tab.global", "screen.ambientfog.tab.fog",
                "screen.ambientfog.tab.haze", "screen.ambientfog.tab.air_haze");
    }

    @Override
    protected void init() {
        super.init();
        // Once per session: the menu does not fit the window, suggest a smaller GUI scale
        if (!guiScaleSuggested && layoutBottom > height) {
            // The flag is set before the prompt opens. When the callback brings this screen back
            // and init runs again, the prompt is not offered a second time even if the menu still
            // overflows.
            guiScaleSuggested = true;
            Minecraft.getInstance().setScreen(new GuiScaleSuggestionScreen(this, accepted -> {
                if (accepted) {
                    lowerGuiScale();
                }
                // Either answer comes back to this same screen instance.
                Minecraft.getInstance().setScreen(this);
            }));
        }
    }

    @Override
    protected void addRows(int tab) {
        // Tab indexes follow the order of the tab keys passed to the constructor: 0 main, 1
        // global, 2 fog, 3 haze, and anything else the air-haze tab.
        switch (tab) {
            case 0 -> {
                toggle("screen.ambientfog.main.master", () -> cfg().masterEnabled, v -> cfg().masterEnabled = v);
                // The label embeds the biome id resolved at layout time; it changes only when
                // widgets are rebuilt.
                button(Component.translatable("screen.ambientfog.main.biome", biomeId()), b -> openBiomePicker());
                toggle("screen.ambientfog.main.biome_enabled", () -> biome().enabled, v -> biome().enabled = v);
                button("screen.ambientfog.preset.library", b -> open(new PresetLibraryScreen(this)));
                button("screen.ambientfog.sky.title", b -> open(new SkyConfigScreen(this)));
                button("screen.ambientfog.weather.title", b -> open(new WeatherConfigScreen(this)));
                button("screen.ambientfog.night_fog.title", b -> open(new NightFogScreen(this)));
                button("screen.ambientfog.night_haze.title", b -> open(new NightHazeScreen(this)));
                // A null path from the dialog makes importFrom return without touching the config;
                // exportTo behaves the same way.
                button("screen.ambientfog.main.import", b -> importFrom(PresetFileDialogs.chooseImportPath()));
                button("screen.ambientfog.main.export", b -> exportTo(PresetFileDialogs.chooseExportPath()));
                button("screen.ambientfog.additional.title", b -> open(new AdditionalMenuScreen(this)));
            }
            case 1 -> {
                toggle("screen.ambientfog.global.debug_biome", () -> cfg().debugBiomeOnly, v -> cfg().debugBiomeOnly = v);
                toggle("screen.ambientfog.global.haze", () -> cfg().haze.enabled, v -> cfg().haze.enabled = v);
                toggle("screen.ambientfog.global.air_haze", () -> cfg().airHazeEnabled, v -> cfg().airHazeEnabled = v);
                slider("screen.ambientfog.global.haze_y_offset", -64.0, 64.0, () -> cfg().hazeYOffset, v -> cfg().hazeYOffset = (float) v);
                slider("screen.ambientfog.global.color_tau", 0.05, 2.0, () -> cfg().transitionColorTau, v -> cfg().transitionColorTau = (float) v);
                slider("screen.ambientfog.global.distance_tau", 0.05, 2.0, () -> cfg().transitionDistanceTau, v -> cfg().transitionDistanceTau = (float) v);
                // Each window call adds two integer sliders (start and end, 0 to 24000 ticks),
                // which take two grid cells.
                window("screen.ambientfog.global.fog_time", () -> cfg().fogTime);
                window("screen.ambientfog.global.haze_time", () -> cfg().hazeTime);
            }
            case 2 -> {
                color("screen.ambientfog.fog.color", () -> biome().fogColor, v -> biome().fogColor = v);
                color("screen.ambientfog.fog.sky_color", () -> biome().skyColor, v -> biome().skyColor = v);
                color("screen.ambientfog.fog.cloud_color", () -> biome().cloudColor, v -> biome().cloudColor = v);
                // Sliders hand back doubles; each setter narrows to float before storing.
                slider("screen.ambientfog.fog.intensity", 0.0, 4.0, () -> biome().intensity, v -> biome().intensity = (float) v);
                slider("screen.ambientfog.fog.density", 0.2, 5.0, () -> biome().fogDensity, v -> biome().fogDensity = (float) v);
                slider("screen.ambientfog.fog.start", -100.0, 1000.0, () -> biome().startDistance, v -> biome().startDistance = (float) v);
                slider("screen.ambientfog.fog.end", 1.0, 1000.0, () -> biome().endDistance, v -> biome().endDistance = (float) v);
            }
            case 3 -> {
                color("screen.ambientfog.haze.color", () -> biome().haze.color, v -> biome().haze.color = v);
                slider("screen.ambientfog.haze.strength", 0.0, 3.0, () -> biome().haze.strength, v -> biome().haze.strength = (float) v);
                slider("screen.ambientfog.haze.bottom", -64.0, 32.0, () -> biome().haze.bottomY, v -> biome().haze.bottomY = (float) v);
                slider("screen.ambientfog.haze.middle", -48.0, 48.0, () -> biome().haze.middleY, v -> biome().haze.middleY = (float) v);
                slider("screen.ambientfog.haze.top", -32.0, 96.0, () -> biome().haze.topY, v -> biome().haze.topY = (float) v);
                slider("screen.ambientfog.haze.radius", 30.0, 512.0, () -> biome().haze.radius, v -> biome().haze.radius = (float) v);
            }
            default -> {
                toggle("screen.ambientfog.air_haze.enabled", () -> biome().airHaze.enabled, v -> biome().airHaze.enabled = v);
                color("screen.ambientfog.air_haze.color", () -> biome().airHaze.color, v -> biome().airHaze.color = v);
                slider("screen.ambientfog.air_haze.intensity", 0.0, 3.0, () -> biome().airHaze.intensity, v -> biome().airHaze.intensity = (float) v);
                slider("screen.ambientfog.air_haze.spawn_rate", 0.0, 3.0, () -> biome().airHaze.spawnRate, v -> biome().airHaze.spawnRate = (float) v);
                slider("screen.ambientfog.air_haze.size", 0.25, 3.0, () -> biome().airHaze.size, v -> biome().airHaze.size = (float) v);
                slider("screen.ambientfog.air_haze.start", 0.0, 30.0, () -> biome().airHaze.startDistance, v -> biome().airHaze.startDistance = (float) v);
                slider("screen.ambientfog.air_haze.end", 0.25, 50.0, () -> biome().airHaze.endDistance, v -> biome().airHaze.endDistance = (float) v);
            }
        }
    }

    @Override
    protected Component subtitle() {
        // Only tabs 2 and above edit per-biome values, so only they show which biome is being
        // edited; null means no subtitle line.
        return tab >= 2 ? Component.literal(biomeId()) : null;
    }

    @Override
    protected void markInstantApply() {
        markBiomes();
        // The air-haze runtime is reloaded on every change from any tab, not only the air-haze
        // tab.
        AirHazeRuntime.reload();
    }

    public void openExtraSettings(Screen returnTo) {
        // The new screen is given returnTo as its parent, so closing it goes there rather than to
        // this screen.
        Minecraft.getInstance().setScreen(new ExtraSettingsScreen(returnTo));
    }

    public void confirmResetAll(Screen returnTo) {
        Minecraft client = Minecraft.getInstance();
        // Whatever the answer, the game goes back to returnTo. The status text is set on this
        // instance, so it is seen only if returnTo is this screen.
        client.setScreen(new ConfirmScreen(accepted -> {
            if (accepted) {
                // Order on accept: reset and reload the file, take an undo snapshot, then
                // afterConfigReplaced(true) starts the blend, reloads wind tuning, saves and marks
                // for instant apply.
                FogConfigManager.resetFileToSourcePresetAndReload(cfg());
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
                afterConfigReplaced(true);
                setStatus(Component.translatable("screen.ambientfog.status.reset_global"));
            }
            client.setScreen(returnTo);
        }, Component.translatable("screen.ambientfog.reset.confirm.title"),
           Component.translatable("screen.ambientfog.reset.confirm.message")));
    }

    public void confirmBugReport(Screen returnTo) {
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(accepted -> {
            // Unlike the reset dialog, the screen is switched back first and the folder is opened
            // afterwards.
            client.setScreen(returnTo);
            if (accepted) {
                // Opens the config folder, so biome_fog.json can be attached to the report
                Util.getPlatform().openUri(FogConfigManager.getPresetsDir().getParent().toUri());
            }
        }, Component.translatable("screen.ambientfog.bug_report.confirm.title"),
           Component.translatable("screen.ambientfog.bug_report.confirm.message")));
    }

    public void applyPresetEntry(FogConfigManager.PresetEntry preset) {
        // afterConfigReplaced runs even when the preset was not applied. In that case the config
        // is still saved and marked, but no undo snapshot is taken and no blend animation starts.
        boolean applied = FogConfigManager.applyPresetAndReload(cfg(), preset);
        if (applied) {
            AtmosphericsClient.captureUndoSnapshotIfNeeded();
        }
        afterConfigReplaced(applied);
    }

    /** Import step below the file dialog: the chosen file replaces the config and is kept as a local preset. */
    void importFrom(Path path) {
        if (path == null) {
            return;
        }
        String name = path.getFileName().toString();
        // On failure this returns before any undo snapshot, preset copy or save, and only the
        // status line changes.
        if (!FogConfigManager.importFileAndReload(cfg(), path)) {
            setStatus(Component.translatable("screen.ambientfog.main.import_failed", name));
            return;
        }
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        // The preset name drops a trailing ".json" matched case-insensitively. For example,
        // "Foggy.JSON" becomes "Foggy", while "mist.txt" stays "mist.txt".
        FogConfigManager.saveImportedFileAsLocalPreset(path, name.toLowerCase(Locale.ROOT).endsWith(".json") ? name.substring(0, name.length() - 5) : name);
        afterConfigReplaced(true);
        // The widgets are rebuilt so every row reflects the imported values; the status is set
        // afterwards and init does not clear it.
        init();
        setStatus(Component.translatable("screen.ambientfog.main.imported", name));
    }

    /** Export step below the file dialog. */
    void exportTo(Path path) {
        if (path == null) {
            return;
        }
        try {
            FogConfigManager.exportToPath(cfg(), path);
            setStatus(Component.translatable("screen.ambientfog.main.exported", path.getFileName().toString()));
        } catch (IOException e) {
            setStatus(Component.translatable("screen.ambientfog.preset.export_failed"));
        }
    }

    private void afterConfigReplaced(boolean applied) {
        // The blend animation runs only for a real replacement. Wind tuning, saving and
        // instant-apply marking run in every case.
        if (applied) {
            AtmosphericsClient.startPresetBlendAnimation();
        }
        WindStreakTuning.loadFromConfig();
        AtmosphericsClient.saveConfig();
        markInstantApply();
    }

    private void openBiomePicker() {
        open(new BiomeListScreen(this, biomeChoices(), biomeId(), id -> {
            // The picked id is ensured in the config first, and the selection is replaced by a
            // list holding just that id. The ArrayList wrapper keeps the stored list mutable,
            // which List.of alone would not be.
            FogConfigManager.ensureBiome(cfg(), id);
            cfg().selectedBiomes = new ArrayList<>(List.of(id));
            changed();
        }));
    }

    /** The configured biomes and every biome of the level's registry. */
    private static List<String> biomeChoices() {
        // The TreeSet removes duplicates and sorts everything by plain string order, so configured
        // and registry ids are merged into one alphabetical list.
        TreeSet<String> ids = new TreeSet<>(FogConfigManager.sortedBiomeIds(cfg()));
        Minecraft client = Minecraft.getInstance();
        // Without a loaded level, only the already configured biomes are offered.
        if (client.level != null) {
            client.level.registryAccess().lookupOrThrow(Registries.BIOME).keySet().forEach(id -> ids.add(id.toString()));
        }
        return new ArrayList<>(ids);
    }

    private static void lowerGuiScale() {
        Minecraft client = Minecraft.getInstance();
        int current = client.options.guiScale().get();
        // A stored scale of 0 (or less) means automatic. In that case the scale the window would
        // actually pick is computed, so the step down starts from a real value.
        if (current <= 0) {
            current = client.getWindow().calculateScale(0, client.isEnforceUnicode());
        }
        // The result never goes below 1. For example, an automatic scale resolving to 3 becomes 2,
        // and a scale of 1 stays 1.
        client.options.guiScale().set(Math.max(1, current - 1));
        client.options.save();
    }
}

/**
 * Shared layout of the Atmospherics settings screens: optional tabs, two columns of rows (slider with edit box,
 * on/off switch, colour with hex field, button), saved colours, status line, Ctrl+Z undo and exit to the parent.
 * Every change is saved at once and marked for instant apply.
 */
abstract class ConfigPageScreen extends Screen {
    /**
     * With a 6-pixel gap, each of the two columns is (400 - 6) / 2 = 197 pixels wide.
     */
    private static final int PANEL_WIDTH = 400;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * A row is a 20-pixel widget plus 4 pixels of spacing.
     */
    private static final int ROW_GAP = 24;
    private static final int COLUMN_GAP = 6;
    private static final int FIELD_WIDTH = 36;
    private static final int COLOR_FIELD_WIDTH = 52;
    private static final int MAX_SAVED_COLORS = 12;

    protected final Screen parent;
    private final String statusName;
    private final String[] tabKeys;
    /**
     * The tab index survives init calls, so rebuilds after changes stay on the same tab.
     */
    protected int tab;
    /**
     * This is the y of the exit button's lower edge, which FogConfigScreen compares with the
     * screen height.
     */
    protected int layoutBottom;
    private int left;
    private int cellWidth;
    /**
     * column and y form the layout cursor: cellX reads them, and advance and endRow move them.
     */
    private int column;
    private int y;
    /**
     * This is true while a slider writes its own value into its edit box, so the box's responder
     * does not feed that text back into the slider.
     */
    private boolean updatingFields;
    private boolean hasColorRows;
    /**
     * These form the target of the saved-colour buttons. They persist across rebuilds and are
     * cleared only on a tab switch, so the first colour row of the new tab becomes the target.
     */
    private IntSupplier activeColorGetter;
    private IntConsumer activeColorSetter;
    private Component header;
    private Component status = Component.empty();
    /**
     * This is the System.nanoTime value after which the status starts to fade.
     */
    private long statusHideAtNanos;

    protected ConfigPageScreen(String titleKey, Screen parent, String statusName, String... tabKeys) {
        super(Component.translatable(titleKey));
        this.parent = parent;
        this.statusName = statusName;
        this.tabKeys = tabKeys;
    }

    protected abstract void addRows(int tab);

    protected abstract void markInstantApply();

    /** Line under the title, taken when the widgets are laid out and after each change. */
    protected Component subtitle() {
        return null;
    }

    @Override
    protected void init() {
        // init runs again after tab switches, undo, import and saved-colour actions, so the old
        // widgets must go first or they would pile up.
        clearWidgets();
        // The panel is centred horizontally. For example, a width of 854 gives a left edge of 227.
        left = (width - PANEL_WIDTH) / 2;
        cellWidth = (PANEL_WIDTH - COLUMN_GAP) / 2;
        // Rows start at the shared submenu top but never above y = 30.
        y = Math.max(30, UiStyle.mainSubmenuTop(height));
        column = 0;
        hasColorRows = false;
        // Pages with one tab key or none get no tab bar, and addRows still receives tab 0.
        if (tabKeys.length > 1) {
            // Tabs share the panel width. With five tabs each is (400 - 24) / 5 = 75 pixels wide,
            // placed 81 pixels apart.
            int tabWidth = (PANEL_WIDTH - COLUMN_GAP * (tabKeys.length - 1)) / tabKeys.length;
            for (int i = 0; i < tabKeys.length; i++) {
                int index = i;
                addRenderableWidget(Button.builder(Component.translatable(tabKeys[i]), b -> {
                    tab = index;
                    activeColorGetter = null;
                    activeColorSetter = null;
                    init();
                }).pos(left + i * (tabWidth + COLUMN_GAP), y).size(tabWidth, BUTTON_HEIGHT).build()).active = tab != i;
            }
            y += ROW_GAP;
        }
        addRows(tab);
        // This closes a half-filled row, so the saved colours and exit button always start on a
        // fresh row.
        endRow();
        if (hasColorRows) {
            addSavedColors();
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> onClose())
                .pos(left + 40, y).size(PANEL_WIDTH - 80, BUTTON_HEIGHT).build());
        layoutBottom = y + BUTTON_HEIGHT;
        header = subtitle();
    }

    protected static FogConfig cfg() {
        return AtmosphericsClient.getConfig();
    }

    /** The biome the per-biome settings edit: the picked one, else the player's if configured, else the first configured. */
    protected static String biomeId() {
        FogConfig config = cfg();
        List<String> ids = FogConfigManager.sortedBiomeIds(config);
        // The picked biome is used only while it is still among the configured ids.
        if (!config.selectedBiomes.isEmpty() && ids.contains(config.selectedBiomes.getFirst())) {
            return config.selectedBiomes.getFirst();
        }
        String here = playerBiomeId();
        // With no picked or player biome available, the first configured id is used. That requires
        // at least one configured biome, since getFirst on an empty list throws.
        return here != null && ids.contains(here) ? here : ids.getFirst();
    }

    protected static BiomeFogSettings biome() {
        String id = biomeId();
        // Each getter and setter lambda calls biome() afresh, so edits always go to the current
        // biomeId() entry of the current config object, and ensureBiome runs before the map
        // lookup.
        FogConfigManager.ensureBiome(cfg(), id);
        return cfg().biomes.get(id);
    }

    /** Marks the player's biome and the edited biome for instant apply. */
    protected static void markBiomes() {
        AtmosphericsClient.markInstantApply(biomeId());
        String here = playerBiomeId();
        if (here != null) {
            // When the player stands in the edited biome, the same id is simply marked twice.
            AtmosphericsClient.markInstantApply(here);
        }
    }

    private static String playerBiomeId() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return null;
        }
        // BlockPos.containing floors the player's coordinates. A biome holder without a registry
        // key falls back to "minecraft:plains".
        return client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ())).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("minecraft:plains");
    }

    protected void open(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }

    protected void slider(String key, double min, double max, DoubleSupplier getter, DoubleConsumer setter) {
        slider(key, min, max, false, getter, setter);
    }

    protected void slider(String key, double min, double max, boolean integer, DoubleSupplier getter, DoubleConsumer setter) {
        int x = cellX();
        EditBox field = addRenderableWidget(new EditBox(font, x, y, FIELD_WIDTH, BUTTON_HEIGHT, Component.empty()));
        // Seven characters fit values such as "-100.00" or "24000".
        field.setMaxLength(7);
        ValueSlider slider = addRenderableWidget(new ValueSlider(x + FIELD_WIDTH + 4, y, cellWidth - FIELD_WIDTH - 4,
                key, min, max, integer, getter, setter, field));
        // Typing in the box sets the slider, and moving the slider rewrites the box.
        // updatingFields breaks that loop.
        field.setResponder(text -> {
            if (!updatingFields) {
                slider.applyFromField(text);
            }
        });
        advance();
    }

    /** Start and end of a day-cycle window, in ticks. */
    protected void window(String key, Supplier<DayCycleWindow> window) {
        // The window sliders snap to whole ticks in the 0 to 24000 range, and the setter truncates
        // the double to int.
        slider(key + ".start", 0.0, 24000.0, true, () -> window.get().start, v -> window.get().start = (int) v);
        slider(key + ".end", 0.0, 24000.0, true, () -> window.get().end, v -> window.get().end = (int) v);
    }

    protected void toggle(String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        addRenderableWidget(Button.builder(toggleLabel(key, getter.getAsBoolean()), b -> {
            // The new state is derived from the getter, and the label is re-read after saving, so
            // the button always shows what is stored.
            setter.accept(!getter.getAsBoolean());
            changed();
            b.setMessage(toggleLabel(key, getter.getAsBoolean()));
        }).pos(cellX(), y).size(cellWidth, BUTTON_HEIGHT).build());
        advance();
    }

    protected void button(String key, Button.OnPress action) {
        button(Component.translatable(key), action);
    }

    protected void button(Component label, Button.OnPress action) {
        addRenderableWidget(Button.builder(label, action).pos(cellX(), y).size(cellWidth, BUTTON_HEIGHT).build());
        advance();
    }

    /** A colour: hex field plus a labelled swatch; pressing the swatch makes it the target of the saved colours. */
    protected void color(String key, IntSupplier getter, IntConsumer setter) {
        int x = cellX();
        EditBox field = addRenderableWidget(new EditBox(font, x, y, COLOR_FIELD_WIDTH, BUTTON_HEIGHT, Component.empty()));
        field.setMaxLength(7);
        // Only the low 24 bits are shown. For example, 0xFF336699 appears as "#336699".
        field.setValue(String.format(Locale.ROOT, "#%06X", getter.getAsInt() & 0xFFFFFF));
        Button swatch = addRenderableWidget(Button.builder(colorLabel(key, getter.getAsInt()), b -> {
            activeColorGetter = getter;
            activeColorSetter = setter;
            setStatus(Component.translatable("screen.ambientfog.color.selected", Component.translatable(key)));
        }).pos(x + COLOR_FIELD_WIDTH + 4, y).size(cellWidth - COLOR_FIELD_WIDTH - 4, BUTTON_HEIGHT).build());
        field.setResponder(text -> {
            // The hex field accepts text with or without a leading '#', and only exactly six hex
            // digits are applied. Partial input such as "#abc" is ignored while typing.
            String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
            if (updatingFields || !hex.matches("[0-9a-fA-F]{6}")) {
                return;
            }
            // Six hex digits parse to 0 through 0xFFFFFF, so no alpha bits are stored from this
            // field.
            setter.accept(Integer.parseInt(hex, 16));
            changed();
            swatch.setMessage(colorLabel(key, getter.getAsInt()));
        });
        // The first colour row laid out becomes the default target until a swatch is pressed.
        if (activeColorGetter == null) {
            activeColorGetter = getter;
            activeColorSetter = setter;
        }
        hasColorRows = true;
        advance();
    }

    private void addSavedColors() {
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.color.save"), b -> {
            List<Integer> saved = cfg().savedColors;
            // rgb is declared as Integer, so saved.remove picks List.remove(Object) and deletes an
            // equal colour, not an index. Saving a colour already in the list therefore moves it
            // to the front; the list is then trimmed to 12 from the end.
            Integer rgb = activeColorGetter.getAsInt() & 0xFFFFFF;
            saved.remove(rgb);
            saved.addFirst(rgb);
            while (saved.size() > MAX_SAVED_COLORS) {
                saved.removeLast();
            }
            changed();
            // A rebuild is needed to redraw the swatch row from the updated list.
            init();
        }).pos(left, y).size(80, BUTTON_HEIGHT).build());
        int x = left + 86;
        for (int rgb : cfg().savedColors) {
            // Each swatch is a square glyph drawn in its own colour. Pressing it writes that
            // colour through the current target setter, which may belong to a different row than
            // the one that saved it.
            addRenderableWidget(Button.builder(Component.literal("\u25A0").withColor(rgb), b -> {
                activeColorSetter.accept(rgb);
                changed();
                init();
            }).pos(x, y).size(20, BUTTON_HEIGHT).build());
            // Swatches sit 22 pixels apart from left + 86. Twelve of them end at left + 348,
            // inside the 400-pixel panel.
            x += 22;
        }
        y += ROW_GAP;
    }

    /** Saves a change at once (one undo step) and marks it for instant apply. */
    protected void changed() {
        // Every change runs this same sequence: undo snapshot, save, instant-apply marking,
        // subtitle refresh and status line.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        AtmosphericsClient.saveConfig();
        markInstantApply();
        header = subtitle();
        setStatus(Component.translatable("screen.ambientfog.status.applied", statusName));
    }

    protected void setStatus(Component text) {
        status = text == null ? Component.empty() : text;
        // The status stays fully visible for 3 seconds; extractRenderState then fades it over
        // another half second.
        statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    private int cellX() {
        // The second column starts at left + 197 + 6 = left + 203.
        return column == 0 ? left : left + cellWidth + COLUMN_GAP;
    }

    private void advance() {
        // Two cells make a row, and y moves down only after the second cell is filled.
        if (column == 0) {
            column = 1;
        } else {
            column = 0;
            y += ROW_GAP;
        }
    }

    private void endRow() {
        if (column == 1) {
            column = 0;
            y += ROW_GAP;
        }
    }

    private static Component toggleLabel(String key, boolean enabled) {
        return Component.translatable(key)
                .append(Component.literal(": "))
                .append(Component.translatable(enabled ? "options.on" : "options.off"))
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private static Component colorLabel(String key, int rgb) {
        return Component.translatable(key).append(Component.literal(": "))
                .append(Component.literal(String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF)).withColor(rgb & 0xFFFFFF));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is drawn before the widgets so they appear on top of it; highlights and the
        // header are drawn after them.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, children(), 14, PANEL_WIDTH + 20, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, font, panel, title, header);
        if (!status.getString().isEmpty()) {
            long remaining = statusHideAtNanos - System.nanoTime();
            if (remaining <= -500_000_000L) {
                status = Component.empty();
            } else {
                // During the fade, alpha falls linearly. At 250 ms past the hide time, fade is
                // 0.5, giving text alpha 128 and backdrop alpha 85; at 500 ms the status is
                // cleared.
                float fade = remaining > 0L ? 1.0F : 1.0F + remaining / 500_000_000.0F;
                int alpha = Math.round(255.0F * fade);
                int bgAlpha = Math.round(170.0F * fade);
                int statusY = height - 16;
                // Shifting the alpha into the top byte gives black with that transparency as the
                // backdrop behind the status text.
                context.fill(left, statusY - 2, left + PANEL_WIDTH, statusY + 10, bgAlpha << 24);
                UiStyle.drawCenteredTextWithShadow(context, font, status, left + PANEL_WIDTH / 2, statusY, (alpha << 24) | 0xFFFFFF);
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind these screens rather than pausing.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Widgets and the base screen see the key first, so focused text fields and Escape are
        // handled before the undo shortcut.
        if (super.keyPressed(event)) {
            return true;
        }
        // Ctrl+Z outside a text field undoes the last config change and rebuilds the widgets
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0
                && !AtmosphericsClient.isTextInputFocused(getFocused()) && AtmosphericsClient.undoLastConfigChange()) {
            markInstantApply();
            // The widgets are rebuilt so every row shows the restored values.
            init();
            return true;
        }
        return false;
    }

    private final class ValueSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;
        private final boolean integer;
        private final DoubleConsumer setter;
        private final EditBox field;

        private ValueSlider(int x, int y, int width, String key, double min, double max, boolean integer,
                            DoubleSupplier getter, DoubleConsumer setter, EditBox field) {
            // The stored value is mapped to a 0..1 slider position and clamped. For example, 16 on
            // the -64..64 range gives (16 + 64) / 128 = 0.625, and a value outside the range pins
            // the slider to an end.
            super(x, y, width, BUTTON_HEIGHT, Component.empty(), Mth.clamp((getter.getAsDouble() - min) / (max - min), 0.0, 1.0));
            this.key = key;
            this.min = min;
            this.max = max;
            this.integer = integer;
            this.setter = setter;
            this.field = field;
            updateMessage();
        }

        private double current() {
            // This maps the position back to the range. Integer sliders round, so position 0.5 on
            // 0..24000 gives 12000.
            double current = Mth.clamp(min + value * (max - min), min, max);
            return integer ? Math.round(current) : current;
        }

        private String valueText() {
            // Locale.ROOT keeps a dot as the decimal separator, matching what applyFromField
            // parses.
            return integer ? Long.toString(Math.round(current())) : String.format(Locale.ROOT, "%.2f", current());
        }

        @Override
        protected void updateMessage() {
            // The value text is passed as the argument of the translatable label.
            setMessage(Component.translatable(key, valueText()));
            updatingFields = true;
            field.setValue(valueText());
            updatingFields = false;
        }

        @Override
        protected void applyValue() {
            // This is called when the user moves the slider; it stores the value and runs the
            // shared change handling.
            setter.accept(current());
            changed();
        }

        private void applyFromField(String text) {
            double parsed;
            try {
                // A comma is accepted as the decimal separator and the result is clamped. For
                // example, "1,5" becomes 1.5, and "9" on a 0..3 slider becomes 3. Unparseable text
                // is ignored.
                parsed = Mth.clamp(Double.parseDouble(text.trim().replace(',', '.')), min, max);
            } catch (NumberFormatException ignored) {
                return;
            }
            // Assigning value directly skips updateMessage, so the box keeps what the user typed
            // (such as "9") while the slider moves. The setter, change handling and label update
            // are therefore done by hand here.
            value = (parsed - min) / (max - min);
            setter.accept(current());
            changed();
            setMessage(Component.translatable(key, valueText()));
        }
    }
}
