/*
 * Builds a settings screen that edits ten day-cycle time windows, as sunset and sunrise pairs for
 * violet, violet fog, violet haze, twilight and twilight cloud, laid out in two side-by-side cards
 * above a row of buttons. init computes every layout value, then creates one TimeRangeEditor per
 * window, and each editor's two text fields write back only when the user presses Enter or the
 * field loses focus. That commit path clamps and sanitizes the value, marks the screen dirty,
 * requests an instant apply of the new settings and rewrites the fields from the config. Dirty
 * edits are saved on Save, Reset or close, and Ctrl+Z outside a text field rolls back one change
 * and rebuilds the whole screen.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.DayCycleWindow;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.FogConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ExtraSettingsScreen extends Screen {
    /**
     * Upper bound on the content width; any screen at or below either compact threshold switches
     * every spacing value to its smaller variant.
     */
    private static final int PANEL_WIDTH = 692;
    private static final int COMPACT_SCREEN_WIDTH = 520;
    private static final int COMPACT_SCREEN_HEIGHT = 340;
    /**
     * Screen that onClose returns to after flushing unsaved edits.
     */
    private final Screen parent;
    /**
     * Live config shared with AtmosphericsClient; edits change its windows in place, so the rest
     * of the client sees them before anything is saved.
     */
    private final FogConfig config;
    /**
     * One entry per editable window in creation order; rebuilt on every init so resize or undo
     * never leaves stale editors behind.
     */
    private final List<TimeRangeEditor> timeEditors = new ArrayList<>();

    private int left;
    private int contentWidth;
    private int cardsY;
    private int cardWidth;
    private int cardHeight;
    private int sunsetCardX;
    private int sunriseCardX;
    private boolean compactLayout;
    private int outerPadding;
    private int cardGap;
    private int cardPadding;
    private int cardHeaderHeight;
    private int fieldWidth;
    private int fieldGap;
    private int rowHeight;
    private int rowGap;
    private int buttonHeight;
    private int buttonGap;
    private int colorsButtonWidth;
    private int actionRowWidth;
    private int exitButtonWidth;

    /**
     * True while syncTimeFields rewrites field text; commitTimeField ignores any commit during
     * that time, so refreshing the fields cannot write back into the config.
     */
    private boolean updatingTimeFields;
    /**
     * Set by markDirty and cleared by flushDirty or a successful undo; it decides whether closing
     * or saving writes the config to disk.
     */
    private boolean dirty;

    private Component status = Component.empty();
    /**
     * System.nanoTime deadline after which the status message starts to fade.
     */
    private long statusHideAtNanos;

    public ExtraSettingsScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.extra.title"));
        this.parent = parent;
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // init runs again on resize and after undo, so widgets and editors are cleared first to
        // avoid duplicates.
        clearWidgets();
        timeEditors.clear();

        compactLayout = width <= COMPACT_SCREEN_WIDTH || height <= COMPACT_SCREEN_HEIGHT;
        outerPadding = compactLayout ? 8 : 14;
        cardGap = compactLayout ? 8 : 14;
        cardPadding = compactLayout ? 7 : 11;
        cardHeaderHeight = compactLayout ? 24 : 30;
        fieldWidth = compactLayout ? 40 : 50;
        fieldGap = compactLayout ? 3 : 4;
        rowHeight = compactLayout ? 18 : 20;
        rowGap = compactLayout ? 4 : 7;
        buttonHeight = compactLayout ? 17 : 18;
        buttonGap = compactLayout ? 4 : 6;
        // Width 800 and not compact gives min(692, max(300, 780)) = 692 and left = 54; width 400
        // (compact) gives 390 and left = 5.
        contentWidth = Math.min(PANEL_WIDTH, Math.max(300, width - (compactLayout ? 10 : 20)));
        left = (width - contentWidth) / 2;
        cardsY = UiStyle.mainTabsAnchorY(height);
        // Two cards split the width left after both outer paddings and one gap: (692 - 28 - 14) /
        // 2 = 325 at full size.
        cardWidth = (contentWidth - outerPadding * 2 - cardGap) / 2;
        sunsetCardX = left + outerPadding;
        sunriseCardX = sunsetCardX + cardWidth + cardGap;
        colorsButtonWidth = Math.min(compactLayout ? 244 : 360, contentWidth - outerPadding * 2);
        actionRowWidth = Math.min(compactLayout ? 244 : 308, contentWidth - outerPadding * 2);
        exitButtonWidth = Math.min(compactLayout ? 140 : 180, contentWidth - outerPadding * 2);

        // Rows start below the card header; each addTimeEditor pair puts the sunset window in the
        // left card and the matching sunrise window in the right one.
        int rowY = cardsY + cardHeaderHeight + cardPadding;
        addTimeEditor("screen.ambientfog.extra.time.violet_sunset", sunsetCardX, rowY, () -> config.violetSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_sunrise", sunriseCardX, rowY, () -> config.violetSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunset", sunsetCardX, rowY, () -> config.violetFogSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_fog_sunrise", sunriseCardX, rowY, () -> config.violetFogSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunset", sunsetCardX, rowY, () -> config.violetHazeSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.violet_haze_sunrise", sunriseCardX, rowY, () -> config.violetHazeSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.twilight_sunset", sunsetCardX, rowY, () -> config.twilightSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.twilight_sunrise", sunriseCardX, rowY, () -> config.twilightSunriseTime);
        rowY += rowHeight + rowGap;
        addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunset", sunsetCardX, rowY, () -> config.twilightCloudSunsetTime);
        addTimeEditor("screen.ambientfog.extra.time.twilight_cloud_sunrise", sunriseCardX, rowY, () -> config.twilightCloudSunriseTime);
        // Must match the five rows added above: at full size 30 + 22 + 5 * 20 + 4 * 7 = 180.
        cardHeight = cardHeaderHeight + cardPadding * 2 + 5 * rowHeight + 4 * rowGap;

        int y = cardsY + cardHeight + (compactLayout ? 10 : 18);
        int colorsLeft = left + (contentWidth - colorsButtonWidth) / 2;
        int actionsLeft = left + (contentWidth - actionRowWidth) / 2;
        // Save and Reset share the action row equally: (308 - 6) / 2 = 151 pixels each at full
        // size.
        int actionWidth = (actionRowWidth - buttonGap) / 2;
        int exitLeft = left + (contentWidth - exitButtonWidth) / 2;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.twilight_colors"),
                b -> Minecraft.getInstance().setScreen(new TwilightColorsScreen(this)))
                .pos(colorsLeft, y).size(colorsButtonWidth, buttonHeight).build());

        y += buttonHeight + buttonGap;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.save_apply"), b -> save(true))
                .pos(actionsLeft, y).size(actionWidth, buttonHeight).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.extra.reset"), b -> resetDefaults())
                .pos(actionsLeft + actionWidth + buttonGap, y).size(actionWidth, buttonHeight).build());

        y += buttonHeight + buttonGap;
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> onClose())
                .pos(exitLeft, y).size(exitButtonWidth, buttonHeight).build());

        // Fills the new fields from the current config; until this runs they are empty.
        syncTimeFields();
    }

    /**
     * The window is fetched through the supplier at commit time because resetDefaults puts new
     * DayCycleWindow objects into the config, and a captured reference would then edit a window
     * the config no longer holds.
     */
    private void addTimeEditor(String labelKey, int cardX, int rowY, Supplier<DayCycleWindow> supplier) {
        int contentX = cardX + cardPadding;
        int controlsWidth = fieldWidth * 2 + fieldGap;
        // Fields are right-aligned in the card: at full size controlsWidth is 104, so controlsX =
        // cardX + 325 - 11 - 104 = cardX + 210.
        int controlsX = cardX + cardWidth - cardPadding - controlsWidth;
        CommitTextFieldWidget startField = addRenderableWidget(new CommitTextFieldWidget(font, controlsX, rowY, fieldWidth, rowHeight, Component.empty(), value -> commitTimeField(supplier.get(), true, value)));
        CommitTextFieldWidget endField = addRenderableWidget(new CommitTextFieldWidget(font, controlsX + fieldWidth + fieldGap, rowY, fieldWidth, rowHeight, Component.empty(), value -> commitTimeField(supplier.get(), false, value)));
        // Five characters fit the largest accepted tick value, 24000.
        startField.setMaxLength(5);
        endField.setMaxLength(5);
        // Label is shifted down a few pixels so the text sits level with the field row.
        timeEditors.add(new TimeRangeEditor(labelKey, supplier, startField, endField, contentX, rowY + (compactLayout ? 5 : 6)));
    }

    /**
     * Labels are drawn here rather than as widgets, so they take no focus or clicks.
     */
    private void drawCards(GuiGraphicsExtractor context) {
        drawCard(context, sunsetCardX, Component.translatable("screen.ambientfog.live.day_phase.sunset"));
        drawCard(context, sunriseCardX, Component.translatable("screen.ambientfog.live.day_phase.sunrise"));
        for (TimeRangeEditor editor : timeEditors) {
            UiStyle.drawTextWithShadow(context, font, Component.translatable(editor.labelKey), editor.labelX, editor.labelY, 0xFFFFFFFF);
        }
    }

    private void drawCard(GuiGraphicsExtractor context, int x, Component title) {
        UiStyle.drawPanel(context, x, cardsY, cardWidth, cardHeight);
        int centerX = x + cardWidth / 2;
        UiStyle.drawCenteredTextWithShadow(context, font, title, centerX, cardsY + (compactLayout ? 4 : 7), 0xFFF2F2F2);
        UiStyle.drawCenteredTextWithShadow(context, font, Component.translatable("screen.ambientfog.extra.time.range"), centerX, cardsY + (compactLayout ? 13 : 18), 0xFFB8B8B8);
        // One-pixel divider line between the card header and the rows.
        context.fill(x + 8, cardsY + (compactLayout ? 20 : 26), x + cardWidth - 8, cardsY + (compactLayout ? 21 : 27), 0x33E0E0E0);
    }

    /**
     * Also resets five windows that this screen shows no fields for; each window falls back to
     * fixed tick values when the preset snapshot has none, and the result is written to disk
     * straight away.
     */
    private void resetDefaults() {
        FogConfig defaults = FogConfigManager.sourcePresetSnapshot();
        config.fogTime = copyWindow(defaults.fogTime, 0, 24000);
        config.nightFogTime = copyWindow(defaults.nightFogTime, 11700, 24000);
        config.hazeTime = copyWindow(defaults.hazeTime, 0, 24000);
        config.nightHazeTime = copyWindow(defaults.nightHazeTime, 11700, 23100);
        config.skyTime = copyWindow(defaults.skyTime, 0, 24000);
        config.violetSunsetTime = copyWindow(defaults.violetSunsetTime, 11000, 15500);
        config.violetSunriseTime = copyWindow(defaults.violetSunriseTime, 22000, 24000);
        config.violetFogSunsetTime = copyWindow(defaults.violetFogSunsetTime, 11000, 15500);
        config.violetFogSunriseTime = copyWindow(defaults.violetFogSunriseTime, 22000, 24000);
        config.violetHazeSunsetTime = copyWindow(defaults.violetHazeSunsetTime, 11000, 15500);
        config.violetHazeSunriseTime = copyWindow(defaults.violetHazeSunriseTime, 22000, 24000);
        config.twilightSunsetTime = copyWindow(defaults.twilightSunsetTime, 11500, 13600);
        config.twilightSunriseTime = copyWindow(defaults.twilightSunriseTime, 22750, 1000);
        config.twilightCloudSunsetTime = copyWindow(defaults.twilightCloudSunsetTime, 11500, 13600);
        config.twilightCloudSunriseTime = copyWindow(defaults.twilightCloudSunriseTime, 22750, 1000);
        syncTimeFields();
        flushDirty();
        AtmosphericsClient.saveConfig();
        markInstantApply();
        setStatus(Component.translatable("screen.ambientfog.status.reset_global"));
    }

    /**
     * A copy keeps the config from sharing window objects with the preset snapshot.
     */
    private DayCycleWindow copyWindow(DayCycleWindow source, int fallbackStart, int fallbackEnd) {
        return source == null ? new DayCycleWindow(fallbackStart, fallbackEnd) : source.copy();
    }

    /**
     * Each window is sanitized before display, so the fields show the value the config actually
     * keeps; a null window keeps its old field text.
     */
    private void syncTimeFields() {
        updatingTimeFields = true;
        for (TimeRangeEditor editor : timeEditors) {
            DayCycleWindow window = editor.supplier.get();
            if (window == null) {
                continue;
            }
            window.sanitize();
            editor.startField.setValue(Integer.toString(window.start));
            editor.endField.setValue(Integer.toString(window.end));
        }
        updatingTimeFields = false;
    }

    /**
     * Invalid text keeps the current value: "abc" leaves the bound unchanged, "30000" becomes
     * 24000 and "-5" becomes 0, after which sanitize may adjust the window further.
     */
    private void commitTimeField(DayCycleWindow window, boolean startField, String value) {
        if (updatingTimeFields || window == null) {
            return;
        }

        int current = startField ? window.start : window.end;
        int parsed = parseIntClamped(value, current, 0, 24000);
        if (startField) {
            window.start = parsed;
        } else {
            window.end = parsed;
        }
        window.sanitize();
        markDirty();
        markInstantApply();
        // Rewrites the fields so the user sees the clamped and sanitized value instead of what
        // they typed.
        syncTimeFields();
        setStatus(Component.translatable("screen.ambientfog.status.saved", "time"));
    }

    /**
     * With persist, pending edits are flushed and the config is saved again unconditionally;
     * without it the change is only marked dirty for a later flush.
     */
    private void save(boolean persist) {
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        markInstantApply();
        setStatus(Component.translatable("screen.ambientfog.status.saved", "time"));
    }

    /**
     * The sky is always refreshed; the biome the player stands in is refreshed as well, but only
     * when a level and player exist.
     */
    private void markInstantApply() {
        AtmosphericsClient.markInstantApply("sky");
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }
        String biomeId = client.level.getBiome(BlockPos.containing(client.player.getX(), client.player.getY(), client.player.getZ())).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("minecraft:plains");
        AtmosphericsClient.markInstantApply(biomeId);
    }

    /**
     * Any parse failure, including a null string, returns the fallback; surrounding spaces are
     * trimmed before parsing, and in-range results are clamped to [min, max].
     */
    private int parseIntClamped(String s, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A message stays fully visible for three seconds, then fades over the next half second in
     * extractRenderState.
     */
    private void setStatus(Component text) {
        status = text == null ? Component.empty() : text;
        statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Cards go first so the widgets drawn by super appear on top of them.
        drawCards(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        if (!status.getString().isEmpty()) {
            long remaining = statusHideAtNanos - System.nanoTime();
            if (remaining <= -500_000_000L) {
                status = Component.empty();
            } else {
                // Fade runs linearly during the half second after the deadline: 250 ms past it
                // gives fade 0.5, text alpha 128 and background alpha 85.
                float fade = remaining > 0L ? 1.0F : 1.0F + remaining / 500_000_000.0F;
                int alpha = Math.round(255.0F * fade);
                int bgAlpha = Math.round(170.0F * fade);
                int statusY = height - 16;
                context.fill(left, statusY - 2, left + contentWidth, statusY + 10, (bgAlpha << 24) | 0x000000);
                UiStyle.drawCenteredTextWithShadow(context, font, status, left + contentWidth / 2, statusY, (alpha << 24) | 0xFFFFFF);
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, width, height);
    }

    @Override
    public void onClose() {
        flushDirty();
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Returning false keeps the game running behind the screen, so applied changes can be watched
     * live.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Super runs first so a focused text field handles its own keys, including Ctrl+Z inside
        // the field.
        if (super.keyPressed(event)) {
            return true;
        }
        // Ctrl+Z outside a text field undoes the last config change
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && !AtmosphericsClient.isTextInputFocused(getFocused())) {
            // After a successful undo the config already holds the earlier state, so pending edits
            // are dropped and the screen is rebuilt to show it.
            if (AtmosphericsClient.undoLastConfigChange()) {
                dirty = false;
                clearWidgets();
                init();
                return true;
            }
        }
        return false;
    }

    private void markDirty() {
        // Gives AtmosphericsClient the chance to record an undo snapshot before the dirty flag is
        // set.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        dirty = true;
    }

    /**
     * Writes to disk only when an edit is pending, then clears the flag.
     */
    private void flushDirty() {
        if (!dirty) {
            return;
        }
        AtmosphericsClient.saveConfig();
        dirty = false;
    }

    /**
     * Holds one row's label position, both fields and the supplier that resolves the window they
     * edit.
     */
    private record TimeRangeEditor(String labelKey, Supplier<DayCycleWindow> supplier, EditBox startField, EditBox endField,
                                   int labelX, int labelY) {
    }

    /**
     * Text field that forwards its text only on Enter or loss of focus, so typing part of a number
     * never changes the config.
     */
    private final class CommitTextFieldWidget extends EditBox {
        private final Consumer<String> commitAction;

        private CommitTextFieldWidget(Font font, int x, int y, int width, int height, Component text, Consumer<String> commitAction) {
            super(font, x, y, width, height, text);
            this.commitAction = commitAction;
        }

        @Override
        public void setFocused(boolean focused) {
            // Focus is read before the change so that only a real focused-to-unfocused transition
            // commits.
            boolean wasFocused = isFocused();
            super.setFocused(focused);
            if (wasFocused && !focused) {
                commit();
            }
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Both Enter keys are consumed here so the value commits without the screen also
            // reacting to the key.
            int keyCode = event.input();
            // Enter or keypad Enter commits the value
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commit();
                return true;
            }
            return super.keyPressed(event);
        }

        private void commit() {
            // The raw text is passed on; parsing, clamping and the fallback happen in
            // commitTimeField.
            commitAction.accept(getValue());
        }
    }
}
