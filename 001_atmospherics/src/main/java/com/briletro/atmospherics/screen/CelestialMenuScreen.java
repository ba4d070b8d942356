/*
 * Client-side settings screen that edits the sun and moon texture scale, rotation and sun-texture
 * toggle held in the shared AtmosphericsClient config. init lays the widgets out top-down from a
 * running y coordinate and records the header rows that extractRenderState later draws its section
 * titles at. Every edit writes the config, saves it, and marks "sky" plus the player's current
 * biome for instant apply. The first edit after opening, or after an undo, also captures an undo
 * snapshot through the shared dirty flag. Ctrl+Z reverts through AtmosphericsClient, clears dirty
 * and rebuilds the widgets so they re-read the restored values.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class CelestialMenuScreen extends Screen {
    /**
     * Screen shown again by both the exit button and onClose.
     */
    private final Screen parent;

    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int SECTION_GAP = 30;
    private static final int TOP_CLEARANCE = 42;
    private static final int COLUMN_GAP = 8;

    private int left;
    private int contentWidth;
    private int sunHeaderY;
    private int moonHeaderY;
    private Button sunTextureToggleButton;

    /**
     * Set by the first change from any widget so captureUndoSnapshotIfNeeded runs once per editing
     * run; a successful undo clears it so the next change snapshots again.
     */
    private boolean dirty;

    public CelestialMenuScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.celestial.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();
        contentWidth = MENU_WIDTH;
        // Centers the fixed 300-pixel column, e.g. a screen width of 480 gives left = 90.
        left = (this.width - contentWidth) / 2;
        // Two side-by-side columns share the width: (300 - 8) / 2 = 146, so the right column
        // starts at left + 154.
        int compactWidth = (contentWidth - COLUMN_GAP) / 2;
        int rightToggleX = left + compactWidth + COLUMN_GAP;

        // Content starts below the main tabs anchor but never higher than 42 pixels from the top.
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));
        sunHeaderY = y;
        // The 18 pixels skipped here hold the section title drawn by extractRenderState.
        y += 18;

        addRenderableWidget(new CelestialScaleSlider(left, y, compactWidth, BUTTON_HEIGHT, true));
        addRenderableWidget(new CelestialRotationSlider(rightToggleX, y, compactWidth, BUTTON_HEIGHT, true));
        y += ROW_GAP;

        // Built with an empty message because updateSunTextureToggleButton fills in the on/off
        // label right after construction and on every click.
        sunTextureToggleButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            var config = AtmosphericsClient.getConfig();
            config.sunTextureEnabled = !config.sunTextureEnabled;
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            AtmosphericsClient.syncSunTexturePackState(true);
            markInstantApply();
            updateSunTextureToggleButton();
        }).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        updateSunTextureToggleButton();
        y += SECTION_GAP;

        moonHeaderY = y;
        y += 18;

        addRenderableWidget(new CelestialScaleSlider(left, y, compactWidth, BUTTON_HEIGHT, false));
        addRenderableWidget(new CelestialRotationSlider(rightToggleX, y, compactWidth, BUTTON_HEIGHT, false));
        y += SECTION_GAP;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), button ->
                Minecraft.getInstance().setScreen(parent)).pos(left + 40, y).size(contentWidth - 80, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel is drawn before the widgets so they render on top of it, and its bounds
        // position the title header.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), 14, 340, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
        UiStyle.drawTextWithShadow(context, this.font,
                Component.translatable("screen.ambientfog.celestial.section.sun"), left, sunHeaderY, 0xFFFFDD99);
        UiStyle.drawTextWithShadow(context, this.font,
                Component.translatable("screen.ambientfog.celestial.section.moon"), left, moonHeaderY, 0xFFB8CFFF);
        // Relabelled every frame so the toggle follows config changes not made through its own
        // click handler.
        updateSunTextureToggleButton();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (super.keyPressed(input)) {
            return true;
        }
        // Only reached when no widget consumed the key, and skipped while a text input has focus,
        // so Ctrl+Z there stays with that input.
        if (input.key() == GLFW.GLFW_KEY_Z && (input.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0
                && !AtmosphericsClient.isTextInputFocused(this.getFocused())) {
            if (AtmosphericsClient.undoLastConfigChange()) {
                dirty = false;
                AtmosphericsClient.syncSunTexturePackState(true);
                // Rebuilding recreates the sliders, whose constructors re-read the restored config
                // values.
                clearWidgets();
                init();
                return true;
            }
        }
        return false;
    }

    private void markInstantApply() {
        // "sky" is always marked; the biome is marked only when a level and player exist.
        AtmosphericsClient.markInstantApply("sky");
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        // Looks up the biome at the player's block position and falls back to minecraft:plains
        // when the biome has no registry key.
        String biomeId = minecraft.level.getBiome(BlockPos.containing(minecraft.player.getX(),
                        minecraft.player.getY(), minecraft.player.getZ()))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
        AtmosphericsClient.markInstantApply(biomeId);
    }

    private void updateSunTextureToggleButton() {
        if (sunTextureToggleButton != null) {
            sunTextureToggleButton.setMessage(Component.translatable(
                    AtmosphericsClient.getConfig().sunTextureEnabled
                            ? "screen.ambientfog.celestial.sun_texture.on"
                            : "screen.ambientfog.celestial.sun_texture.off"));
        }
    }

    /**
     * Maps the slider's 0..1 value linearly onto a texture scale of 0.25..3.0 for either the sun
     * or the moon.
     */
    private final class CelestialScaleSlider extends AbstractSliderButton {
        private final boolean sun;

        private CelestialScaleSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            var config = AtmosphericsClient.getConfig();
            float raw = sun ? config.sunTextureScale : config.moonTextureScale;
            // A non-positive stored scale falls back to the default of 1.0
            float scale = Mth.clamp(raw <= 0.0F ? 1.0F : raw, 0.25F, 3.0F);
            // Inverse of currentScale, e.g. a stored 1.0 gives (1.0 - 0.25) / 2.75 ≈ 0.273, and a
            // stored 5.0 is clamped to 3.0, giving 1.0.
            value = (scale - 0.25F) / 2.75F;
            updateMessage();
        }

        private double currentScale() {
            // Value 0 gives 0.25 and value 1 gives 3.0; the clamp keeps the result inside that
            // range.
            return Mth.clamp(0.25D + value * 2.75D, 0.25D, 3.0D);
        }

        @Override
        protected void updateMessage() {
            String key = sun ? "screen.ambientfog.extra.sun_scale" : "screen.ambientfog.extra.moon_scale";
            setMessage(Component.translatable(key, String.format(Locale.ROOT, "%.2f", currentScale())));
        }

        @Override
        protected void applyValue() {
            var config = AtmosphericsClient.getConfig();
            float scale = (float) currentScale();
            if (sun) {
                config.sunTextureScale = scale;
            } else {
                config.moonTextureScale = scale;
            }
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            markInstantApply();
            updateMessage();
        }
    }

    /**
     * Maps the slider's 0..1 value onto 0..360 degrees of texture rotation for either the sun or
     * the moon.
     */
    private final class CelestialRotationSlider extends AbstractSliderButton {
        private final boolean sun;

        private CelestialRotationSlider(int x, int y, int width, int height, boolean sun) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.sun = sun;
            syncFromConfig();
        }

        private void syncFromConfig() {
            var config = AtmosphericsClient.getConfig();
            float rotation = sun ? config.sunTextureRotation : config.moonTextureRotation;
            // A stored rotation of 450 normalizes to 90, giving a slider value of 0.25.
            value = normalizeRotation(rotation) / 360.0D;
            updateMessage();
        }

        private float currentRotation() {
            // Value 1.0 gives 360, which normalizes to 0, so both ends of the slider store 0
            // degrees.
            return normalizeRotation((float) (value * 360.0D));
        }

        @Override
        protected void updateMessage() {
            // The label rounds to whole degrees, while the stored rotation keeps its fraction.
            setMessage(Component.translatable("screen.ambientfog.extra.celestial_rotation",
                    String.format(Locale.ROOT, "%.0f", currentRotation())));
        }

        @Override
        protected void applyValue() {
            var config = AtmosphericsClient.getConfig();
            float rotation = currentRotation();
            if (sun) {
                config.sunTextureRotation = rotation;
            } else {
                config.moonTextureRotation = rotation;
            }
            if (!dirty) {
                dirty = true;
                AtmosphericsClient.captureUndoSnapshotIfNeeded();
            }
            AtmosphericsClient.saveConfig();
            markInstantApply();
            updateMessage();
        }

        private float normalizeRotation(float rotation) {
            // NaN and infinite rotations reset to 0 instead of propagating through the modulo.
            if (!Float.isFinite(rotation)) {
                return 0.0F;
            }
            // Java's float remainder keeps the dividend's sign, so -90 stays -90 and the next line
            // shifts it to 270; 450 becomes 90.
            rotation %= 360.0F;
            return rotation < 0.0F ? rotation + 360.0F : rotation;
        }
    }
}
