/*
 * Builds an in-game screen for editing colored-light settings: a searchable, scrollable list of
 * registered blocks on the left and, on the right, global controls, per-block color and light
 * sliders, and a color swatch preview. All edits go into the editing config obtained from
 * ColoredLightConfigManager, and each control reads from and writes to it through the current
 * selection. The selection is kept both as an index into filteredBlocks and as a block id, so
 * applyFilter can find the same block again after the search text changes. Done calls setAndSave
 * and then asks the level renderer to rebuild; Cancel only returns to the parent screen.
 */
package com.quavolin.client.config;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ColoredLightConfigScreen extends FixedScaleScreen {
    private static final int PANEL_MARGIN = 16;
    private static final int ROW_HEIGHT = 18;
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Tolerance used by sameLight when comparing the radius and intensity of two block lights.
     */
    private static final double LIGHT_EPSILON = 0.000001;
    private static final int RESET_BUTTON_WIDTH = 18;
    /**
     * Tolerance used by changed() to decide whether a slider value differs from its default, which
     * controls whether its reset button is active.
     */
    private static final double VALUE_EPSILON = 1.0E-6;

    private final Screen parent;
    /**
     * Working config that every control reads and writes; it is only handed to the manager in
     * saveAndClose.
     */
    private final ColoredLightConfig editing;
    /**
     * Baseline used to mark modified blocks in the list and to find the value each reset button
     * restores.
     */
    private final ColoredLightConfig defaults;
    private final String initialBlockId;
    /**
     * Built once per screen instance from the block registry, sorted by id; the search filter only
     * ever narrows this list.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    private final List<BlockEntry> filteredBlocks = new ArrayList<>();
    private final List<ResetControl> resetControls = new ArrayList<>();
    /**
     * Widgets paired with hover text, filled by addDescribedWidget in creation order;
     * hoverDescription returns the first one under the mouse.
     */
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private Button enabledButton;
    private Button selectedEnabledButton;
    private Button resetBlockButton;
    private Button matchRadiusButton;
    private int listScroll;
    /**
     * Index into filteredBlocks, not allBlocks; selectedBlock() treats any out-of-range value,
     * such as 0 on an empty filter result, as no selection.
     */
    private int selectedIndex;
    /**
     * Id of the last selected block, which lets applyFilter restore the selection after the
     * filtered list is rebuilt.
     */
    private String selectedBlockId = "";
    private boolean draggingListScrollbar;
    /**
     * Origin and width of the swatch preview, set by init and read by renderSelectedInfo.
     */
    private int previewX;
    private int previewY;
    private int previewWidth;

    private ColoredLightConfigScreen(Screen parent) {
        this(parent, null);
    }

    private ColoredLightConfigScreen(Screen parent, String initialBlockId) {
        super(Component.literal("Colored Lighting Settings"));
        this.parent = parent;
        this.editing = ColoredLightConfigManager.get().sanitized();
        this.defaults = ColoredLightConfig.defaults();
        // An id that is blank, malformed or not in the block registry becomes null, so the screen
        // opens with no preferred block.
        this.initialBlockId = normalizeBlockId(initialBlockId);
        this.selectedBlockId = this.initialBlockId == null ? "" : this.initialBlockId;
        // Runs before init, while the button fields are still null; updateButtons skips null
        // buttons, so this call only fills filteredBlocks and sets selectedIndex to the initial
        // block.
        applyFilter("");
    }

    public static Screen create(Screen parent) {
        return new ColoredLightConfigScreen(parent);
    }

    public static Screen create(Screen parent, String initialBlockId) {
        return new ColoredLightConfigScreen(parent, initialBlockId);
    }

    @Override
    protected void init() {
        applyFixedScaleDimensions();
        clearWidgets();
        resetControls.clear();
        describedWidgets.clear();
        int listWidth = listWidth();
        // The settings column starts after the list plus a gap as wide as a reset button. Example
        // at width 900: listWidth is 300, so rightX is 16 + 300 + 18 = 334.
        int rightX = PANEL_MARGIN + listWidth + RESET_BUTTON_WIDTH;
        int fullRightWidth = Math.max(300, this.width - rightX - PANEL_MARGIN);
        int rightWidth = fullRightWidth;
        this.previewX = rightX;
        this.previewY = 58;
        this.previewWidth = rightWidth;
        int previewGap = 12;
        int minControlWidth = 220;
        int maxControlWidth = 330;
        int minPreviewWidth = 150;
        // The preview moves beside the controls only when there is room for both minimums plus the
        // gap (382 px). At width 900, fullRightWidth is 550, so rightWidth becomes 330,
        // previewWidth becomes 550 - 330 - 12 = 208 and previewX becomes 676. Otherwise the
        // preview shares the controls' column and keeps its origin at rightX.
        if (fullRightWidth >= minControlWidth + previewGap + minPreviewWidth) {
            rightWidth = Math.min(maxControlWidth, Math.max(minControlWidth, fullRightWidth - minPreviewWidth - previewGap));
            this.previewWidth = Math.max(minPreviewWidth, fullRightWidth - rightWidth - previewGap);
            this.previewX = rightX + rightWidth + previewGap;
        }
        // Each slider leaves room for its reset button and a 4 px gap; at rightWidth 330 the
        // slider is 308 wide and the reset button sits at x 646.
        int sliderWidth = Math.max(80, rightWidth - RESET_BUTTON_WIDTH - 4);
        int resetX = rightX + sliderWidth + 4;
        int y = 58;

        this.searchBox = addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search blocks")));
        this.searchBox.setMaxLength(120);
        // Filtering runs on every keystroke.
        this.searchBox.setResponder(this::applyFilter);

        int settingsY = 58;
        int rowGap = 24;
        this.enabledButton = addDescribedWidget(Button.builder(globalLabel(), button -> {
            this.editing.enabled = !this.editing.enabled;
            button.setMessage(globalLabel());
        }).bounds(rightX, settingsY, rightWidth, 20).build(), "Turns colored lighting on or off without deleting saved block colors.");
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Scan Distance"), 8.0, 512.0, 1.0,
                () -> this.editing.scanRadius,
                value -> this.editing.scanRadius = (int) Math.round(value),
                value -> String.format(Locale.ROOT, "%.0f blocks", value)), "How far around the camera Shine searches for configured colored-light blocks.");
        addRenderableWidget(resetButton(resetX, settingsY,
                () -> this.editing.scanRadius = this.defaults.scanRadius,
                () -> this.editing.scanRadius != this.defaults.scanRadius));
        settingsY += 38;
        // The label is set later by updateButtons, because it depends on the selected block's
        // light.
        this.selectedEnabledButton = addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedLight())
                .bounds(rightX, settingsY, rightWidth, 20).build(), "Enables or disables colored lighting for the selected block.");
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Hue"), 0.0, 360.0, 1.0,
                this::selectedHue, this::setSelectedHue,
                value -> String.format(Locale.ROOT, "%.0f", value)), "Changes the selected block light color around the color wheel.");
        addRenderableWidget(resetButton(resetX, settingsY, this::resetSelectedHue, this::canResetSelectedHue));
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Saturation"), 0.0, 1.0, 0.01,
                this::selectedSaturation, this::setSelectedSaturation,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how colorful or gray the selected block light is.");
        addRenderableWidget(resetButton(resetX, settingsY, this::resetSelectedSaturation, this::canResetSelectedSaturation));
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Brightness"), 0.0, 1.0, 0.01,
                this::selectedBrightness, this::setSelectedBrightness,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how bright the selected block light color is.");
        addRenderableWidget(resetButton(resetX, settingsY, this::resetSelectedBrightness, this::canResetSelectedBrightness));
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Radius"), 1.0, 64.0, 1.0,
                () -> selectedLight().radius,
                value -> ensureSelectedLight().radius = value,
                value -> String.format(Locale.ROOT, "%.0f blocks", value)), "Controls how far the selected block color spreads.");
        addRenderableWidget(resetButton(resetX, settingsY, this::resetSelectedRadius, this::canResetSelectedRadius));
        settingsY += rowGap;
        addDescribedWidget(new LabeledSlider(rightX, settingsY, sliderWidth, Component.literal("Intensity"), 0.0, 4.0, 0.05,
                () -> selectedLight().intensity,
                value -> ensureSelectedLight().intensity = value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how strongly the selected block color affects nearby lighting.");
        addRenderableWidget(resetButton(resetX, settingsY, this::resetSelectedIntensity, this::canResetSelectedIntensity));

        settingsY += 36;
        this.resetBlockButton = addDescribedWidget(Button.builder(Component.literal("Reset Block Color"), button -> resetSelectedBlock())
                .bounds(rightX, settingsY, rightWidth, 20).build(), "Removes the selected block's saved colored-light override.");
        settingsY += rowGap;
        this.matchRadiusButton = addDescribedWidget(Button.builder(Component.literal("Match Light Radius"), button -> matchSelectedLightRadius())
                .bounds(rightX, settingsY, rightWidth, 20).build(), "Sets the selected block radius to its vanilla light range.");

        int bottomY = this.height - 34;
        int buttonGap = 8;
        // Three buttons share the control column width, with at least 72 px each; at rightWidth
        // 330 each is (330 - 16) / 3 = 104 px.
        int buttonWidth = Math.max(72, (rightWidth - buttonGap * 2) / 3);
        addDescribedWidget(Button.builder(Component.literal("Reset All"), button -> resetAll())
                .bounds(rightX, bottomY, buttonWidth, 20).build(), "Clears every colored-light block override and restores defaults.");
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(rightX + buttonWidth + buttonGap, bottomY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(rightX + (buttonWidth + buttonGap) * 2, bottomY, buttonWidth, 20).build());

        // Runs after the widgets exist, so labels and active states match the selection carried
        // over from the constructor or an earlier init.
        updateButtons();
        keepSelectedBlockVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
        // Reset buttons are re-evaluated every frame, because any slider drag can change whether a
        // value differs from its default.
        updateResetButtons();
        super.extractRenderState(context, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the icons appear on top of the reset buttons, which have
        // empty labels.
        renderResetIcons(context);
        context.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            context.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
        }
        renderBlockList(context);
        renderSelectedInfo(context);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // The scrollbar is checked first and only for button 0; its strip is also the right edge
        // of clickBlockList's area.
        if (event.button() == 0 && handleListScrollbarClick(mouseX, mouseY)) {
            return true;
        }
        if (clickBlockList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a scrollbar drag is active, every drag event moves the list, even if the pointer
        // has left the scrollbar.
        if (this.draggingListScrollbar) {
            setListScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on every release, whether or not a drag had started.
        this.draggingListScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (fixedMouseX >= PANEL_MARGIN && fixedMouseX <= PANEL_MARGIN + listWidth()
                && fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
            // Math.signum limits each scroll event to one row, whatever the wheel delta is.
            this.listScroll = clampListScroll(this.listScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private void renderBlockList(GuiGraphicsExtractor context) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        // Right edge for row highlights and text, leaving a 2 px gap before the scrollbar.
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        context.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped on each frame because filtering or resizing can shrink the list below the stored
        // scroll position.
        this.listScroll = clampListScroll(this.listScroll);
        int maxRows = visibleRows();
        int end = Math.min(this.filteredBlocks.size(), this.listScroll + maxRows);
        if (this.filteredBlocks.isEmpty()) {
            context.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = this.listScroll; i < end; i++) {
            BlockEntry entry = this.filteredBlocks.get(i);
            int rowY = top + 4 + (i - this.listScroll) * ROW_HEIGHT;
            boolean selected = i == this.selectedIndex;
            if (selected) {
                context.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            // Modified rows are drawn white with a trailing " *"; rows that match the defaults are
            // drawn gray.
            boolean modified = blockDiffersFromDefault(entry.id);
            int color = modified ? 0xFFFFFFFF : 0xFFBDBDBD;
            // The scissor clips long ids to the row so they do not run into the scrollbar.
            context.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            context.text(this.font, entry.id + (modified ? " *" : ""), x + 6, rowY + 3, color);
            context.disableScissor();
        }
        renderScrollbar(context, x, top, bottom, width);
    }

    private void renderScrollbar(GuiGraphicsExtractor context, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        context.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, this.filteredBlocks.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        // The thumb height is the share of the list that is visible, with a minimum of 12 px.
        // Example: 9 visible rows out of 1000 gives round(166 * 0.009) = 1, which is raised to 12.
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.filteredBlocks.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        // With nothing to scroll, the thumb stays at the top of the track and so avoids dividing
        // by zero.
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * ((float) this.listScroll / maxScroll)));
        context.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    private void renderSelectedInfo(GuiGraphicsExtractor context) {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        int rightX = this.previewX;
        int y = this.previewY;
        ColoredLightConfig.BlockLight light = selectedLight();
        // Only the RGB bits are used; the fill below forces full alpha.
        int rgb = light.color & 0x00FFFFFF;
        int maxAvailableHeight = Math.max(72, this.height - y - 116);
        // The swatch is capped at 180 px, at the preview width less 8, and at the height available
        // below, then raised to at least 96. Example: previewWidth 208 and height 300 give
        // min(180, 200, 126) = 126.
        int swatchSize = Math.min(Math.min(180, this.previewWidth - 8), maxAvailableHeight);
        swatchSize = Math.max(96, swatchSize);
        context.fill(rightX, y, rightX + swatchSize, y + swatchSize, 0xFF000000 | rgb);
        // These four 1 px fills draw a white border just outside the swatch.
        context.fill(rightX - 1, y - 1, rightX + swatchSize + 1, y, 0xFFFFFFFF);
        context.fill(rightX - 1, y + swatchSize, rightX + swatchSize + 1, y + swatchSize + 1, 0xFFFFFFFF);
        context.fill(rightX - 1, y, rightX, y + swatchSize, 0xFFFFFFFF);
        context.fill(rightX + swatchSize, y, rightX + swatchSize + 1, y + swatchSize, 0xFFFFFFFF);
        context.text(this.font, trimToWidth(selected.id, this.previewWidth), rightX, y + swatchSize + 10, 0xFFFFFFFF);
        context.text(this.font, String.format(Locale.ROOT, "#%06X", rgb), rightX, y + swatchSize + 24, 0xFFBDBDBD);
    }

    private boolean clickBlockList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Rows start 4 px below the list top; integer division maps, for example, y 100 to row
        // (100 - 86 - 4) / 18 = 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = this.listScroll + row;
        if (index < 0 || index >= this.filteredBlocks.size()) {
            return false;
        }
        this.selectedIndex = index;
        // The id is stored as well as the index so that a later filter change can restore this
        // selection.
        this.selectedBlockId = this.filteredBlocks.get(index).id;
        updateButtons();
        return true;
    }

    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int scrollbarX = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX >= scrollbarX && mouseX <= x + listWidth() && mouseY >= listTop() && mouseY <= listBottom()) {
            this.draggingListScrollbar = true;
            setListScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    /**
     * Uses the same track and thumb geometry as renderScrollbar, so the thumb's center follows the
     * pointer.
     */
    private void setListScrollFromMouse(double mouseY) {
        int rows = visibleRows();
        int maxScroll = Math.max(0, this.filteredBlocks.size() - rows);
        // When every row fits, the list is pinned to the top and the division by maxScroll below
        // is skipped.
        if (maxScroll <= 0) {
            this.listScroll = 0;
            return;
        }
        int top = listTop();
        int bottom = listBottom();
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * ((float) rows / Math.max(rows, this.filteredBlocks.size()))));
        // travel is at least 1 so that a thumb filling the whole track does not cause a division
        // by zero.
        int travel = Math.max(1, trackHeight - thumbHeight);
        // Example: with 1000 blocks, 9 rows and top 86, trackHeight is 166, the thumb is 12 px and
        // travel is 154; a pointer at y 171 gives (171 - 86 - 2 - 6) / 154 = 0.5, so listScroll
        // becomes round(991 * 0.5) = 496.
        double progress = (mouseY - top - 2.0D - thumbHeight / 2.0D) / travel;
        this.listScroll = clampListScroll((int) Math.round(maxScroll * Math.max(0.0D, Math.min(1.0D, progress))));
    }

    private void applyFilter(String value) {
        // Matching is a case-insensitive substring test on the full namespaced id; an empty query
        // keeps every block.
        String query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        String previous = this.selectedBlockId;
        this.filteredBlocks.clear();
        for (BlockEntry entry : this.allBlocks) {
            if (query.isEmpty() || entry.id.toLowerCase(Locale.ROOT).contains(query)) {
                this.filteredBlocks.add(entry);
            }
        }
        // If the previous block is not in the new results, the selection falls back to the first
        // match.
        this.selectedIndex = 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < this.filteredBlocks.size(); i++) {
                if (previous.equals(this.filteredBlocks.get(i).id)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        // With no matches, selectedBlockId keeps its old value, so the block is selected again
        // once a later query includes it.
        if (!this.filteredBlocks.isEmpty()) {
            this.selectedBlockId = this.filteredBlocks.get(this.selectedIndex).id;
        }
        this.listScroll = clampListScroll(this.listScroll);
        updateButtons();
    }

    /**
     * Scrolls only as far as needed. Example: index 20 with 9 visible rows and scroll 0 sets the
     * scroll to 20 - 9 + 1 = 12, which puts the block on the last visible row.
     */
    private void keepSelectedBlockVisible() {
        if (this.selectedIndex < 0) {
            return;
        }
        int maxRows = visibleRows();
        if (this.selectedIndex < this.listScroll) {
            this.listScroll = this.selectedIndex;
        } else if (this.selectedIndex >= this.listScroll + maxRows) {
            this.listScroll = this.selectedIndex - maxRows + 1;
        }
        this.listScroll = clampListScroll(this.listScroll);
    }

    /**
     * Each button is null-checked because the constructor calls this, through applyFilter, before
     * init has created them.
     */
    private void updateButtons() {
        BlockEntry selected = selectedBlock();
        if (this.selectedEnabledButton != null) {
            ColoredLightConfig.BlockLight light = selectedLight();
            this.selectedEnabledButton.active = selected != null;
            this.selectedEnabledButton.setMessage(Component.literal(selected == null
                    ? "No Block Selected"
                    : "Selected Block Light: " + (light.enabled ? "ON" : "OFF")));
        }
        if (this.resetBlockButton != null) {
            this.resetBlockButton.active = selected != null && blockDiffersFromDefault(selected.id);
        }
        if (this.matchRadiusButton != null) {
            // Match Light Radius is active only when the selected block emits light in at least
            // one state.
            int radius = selected == null ? 0 : vanillaLightRadius(selected);
            this.matchRadiusButton.active = selected != null && radius > 0;
            this.matchRadiusButton.setMessage(Component.literal(radius > 0
                    ? "Match Light Radius: " + radius + " blocks"
                    : "Match Light Radius"));
        }
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(globalLabel());
        }
    }

    private Component globalLabel() {
        return Component.literal("Master Toggle: " + (this.editing.enabled ? "Colored Lighting ON" : "Colored Lighting OFF"));
    }

    /**
     * Reads the stored entry before ensureSelectedLight may create one, so a block with no
     * override is switched on rather than toggled from a freshly built light.
     */
    private void toggleSelectedLight() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        ColoredLightConfig.BlockLight current = this.editing.blockLights.get(selected.id);
        ColoredLightConfig.BlockLight light = ensureSelectedLight();
        light.enabled = current == null || !current.enabled;
        updateButtons();
    }

    /**
     * Restores the default entry or removes the override. The default is copied so that later
     * edits to this block cannot change the defaults object.
     */
    private void resetSelectedBlock() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        ColoredLightConfig.BlockLight defaultLight = this.defaults.blockLights.get(selected.id);
        if (defaultLight == null) {
            this.editing.blockLights.remove(selected.id);
        } else {
            this.editing.blockLights.put(selected.id, defaultLight.copy());
        }
        updateButtons();
    }

    private boolean blockDiffersFromDefault(String blockId) {
        ColoredLightConfig.BlockLight current = this.editing.blockLights.get(blockId);
        ColoredLightConfig.BlockLight baseline = this.defaults.blockLights.get(blockId);
        return !sameLight(current, baseline);
    }

    /**
     * Two nulls count as equal and one null as different. Only the low 24 color bits are compared,
     * and radius and intensity are matched within LIGHT_EPSILON.
     */
    private static boolean sameLight(ColoredLightConfig.BlockLight left, ColoredLightConfig.BlockLight right) {
        if (left == null || right == null) {
            return left == right;
        }
        return left.enabled == right.enabled
                && (left.color & 0x00FFFFFF) == (right.color & 0x00FFFFFF)
                && Math.abs(left.radius - right.radius) <= LIGHT_EPSILON
                && Math.abs(left.intensity - right.intensity) <= LIGHT_EPSILON;
    }

    private void matchSelectedLightRadius() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        int radius = vanillaLightRadius(selected);
        if (radius <= 0) {
            return;
        }
        // The vanilla emission is clamped to the Radius slider's 1 to 64 range.
        ensureSelectedLight().radius = ColoredLightConfig.clampDouble(radius, 1.0D, 64.0D);
        updateButtons();
    }

    /**
     * Takes its values from a fresh defaults object rather than this.defaults. The block map is
     * cleared and then refilled from a copy of the defaults.
     */
    private void resetAll() {
        ColoredLightConfig defaults = ColoredLightConfig.defaults();
        this.editing.enabled = defaults.enabled;
        this.editing.scanRadius = defaults.scanRadius;
        this.editing.blockLights.clear();
        this.editing.blockLights.putAll(defaults.copy().blockLights);
        updateButtons();
    }

    private void saveAndClose() {
        ColoredLightConfigManager.setAndSave(this.editing);
        // allChanged is called only while a level and level renderer exist, so saving from a menu
        // without a world skips the rebuild.
        rebuildChunks();
        onClose();
    }

    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    /**
     * Never adds to the map. A block with no override reads as a new BlockLight with enabled
     * false, and with no selection it reads as a plain new BlockLight.
     */
    private ColoredLightConfig.BlockLight selectedLight() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return new ColoredLightConfig.BlockLight();
        }
        ColoredLightConfig.BlockLight light = this.editing.blockLights.get(selected.id);
        if (light != null) {
            return light;
        }
        ColoredLightConfig.BlockLight fallback = new ColoredLightConfig.BlockLight();
        fallback.enabled = false;
        return fallback;
    }

    /**
     * With no selection, the returned light is not stored anywhere, so writes to it are discarded.
     */
    private ColoredLightConfig.BlockLight ensureSelectedLight() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return new ColoredLightConfig.BlockLight();
        }
        return this.editing.blockLights.computeIfAbsent(selected.id, ignored -> new ColoredLightConfig.BlockLight());
    }

    private int vanillaLightRadius(BlockEntry entry) {
        Block block = blockForEntry(entry);
        if (block == null) {
            return 0;
        }
        // Takes the highest emission over every block state, so a block that only lights up in
        // some states still reports a radius.
        int maxEmission = block.defaultBlockState().getLightEmission();
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            maxEmission = Math.max(maxEmission, state.getLightEmission());
        }
        return maxEmission;
    }

    private Block blockForEntry(BlockEntry entry) {
        if (entry == null) {
            return null;
        }
        try {
            // Identifier.parse can throw on a malformed id; the catch below turns that into null,
            // which makes the radius 0.
            Identifier id = Identifier.parse(entry.id);
            return BuiltInRegistries.BLOCK.getValue(id);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Color.RGBtoHSB returns hue in 0 to 1, so it is scaled to the slider's 0 to 360 range.
     */
    private double selectedHue() {
        return hsb()[0] * 360.0D;
    }

    private double selectedSaturation() {
        return hsb()[1];
    }

    private double selectedBrightness() {
        return hsb()[2];
    }

    /**
     * Each setter reads the current HSB and replaces a single component. If the stored color is
     * black or gray, RGBtoHSB reports hue and saturation as 0, so those read back as 0.
     */
    private void setSelectedHue(double hue) {
        float[] hsb = hsb();
        // A hue of 360 becomes 1.0, which HSBtoRGB treats the same as 0.
        setSelectedHsb((float) (hue / 360.0D), hsb[1], hsb[2]);
    }

    private void setSelectedSaturation(double saturation) {
        float[] hsb = hsb();
        setSelectedHsb(hsb[0], (float) saturation, hsb[2]);
    }

    private void setSelectedBrightness(double brightness) {
        float[] hsb = hsb();
        setSelectedHsb(hsb[0], hsb[1], (float) brightness);
    }

    /**
     * Only hue is taken from the default; saturation and brightness stay at their current values.
     */
    private void resetSelectedHue() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        float[] hsb = hsb();
        float[] baseline = defaultHsb(selected);
        setSelectedHsb(baseline[0], hsb[1], hsb[2]);
    }

    private void resetSelectedSaturation() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        float[] hsb = hsb();
        float[] baseline = defaultHsb(selected);
        setSelectedHsb(hsb[0], baseline[1], hsb[2]);
    }

    private void resetSelectedBrightness() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        float[] hsb = hsb();
        float[] baseline = defaultHsb(selected);
        setSelectedHsb(hsb[0], hsb[1], baseline[2]);
    }

    private void resetSelectedRadius() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        ensureSelectedLight().radius = defaultSelectedLight(selected).radius;
    }

    private void resetSelectedIntensity() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        ensureSelectedLight().intensity = defaultSelectedLight(selected).intensity;
    }

    private boolean canResetSelectedHue() {
        BlockEntry selected = selectedBlock();
        // Hue is compared in slider units (0 to 360), the same scale used by selectedHue.
        return selected != null && changed(selectedHue(), defaultHsb(selected)[0] * 360.0D);
    }

    private boolean canResetSelectedSaturation() {
        BlockEntry selected = selectedBlock();
        return selected != null && changed(selectedSaturation(), defaultHsb(selected)[1]);
    }

    private boolean canResetSelectedBrightness() {
        BlockEntry selected = selectedBlock();
        return selected != null && changed(selectedBrightness(), defaultHsb(selected)[2]);
    }

    private boolean canResetSelectedRadius() {
        BlockEntry selected = selectedBlock();
        return selected != null && changed(selectedLight().radius, defaultSelectedLight(selected).radius);
    }

    private boolean canResetSelectedIntensity() {
        BlockEntry selected = selectedBlock();
        return selected != null && changed(selectedLight().intensity, defaultSelectedLight(selected).intensity);
    }

    private float[] hsb() {
        int rgb = selectedLight().color;
        // Splits the packed color into 8-bit channels; the alpha byte is ignored.
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
    }

    private void setSelectedHsb(float hue, float saturation, float brightness) {
        // Alpha is masked off, so stored colors hold RGB only.
        ensureSelectedLight().color = Color.HSBtoRGB(hue, saturation, brightness) & 0x00FFFFFF;
    }

    private float[] defaultHsb(BlockEntry entry) {
        ColoredLightConfig.BlockLight baseline = defaultSelectedLight(entry);
        int rgb = baseline.color;
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
    }

    /**
     * A block with no default entry falls back to a new BlockLight with enabled false, which
     * matches what selectedLight shows for a block with no override.
     */
    private ColoredLightConfig.BlockLight defaultSelectedLight(BlockEntry entry) {
        ColoredLightConfig.BlockLight baseline = this.defaults.blockLights.get(entry.id);
        if (baseline != null) {
            return baseline;
        }
        ColoredLightConfig.BlockLight fallback = new ColoredLightConfig.BlockLight();
        fallback.enabled = false;
        return fallback;
    }

    private BlockEntry selectedBlock() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.filteredBlocks.size()) {
            return null;
        }
        return this.filteredBlocks.get(this.selectedIndex);
    }

    private int listWidth() {
        // One third of the width, kept between 220 and 380 px; a width of 900 gives 300.
        return Math.min(380, Math.max(220, this.width / 3));
    }

    private int listTop() {
        return 86;
    }

    private int listBottom() {
        // Keeps at least one row even on very short screens; a height of 300 gives a bottom of
        // 256.
        return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    private int visibleRows() {
        // Example: (256 - 86 - 6) / 18 = 9 rows, and never fewer than 1.
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    private int clampListScroll(int value) {
        // Keeps the scroll between 0 and the last full page; 5 blocks with 9 rows always clamps to
        // 0.
        return Math.max(0, Math.min(value, Math.max(0, this.filteredBlocks.size() - visibleRows())));
    }

    /**
     * The predicate is kept in resetControls so the button's active state can be recomputed every
     * frame, and it is also checked once here for the initial state.
     */
    private Button resetButton(int x, int y, Runnable resetAction, BooleanSupplier canReset) {
        Button button = Button.builder(Component.empty(), clicked -> {
            resetAction.run();
            // Re-evaluated at once so the clicked button turns inactive without waiting for the
            // next frame.
            updateResetButtons();
        }).bounds(x, y, RESET_BUTTON_WIDTH, 20).build();
        this.resetControls.add(new ResetControl(button, canReset));
        button.active = canReset.getAsBoolean();
        return button;
    }

    private void updateResetButtons() {
        for (ResetControl control : this.resetControls) {
            control.button.active = control.canReset.getAsBoolean();
        }
    }

    private void renderResetIcons(GuiGraphicsExtractor context) {
        for (ResetControl control : this.resetControls) {
            renderResetIcon(context, control.button);
        }
    }

    private static void renderResetIcon(GuiGraphicsExtractor context, Button button) {
        int centerX = button.getX() + button.getWidth() / 2;
        int centerY = button.getY() + button.getHeight() / 2;
        // Inactive buttons draw a darker icon and shadow; the shadow is offset by 1 px down and to
        // the right.
        int color = button.active ? 0xFFE6E6E6 : 0xFF777777;
        int shadow = button.active ? 0xFF5A5A5A : 0xFF353535;
        drawResetIconShape(context, centerX + 1, centerY + 1, shadow);
        drawResetIconShape(context, centerX, centerY, color);
    }

    /**
     * Draws seven filled rectangles around the center, spanning -6 to +6 horizontally and -8 to +5
     * vertically.
     */
    private static void drawResetIconShape(GuiGraphicsExtractor context, int centerX, int centerY, int color) {
        context.fill(centerX - 4, centerY - 6, centerX + 3, centerY - 4, color);
        context.fill(centerX - 6, centerY - 4, centerX - 4, centerY + 3, color);
        context.fill(centerX - 4, centerY + 3, centerX + 4, centerY + 5, color);
        context.fill(centerX + 3, centerY + 1, centerX + 5, centerY + 4, color);
        context.fill(centerX + 1, centerY - 8, centerX + 4, centerY - 6, color);
        context.fill(centerX + 3, centerY - 6, centerX + 6, centerY - 4, color);
        context.fill(centerX + 1, centerY - 4, centerX + 6, centerY - 2, color);
    }

    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return addRenderableWidget(widget);
    }

    /**
     * Uses half-open bounds and skips invisible widgets; widgets added with addRenderableWidget
     * alone, such as Done, Cancel and the reset buttons, never show a description.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
            AbstractWidget widget = described.widget();
            if (!widget.visible
                    || mouseX < widget.getX() || mouseX >= widget.getX() + widget.getWidth()
                    || mouseY < widget.getY() || mouseY >= widget.getY() + widget.getHeight()) {
                continue;
            }
            return described.description();
        }
        return "";
    }

    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        // Leaves room for the "..." suffix, and the width is clamped at 0 so a very narrow space
        // still returns just "...".
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    private static boolean changed(double left, double right) {
        return Math.abs(left - right) > VALUE_EPSILON;
    }

    /**
     * Skips entries without a registry key and the three air blocks, then sorts by the full
     * namespaced id, so blocks from the same namespace are grouped together.
     */
    private static List<BlockEntry> collectBlockEntries() {
        List<BlockEntry> entries = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            String blockId = id.toString();
            if ("minecraft:air".equals(blockId)
                    || "minecraft:cave_air".equals(blockId)
                    || "minecraft:void_air".equals(blockId)) {
                continue;
            }
            entries.add(new BlockEntry(blockId));
        }
        entries.sort(Comparator.comparing(entry -> entry.id));
        return entries;
    }

    private static String normalizeBlockId(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return null;
        }
        try {
            Identifier id = Identifier.parse(blockId);
            return BuiltInRegistries.BLOCK.containsKey(id) ? id.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Holds a block's namespaced id as a string.
     */
    private record BlockEntry(String id) {
    }

    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Pairs a reset button with the predicate that decides whether it is active.
     */
    private record ResetControl(Button button, BooleanSupplier canReset) {
    }

    /**
     * Maps its 0 to 1 position onto the min to max range through the getter, setter and formatter
     * it was given, snapping values to step and clamping them to the range.
     */
    private static final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        private LabeledSlider(
                int x,
                int y,
                int width,
                Component label,
                double min,
                double max,
                double step,
                DoubleSupplier getter,
                DoubleConsumer setter,
                DoubleFunction<String> formatter
        ) {
            super(x, y, width, 20, Component.empty(), 0.0D);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            // Sets the initial position from the current config value, because the super
            // constructor was given 0.
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
            // Re-reads the config value on every frame, so resets and other changes show on the
            // slider without being passed to it directly.
            syncFromValue();
            super.extractWidgetRenderState(context, mouseX, mouseY, partialTick);
        }

        private void syncFromValue() {
            double current = clamp(this.getter.getAsDouble());
            // Converts the real value to a 0 to 1 position; for Intensity 0 to 4, a value of 1.65
            // gives 0.4125.
            this.value = (current - this.min) / (this.max - this.min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(this.min, Math.min(this.max, value));
        }

        @Override
        protected void updateMessage() {
            double resolved = this.min + this.value * (this.max - this.min);
            // Snaps to the nearest step. Example for Intensity: position 0.4137 gives 1.6548, and
            // 1.6548 / 0.05 = 33.096 rounds to 33, which gives 1.65.
            resolved = Math.round(resolved / this.step) * this.step;
            setMessage(this.label.copy().append(": ").append(this.formatter.apply(clamp(resolved))));
        }

        @Override
        protected void applyValue() {
            double resolved = this.min + this.value * (this.max - this.min);
            resolved = Math.round(resolved / this.step) * this.step;
            // Uses the same snapping and clamping as the label, so the value stored matches the
            // value shown.
            this.setter.accept(clamp(resolved));
        }
    }
}
