/*
 * Edits the rim-light settings in one screen: a searchable, scrollable list of registry blocks on
 * the left, and on the right a mode button, value sliders and per-block override buttons. Every
 * control writes into `editing`, which starts as the result of `sanitized()` on the manager's
 * current config. Only `saveAndClose` hands it back through `setAndSave`, notifies the renderer
 * and rebuilds chunks; Cancel just returns to the parent. The selection is kept both as an index
 * into `filteredBlocks` and as an id, so refiltering can find the same block again. Mouse
 * coordinates are converted to the fixed-scale space before any hit test, and reset buttons and
 * slider positions are re-read every frame.
 */
package com.quavolin.client.config;

import com.quavolin.client.rimlight.RimLightSelection;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.config.RimLightMode;
import com.quavolin.client.rimlight.render.RimLightRenderer;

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

public final class RimLightConfigScreen extends FixedScaleScreen {
    /**
     * Left inset of the block list and right inset of the settings column; the list's x origin in
     * every hit test.
     */
    private static final int PANEL_MARGIN = 16;
    /**
     * Pixel height of one list row; a click row is (mouseY - top - 4) / ROW_HEIGHT, so with top 86
     * a click at y 120 gives (120-86-4)/18 = row 1.
     */
    private static final int ROW_HEIGHT = 18;
    /**
     * Width of the strip at the list's right edge that acts as the scrollbar; presses there drag
     * the scroll instead of selecting a row.
     */
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Width of each per-slider reset button, also used as the gap between the list and the right
     * column.
     */
    private static final int RESET_BUTTON_WIDTH = 18;
    /**
     * Tolerance used by `changed`; a value within this distance of its default counts as
     * unchanged, so float rounding does not keep a reset button enabled.
     */
    private static final double VALUE_EPSILON = 1.0E-6;

    private final Screen parent;
    /**
     * Working config that every control writes into; nothing reaches the manager until Done.
     */
    private final RimLightConfig editing;
    /**
     * Values the per-slider reset buttons compare against and restore.
     */
    private final RimLightConfig defaults;
    /**
     * Registry-checked id passed to `create`, or null when it was missing, blank, unparseable or
     * unregistered.
     */
    private final String initialBlockId;
    /**
     * All registered blocks except the three air blocks, sorted by id; built once per screen
     * instance.
     */
    private final List<BlockEntry> allBlocks = collectBlockEntries();
    /**
     * Blocks from `allBlocks` matching the search text, in the same order; `selectedIndex` and
     * `listScroll` both index into this list.
     */
    private final List<BlockEntry> filteredBlocks = new ArrayList<>();
    /**
     * Reset buttons paired with their enable conditions; rebuilt in `init` and polled every frame.
     */
    private final List<ResetControl> resetControls = new ArrayList<>();
    private final List<DescribedWidget> describedWidgets = new ArrayList<>();

    private EditBox searchBox;
    private Button modeButton;
    private Button inclusionButton;
    private Button resetBlockButton;
    private int listScroll;
    /**
     * Index into `filteredBlocks` of the highlighted row; `selectedBlock` treats an out-of-range
     * index as no selection.
     */
    private int selectedIndex;
    /**
     * Id of the selected block, kept so `applyFilter` can relocate it after the filtered list
     * changes; never null, since `applyFilter` calls `isEmpty` on it.
     */
    private String selectedBlockId = "";
    /**
     * Set when a left press lands on the scrollbar and cleared on any release; while set, drags
     * move the list.
     */
    private boolean draggingListScrollbar;

    /**
     * Opens with no preselected block, so the first list entry ends up selected.
     */
    private RimLightConfigScreen(Screen parent) {
        this(parent, null);
    }

    private RimLightConfigScreen(Screen parent, String initialBlockId) {
        super(Component.literal("Rim Light Settings"));
        this.parent = parent;
        // Edits are made on the result of `sanitized()` and are only handed back to the manager in
        // `saveAndClose`.
        this.editing = RimLightConfigManager.get().sanitized();
        this.defaults = RimLightConfig.defaults();
        this.initialBlockId = normalizeBlockId(initialBlockId);
        this.selectedBlockId = this.initialBlockId == null ? "" : this.initialBlockId;
        // Runs before `init`, so `filteredBlocks` is already filled and a valid initial id has
        // been located; an unknown or absent id leaves index 0 selected.
        applyFilter("");
    }

