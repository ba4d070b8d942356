/*
 * Lets the user switch block, cloud and entity shading on or off, then save or leave. The screen
 * edits the ShadingConfig it got from ShadingConfigManager when it was built, and each toggle
 * button flips one field of it and relabels itself. Done stores that config through the manager
 * and passes it to applyChangesBetween with the config read just before storing. If a level is
 * loaded, Done also asks the level renderer to redo everything it has built, then returns to the
 * parent screen. Cancel returns to the parent without calling the manager.
 */
package com.quavolin.client.config;

import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ShadingConfigScreen extends FixedScaleScreen {
    private final Screen parent;
    private final ShadingConfig editing;

    private ShadingConfigScreen(Screen parent) {
        super(Component.literal("Shading Settings"));
        this.parent = parent;
        this.editing = ShadingConfigManager.get();
    }

    public static Screen create(Screen parent) {
        return new ShadingConfigScreen(parent);
    }

    @Override
    protected void init() {
        // Must come before any layout. After it, width and height are the 640x360 canvas, so x =
        // (640 - 300) / 2 = 170 and the bottom buttons sit at 360 - 34 = 326.
        applyFixedScaleDimensions();
        // Removes the widgets a previous init added, so running init again does not stack a second
        // set of buttons.
        this.clearWidgets();

        int width = 300;
        int x = (this.width - width) / 2;
        int y = 70;
        addToggle(x, y, width, "Block Shading", config -> config.blockShadingEnabled,
                config -> config.blockShadingEnabled = !config.blockShadingEnabled);
        addToggle(x, y + 24, width, "Cloud Shading", config -> config.cloudShadingEnabled,
                config -> config.cloudShadingEnabled = !config.cloudShadingEnabled);
        addToggle(x, y + 48, width, "Entity Shading", config -> config.entityShadingEnabled,
                config -> config.entityShadingEnabled = !config.entityShadingEnabled);

        // (300 - 8) / 2 = 146 units per button: Done starts at x and Cancel at x + 154, leaving an
        // 8-unit gap.
        int buttonWidth = (width - 8) / 2;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(x, this.height - 34, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(x + buttonWidth + 8, this.height - 34, buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        graphics.centeredText(this.font, "OFF draws that part without vanilla's directional shading.", this.width / 2, 32, 0xFFBDBDBD);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * value reads the field for the label, and toggle flips it on the edited config. The label is
     * read again after the flip, so the button shows the new state.
     */
    private void addToggle(int x, int y, int width, String label, Predicate<ShadingConfig> value, Consumer<ShadingConfig> toggle) {
        this.addRenderableWidget(Button.builder(toggleLabel(label, value.test(this.editing)), button -> {
            toggle.accept(this.editing);
            button.setMessage(toggleLabel(label, value.test(this.editing)));
        }).bounds(x, y, width, 20).build());
    }

    private static Component toggleLabel(String label, boolean enabled) {
        return Component.literal(label + ": " + (enabled ? "ON" : "OFF"));
    }

    private void saveAndClose() {
        // Read before setAndSave stores the edited config, so applyChangesBetween is handed the
        // state from before the save and the one after it.
        ShadingConfig oldShading = ShadingConfigManager.get();
        ShadingConfigManager.setAndSave(this.editing);
        ShadingConfigManager.applyChangesBetween(oldShading, this.editing);
        Minecraft minecraft = Minecraft.getInstance();
        // Without a loaded level there is nothing for the level renderer to redo.
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
        this.onClose();
    }
}
