/*
 * Builds the comet settings screen: an on/off toggle, a colour preset cycler, five slider and
 * text-box pairs, and Done, Reset and Exit buttons, all editing the CometSettings held in the
 * shared config from AtmosphericsClient.getConfig(). Every slider move or field edit writes into
 * those settings, sanitizes them, records an undo snapshot and saves at once through saveLive. A
 * typed value goes through the slider so the two stay in step, and updatingSliderFields stops the
 * screen's own writes into a text box from feeding back through its responder. While a slider is
 * dragged with the left button, every other widget and the panel chrome are hidden. Ctrl+Z, when
 * no text input is focused and an undo succeeds, rebuilds the widgets from the restored values.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.CometSettings;
import com.briletro.atmospherics.config.FogConfig;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class CometsConfigScreen extends Screen {
    /**
     * Width in pixels of the content column; the status bar at the bottom uses the same width so
     * it lines up with the buttons.
     */
    private static final int PANEL_WIDTH = 330;
    private final Screen parent;
    private final FogConfig config;
    /**
     * Message shown at the bottom of the screen; it stays fully opaque until statusHideAtNanos,
     * then fades out over half a second.
     */
    private Component status = Component.empty();
    private long statusHideAtNanos;
    /**
     * True while the screen itself is writing text into an edit box or applying typed text, so the
     * box's responder does not push the value back into its slider.
     */
    private boolean updatingSliderFields;
    /**
     * Set by markDirty and cleared after each save; flushDirty writes the config only while this
     * is still set.
     */
    private boolean dirty;
    /**
     * Drag mode: set when a left click lands on a visible slider and cleared on any left release;
     * activeDraggedSlider is the one widget kept visible meanwhile.
     */
    private boolean hideUiWhileSliderDrag;
    private AbstractSliderButton activeDraggedSlider;
    private Button colorPresetButton;
    private AbstractSliderButton countSlider;
    private AbstractSliderButton rateSlider;
    private AbstractSliderButton speedSlider;
    private AbstractSliderButton tailSlider;
    private AbstractSliderButton flightAngleSlider;
    private EditBox countField;
    private EditBox rateField;
    private EditBox speedField;
    private EditBox tailField;
    private EditBox flightAngleField;

    /**
     * The parent is the screen that Done, Exit and onClose return to; config is the live shared
     * object, so edits take effect without copying back.
     */
    public CometsConfigScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.comets.title"));
        this.parent = parent;
        this.config = AtmosphericsClient.getConfig();
    }

    @Override
    protected void init() {
        // init runs again after an undo or a resize, so old widgets and every stored reference are
        // dropped before the layout is rebuilt.
        clearWidgets();
        this.countSlider = null;
        this.rateSlider = null;
        this.speedSlider = null;
        this.tailSlider = null;
        this.flightAngleSlider = null;
        this.countField = null;
        this.rateField = null;
        this.speedField = null;
        this.tailField = null;
        this.flightAngleField = null;
        this.colorPresetButton = null;
        int contentWidth = PANEL_WIDTH;
        int left = (this.width - contentWidth) / 2;
        // Starts the stack so a block about 244 pixels tall is centred, but never above y=12; a
        // height of 200 gives (200-244)/2 = -22, which is raised to 12.
        int y = Math.max(12, (this.height - 244) / 2);
        // Width of each of the two side-by-side buttons with a 6-pixel gap; 330 gives 162.
        int half = (contentWidth - 6) / 2;

        CometSettings c = comets();
        this.addRenderableWidget(Button.builder(toggleLabel(c.enabled), b -> {
            // Flips the flag, sanitizes, relabels the button in green or red and saves at once.
            c.enabled = !c.enabled;
            c.sanitize();
            b.setMessage(toggleLabel(c.enabled));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;
        this.colorPresetButton = this.addRenderableWidget(Button.builder(gradientLabel(c.colorPreset), b -> {
            CometSettings settings = comets();
            // Cycles through presets 0 to 3 and wraps 3 back to 0.
            settings.colorPreset = (settings.colorPreset + 1) % 4;
            settings.sanitize();
            b.setMessage(gradientLabel(settings.colorPreset));
            saveLive(true);
        }).pos(left, y).size(contentWidth, 20).build());
        y += 24;
        // Text box width is a tenth of the content width, kept between 24 and 36; at 330 that is
        // 33, so sliders start 39 pixels in and are 291 wide.
        int sliderFieldW = Math.max(24, Math.min(36, contentWidth / 10));
        int sliderGap = 6;
        int sliderX = left + sliderFieldW + sliderGap;
        int sliderW = contentWidth - sliderFieldW - sliderGap;
        this.countField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        // Seven characters fit the widest text the sliders produce, such as "-180.00".
        this.countField.setMaxLength(7);
        // Integer slider from 1 to 24; the value is rounded before it is stored as maxConcurrent.
        this.countSlider = this.addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 1.0, 24.0, c.maxConcurrent, "screen.ambientfog.comets.count", true) {
            @Override protected void onValueChanged(double value) { comets().maxConcurrent = (int) Math.round(value); }
        });
        ((CometSlider) this.countSlider).setValueField(this.countField);
        // Typing applies the text to the slider, but not while the screen is writing the box
        // itself.
        this.countField.setResponder(v -> {
            if (!this.updatingSliderFields) {
                ((CometSlider) this.countSlider).applyFromField(v);
            }
        });
        y += 24;
        this.rateField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.rateField.setMaxLength(7);
        // Fractional slider from 0.3 to 3.0, shown and parsed with two decimals.
        this.rateSlider = this.addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.3, 3.0, c.spawnRate, "screen.ambientfog.comets.rate", false) {
            @Override protected void onValueChanged(double value) { comets().spawnRate = (float) value; }
        });
        ((CometSlider) this.rateSlider).setValueField(this.rateField);
        this.rateField.setResponder(v -> {
            if (!this.updatingSliderFields) {
                ((CometSlider) this.rateSlider).applyFromField(v);
            }
        });
        y += 24;
        this.speedField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.speedField.setMaxLength(7);
        this.speedSlider = this.addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.25, 3.0, c.speed, "screen.ambientfog.comets.speed", false) {
            @Override protected void onValueChanged(double value) { comets().speed = (float) value; }
        });
        ((CometSlider) this.speedSlider).setValueField(this.speedField);
        this.speedField.setResponder(v -> {
            if (!this.updatingSliderFields) {
                ((CometSlider) this.speedSlider).applyFromField(v);
            }
        });
        y += 24;
        this.tailField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.tailField.setMaxLength(7);
        this.tailSlider = this.addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, 0.5, 3.0, c.tailLength, "screen.ambientfog.comets.tail", false) {
            @Override protected void onValueChanged(double value) { comets().tailLength = (float) value; }
        });
        ((CometSlider) this.tailSlider).setValueField(this.tailField);
        this.tailField.setResponder(v -> {
            if (!this.updatingSliderFields) {
                ((CometSlider) this.tailSlider).applyFromField(v);
            }
        });
        y += 24;
        this.flightAngleField = this.addRenderableWidget(new EditBox(this.font, left, y, sliderFieldW, 20, Component.empty()));
        this.flightAngleField.setMaxLength(7);
        // Flight angle covers -180 to 180; integer mode rounds both the shown text and typed
        // input, though the stored field is a float.
        this.flightAngleSlider = this.addRenderableWidget(new CometSlider(sliderX, y, sliderW, 20, -180.0, 180.0, c.flightAngle, "screen.ambientfog.comets.flight_angle", true) {
            @Override protected void onValueChanged(double value) { comets().flightAngle = (float) value; }
        });
        ((CometSlider) this.flightAngleSlider).setValueField(this.flightAngleField);
        this.flightAngleField.setResponder(v -> {
            if (!this.updatingSliderFields) {
                ((CometSlider) this.flightAngleSlider).applyFromField(v);
            }
        });
        y += 28;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> Minecraft.getInstance().setScreen(this.parent)).pos(left, y).size(half, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.reset.short"), b -> {
            CometSettings settings = comets();
            // Only these parameters are reset; enabled and colorPreset keep their values, and
            // brightness is reset although this screen has no slider for it.
            settings.maxConcurrent = 5;
            settings.spawnRate = 1.0f;
            settings.speed = 1.0f;
            settings.tailLength = 2.0f;
            settings.brightness = 1.0f;
            settings.flightAngle = 45.0f;
            settings.sanitize();
            // The pattern match skips null sliders; setCurrentValue moves the handle and refreshes
            // the label and box but does not call onValueChanged, since the settings were already
            // written above.
            if (this.countSlider instanceof CometSlider countSliderButton) countSliderButton.setCurrentValue(settings.maxConcurrent);
            if (this.rateSlider instanceof CometSlider rateSliderButton) rateSliderButton.setCurrentValue(settings.spawnRate);
            if (this.speedSlider instanceof CometSlider speedSliderButton) speedSliderButton.setCurrentValue(settings.speed);
            if (this.tailSlider instanceof CometSlider tailSliderButton) tailSliderButton.setCurrentValue(settings.tailLength);
            if (this.flightAngleSlider instanceof CometSlider flightAngleSliderButton) flightAngleSliderButton.setCurrentValue(settings.flightAngle);
            saveLive(true);
            setStatus(Component.translatable("screen.ambientfog.status.reset_param"));
        }).pos(left + half + 6, y).size(half, 20).build());
        y += 24;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> Minecraft.getInstance().setScreen(this.parent)).pos(left, y).size(contentWidth, 20).build());
    }

    /**
     * Creates the settings when the config has none and sanitizes them on every access, so each
     * caller gets clamped values.
     */
    private CometSettings comets() {
        if (this.config.comets == null) {
            this.config.comets = new CometSettings();
        }
        this.config.comets.sanitize();
        return this.config.comets;
    }

    /**
     * markDirty asks for an undo snapshot before the write, the config is saved immediately, then
     * dirty is cleared and an "applied" status is shown.
     */
    private void saveLive(boolean persist) {
        comets().sanitize();
        markDirty();
        AtmosphericsClient.saveConfig();
        dirty = false;
        setStatus(Component.translatable("screen.ambientfog.status.applied", "comets"));
    }

    /**
     * Green label when enabled, red when disabled.
     */
    private Component toggleLabel(boolean enabled) {
        return Component.translatable(enabled ? "screen.ambientfog.comets.enabled.on" : "screen.ambientfog.comets.enabled.off")
                .copy().withColor(enabled ? 0x55FF55 : 0xFF5555);
    }

    private Component gradientLabel(int preset) {
        // The default arm handles 0 and any value outside 1 to 3 as orange-red.
        MutableComponent modeText = switch (preset) {
            default -> Component.translatable("screen.ambientfog.comets.gradient.orange_red").copy().withColor(0xFFFF8A3A);
            case 1 -> Component.translatable("screen.ambientfog.comets.gradient.blue_cyan").copy().withColor(0xFF67C8FF);
            case 2 -> Component.translatable("screen.ambientfog.comets.gradient.white").copy().withColor(0xFFF2F2F2);
            case 3 -> Component.translatable("screen.ambientfog.comets.gradient.mixed").copy().withColor(0xFFFF73C8);
        };
        return Component.translatable("screen.ambientfog.comets.gradient", modeText);
    }

    private void setStatus(Component text) {
        this.status = text == null ? Component.empty() : text;
        // The status stays fully visible for 3,000,000,000 ns, three seconds.
        this.statusHideAtNanos = System.nanoTime() + 3_000_000_000L;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Visibility is recomputed each frame from the drag state before anything is drawn.
        updateWidgetVisibilityForSliderDrag();
        boolean showChrome = !hideUiWhileSliderDrag || activeDraggedSlider == null;
        // The panel is sized from the current children; it is null only when the chrome is hidden,
        // and the header below is drawn only in that same case.
        UiStyle.PanelBounds panel = showChrome ? UiStyle.drawAutoPanel(context, children(), 14, 360, 0) : null;
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, children(), mouseX, mouseY);
        if (showChrome) UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
        // No status line while a slider is being dragged.
        if (hideUiWhileSliderDrag) return;
        if (!this.status.getString().isEmpty()) {
            long remaining = this.statusHideAtNanos - System.nanoTime();
            // Half a second after the hide time the message is cleared, so later frames skip this
            // block.
            if (remaining <= -500_000_000L) {
                this.status = Component.empty();
            } else {
                // Within the last half second the fade drops from 1 to 0; at remaining =
                // -250,000,000 it is 0.5, giving text alpha 128 and background alpha 85.
                float fade = remaining > 0L ? 1.0f : 1.0f + (remaining / 5E08F);
                int alpha = Math.round(255.0f * fade);
                int bgAlpha = Math.round(170.0f * fade);
                int left = (this.width - PANEL_WIDTH) / 2;
                int statusY = this.height - 16;
                // Black fill whose alpha sits in the top byte of the ARGB colour.
                context.fill(left, statusY - 2, left + PANEL_WIDTH, statusY + 10, (bgAlpha << 24) | 0);
                UiStyle.drawCenteredTextWithShadow(context, this.font, this.status, left + PANEL_WIDTH / 2, statusY, (alpha << 24) | 0xFFFFFF);
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) { UiStyle.drawScreenBackdrop(context, this.width, this.height); }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        // The slider under the pointer is found before super handles the click, and only the left
        // button starts drag mode.
        AbstractSliderButton clickedSlider = findSliderAt(click.x(), click.y());
        if (click.button() == 0 && clickedSlider != null) { hideUiWhileSliderDrag = true; activeDraggedSlider = clickedSlider; }
        return super.mouseClicked(click, keyboardModifier);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // Any left release ends drag mode and saves any change still pending.
        if (click.button() == 0) { hideUiWhileSliderDrag = false; activeDraggedSlider = null; flushDirty(); }
        return super.mouseReleased(click);
    }

    private AbstractSliderButton findSliderAt(double mouseX, double mouseY) {
        // Returns the first visible slider under the point, or null.
        for (GuiEventListener child : children()) if (child instanceof AbstractSliderButton slider && slider.visible && slider.isMouseOver(mouseX, mouseY)) return slider;
        return null;
    }

    private void updateWidgetVisibilityForSliderDrag() {
        // During a drag only the dragged slider stays visible; otherwise every widget is shown.
        for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) widget.visible = !hideUiWhileSliderDrag || widget == activeDraggedSlider;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Saves any pending change before returning to the parent screen.
     */
    @Override public void onClose() { flushDirty(); Minecraft.getInstance().setScreen(this.parent); }
    @Override
    public boolean keyPressed(KeyEvent event) {

        // Widgets get the key first, so a focused edit box can take its own input.
        if (super.keyPressed(event)) return true;
        // Ctrl+Z is handled only when focus is not on a text input and undoLastConfigChange
        // reports success; the screen is then rebuilt so every widget shows the restored values.
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && !AtmosphericsClient.isTextInputFocused(this.getFocused()) && AtmosphericsClient.undoLastConfigChange()) {
            dirty = false;
            clearWidgets();
            init();
            return true;
        }

        return false;
    }

    private void markDirty() {
        // Calls captureUndoSnapshotIfNeeded before each save so Ctrl+Z can step back over the
        // change.
        AtmosphericsClient.captureUndoSnapshotIfNeeded();
        this.dirty = true;

    }
    private void flushDirty() { if (!dirty) return; AtmosphericsClient.saveConfig(); dirty = false; }

    /**
     * Blank or unparsable text returns the fallback, the slider's current value, so the slider
     * does not move; a comma is read as a decimal point. For the 0.3 to 3.0 rate slider "2,5"
     * gives 2.5, the count slider turns "30" into 24, and "abc" keeps the current value.
     */
    private double parseSliderField(String text, double fallback, double min, double max, boolean fractional) {
        if (text == null || text.isBlank()) return fallback;
        try {
            String cleaned = text.trim();
            cleaned = cleaned.replace(',', '.');
            double parsed = Double.parseDouble(cleaned);
            if (!fractional) parsed = Math.round(parsed);
            return Mth.clamp(parsed, min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void setSliderFieldText(EditBox field, String text) {
        // Does nothing while another update holds the flag; during applyFromField this keeps the
        // user's typed text from being reformatted under the cursor.
        if (field == null || updatingSliderFields) return;
        updatingSliderFields = true;
        field.setValue(text);
        updatingSliderFields = false;
    }

    /**
     * Maps the slider's normalized 0 to 1 position onto [min, max], labels itself with the
     * translation key and formatted value, and mirrors that text into its linked edit box; each
     * subclass stores the value through onValueChanged.
     */
    private abstract class CometSlider extends AbstractSliderButton {
        private final double min;
        private final double max;
        private final String key;
        private final boolean integer;
        private EditBox valueField;

        protected CometSlider(int x, int y, int width, int height, double min, double max, double current, String key, boolean integer) {
            // The normalized start position must be passed to super before the fields exist, so it
            // comes from the static helper.
            super(x, y, width, height, Component.empty(), valueFromCurrent(min, max, current));
            this.min = min;
            this.max = max;
            this.key = key;
            this.integer = integer;
            // No box is linked yet at this point, so only the label is set.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            double current = getCurrentValue();
            // String.format uses the default locale and may print a comma, which parseSliderField
            // accepts when the text is typed back.
            String valueText = this.integer ? Integer.toString((int) Math.round(current)) : String.format("%.2f", current);
            setMessage(Component.translatable(this.key, valueText));
            setSliderFieldText(this.valueField, valueText);
        }
        @Override
        protected void applyValue() {
            // Called by AbstractSliderButton when the user moves the handle: stores the value,
            // saves, then refreshes the label and box.
            onValueChanged(getCurrentValue());
            saveLive(false);
            updateMessage();
        }

        private void setValueField(EditBox field) {
            this.valueField = field;
            updateMessage();
        }

        private void applyFromField(String text) {
            double next = parseSliderField(text, getCurrentValue(), this.min, this.max, !this.integer);
            // The flag blocks updateMessage from rewriting the box being typed in and blocks the
            // responder; finally clears it even if saving throws.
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

        private double getCurrentValue() {
            // For the rate slider at position 0.5: 0.3 + 0.5 × 2.7 = 1.65.
            return Mth.clamp(this.min + (this.value * (this.max - this.min)), this.min, this.max);
        }

        private void setCurrentValue(double current) {
            this.value = valueFromCurrent(this.min, this.max, current);
            updateMessage();
        }

        private static double valueFromCurrent(double min, double max, double current) {
            // An empty or inverted range maps to position 0 so the division below never runs on a
            // zero width.
            if (max <= min) return 0.0;
            // A flight angle of 45 gives (45 + 180) / 360 = 0.625.
            return Mth.clamp((current - min) / (max - min), 0.0, 1.0);
        }

        /**
         * Writes the value into the matching CometSettings field.
         */
        protected abstract void onValueChanged(double value);
    }
}
