/*
 * Edits the sandstorm weather part of the client config. Three tab buttons choose which of the
 * clear, rain or thunder profiles the six sliders edit, and toggles change shared settings. The
 * sliders read and write through profileFor with the current mode, so switching tabs only has to
 * call refreshTabs to move each slider to the new profile's value. Each edit is saved straight
 * away with AtmosphericsClient.saveConfig. Ctrl+Z restores the last snapshot and rebuilds every
 * widget through init.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.SandstormWeatherProfile;
import com.briletro.atmospherics.config.SandstormWeatherSettings;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class SandstormWeatherScreen extends Screen {
    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int TOP_CLEARANCE = 64;
    /**
     * Passed to UiStyle.drawAutoPanel as its last argument, together with the inset 14 and the
     * panel width MENU_WIDTH + 8.
     */
    private static final int EXTRA_BOTTOM_PANEL = 18;

    /**
     * Picks which SandstormWeatherProfile the sliders are bound to; each constant holds the
     * translation key for its tab label.
     */
    private enum Mode {
        CLEAR("screen.ambientfog.live.weather.clear"),
        RAIN("screen.ambientfog.weather.rain"),
        THUNDER("screen.ambientfog.weather.thunder");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        private Component label() {
            return Component.translatable(this.key);
        }
    }

    private final Screen parent;

    /**
     * Set only when the field is created and by the tab buttons, not in init, so the selected tab
     * stays the same when init rebuilds the widgets after an undo.
     */
    private Mode mode = Mode.CLEAR;
    private int left;
    private int contentWidth;

    private Button clearButton;
    private Button rainButton;
    private Button thunderButton;

    private SandstormSlider speedSlider;
    private SandstormSlider tumbleweedSpeedSlider;
    private SandstormSlider tumbleweedSpawnSlider;
    private SandstormSlider countSlider;
    private SandstormSlider sizeSlider;
    private SandstormSlider alphaSlider;

    /**
     * Makes the toggle, exit and close paths call captureUndoSnapshotIfNeeded only before their
     * first save; it is cleared after a successful undo so the next edit captures a fresh
     * snapshot.
     */
    private boolean dirty;

    public SandstormWeatherScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.sandstorm.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Needed because keyPressed calls init again on a live screen; without it a second set of
        // widgets would stack on the first.
        this.clearWidgets();

        this.contentWidth = MENU_WIDTH;
        // Centers the fixed 300-pixel column; for a screen width of 500, left is 100.
        this.left = (this.width - this.contentWidth) / 2;
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));

        // With a 300-pixel column, third is (300 - 12) / 3 = 96. The tabs sit at left, left + 102
        // and left + 204, with 6-pixel gaps, so the last one ends at left + 300.
        int third = (this.contentWidth - 12) / 3;
        this.clearButton = this.addRenderableWidget(Button.builder(Mode.CLEAR.label(), b -> {
            this.mode = Mode.CLEAR;
            this.refreshTabs();
        }).pos(this.left, y).size(third, BUTTON_HEIGHT).build());
        this.rainButton = this.addRenderableWidget(Button.builder(Mode.RAIN.label(), b -> {
            this.mode = Mode.RAIN;
            this.refreshTabs();
        }).pos(this.left + third + 6, y).size(third, BUTTON_HEIGHT).build());
        this.thunderButton = this.addRenderableWidget(Button.builder(Mode.THUNDER.label(), b -> {
            this.mode = Mode.THUNDER;
            this.refreshTabs();
        }).pos(this.left + (third + 6) * 2, y).size(third, BUTTON_HEIGHT).build());

        y += ROW_GAP;

        // Each anonymous slider reads SandstormWeatherScreen.this.mode when it is called, not when
        // it is built, so the same widget edits whichever profile is selected at the time.
        this.speedSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.speed", 0.1, 2.5) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).speedMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).speedMult = value;
            }
        });
        y += ROW_GAP;
        this.tumbleweedSpeedSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.tumbleweed_speed", 0.1, 2.5) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).tumbleweedSpeedMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).tumbleweedSpeedMult = value;
            }
        });
        y += ROW_GAP;
        // The only slider whose range starts at 0.0, so the tumbleweed spawn multiplier can be set
        // to zero.
        this.tumbleweedSpawnSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.tumbleweed_spawn", 0.0, 8.0) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).tumbleweedSpawnMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).tumbleweedSpawnMult = value;
            }
        });
        y += ROW_GAP;
        this.countSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.count", 0.1, 15.0) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).countMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).countMult = value;
            }
        });
        y += ROW_GAP;
        this.sizeSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.size", 0.1, 6.0) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).sizeMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).sizeMult = value;
            }
        });
        y += ROW_GAP;
        this.alphaSlider = this.addRenderableWidget(new SandstormSlider(this.left, y, this.contentWidth,
                "screen.ambientfog.sandstorm.alpha", 0.1, 2.0) {
            @Override
            protected double getCurrent() {
                return profileFor(SandstormWeatherScreen.this.mode).alphaMult;
            }

            @Override
            protected void setCurrent(float value) {
                profileFor(SandstormWeatherScreen.this.mode).alphaMult = value;
            }
        });

        y += ROW_GAP;

        // half is (300 - 6) / 2 = 147, so the second toggle starts at left + 153 and ends at left
        // + 300.
        int half = (this.contentWidth - 6) / 2;
        // The toggles change SandstormWeatherSettings fields shared by all three modes, so they
        // ignore the selected tab. Each one flips its flag, saves, then rebuilds its own label
        // from the new value.
        this.addRenderableWidget(Button.builder(toggleLabel("screen.ambientfog.sandstorm.tumbleweed", settings().tumbleweedEnabled), b -> {
            settings().tumbleweedEnabled = !settings().tumbleweedEnabled;
            if (!this.dirty) {
                this.dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            b.setMessage(toggleLabel("screen.ambientfog.sandstorm.tumbleweed", settings().tumbleweedEnabled));
        }).pos(this.left, y).size(half, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(toggleLabel("screen.ambientfog.sandstorm.particles_toggle", settings().particlesEnabled), b -> {
            settings().particlesEnabled = !settings().particlesEnabled;
            if (!this.dirty) {
                this.dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            b.setMessage(toggleLabel("screen.ambientfog.sandstorm.particles_toggle", settings().particlesEnabled));
        }).pos(this.left + half + 6, y).size(half, BUTTON_HEIGHT).build());
        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(toggleLabel("screen.ambientfog.sandstorm.sounds_toggle", settings().soundsEnabled), b -> {
            settings().soundsEnabled = !settings().soundsEnabled;
            if (!this.dirty) {
                this.dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            b.setMessage(toggleLabel("screen.ambientfog.sandstorm.sounds_toggle", settings().soundsEnabled));
        }).pos(this.left, y).size(this.contentWidth, BUTTON_HEIGHT).build());

        y += ROW_GAP;
        // Inset by 40 on each side, which gives a 220-pixel button. It takes the same
        // snapshot-and-save path as onClose before going back to the parent screen.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> {
            if (!this.dirty) {
                this.dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            Minecraft.getInstance().setScreen(this.parent);
        }).pos(this.left + 40, y).size(this.contentWidth - 80, BUTTON_HEIGHT).build());

        // Runs once the widgets exist, so the tab for the starting mode is greyed out and the
        // sliders show that mode's values.
        this.refreshTabs();
    }

    /**
     * Disables the button of the selected tab so it reads as chosen, and syncs every slider to the
     * new profile. The null checks allow calls before init has assigned the fields.
     */
    private void refreshTabs() {
        if (this.clearButton != null) this.clearButton.active = this.mode != Mode.CLEAR;
        if (this.rainButton != null) this.rainButton.active = this.mode != Mode.RAIN;
        if (this.thunderButton != null) this.thunderButton.active = this.mode != Mode.THUNDER;
        if (this.speedSlider != null) this.speedSlider.syncFromCurrent();
        if (this.tumbleweedSpeedSlider != null) this.tumbleweedSpeedSlider.syncFromCurrent();
        if (this.tumbleweedSpawnSlider != null) this.tumbleweedSpawnSlider.syncFromCurrent();
        if (this.countSlider != null) this.countSlider.syncFromCurrent();
        if (this.sizeSlider != null) this.sizeSlider.syncFromCurrent();
        if (this.alphaSlider != null) this.alphaSlider.syncFromCurrent();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is drawn before the widgets so they render on top of it. The title is drawn
        // only when drawAutoPanel returns bounds, centered 7 pixels below the panel's top at 1.35
        // scale.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), 14, MENU_WIDTH + 8, EXTRA_BOTTOM_PANEL);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        if (panel != null) {
            UiStyle.drawScaledCenteredTextWithShadow(context, this.font, this.title, panel.x() + panel.width() / 2, panel.y() + 7, -855310, 1.35F);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public void onClose() {
        // Escape or any other close goes through the same path as the exit button, so a change is
        // never left unsaved on the way back to the parent.
        if (!this.dirty) {
            this.dirty = true;
            AtmosphericsClient.captureUndoSnapshotIfNeeded();
        }
        AtmosphericsClient.saveConfig();
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The superclass handles the key first, so focused widgets and the default keys such as
        // escape take priority over the undo shortcut.
        if (super.keyPressed(event)) {
            return true;
        }
        // Ctrl+Z undoes the last config change and rebuilds the widgets
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && !AtmosphericsClient.isTextInputFocused(this.getFocused())) {
            if (AtmosphericsClient.undoLastConfigChange()) {
                // Widgets are rebuilt rather than resynced because the toggle labels are built
                // only in init and would otherwise keep showing the values from before the undo.
                this.dirty = false;
                this.clearWidgets();
                this.init();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the config on every call instead of keeping a reference, so the sliders follow
     * whatever object getConfig returns at that moment.
     */
    private static SandstormWeatherProfile profileFor(Mode mode) {
        return switch (mode) {
            case CLEAR -> AtmosphericsClient.getConfig().sandstormWeather.clear;
            case RAIN -> AtmosphericsClient.getConfig().sandstormWeather.rain;
            case THUNDER -> AtmosphericsClient.getConfig().sandstormWeather.thunder;
        };
    }

    private static SandstormWeatherSettings settings() {
        return AtmosphericsClient.getConfig().sandstormWeather;
    }

    /**
     * Builds a label such as "<name>: <on/off>", colored green when enabled and red when disabled.
     */
    private static Component toggleLabel(String key, boolean enabled) {
        return Component.translatable(key)
                .append(Component.literal(": "))
                .append(Component.translatable(enabled ? "options.on" : "options.off"))
                .withStyle(style -> style.withColor(enabled ? 0x55FF55 : 0xFF5555));
    }

    /**
     * Maps the slider's normalized position, from 0 to 1, onto the range [min, max]; subclasses
     * supply where the real value is read from and written to.
     */
    private abstract static class SandstormSlider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;

        private SandstormSlider(int x, int y, int width, String key, double min, double max) {
            super(x, y, width, BUTTON_HEIGHT, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            // Called in the constructor so the slider shows the stored value before it is first
            // drawn; the superclass starts at position 0.0.
            this.syncFromCurrent();
        }

        protected abstract double getCurrent();

        protected abstract void setCurrent(float newValue);

        protected void syncFromCurrent() {
            // Clamps first so an out-of-range stored value still gives a position between 0 and 1.
            // On the count slider (0.1 to 15), a stored 20 becomes 15, which is position 1.0; a
            // stored 7.55 gives (7.55 - 0.1) / 14.9 = 0.5.
            double current = Math.max(this.min, Math.min(this.max, this.getCurrent()));
            this.value = (current - this.min) / (this.max - this.min);
            this.updateMessage();
        }

        private float currentValue() {
            // The inverse of syncFromCurrent: position 0.5 on the speed slider (0.1 to 2.5) gives
            // 0.1 + 0.5 * 2.4 = 1.3.
            return (float) (this.min + this.value * (this.max - this.min));
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps the decimal separator a period whatever the user's locale, and the
            // value is shown to three places.
            this.setMessage(Component.translatable(this.key, String.format(Locale.ROOT, "%.3f", this.currentValue())));
        }

        @Override
        protected void applyValue() {
            // Order per drag step: write to the profile, sanitize the whole sandstorm section,
            // take the undo snapshot, save, then refresh the label from the slider position.
            this.setCurrent(this.currentValue());
            AtmosphericsClient.getConfig().sandstormWeather.sanitize();
            AtmosphericsClient.captureUndoSnapshotIfNeeded();
            AtmosphericsClient.saveConfig();
            this.updateMessage();
        }
    }
}