    public static Screen create(Screen parent) {
        return new RimLightConfigScreen(parent);
    }

    public static Screen create(Screen parent, String initialBlockId) {
        return new RimLightConfigScreen(parent, initialBlockId);
    }

    @Override
    protected void init() {
        // Every position below depends on width and height, so fixed-scale dimensions are applied
        // first; `init` can run again on resize, hence the widget lists are cleared.
        applyFixedScaleDimensions();
        this.clearWidgets();
        this.resetControls.clear();
        this.describedWidgets.clear();

        int listWidth = listWidth();
        int rightX = PANEL_MARGIN + listWidth + RESET_BUTTON_WIDTH;
        // The right column starts after the list plus a reset-button-wide gap and is at least 260
        // wide even when that runs past the screen edge.
        int rightWidth = Math.max(260, this.width - rightX - PANEL_MARGIN);
        int sliderWidth = Math.max(80, rightWidth - RESET_BUTTON_WIDTH - 4);
        int resetX = rightX + sliderWidth + 4;
        int y = 58;
        int rowGap = 24;

        this.searchBox = this.addRenderableWidget(new EditBox(this.font, PANEL_MARGIN, y, listWidth, 20, Component.literal("Search blocks")));
        this.searchBox.setMaxLength(120);
        // Each edit of the search text refilters the list immediately.
        this.searchBox.setResponder(this::applyFilter);
        y += 28;

        y = 58;
        // Cycles the mode with `next()`; default inclusion depends on the mode, so the block
        // buttons are refreshed and the Included/Excluded label follows.
        this.modeButton = this.addDescribedWidget(Button.builder(modeLabel(), button -> {
            RimLightMode next = RimLightMode.fromId(editing.ENABLE_RIM_LIGHT).next();
            editing.ENABLE_RIM_LIGHT = next.getId();
            button.setMessage(modeLabel());
            updateBlockButtons();
        }).bounds(rightX, y, rightWidth, 20).build(), "Controls which blocks get rim lighting by default.");
        y += rowGap;

        // Each slider reads and writes one `editing` field through lambdas; its reset button at
        // `resetX` copies the value from `defaults`, and the slider shows it on its next render
        // through `syncFromValue`.
        this.addDescribedWidget(new LabeledSlider(rightX, y, sliderWidth, Component.literal("Color Influence"), 0.0, 2.0, 0.05,
                () -> editing.RIM_COLOR_INFLUENCE,
                value -> editing.RIM_COLOR_INFLUENCE = (float) value,
                value -> String.format(Locale.ROOT, "%.2f", value)), "Controls how much the rim line inherits the block's own color.");
        this.addRenderableWidget(resetButton(resetX, y, () -> editing.RIM_COLOR_INFLUENCE = defaults.RIM_COLOR_INFLUENCE,
                () -> changed(editing.RIM_COLOR_INFLUENCE, defaults.RIM_COLOR_INFLUENCE)));
        y += rowGap;

        // Whole-pixel steps from 1 to 12.
        this.addDescribedWidget(new LabeledSlider(rightX, y, sliderWidth, Component.literal("Thickness"), 1.0, 12.0, 1.0,
                () -> editing.RIM_THICKNESS,
                value -> editing.RIM_THICKNESS = (float) value,
                value -> String.format(Locale.ROOT, "%.0f", value)), "Controls how many pixels wide the edge highlight appears.");
        this.addRenderableWidget(resetButton(resetX, y, () -> editing.RIM_THICKNESS = defaults.RIM_THICKNESS,
                () -> changed(editing.RIM_THICKNESS, defaults.RIM_THICKNESS)));
        y += rowGap;

        this.addDescribedWidget(new LabeledSlider(rightX, y, sliderWidth, Component.literal("Strength"), 0.1, 1.0, 0.1,
                () -> editing.RIM_STRENGTH,
                value -> editing.RIM_STRENGTH = (float) value,
                value -> String.format(Locale.ROOT, "%.1f", value)), "Controls how bright the rim highlight is.");
        this.addRenderableWidget(resetButton(resetX, y, () -> editing.RIM_STRENGTH = defaults.RIM_STRENGTH,
                () -> changed(editing.RIM_STRENGTH, defaults.RIM_STRENGTH)));
        y += rowGap;

        this.addDescribedWidget(new LabeledSlider(rightX, y, sliderWidth, Component.literal("Depth Sensitivity"), 0.1, 1.0, 0.1,
                () -> editing.RIM_DEPTH_THRESHOLD,
                value -> editing.RIM_DEPTH_THRESHOLD = (float) value,
                value -> String.format(Locale.ROOT, "%.1f", value)), "Controls how sensitive rim lighting is to depth changes at edges.");
        this.addRenderableWidget(resetButton(resetX, y, () -> editing.RIM_DEPTH_THRESHOLD = defaults.RIM_DEPTH_THRESHOLD,
                () -> changed(editing.RIM_DEPTH_THRESHOLD, defaults.RIM_DEPTH_THRESHOLD)));
        y += rowGap;

        // Snaps to multiples of 16 between 16 and 128.
        this.addDescribedWidget(new LabeledSlider(rightX, y, sliderWidth, Component.literal("Max Distance"), 16.0, 128.0, 16.0,
                () -> editing.RIM_MAX_DISTANCE,
                value -> editing.RIM_MAX_DISTANCE = (float) value,
                value -> String.format(Locale.ROOT, "%.0f blocks", value)), "Limits how far from the camera rim lighting is rendered.");
        this.addRenderableWidget(resetButton(resetX, y, () -> editing.RIM_MAX_DISTANCE = defaults.RIM_MAX_DISTANCE,
                () -> changed(editing.RIM_MAX_DISTANCE, defaults.RIM_MAX_DISTANCE)));
        y += 34;

        // Two buttons share the row with an 8-pixel gap, e.g. rightWidth 300 gives halfButton 146.
        int halfButton = (rightWidth - 8) / 2;
        // Starts with an empty label; `updateBlockButtons` at the end of `init` fills it in.
        this.inclusionButton = this.addDescribedWidget(Button.builder(Component.empty(), button -> toggleSelectedBlock())
                .bounds(rightX, y, halfButton, 20)
                .build(), "Overrides whether the selected block gets rim lighting.");
        this.resetBlockButton = this.addDescribedWidget(Button.builder(Component.literal("Reset Block"), button -> resetSelectedBlock())
                .bounds(rightX + halfButton + 8, y, halfButton, 20)
                .build(), "Removes the selected block's rim-light override.");

        int bottomY = this.height - 34;
        int buttonGap = 8;
        // Three bottom buttons share the width with two gaps and are never narrower than 72.
        int buttonWidth = Math.max(72, (rightWidth - (buttonGap * 2)) / 3);
        this.addDescribedWidget(Button.builder(Component.literal("Reset Defaults"), button -> resetDefaults())
                .bounds(rightX, bottomY, buttonWidth, 20)
                .build(), "Restores all rim-light settings and block overrides to defaults.");
        // Done prunes redundant overrides, saves and rebuilds chunks; Cancel below leaves without
        // saving, discarding `editing`.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(rightX + buttonWidth + buttonGap, bottomY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(rightX + ((buttonWidth + buttonGap) * 2), bottomY, buttonWidth, 20)
                .build());

