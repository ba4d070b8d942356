/*
 * Edits the star settings in the shared config, with separate day and night value sets, through
 * five slider and text-field pairs plus toggle buttons. loadStateIfNeeded copies the config into
 * screen fields once. Sliders and fields then write through the setCurrent accessors into
 * whichever set the mode selects. saveLive copies every field back into the config and sanitizes
 * it. It then either saves at once or marks the config dirty, and a dirty config is saved on mouse
 * release or on close. init rebuilds every widget and runs again on tab switches and after undo.
 * While a slider is dragged with the left button, everything else on screen is hidden.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;
import com.briletro.atmospherics.config.StarsSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class StarsConfigScreen extends Screen {
    private final Screen parent;
    private final FogConfig config;

    /**
     * Chooses which of the two value sets the sliders show and write. The screen opens on the
     * night set.
     */
    private enum Mode { DAY, NIGHT }
    private Mode mode = Mode.NIGHT;

    // Wygodne pola live-preview
    private float amount;
    private float brightness;
    private float twinkle;
    private float size;
    private float sizeSpread;

    // Nocne gwiazdy mają własne wartości i są zawsze aktywne.

    private float dayAmount;
    private float dayBrightness;
    private float dayTwinkle;
    private float daySize;
    private float daySizeSpread;
    /**
     * Only the day tab offers a button for this. Its value is still copied back on every save.
     */
    private boolean dayStars;

    private boolean colored;
    /**
     * Keeps init from reloading the fields from the config when it rebuilds the widgets on a tab
     * switch, so values edited on the other tab survive. Undo clears it to force a reload.
     */
    private boolean stateLoaded;

    private Component status = Component.empty();
    /**
     * Deadline on the System.nanoTime clock. The status stays fully visible until this point and
     * then fades out over the next half second.
     */
    private long statusHideAtNanos;

    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;

    /**
     * Set when the config object has been changed but not yet written to disk. flushDirty clears
     * it.
     */
    private boolean dirty;
    /**
     * Reentrancy guard. While set, the field responders ignore text changes and setSliderFieldText
     * writes nothing, so slider-to-field and field-to-slider updates cannot loop.
     */
    private boolean updatingSliderFields;

    private AbstractSliderButton amountSlider;
    private AbstractSliderButton brightnessSlider;
    private AbstractSliderButton twinkleSlider;
    private AbstractSliderButton sizeSlider;
    private AbstractSliderButton sizeSpreadSlider;

    private EditBox amountField;
    private EditBox brightnessField;
    private EditBox twinkleField;
    private EditBox sizeField;
    private EditBox sizeSpreadField;

    public StarsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.stars.title"));
        this.parent = parent;
        // Edits change this shared object directly. There is no private copy to revert to.
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // init runs again on tab switches and undo, so the old widgets must be removed first or
        // they would stack.
        this.clearWidgets();
        loadStateIfNeeded();

        this.amountSlider = null;
        this.brightnessSlider = null;
        this.twinkleSlider = null;
        this.sizeSlider = null;
        this.sizeSpreadSlider = null;

        this.amountField = null;
        this.brightnessField = null;
        this.twinkleField = null;
        this.sizeField = null;
        this.sizeSpreadField = null;

        int contentWidth = 330;
        int left = (this.width - contentWidth) / 2;
        // Centres a block about 208 pixels tall but never starts higher than 12. With a width of
        // 854, left is 262 and half is 162.
        int y = Math.max(12, (this.height - 208) / 2);
        int half = (contentWidth - 6) / 2;

        // The tab for the current mode is disabled. Clicking the other tab switches the mode and
        // rebuilds, so every slider is recreated from the other value set.
        addRenderableWidget(Button.builder(tabLabel(Mode.DAY), b -> {
            this.mode = Mode.DAY;
            this.init();
        }).pos(left, y).size(half, 20).build()).active = this.mode != Mode.DAY;

        addRenderableWidget(Button.builder(tabLabel(Mode.NIGHT), b -> {
            this.mode = Mode.NIGHT;
            this.init();
        }).pos(left + half + 6, y).size(half, 20).build()).active = this.mode != Mode.NIGHT;

        y += 24;
        // 330 / 10 = 33, which falls inside 24..36. That gives a 33-pixel field, sliderX = left +
        // 39 and sliderW = 291.
        int sliderFieldW = Math.max(24, Math.min(36, contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;

        this.amountField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.amountField.setMaxLength(7);
        // Amount covers 0..1500 and is the only value shown as an integer, because isIntegerValue
        // matches this key.
        this.amountSlider = this.addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0, 1500.0, currentAmount(), "screen.ambientfog.stars.amount") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentAmount((float) value);
            }
        });
        ((StarsSlider) this.amountSlider).setValueField(this.amountField);
        // Typing in the field moves the slider, unless the screen itself is writing the field text
        // at that moment.
        this.amountField.setResponder(v -> {
            if (this.updatingSliderFields) return;
            ((StarsSlider) this.amountSlider).applyFromField(v);
        });

        y += 24;
        this.brightnessField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.brightnessField.setMaxLength(7);
        this.brightnessSlider = this.addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0, 2.0, currentBrightness(), "screen.ambientfog.stars.brightness") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentBrightness((float) value);
            }
        });
        ((StarsSlider) this.brightnessSlider).setValueField(this.brightnessField);
        this.brightnessField.setResponder(v -> {
            if (this.updatingSliderFields) return;
            ((StarsSlider) this.brightnessSlider).applyFromField(v);
        });

        y += 24;
        this.twinkleField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.twinkleField.setMaxLength(7);
        this.twinkleSlider = this.addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0, 2.0, currentTwinkle(), "screen.ambientfog.stars.twinkle") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentTwinkle((float) value);
            }
        });
        ((StarsSlider) this.twinkleSlider).setValueField(this.twinkleField);
        this.twinkleField.setResponder(v -> {
            if (this.updatingSliderFields) return;
            ((StarsSlider) this.twinkleSlider).applyFromField(v);
        });

        y += 24;
        this.sizeField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.sizeField.setMaxLength(7);
        // Size is the one range that does not start at zero. It runs from 0.5 to 3.0.
        this.sizeSlider = this.addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.5, 3.0, currentSize(), "screen.ambientfog.stars.size") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentSize((float) value);
            }
        });
        ((StarsSlider) this.sizeSlider).setValueField(this.sizeField);
        this.sizeField.setResponder(v -> {
            if (this.updatingSliderFields) return;
            ((StarsSlider) this.sizeSlider).applyFromField(v);
        });

        y += 24;
        this.sizeSpreadField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.sizeSpreadField.setMaxLength(7);
        this.sizeSpreadSlider = this.addRenderableWidget(new StarsSlider(sliderX, y, sliderW, 20, 0.0, 5.0, currentSizeSpread(), "screen.ambientfog.stars.sizeSpread") {
            @Override
            protected void onValueChanged(double value) {
                setCurrentSizeSpread((float) value);
            }
        });
        ((StarsSlider) this.sizeSpreadSlider).setValueField(this.sizeSpreadField);
        this.sizeSpreadField.setResponder(v -> {
            if (this.updatingSliderFields) return;
            ((StarsSlider) this.sizeSpreadSlider).applyFromField(v);
        });

        y += 24;
        // Brak przełącznika nocnych gwiazd - w nocy efekt jest zawsze aktywny.
        if (mode == Mode.DAY) {
            addRenderableWidget(Button.builder(dayStarsLabel(this.dayStars), b -> {
                this.dayStars = !this.dayStars;
                b.setMessage(dayStarsLabel(this.dayStars));
                
                // Toggles save to disk at once instead of deferring the write like slider moves
                // do.
                saveLive(true);
            }).pos(left, y).size(contentWidth, 20).build());
            y += 24;
        }

        // A single colored flag is shared by both modes, so this button looks the same on either
        // tab.
        addRenderableWidget(Button.builder(coloredStarsLabel(this.colored), b -> {
            this.colored = !this.colored;
            b.setMessage(coloredStarsLabel(this.colored));
            
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());

        y += 24;
        // Done and Exit both call onClose. onClose writes any pending change and returns to the
        // parent screen; it does not revert anything.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .pos(left, y).size(half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> this.onClose())
                .pos(left + half + 6, y).size(half, 20).build());
    }

    /**
     * Creates the settings object if it is missing and sanitizes it on every call, so reading
     * settings can also normalize them in place.
     */
    private StarsSettings stars() {
        if (this.config.stars == null) this.config.stars = new StarsSettings();
        this.config.stars.sanitize();
        return this.config.stars;
    }

    private void loadStateIfNeeded() {
        if (stateLoaded) return;
        StarsSettings s = stars();
        this.amount = s.amount;
        this.brightness = s.brightness;
        this.twinkle = s.twinkle;
        this.size = s.size;
        this.sizeSpread = s.sizeSpread;

        this.dayAmount = s.dayAmount;
        this.dayBrightness = s.dayBrightness;
        this.dayTwinkle = s.dayTwinkle;
        this.daySize = s.daySize;
        this.daySizeSpread = s.daySizeSpread;
        this.dayStars = s.dayStars;
        this.colored = s.colored;
        this.stateLoaded = true;
    }

    private Component dayStarsLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.stars.day.on" : "screen.ambientfog.stars.day.off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private Component coloredStarsLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.stars.colored.on" : "screen.ambientfog.stars.colored.off")
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    private Component tabLabel(Mode tabMode) {
        return Component.translatable(tabMode == Mode.DAY ? "screen.ambientfog.mode.day" : "screen.ambientfog.mode.night");
    }

    /**
     * Each accessor pair sends reads and writes to the day or night field according to the current
     * mode.
     */
    private float currentAmount() { return mode == Mode.DAY ? dayAmount : amount; }
    private void setCurrentAmount(float value) { if (mode == Mode.DAY) dayAmount = value; else amount = value; }

    private float currentBrightness() { return mode == Mode.DAY ? dayBrightness : brightness; }
    private void setCurrentBrightness(float value) { if (mode == Mode.DAY) dayBrightness = value; else brightness = value; }

    private float currentTwinkle() { return mode == Mode.DAY ? dayTwinkle : twinkle; }
    private void setCurrentTwinkle(float value) { if (mode == Mode.DAY) dayTwinkle = value; else twinkle = value; }

    private float currentSize() { return mode == Mode.DAY ? daySize : size; }
    private void setCurrentSize(float value) { if (mode == Mode.DAY) daySize = value; else size = value; }

    private float currentSizeSpread() { return mode == Mode.DAY ? daySizeSpread : sizeSpread; }
    private void setCurrentSizeSpread(float value) { if (mode == Mode.DAY) daySizeSpread = value; else sizeSpread = value; }

    private void saveLive() {
        saveLive(true);
    }

    /**
     * Copies all twelve screen fields from both modes into the config, not only the ones on the
     * visible tab, and then sanitizes the config. The screen fields are not refreshed from the
     * sanitized values.
     */
    private void saveLive(boolean persist) {
        StarsSettings s = stars();
        s.amount = this.amount;
        s.brightness = this.brightness;
        s.twinkle = this.twinkle;
        s.size = this.size;
        s.sizeSpread = this.sizeSpread;

        s.dayAmount = this.dayAmount;
        s.dayBrightness = this.dayBrightness;
        s.dayTwinkle = this.dayTwinkle;
        s.daySize = this.daySize;
        s.daySizeSpread = this.daySizeSpread;
        s.dayStars = this.dayStars;
        s.colored = this.colored;
        s.sanitize();
        // With persist true the config is written now. With false only the dirty flag is set,
        // which lets a slider drag fire many changes and write the file once on release.
        if (persist) {
            flushDirty();
            AtmosphericsClient.saveConfig();
        } else {
            markDirty();
        }
        // Both paths signal an instant apply and show the status text, whether or not the file was
        // written.
        AtmosphericsClient.markInstantApply("stars");
        setStatus(Component.translatable("screen.ambientfog.status.applied", "stars"));
    }

    private void setStatus(Component text) {
        this.status = (text == null) ? Component.empty() : text;
        // Three seconds from now.
        this.statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed every frame from the drag state, so widgets reappear as soon as
        // the mouse is released.
        updateWidgetVisibilityForSliderDrag();

        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        // The panel is sized from the widgets with a padding of 14 and a width of 360. It is
        // skipped while a slider is being dragged.
        UiStyle.PanelBounds panel = showChrome ? UiStyle.drawAutoPanel(context, this.children(), 14, 360, 0) : null;

        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);

        if (showChrome && panel != null) {
            UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
        }

        // During a drag only the dragged slider is drawn, so the status message is not shown
        // either.
        if (hideUiWhileSliderDrag) return;

        if (!this.status.getString().isEmpty()) {
            long remaining = this.statusHideAtNanos - System.nanoTime();
            if (remaining <= -500_000_000L) {
                this.status = Component.empty();
            } else {
                // Fade stays at 1 until the deadline and then falls linearly. At 250 ms past the
                // deadline, fade = 1 - 0.5 = 0.5, text alpha = 128 and background alpha = 85. At
                // 500 ms past, the status is cleared.
                float fade = remaining > 0L ? 1.0F : (1.0F + (float) remaining / 500_000_000.0F);
                int statusAlpha = Math.round(255.0F * fade);
                int bgAlpha = Math.round(170.0F * fade);
                int left = (this.width - 330) / 2;
                int statusY = this.height - 16;
                // The strip is black with only the faded alpha, matching the 330-pixel content
                // width.
                context.fill(left, statusY - 2, left + 330, statusY + 10, (bgAlpha << 24));
                UiStyle.drawCenteredTextWithShadow(context, this.font, this.status, left + 165, statusY, (statusAlpha << 24) | 0xFFFFFF);
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        // The slider under the cursor is found before super passes on the click, so the drag state
        // is already set when the slider starts tracking.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) {
            hideUiWhileSliderDrag = true;
            activeDraggedSlider = clickedSlider;
        }
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left release ends the drag and writes out changes deferred while dragging.
        if (click.button() == 0) {
            hideUiWhileSliderDrag = false;
            activeDraggedSlider = null;
            flushDirty();
        }
        return super.mouseReleased(click);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        for (GuiEventListener child : this.children()) {
            // Only visible sliders count, so hidden widgets cannot start a drag.
            if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) {
                return slider;
            }
        }
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
            }
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Writes pending slider edits before leaving. Changes were already applied live.
        flushDirty();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Focused widgets get the key first. Ctrl+Z is handled only if they do not consume it and
        // no text input is focused.
        if (super.keyPressed(event)) return true;
        // Ctrl+Z outside text fields undoes the last config change
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && !AtmosphericsClient.isTextInputFocused(getFocused())) {
            // After a successful undo, pending edits are dropped, state is reloaded from the
            // restored config and all widgets are rebuilt.
            if (AtmosphericsClient.undoLastConfigChange()) {
                dirty = false;
                stateLoaded = false;
                clearWidgets();
                init();
                return true;
            }
        }
        return false;
    }

    private void markDirty() {
        // Called on every deferred change. AtmosphericsClient decides whether a snapshot is
        // actually taken.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        dirty = true;
    }

    private void flushDirty() {
        if (!dirty) return;
        AtmosphericsClient.saveConfig();
        dirty = false;
    }

    /**
     * Blank or unparseable text returns the fallback, and a comma counts as the decimal point. For
     * example "1,5" gives 1.5. For integer values "12.6" rounds to 13. "4000" on amount clamps to
     * 1500.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) return fallback;
        try {
            String cleaned = text.trim().replace(',', '.');
            double value = Double.parseDouble(cleaned);
            if (!fractional) {
                value = Math.round(value);
            }
            return Mth.clamp(value, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setSliderFieldText(EditBox field, String text) {
        if (field == null || updatingSliderFields) return;
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Maps the base class's normalized 0..1 value onto min..max. The range and key are fixed at
     * construction, and the mode-specific accessor comes from onValueChanged.
     */
    private abstract class StarsSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private EditBox valueField;

        protected StarsSlider(int x, int y, int width, int height, double min, double max, double current, String key) {
            // The base constructor takes the normalized position. updateMessage runs again once
            // min, max and key are set, because the label depends on them.
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            String valueText;
            if (isIntegerValue()) {
                valueText = Integer.toString((int) Math.round(current));
            } else {
                valueText = String.format("%.2f", current);
            }
            setMessage(Component.translatable(key, valueText));
            setSliderFieldText(valueField, valueText);
        }

        @Override
        protected void applyValue() {
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        /**
         * An invalid entry falls back to the current value, so the slider stays where it is. The
         * guard stays set throughout so setSliderFieldText skips the write-back, and partial input
         * such as "1." is not reformatted to "1.00" while the user is typing.
         */
        private void applyFromField(String text) {
            boolean fractional = !isIntegerValue();
            double next = StarsConfigScreen.this.parseSliderField(text, getCurrentValue(), min, max, fractional);
            updatingSliderFields = true;
            try {
                setCurrentValue(next);
                onValueChanged(getCurrentValue());
                saveLive(false);
                updateMessage();
            } finally {
                updatingSliderFields = false;
            }
        }

        private boolean isIntegerValue() {
            // Only the amount slider is treated as an integer; the others display two decimals.
            return "screen.ambientfog.stars.amount".equals(key);
        }

        private double getCurrentValue() {
            // For example, a size slider at 0.4 gives 0.5 + 2.5 * 0.4 = 1.5.
            return Mth.clamp(min + (max - min) * this.value, min, max);
        }

        private void setCurrentValue(double current) {
            this.value = valueFromCurrent(min, max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // An empty or inverted range maps to 0. Otherwise, size 1.5 gives (1.5 - 0.5) / 2.5 =
            // 0.4, and values outside the range clamp to 0 or 1.
            if (max <= min) return 0.0D;
            return Mth.clamp((current - min) / (max - min), 0.0D, 1.0D);
        }

        /**
         * Each anonymous subclass forwards here to its mode-aware setter.
         */
        protected abstract void onValueChanged(double value);
    }
}
