/*
 * Settings screen with one button that toggles WindStreakTuning.enabled and one that returns to
 * the parent screen, drawn inside the shared UiStyle panel. The toggle, the exit button and
 * onClose all save the config through saveWind, whose first call since the screen was created or
 * last undone also asks AtmosphericsClient to capture an undo snapshot. Ctrl+Z, when no text input
 * is focused, asks AtmosphericsClient to undo the last config change and rebuilds the widgets so
 * their labels show the restored value. Each frame draws the auto-fitted panel first, then the
 * widgets, hover highlights and title on top.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.particle.WindStreakTuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class WindStreaksScreen extends Screen {
    private static final int MENU_WIDTH = 360;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int TOP_CLEARANCE = 58;
    private static final int EXTRA_BOTTOM_PANEL = 18;
    private final Screen parent;
    private int left;
    private int contentWidth;
    private Button enabledButton;
    /**
     * Set once this screen has requested an undo snapshot, so later saves do not request another;
     * a successful undo clears it so the next change requests one again.
     */
    private boolean dirty;

    public WindStreaksScreen(Screen parent) {
        super(Component.translatable("screen.ambientfog.wind_streaks.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        clearWidgets();
        contentWidth = MENU_WIDTH;
        // Centers a 360 px column; rows start at the main tabs anchor but never above y 58.
        left = (this.width - contentWidth) / 2;
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));

        this.enabledButton = addRenderableWidget(Button.builder(enabledLabel(), b -> {
            // Flips the shared static setting, saves, then relabels this same button, because its
            // label is built from the current value.
            WindStreakTuning.enabled = !WindStreakTuning.enabled;
            saveWind();
            b.setMessage(enabledLabel());
        }).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
        y += ROW_GAP;

        addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.exit"), b -> {
            saveWind();
            Minecraft.getInstance().setScreen(parent);
        }).pos(left, y).size(contentWidth, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The widgets are 388 px wide with padding, so minWidth 390 widens the panel by 2 px; the
        // minHeight of 18 is below the 86 px the two rows already need. Drawing before super keeps
        // the widgets on top of the panel.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(
                context,
                this.children(),
                14,
                390,
                EXTRA_BOTTOM_PANEL
        );

        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);

        // The title uses the same position and scale as drawPanelHeader's title, but without its
        // separator.
        if (panel != null) {
            UiStyle.drawScaledCenteredTextWithShadow(
                    context,
                    this.font,
                    this.title,
                    panel.x() + panel.width() / 2,
                    panel.y() + 7,
                    0xFFF2F2F2,
                    1.35f
            );
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public void onClose() {
        saveWind();
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys the base screen consumes take priority over the undo shortcut.
        if (super.keyPressed(event)) return true;
        if (event.key() == GLFW.GLFW_KEY_Z
                && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0
                && !AtmosphericsClient.isTextInputFocused(this.getFocused())) {
            if (AtmosphericsClient.undoLastConfigChange()) {
                dirty = false;
                // Rebuilding recreates the toggle button so its label reads the value the undo
                // restored.
                this.clearWidgets();
                this.init();
                return true;
            }
        }
        return false;
    }

    private static Component enabledLabel() {
        return Component.translatable("screen.ambientfog.wind_streaks.enabled")
                .append(Component.literal(": "))
                .append(Component.translatable(WindStreakTuning.enabled ? "options.on" : "options.off"))
                .withStyle(s -> s.withColor(WindStreakTuning.enabled ? 0x55FF55 : 0xFF5555));
    }

    private void saveWind() {
        if (!dirty) {
            dirty = true;
            AtmosphericsClient.captureUndoSnapshotIfNeeded();
        }
        AtmosphericsClient.saveConfig();
    }
}