        // The buttons now exist, so the selection-dependent labels and enable states can be set;
        // then the list is scrolled so an initially selected block is on screen.
        updateBlockButtons();
        keepSelectedBlockVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Enable states are recomputed before the widgets draw, because slider drags change values
        // without touching the reset buttons.
        updateResetButtons();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Drawn after the widgets so the glyphs sit on top of the empty-labelled reset buttons.
        renderResetIcons(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        // Text of the first described widget under the cursor, cut to the screen width minus 40
        // with an ellipsis.
        String description = hoverDescription(mouseX, mouseY);
        if (!description.isBlank()) {
            graphics.centeredText(this.font, trimToWidth(description, this.width - 40), this.width / 2, 32, 0xFFBDBDBD);
        }
        renderBlockList(graphics);
        renderSelectedBlockInfo(graphics);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        // Event coordinates are converted to the fixed-scale space the layout uses before hit
        // testing.
        double mouseX = fixedMouseX(event.x());
        double mouseY = fixedMouseY(event.y());
        // The scrollbar is tested first because its strip lies inside the list rectangle; only the
        // left button starts a drag.
        if (event.button() == 0 && handleListScrollbarClick(mouseX, mouseY)) {
            return true;
        }
        // Any mouse button can select a row.
        if (clickBlockList(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(event, playSound);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Once a drag starts on the scrollbar it keeps control even after the cursor leaves the
        // list area.
        if (this.draggingListScrollbar) {
            setListScrollFromMouse(fixedMouseY(event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared on every release, wherever it happens.
        this.draggingListScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (fixedMouseX >= PANEL_MARGIN && fixedMouseX <= PANEL_MARGIN + listWidth() && fixedMouseY >= listTop() && fixedMouseY <= listBottom()) {
            // Moves exactly one row per wheel event whatever its magnitude; a positive amount
            // lowers `listScroll`, moving toward the top.
            this.listScroll = clampListScroll(this.listScroll - (int) Math.signum(verticalAmount));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving; used by Cancel and at the end of `saveAndClose`.
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Draws the slice of `filteredBlocks` from `listScroll` to `listScroll + visibleRows()`. The
     * selected row is highlighted in white, other rows are bright when included and gray when
     * excluded, and " *" marks blocks that have an override.
     */
    private void renderBlockList(GuiGraphicsExtractor graphics) {
        int x = PANEL_MARGIN;
        int width = listWidth();
        int top = listTop();
        int bottom = listBottom();
        int contentRight = x + width - SCROLLBAR_WIDTH - 2;
        graphics.fill(x, top, x + width, bottom, 0x77000000);
        // Clamped here in case the filtered list shrank or the height changed since the last
        // scroll.
        this.listScroll = clampListScroll(this.listScroll);
        int maxRows = visibleRows();
        int end = Math.min(this.filteredBlocks.size(), this.listScroll + maxRows);
        if (this.filteredBlocks.isEmpty()) {
            graphics.text(this.font, "No matches", x + 6, top + 6, 0xFFAAAAAA);
        }
        for (int i = this.listScroll; i < end; i++) {
            BlockEntry entry = this.filteredBlocks.get(i);
            int rowY = top + 4 + ((i - this.listScroll) * ROW_HEIGHT);
            boolean selected = i == this.selectedIndex;
            if (selected) {
                graphics.fill(x + 2, rowY - 1, contentRight, rowY + ROW_HEIGHT - 2, 0x88666666);
            }
            int color = selected ? 0xFFFFFFFF : (isBlockIncluded(entry) ? 0xFFDDDDDD : 0xFF888888);
            String suffix = editing.blockInclusionOverrides.containsKey(entry.id) ? " *" : "";
            // The scissor clips long ids to the row so they do not run into the scrollbar.
            graphics.enableScissor(x + 4, rowY - 2, contentRight - 2, rowY + ROW_HEIGHT);
            graphics.text(this.font, entry.id + suffix, x + 6, rowY + 3, color);
            graphics.disableScissor();
        }
        renderScrollbar(graphics, x, top, bottom, width);
    }

    /**
     * Thumb height is proportional to the visible fraction, e.g. a 200-pixel track with 10 of 40
     * rows visible gives 50; with 1000 rows it would be 2, so 12 is the floor. Thumb position
     * scales listScroll/maxScroll over the remaining travel.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, int x, int top, int bottom, int width) {
        int scrollbarX = x + width - SCROLLBAR_WIDTH;
        graphics.fill(scrollbarX, top, x + width, bottom, 0xCC000000);
        int rows = visibleRows();
        int maxScroll = Math.max(0, this.filteredBlocks.size() - rows);
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * (rows / (float) Math.max(rows, this.filteredBlocks.size()))));
        int travel = Math.max(0, trackHeight - thumbHeight);
        int thumbY = top + 2 + (maxScroll == 0 ? 0 : Math.round(travel * (this.listScroll / (float) maxScroll)));
        graphics.fill(scrollbarX + 1, thumbY, x + width - 1, thumbY + thumbHeight, 0xFFBBBBBB);
    }

    /**
     * Status lines at a fixed y of 248 below the override buttons: current state, what the edited
     * mode gives by default, and whether an override exists.
     */
    private void renderSelectedBlockInfo(GuiGraphicsExtractor graphics) {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        int rightX = PANEL_MARGIN + listWidth() + RESET_BUTTON_WIDTH;
        int y = 248;
        boolean included = isBlockIncluded(selected);
        boolean defaultIncluded = defaultIncluded(selected);
        boolean hasOverride = editing.blockInclusionOverrides.containsKey(selected.id);
        graphics.text(this.font, selected.id, rightX, y, 0xFFFFFFFF);
        graphics.text(this.font, included ? "Current: Included" : "Current: Excluded", rightX, y + 14, included ? 0xFFAAFFAA : 0xFFFFAAAA);
        graphics.text(this.font, defaultIncluded ? "Mode default: Included" : "Mode default: Excluded", rightX, y + 28, 0xFFBDBDBD);
        graphics.text(this.font, hasOverride ? "Override: Yes" : "Override: No", rightX, y + 42, hasOverride ? 0xFFFFFFAA : 0xFFBDBDBD);
    }

    /**
     * Hit-tests the list area left of the scrollbar. Rows beyond the visible count or past the end
     * of the filtered list return false, so the click passes on to the widgets.
     */
    private boolean clickBlockList(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int top = listTop();
        int right = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < x || mouseX > right || mouseY < top || mouseY > listBottom()) {
            return false;
        }
        // Integer division truncates toward zero, so a click in the 4-pixel padding above the
        // first row still yields row 0.
        int row = ((int) mouseY - top - 4) / ROW_HEIGHT;
        if (row < 0 || row >= visibleRows()) {
            return false;
        }
        int index = this.listScroll + row;
        if (index < 0 || index >= this.filteredBlocks.size()) {
            return false;
        }
        // Stored as both index and id so a later refilter can find the same block.
        this.selectedIndex = index;
        this.selectedBlockId = this.filteredBlocks.get(index).id;
        updateBlockButtons();
        return true;
    }

    /**
     * The scrollbar is the rightmost SCROLLBAR_WIDTH pixels of the list; pressing there jumps the
     * thumb centre to the cursor and starts a drag.
     */
    private boolean handleListScrollbarClick(double mouseX, double mouseY) {
        int x = PANEL_MARGIN;
        int scrollbarX = x + listWidth() - SCROLLBAR_WIDTH;
        if (mouseX < scrollbarX || mouseX > x + listWidth() || mouseY < listTop() || mouseY > listBottom()) {
            return false;
        }
        this.draggingListScrollbar = true;
        setListScrollFromMouse(mouseY);
        return true;
    }

    /**
     * Inverse of `renderScrollbar`, so the thumb centre follows the cursor. E.g. top 86, track
     * 200, thumb 50, travel 150 and maxScroll 30: mouseY 188 gives progress (188-86-2-25)/150 =
     * 0.5, so listScroll 15.
     */
    private void setListScrollFromMouse(double mouseY) {
        int rows = visibleRows();
        int maxScroll = Math.max(0, this.filteredBlocks.size() - rows);
        // The whole list fits, so there is nothing to scroll.
        if (maxScroll <= 0) {
            this.listScroll = 0;
            return;
        }
        int top = listTop();
        int bottom = listBottom();
        int trackHeight = Math.max(1, bottom - top - 4);
        int thumbHeight = Math.max(12, Math.round(trackHeight * (rows / (float) Math.max(rows, this.filteredBlocks.size()))));
        // A floor of 1 keeps the division defined when the thumb fills the track.
        int travel = Math.max(1, trackHeight - thumbHeight);
        double progress = (mouseY - top - 2.0 - (thumbHeight / 2.0)) / travel;
        this.listScroll = clampListScroll((int) Math.round(maxScroll * Math.max(0.0, Math.min(1.0, progress))));
    }

    /**
     * Case-insensitive substring match on the full id, so "oak" matches "minecraft:oak_log"; an
     * empty or null query keeps every block.
     */
    private void applyFilter(String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        String previous = this.selectedBlockId;
        this.filteredBlocks.clear();
        for (BlockEntry entry : this.allBlocks) {
            if (!query.isEmpty() && !entry.id.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            this.filteredBlocks.add(entry);
        }
        // The previous selection is kept if it still matches; otherwise the first match becomes
        // selected and the id follows it. With no matches the old id stays, so clearing the search
        // brings the earlier block back.
        this.selectedIndex = 0;
        if (!previous.isEmpty()) {
            for (int i = 0; i < this.filteredBlocks.size(); i++) {
                if (previous.equals(this.filteredBlocks.get(i).id)) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
        if (!this.filteredBlocks.isEmpty()) {
            this.selectedBlockId = this.filteredBlocks.get(this.selectedIndex).id;
        }
        // Only clamped, not moved to show the selection; `keepSelectedBlockVisible` does that in
        // `init`.
        this.listScroll = clampListScroll(this.listScroll);
        updateBlockButtons();
    }

    /**
     * Scrolls as little as needed: up to the selected row if it is above the view, or so it
     * becomes the last visible row if below, e.g. 10 visible rows, index 25 and scroll 0 give 16.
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

    private Component modeLabel() {
        return Component.literal("Mode: " + RimLightMode.fromId(editing.ENABLE_RIM_LIGHT).displayName());
    }

    /**
     * The null checks matter because `applyFilter` runs from the constructor before `init` creates
     * the buttons.
     */
    private void updateBlockButtons() {
        BlockEntry selected = selectedBlock();
        if (inclusionButton != null) {
            inclusionButton.active = selected != null;
            inclusionButton.setMessage(Component.literal(selected == null
                    ? "No Block Selected"
                    : (isBlockIncluded(selected) ? "Included" : "Excluded")));
        }
        if (resetBlockButton != null) {
            resetBlockButton.active = selected != null && editing.blockInclusionOverrides.containsKey(selected.id);
        }
    }

    /**
     * Flips the effective state. If the new state equals what the mode gives anyway, the override
     * is removed instead of stored, so the map only records differences from the edited mode.
     */
    private void toggleSelectedBlock() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        boolean requested = !isBlockIncluded(selected);
        if (requested == defaultIncluded(selected)) {
            editing.blockInclusionOverrides.remove(selected.id);
        } else {
            editing.blockInclusionOverrides.put(selected.id, requested);
        }
        updateBlockButtons();
    }

    private void resetSelectedBlock() {
        BlockEntry selected = selectedBlock();
        if (selected == null) {
            return;
        }
        editing.blockInclusionOverrides.remove(selected.id);
        updateBlockButtons();
    }

    /**
     * Restores the mode, every slider field and the override map from a freshly built defaults
     * object; sliders catch up on their next render, and the mode label is refreshed here.
     */
    private void resetDefaults() {
        RimLightConfig defaults = RimLightConfig.defaults();
        editing.ENABLE_RIM_LIGHT = defaults.ENABLE_RIM_LIGHT;
        editing.RIM_COLOR_INFLUENCE = defaults.RIM_COLOR_INFLUENCE;
        editing.RIM_THICKNESS = defaults.RIM_THICKNESS;
        editing.RIM_STRENGTH = defaults.RIM_STRENGTH;
        editing.RIM_DEPTH_THRESHOLD = defaults.RIM_DEPTH_THRESHOLD;
        editing.RIM_MAX_DISTANCE = defaults.RIM_MAX_DISTANCE;
        editing.blockInclusionOverrides.clear();
        editing.blockInclusionOverrides.putAll(defaults.blockInclusionOverrides);
        if (modeButton != null) {
            modeButton.setMessage(modeLabel());
        }
        updateBlockButtons();
    }

    /**
     * Redundant overrides are pruned before saving so they are not written; the renderer is told
     * before the chunk rebuild so the new inclusion takes visible effect.
     */
    private void saveAndClose() {
        pruneInactiveOverrides();
        RimLightConfigManager.setAndSave(editing);
        RimLightRenderer.onConfigSaved();
        rebuildChunks();
        this.onClose();
    }

    /**
     * Drops overrides that equal the mode's default for their block, e.g. ones made redundant by a
     * later mode change. Ids not found among the listed blocks are kept, because `blockById`
     * returns null for them.
     */
    private void pruneInactiveOverrides() {
        editing.blockInclusionOverrides.entrySet().removeIf(entry -> {
            BlockEntry block = blockById(entry.getKey());
            return block != null && entry.getValue().booleanValue() == defaultIncluded(block);
        });
    }

    /**
     * `allChanged` runs only while a level and level renderer are present.
     */
    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    private BlockEntry selectedBlock() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.filteredBlocks.size()) {
            return null;
        }
        return this.filteredBlocks.get(this.selectedIndex);
    }

    /**
     * Linear scan over every listed block; returns null for air or unregistered ids.
     */
    private BlockEntry blockById(String id) {
        for (BlockEntry entry : this.allBlocks) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An override wins when present; otherwise `RimLightSelection` decides from the block's
     * default state and the mode being edited, not the saved mode.
     */
    private boolean isBlockIncluded(BlockEntry entry) {
        Boolean override = editing.blockInclusionOverrides.get(entry.id);
        return override == null ? defaultIncluded(entry) : override.booleanValue();
    }

    private boolean defaultIncluded(BlockEntry entry) {
        return RimLightSelection.defaultIncluded(entry.defaultState, RimLightMode.fromId(editing.ENABLE_RIM_LIGHT));
    }

    /**
     * One third of the screen width, kept within 220 to 380.
     */
    private int listWidth() {
        return Math.min(380, Math.max(220, this.width / 3));
    }

    private int listTop() {
        return 86;
    }

    /**
     * Leaves 44 pixels at the bottom for the buttons, but the list is always at least one row
     * tall.
     */
    private int listBottom() {
        return Math.max(listTop() + ROW_HEIGHT + 4, this.height - 44);
    }

    /**
     * The 6 pixels cover the top padding and a small bottom margin; e.g. height 300 gives bottom
     * 256 and (256-86-6)/18 = 9 rows.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop() - 6) / ROW_HEIGHT);
    }

    /**
     * Keeps scroll within 0 to size minus visible rows; when the whole list fits, the result is 0.
     */
    private int clampListScroll(int scroll) {
        return Math.max(0, Math.min(scroll, Math.max(0, this.filteredBlocks.size() - visibleRows())));
    }

    /**
     * Registers the button with its predicate so `updateResetButtons` can refresh it, and sets its
     * initial state now. A click runs the action, then refreshes every reset button at once.
     */
    private Button resetButton(int x, int y, Runnable resetAction, BooleanSupplier canReset) {
        Button button = Button.builder(Component.empty(), clicked -> {
            resetAction.run();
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

    private void renderResetIcons(GuiGraphicsExtractor graphics) {
        for (ResetControl control : this.resetControls) {
            renderResetIcon(graphics, control.button);
        }
    }

    /**
     * Draws the glyph one pixel down-right in the shadow colour first, then on top in the main
     * colour; both are dimmed when the button is disabled.
     */
    private static void renderResetIcon(GuiGraphicsExtractor graphics, Button button) {
        int centerX = button.getX() + (button.getWidth() / 2);
        int centerY = button.getY() + (button.getHeight() / 2);
        int color = button.active ? 0xFFE6E6E6 : 0xFF777777;
        int shadow = button.active ? 0xFF5A5A5A : 0xFF353535;
        drawResetIconShape(graphics, centerX + 1, centerY + 1, shadow);
        drawResetIconShape(graphics, centerX, centerY, color);
    }

    // Draws a small circular-arrow glyph out of filled rectangles.
    private static void drawResetIconShape(GuiGraphicsExtractor graphics, int centerX, int centerY, int color) {
        graphics.fill(centerX - 4, centerY - 6, centerX + 3, centerY - 4, color);
        graphics.fill(centerX - 6, centerY - 4, centerX - 4, centerY + 3, color);
        graphics.fill(centerX - 4, centerY + 3, centerX + 4, centerY + 5, color);
        graphics.fill(centerX + 3, centerY + 1, centerX + 5, centerY + 4, color);
        graphics.fill(centerX + 1, centerY - 8, centerX + 4, centerY - 6, color);
        graphics.fill(centerX + 3, centerY - 6, centerX + 6, centerY - 4, color);
        graphics.fill(centerX + 1, centerY - 4, centerX + 6, centerY - 2, color);
    }

    /**
     * Descriptions are kept in the order added; `hoverDescription` returns the first one whose
     * widget contains the cursor.
     */
    private <T extends AbstractWidget> T addDescribedWidget(T widget, String description) {
        this.describedWidgets.add(new DescribedWidget(widget, description));
        return this.addRenderableWidget(widget);
    }

    /**
     * Uses half-open bounds, so a point on a widget's right or bottom edge does not count as
     * inside it.
     */
    private String hoverDescription(int mouseX, int mouseY) {
        for (DescribedWidget described : this.describedWidgets) {
            AbstractWidget widget = described.widget();
            if (widget.visible
                    && mouseX >= widget.getX()
                    && mouseX < widget.getX() + widget.getWidth()
                    && mouseY >= widget.getY()
                    && mouseY < widget.getY() + widget.getHeight()) {
                return described.description();
            }
        }
        return "";
    }

    /**
     * Leaves room for the "..." suffix when cutting; text that already fits is returned unchanged.
     */
    private String trimToWidth(String text, int width) {
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width("..."))) + "...";
    }

    /**
     * Compares as doubles, so float config fields are widened before the difference is taken.
     */
    private static boolean changed(double left, double right) {
        return Math.abs(left - right) > VALUE_EPSILON;
    }

    /**
     * Walks the block registry, skips blocks without a key and the three air variants, and sorts
     * by the full id string, so blocks from the same namespace end up together.
     */
    private static List<BlockEntry> collectBlockEntries() {
        List<BlockEntry> entries = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            String blockId = id.toString();
            if ("minecraft:air".equals(blockId) || "minecraft:cave_air".equals(blockId) || "minecraft:void_air".equals(blockId)) {
                continue;
            }
            entries.add(new BlockEntry(blockId, block.defaultBlockState()));
        }
        entries.sort(Comparator.comparing(entry -> entry.id));
        return entries;
    }

    /**
     * Returns the id's canonical string when it parses and is registered, and null otherwise;
     * parse failures are swallowed rather than propagated.
     */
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
     * Block id plus the default state `RimLightSelection` uses to decide default inclusion.
     */
    private record BlockEntry(String id, BlockState defaultState) {
    }

    /**
     * Pairs a widget with its hover text.
     */
    private record DescribedWidget(AbstractWidget widget, String description) {
    }

    /**
     * Pairs a reset button with the test that decides whether it is enabled.
     */
    private record ResetControl(Button button, BooleanSupplier canReset) {
    }

    /**
     * Slider that maps its 0..1 position to [min, max], snapped to `step`; the position is re-read
     * from the getter before every render, so external changes such as reset buttons show up.
     */
    static final class LabeledSlider extends AbstractSliderButton {
        private final Component label;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> formatter;

        LabeledSlider(int x, int y, int width, Component label, double min, double max, double step,
                              DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<String> formatter) {
            super(x, y, width, 20, Component.empty(), 0.0);
            this.label = label;
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.formatter = formatter;
            syncFromValue();
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            syncFromValue();
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        }

        void syncFromValue() {
            // Out-of-range config values pin the thumb to one end; no snapping happens here.
            double current = clamp(getter.getAsDouble());
            this.value = (current - min) / (max - min);
            updateMessage();
        }

        private double clamp(double value) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Label shows the snapped value, e.g. Thickness (1 to 12, step 1) at position 0.5 gives
         * 6.5, which rounds to 7.
         */
        @Override
        protected void updateMessage() {
            double resolved = min + (this.value * (max - min));
            resolved = Math.round(resolved / step) * step;
            setMessage(label.copy().append(": ").append(formatter.apply(clamp(resolved))));
        }

        /**
         * Writes the snapped, clamped value through the setter, which narrows it to a float field.
         */
        @Override
        protected void applyValue() {
            double resolved = min + (this.value * (max - min));
            resolved = Math.round(resolved / step) * step;
            setter.accept(clamp(resolved));
        }
    }
}
