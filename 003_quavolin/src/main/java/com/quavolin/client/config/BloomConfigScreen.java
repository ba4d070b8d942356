/*
 * Edits working copies of the bloom config and the bloom mask config; the live settings stay
 * untouched until Done. init lays out an on/off button, six global sliders, then a block-id box
 * next to a per-block glow slider with a reset button. Every slider reads and writes the copies
 * through lambdas. Done drops per-block values equal to the pack default, stores and saves both
 * configs, and notifies the post processor and the mask caches. Cancel returns to the parent
 * screen without saving.
 */
package com.quavolin.client.config;

import com.quavolin.client.config.RimLightConfigScreen.LabeledSlider;
import com.quavolin.client.render.BloomEntityMaskTextures;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.resource.ShineResourceDefaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The global bloom sliders, and the bloom source strength of one block, typed in or taken from the block looked at.
 */
public final class BloomConfigScreen extends FixedScaleScreen {
    /**
     * Multiplied by 4 in init, so the rows start 64 pixels from each side.
     */
    private static final int PANEL_MARGIN = 16;
    /**
     * The tolerance used on save when comparing a block's strength to its pack default.
     */
    private static final double VALUE_EPSILON = 1.0E-6;

    private final Screen parent;
    /**
     * Both copies are taken in the constructor and edited by the widgets. They are written to the
     * configs only in saveAndClose.
     */
    private final BloomConfig.Data editing;
    private final BloomMaskConfig.Data editingMasks;
    /**
     * Lets resetDefaults resync every slider, including the block slider. init clears the list
     * before rebuilding.
     */
    private final List<LabeledSlider> sliders = new ArrayList<>();

    private Button enabledButton;
    private EditBox blockBox;
    private LabeledSlider blockSlider;
    private Button resetBlockButton;
    /**
     * A normalized registered block id, or null when the text is blank, unparsable or not a block.
     */
    private String selectedBlockId;

    private BloomConfigScreen(Screen parent, String initialBlockId) {
        super(Component.literal("Bloom Settings"));
        this.parent = parent;
        this.editing = BloomConfig.copy();
        this.editingMasks = BloomMaskConfig.copy();
        // An unknown initial id becomes null, so the block controls start inactive.
        this.selectedBlockId = normalizeBlockId(initialBlockId);
    }

    public static Screen create(Screen parent, String initialBlockId) {
        return new BloomConfigScreen(parent, initialBlockId);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init can run more than once, so the old widgets and slider list are cleared first to
        // avoid duplicates.
        this.clearWidgets();
        this.sliders.clear();

        int x = PANEL_MARGIN * 4;
        // Example: a screen width of 480 gives x = 64 and rows 352 wide.
        int width = this.width - x * 2;
        int y = 50;
        int rowGap = 24;

        // The button flips the working flag and relabels itself; the live config is unchanged.
        this.enabledButton = this.addRenderableWidget(Button.builder(enabledLabel(), button -> {
            editing.enabled = !editing.enabled;
            button.setMessage(enabledLabel());
        }).bounds(x, y, width, 20).build());
        y += rowGap;

        addSlider(x, y, width, "Strength", 0.0, 2.0, 0.05, () -> editing.strength,
                value -> editing.strength = (float) value, value -> String.format(Locale.ROOT, "%.2f", value));
        y += rowGap;
        addSlider(x, y, width, "Threshold", 0.0, 1.0, 0.01, () -> editing.threshold,
                value -> editing.threshold = (float) value, value -> String.format(Locale.ROOT, "%.2f", value));
        y += rowGap;
        addSlider(x, y, width, "Blur Passes", 1.0, 8.0, 1.0, () -> editing.blurPassCount,
                value -> editing.blurPassCount = (int) Math.round(value), value -> String.format(Locale.ROOT, "%.0f", value));
        y += rowGap;
        addSlider(x, y, width, "Bloom Distance", 16.0, 512.0, 16.0, () -> editing.bloomDistance,
                value -> editing.bloomDistance = (float) value, value -> String.format(Locale.ROOT, "%.0f blocks", value));
        y += rowGap;
        addSlider(x, y, width, "Highlight Clamp", 1.0, 16.0, 0.5, () -> editing.highlightClamp,
                value -> editing.highlightClamp = (float) value, value -> String.format(Locale.ROOT, "%.1f", value));
        y += rowGap;
        addSlider(x, y, width, "Soft Knee", 0.0, 1.0, 0.05, () -> editing.softKnee,
                value -> editing.softKnee = (float) value, value -> String.format(Locale.ROOT, "%.2f", value));
        // Adds an extra 14 pixels above the block section.
        y += rowGap + 14;

        // With width 352 this gives 172; two halves plus the 8-pixel gap fill 352.
        int halfWidth = (width - 8) / 2;
        this.blockBox = this.addRenderableWidget(new EditBox(this.font, x, y, halfWidth, 20, Component.literal("Block id")));
        this.blockBox.setMaxLength(120);
        // setValue runs before setResponder, and the block slider is built after both, so the
        // responder never runs while blockSlider is still null.
        this.blockBox.setValue(this.selectedBlockId == null ? "" : this.selectedBlockId);
        // Text is re-normalized on every edit. Partial ids that are not registered blocks give
        // null and disable the slider until the text names a real block.
        this.blockBox.setResponder(text -> {
            this.selectedBlockId = normalizeBlockId(text);
            updateBlockControls();
        });
        // Built through addSlider, so it also joins the slider list that resetDefaults resyncs.
        this.blockSlider = addSlider(x + halfWidth + 8, y, halfWidth, "Block Glow", 0.0, 1.0, 0.05, this::selectedStrength,
                this::setSelectedStrength, value -> String.format(Locale.ROOT, "%.2f", value));
        y += rowGap;
        this.resetBlockButton = this.addRenderableWidget(Button.builder(Component.literal("Reset Block"), button -> {
            // Removing the override makes the slider fall back to the pack default.
            if (this.selectedBlockId != null) {
                editingMasks.sourceStrengthOverrides.remove(this.selectedBlockId);
            }
            updateBlockControls();
        }).bounds(x + halfWidth + 8, y, halfWidth, 20).build());

        // Example: width 352 gives three buttons of (352 - 16) / 3 = 112 pixels, 34 pixels above
        // the bottom.
        int bottomY = this.height - 34;
        int buttonGap = 8;
        int buttonWidth = (width - buttonGap * 2) / 3;
        this.addRenderableWidget(Button.builder(Component.literal("Reset Defaults"), button -> resetDefaults())
                .bounds(x, bottomY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(x + buttonWidth + buttonGap, bottomY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(x + (buttonWidth + buttonGap) * 2, bottomY, buttonWidth, 20).build());
        // Sets the initial active states once every widget exists.
        updateBlockControls();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        // The hint line sits at y 32, below the title drawn at y 18.
        graphics.centeredText(this.font, "Block glow: how much of the block's texture blooms", this.width / 2, 32, 0xFFBDBDBD);
    }

    @Override
    public void onClose() {
        // Cancel uses this too, so leaving this way discards both working copies.
        Minecraft.getInstance().setScreen(this.parent);
    }

    private LabeledSlider addSlider(int x, int y, int width, String label, double min, double max, double step,
                                    DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
        LabeledSlider slider = this.addRenderableWidget(new LabeledSlider(x, y, width, Component.literal(label), min, max, step,
                getter, setter, formatter));
        this.sliders.add(slider);
        return slider;
    }

    private Component enabledLabel() {
        return Component.literal("Bloom: " + (editing.enabled ? "ON" : "OFF"));
    }

    private void updateBlockControls() {
        boolean selected = this.selectedBlockId != null;
        this.blockSlider.active = selected;
        // Refreshes the slider from selectedStrength, which is 0.0 when no block is selected.
        this.blockSlider.syncFromValue();
        // Reset is active only when the working copy holds an override for the selected block.
        this.resetBlockButton.active = selected && editingMasks.sourceStrengthOverrides.containsKey(this.selectedBlockId);
    }

    // The block's own strength if set here, else the resource packs' default, else none.
    private double selectedStrength() {
        if (this.selectedBlockId == null) {
            return 0.0;
        }
        Double strength = editingMasks.sourceStrengthOverrides.get(this.selectedBlockId);
        // An override of 0.7 gives 0.7. With no override and a pack default of 0.4, the result is
        // 0.4; with neither, it is 0.0.
        return strength != null ? strength : defaultStrength(this.selectedBlockId);
    }

    private void setSelectedStrength(double value) {
        if (this.selectedBlockId == null) {
            return;
        }
        // Every slider move stores an override, even at the default value; saveAndClose later
        // drops those equal to the default.
        editingMasks.sourceStrengthOverrides.put(this.selectedBlockId, value);
        updateBlockControls();
    }

    private void resetDefaults() {
        BloomConfig.Data defaults = BloomConfig.defaults();
        editing.enabled = defaults.enabled;
        editing.strength = defaults.strength;
        editing.threshold = defaults.threshold;
        editing.blurPassCount = defaults.blurPassCount;
        editing.bloomDistance = defaults.bloomDistance;
        editing.highlightClamp = defaults.highlightClamp;
        editing.softKnee = defaults.softKnee;
        // Clears the overrides of every block, not only the selected one, and only in the working
        // copy.
        editingMasks.sourceStrengthOverrides.clear();
        this.enabledButton.setMessage(enabledLabel());
        for (LabeledSlider slider : this.sliders) {
            slider.syncFromValue();
        }
        updateBlockControls();
    }

    // Block strengths equal to the resource packs' default are not kept as overrides.
    private void saveAndClose() {
        // Example: with a pack default of 0.4, a value of 0.4000001 is dropped and 0.45 is kept.
        // For blocks with no pack default, values of 0.0 are dropped.
        editingMasks.sourceStrengthOverrides.entrySet()
                .removeIf(entry -> Math.abs(entry.getValue() - defaultStrength(entry.getKey())) <= VALUE_EPSILON);
        // The bloom config is stored, saved and reported first; then the masks are stored and
        // saved, and both mask caches are marked dirty.
        BloomConfig.set(editing);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
        BloomMaskConfig.set(editingMasks);
        BloomMaskConfig.save();
        BloomMaskAtlas.markDirty();
        BloomEntityMaskTextures.markDirty();
        this.onClose();
    }

    private static double defaultStrength(String blockId) {
        Double strength = ShineResourceDefaults.bloomSourceStrength(blockId);
        // A block with no pack entry counts as strength 0.0.
        return strength == null ? 0.0 : strength;
    }

    private static String normalizeBlockId(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return null;
        }
        // Example: " minecraft:stone " trims and parses to "minecraft:stone". An id the block
        // registry lacks, such as "minecraft:nope", gives null.
        Identifier id = Identifier.tryParse(blockId.trim());
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) ? id.toString() : null;
    }
}
