/*
 * Shows a client screen that lists biome ids under Overworld, Nether and End tabs, two per row.
 * Clicking a name passes that id to the consumer and returns to the parent screen. A small marker
 * button beside each name adds or removes the id from the config's completed list and saves the
 * config. The constructor sorts the ids using the biome registry's tags, picks the starting tab
 * and scrolls to the current biome. init() rebuilds every widget for the visible rows only, so
 * scrolling, tab switches and marker toggles all call init() again. init() also records list
 * bounds that scrolling, hit tests and drawing read later.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.biome.Biome;

/**
 * Splits the screen into an info panel on the left and a tabbed, scrollable two-column biome list
 * on the right.
 */
public final class BiomeListScreen extends Screen {
    /**
     * Default sizes; the COMPACT_ set below replaces them when the GUI scale works out to exactly
     * 4.
     */
    private static final int DEFAULT_INFO_PANEL_WIDTH = 250;
    private static final int DEFAULT_PANEL_WIDTH = 390;
    private static final int DEFAULT_ENTRY_HEIGHT = 20;
    private static final int DEFAULT_ENTRY_GAP = 3;
    private static final int DEFAULT_SCROLLBAR_WIDTH = 14;
    private static final int COMPACT_INFO_PANEL_WIDTH = 214;
    private static final int COMPACT_PANEL_WIDTH = 344;
    private static final int COMPACT_ENTRY_HEIGHT = 18;
    private static final int COMPACT_ENTRY_GAP = 2;
    private static final int COMPACT_SCROLLBAR_WIDTH = 12;
    /**
     * Subtracted from the panel width, together with the scrollbar width, to get the width of the
     * list itself.
     */
    private static final int LIST_RIGHT_GAP = 22;
    private static final int LIST_COLUMN_GAP = 8;
    /**
     * ARGB colours used for the tab labels.
     */
    private static final int OVERWORLD_COLOR = 0xFF66CC66;
    private static final int NETHER_COLOR = 0xFFE05A5A;
    private static final int END_COLOR = 0xFFB26BFF;

    private final Screen parent;
    private final List<String> allBiomeIds;
    private final Consumer<String> onSelect;
    private final FogConfig config;

    /**
     * Each tab maps to one of the three biome lists and gives the text and colour of its button.
     */
    private enum Tab {
        OVERWORLD,
        NETHER,
        END;

        private int color() {
            return switch (this) {
                case OVERWORLD -> OVERWORLD_COLOR;
                case NETHER -> NETHER_COLOR;
                case END -> END_COLOR;
            };
        }

        private String label() {
            return switch (this) {
                case OVERWORLD -> "OVERWORLD";
                case NETHER -> "NETHER";
                case END -> "END";
            };
        }
    }

    /**
     * Filled once by categorizeBiomes in the constructor, keeping the order of the input ids;
     * getActiveBiomes picks one of them by activeTab.
     */
    private final List<String> overworldBiomes = new ArrayList<>();
    private final List<String> netherBiomes = new ArrayList<>();
    private final List<String> endBiomes = new ArrayList<>();

    private Tab activeTab;
    /**
     * Measured in rows of two biomes and may be fractional after a scrollbar drag; init floors it
     * to pick the first visible row.
     */
    private double scrollOffset;
    private boolean draggingScrollBar;
    private int infoPanelWidth;
    private int panelWidth;
    private int entryHeight;
    private int entryGap;
    private int scrollbarWidth;
    /**
     * Also controls line spacing and gaps in the info panel text, not only widget sizes.
     */
    private boolean compact4xLayout;
    private int infoPanelX;
    private int infoPanelRight;
    private int panelX;
    private int panelY;
    private int panelBottom;
    /**
     * Written at the end of init and read by clampScroll, drawScrollBar and the mouse hit tests;
     * all four stay zero until init first runs.
     */
    private int lastListLeft;
    private int lastListTop;
    private int lastListBottom;
    private int lastListRight;
    private int currentListWidth;
    /**
     * Rebuilt on every init; used only to decide when to show the marker tooltip.
     */
    private final List<Button> markerButtons = new ArrayList<>();

    /**
     * Order matters: the lists must be filled before detectInitialTab searches them, and the tab
     * must be set before scrollToBiome searches the active list. The scroll offset is not clamped
     * here because no layout exists yet; init clamps it.
     */
    public BiomeListScreen(Screen parent, List<String> biomeIds, String currentBiomeId, Consumer<String> onSelect) {
        super(Component.translatable("screen.ambientfog.biome_list.title"));
        this.parent = parent;
        this.allBiomeIds = biomeIds;
        this.onSelect = onSelect;
        this.config = AtmosphericsClient.getConfig();
        this.activeTab = Tab.OVERWORLD;
        categorizeBiomes();
        this.activeTab = detectInitialTab(currentBiomeId);
        scrollToBiome(currentBiomeId);
    }

    @Override
    protected void init() {
        // init runs again after every scroll or toggle, so old widgets and marker references must
        // be dropped first.
        this.clearWidgets();
        this.markerButtons.clear();

        boolean compact4x = isGuiScale4x();
        this.compact4xLayout = compact4x;
        this.infoPanelWidth = compact4x ? COMPACT_INFO_PANEL_WIDTH : DEFAULT_INFO_PANEL_WIDTH;
        this.panelWidth = compact4x ? COMPACT_PANEL_WIDTH : DEFAULT_PANEL_WIDTH;
        this.entryHeight = compact4x ? COMPACT_ENTRY_HEIGHT : DEFAULT_ENTRY_HEIGHT;
        this.entryGap = compact4x ? COMPACT_ENTRY_GAP : DEFAULT_ENTRY_GAP;
        this.scrollbarWidth = compact4x ? COMPACT_SCROLLBAR_WIDTH : DEFAULT_SCROLLBAR_WIDTH;
        // Must come after infoPanelWidth is set, because adjustedPanelWidth reads it.
        this.panelWidth = adjustedPanelWidth(this.panelWidth);

        // The info panel, a 16px gap and the list panel are centred as one block. Example: default
        // sizes on an 800-wide screen give total 656, infoLeft 72 and list left 338.
        int totalWidth = infoPanelWidth + 16 + panelWidth;
        int infoLeft = (this.width - totalWidth) / 2;
        int left = infoLeft + infoPanelWidth + 16;
        int top = compact4x ? 18 : 24;
        int rowToggleWidth = 20;
        // With the default sizes, listWidth is 390 - 14 - 22 = 354. Each tab is then (354 - 12) /
        // 3 = 114 wide, so three tabs plus two 6px gaps fill the list width.
        int listWidth = panelWidth - scrollbarWidth - LIST_RIGHT_GAP;
        currentListWidth = listWidth;
        int tabWidth = (listWidth - 12) / 3;

        infoPanelX = infoLeft;
        infoPanelRight = infoPanelX + infoPanelWidth;
        panelX = left - 12;
        panelY = top - 12;
        // Provisional value; it is replaced once the back button position is known.
        panelBottom = panelY + 120;

        Button overworldTab = this.addRenderableWidget(Button.builder(tabLabel(Tab.OVERWORLD), button -> switchTab(Tab.OVERWORLD))
                .pos(left, top).size(tabWidth, 20).build());
        // The button for the active tab is disabled, which marks it as selected and prevents
        // switching to the same tab.
        overworldTab.active = activeTab != Tab.OVERWORLD;
        Button netherTab = this.addRenderableWidget(Button.builder(tabLabel(Tab.NETHER), button -> switchTab(Tab.NETHER))
                .pos(left + tabWidth + 6, top).size(tabWidth, 20).build());
        netherTab.active = activeTab != Tab.NETHER;
        Button endTab = this.addRenderableWidget(Button.builder(tabLabel(Tab.END), button -> switchTab(Tab.END))
                .pos(left + (tabWidth + 6) * 2, top).size(tabWidth, 20).build());
        endTab.active = activeTab != Tab.END;

        int listTop = top + 28;
        int listBottom = this.height - (compact4x ? 66 : 74);
        // At least 4 rows are always counted as visible, even when fewer fit. Example: a default
        // stride of 23 and a list from 52 to 406 give 354 / 23 = 15 rows.
        int visibleRows = Math.max(4, (listBottom - listTop) / (entryHeight + entryGap));
        // Keeps the offset within [0, rows - visibleRows]. Example: 41 biomes make 21 rows, so
        // with 15 visible the offset is held between 0 and 6.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, biomeRowCount() - visibleRows)));
        int startRow = Math.max(0, (int) Math.floor(scrollOffset));
        List<String> biomes = getActiveBiomes();
        int totalRows = biomeRowCount();
        int endRow = Math.min(totalRows, startRow + visibleRows);
        int columnsWidth = listWidth;
        // Example: (354 - 8) / 2 = 173 per column. The name button gets 173 - 20 - 4 = 149, and
        // the right column starts 181 to the right of the left one.
        int columnWidth = (columnsWidth - LIST_COLUMN_GAP) / 2;
        int buttonWidth = columnWidth - rowToggleWidth - 4;
        int rightColumnX = left + columnWidth + LIST_COLUMN_GAP;

        int y = listTop;
        // Row r shows biomes 2r and 2r+1; on the last row of an odd-sized list the right cell is
        // left empty.
        for (int row = startRow; row < endRow; row++) {
            int leftIndex = row * 2;
            if (leftIndex < biomes.size()) {
                final String leftBiome = biomes.get(leftIndex);
                // Toggles the biome and saves the config, then rebuilds the widgets so this
                // button's label shows the new state.
                Button leftMarker = Button.builder(markLabel(leftBiome), button -> {
                    toggleCompletedBiome(leftBiome);
                    this.init();
                }).pos(left, y).size(rowToggleWidth, entryHeight).build();
                markerButtons.add(leftMarker);
                this.addRenderableWidget(leftMarker);
                // The per-iteration final local makes each lambda select its own biome. The full
                // id, not the shortened label, is passed on.
                this.addRenderableWidget(Button.builder(Component.literal(shortBiomeId(leftBiome)), button -> {
                    onSelect.accept(leftBiome);
                    Minecraft.getInstance().setScreen(parent);
                }).pos(left + rowToggleWidth + 4, y).size(buttonWidth, entryHeight).build());
            }
            int rightIndex = leftIndex + 1;
            if (rightIndex < biomes.size()) {
                final String rightBiome = biomes.get(rightIndex);
                Button rightMarker = Button.builder(markLabel(rightBiome), button -> {
                    toggleCompletedBiome(rightBiome);
                    this.init();
                }).pos(rightColumnX, y).size(rowToggleWidth, entryHeight).build();
                markerButtons.add(rightMarker);
                this.addRenderableWidget(rightMarker);
                this.addRenderableWidget(Button.builder(Component.literal(shortBiomeId(rightBiome)), button -> {
                    onSelect.accept(rightBiome);
                    Minecraft.getInstance().setScreen(parent);
                }).pos(rightColumnX + rowToggleWidth + 4, y).size(buttonWidth, entryHeight).build());
            }
            y += entryHeight + entryGap;
        }

        // The back button sits 10px under the list, and the panels are extended 24px past it so it
        // stays inside them.
        int backButtonY = listBottom + 10;
        panelBottom = backButtonY + 24;
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button ->
                Minecraft.getInstance().setScreen(parent))
                .pos(left, backButtonY).size(listWidth, 20).build());

        // Remembered for the scroll, hit-test and scrollbar code, which runs between init calls.
        lastListLeft = left;
        lastListTop = listTop;
        lastListBottom = listBottom;
        lastListRight = left + listWidth;
    }

    /**
     * The panels are drawn before super so the widgets appear on top. The info text, scrollbar and
     * tooltip are drawn after.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawPanel(context, infoPanelX, panelY, infoPanelWidth, panelBottom - panelY);
        UiStyle.drawPanel(context, panelX, panelY, panelWidth + 6, panelBottom - panelY);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        drawInfoPanel(context);
        drawScrollBar(context);
        drawMarkerTooltip(context, mouseX, mouseY);
    }

    /**
     * Only wheel movement over the list or its scrollbar column scrolls. Each unit of
     * verticalAmount moves the list by one row, with positive values moving toward the top. The
     * widgets are then rebuilt for the new rows.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!isOverList(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        scrollOffset = clampScroll(scrollOffset - verticalAmount);
        this.init();
        return true;
    }

    /**
     * A left click on the scrollbar starts a drag and jumps the thumb to the cursor. Any other
     * click goes to the widgets.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean keyboardModifier) {
        if (click.button() == 0 && isOverScrollBar(click.x(), click.y())) {
            draggingScrollBar = true;
            updateScrollFromMouse(click.y());
            return true;
        }
        return super.mouseClicked(click, keyboardModifier);
    }

    /**
     * While a drag is active, every drag event repositions the thumb, even if the cursor leaves
     * the bar.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        if (draggingScrollBar) {
            updateScrollFromMouse(click.y());
            return true;
        }
        return super.mouseDragged(click, deltaX, deltaY);
    }

    /**
     * Only releasing the left button ends a scrollbar drag.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (click.button() == 0 && draggingScrollBar) {
            draggingScrollBar = false;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    /**
     * Keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Without a loaded level there is no registry to check, so every id goes to the Overworld
     * list. Ids that fail to parse or are not in the registry also go there. The Nether tag is
     * tested first, so a biome tagged both Nether and End is listed under Nether.
     */
    private void categorizeBiomes() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            overworldBiomes.addAll(allBiomeIds);
            return;
        }
        Registry<Biome> registry = client.level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (String biomeId : allBiomeIds) {
            Identifier id = Identifier.tryParse(biomeId);
            if (id == null) {
                overworldBiomes.add(biomeId);
                continue;
            }
            Holder.Reference<Biome> entry = registry.get(id).orElse(null);
            if (entry == null) {
                overworldBiomes.add(biomeId);
                continue;
            }
            if (entry.is(BiomeTags.IS_NETHER)) {
                netherBiomes.add(biomeId);
            } else if (entry.is(BiomeTags.IS_END)) {
                endBiomes.add(biomeId);
            } else {
                overworldBiomes.add(biomeId);
            }
        }
    }

    /**
     * A null id, or one found in neither the Nether nor the End list, opens the Overworld tab.
     */
    private Tab detectInitialTab(String currentBiomeId) {
        if (currentBiomeId != null) {
            if (netherBiomes.contains(currentBiomeId)) {
                return Tab.NETHER;
            }
            if (endBiomes.contains(currentBiomeId)) {
                return Tab.END;
            }
        }
        return Tab.OVERWORLD;
    }

    /**
     * Converts a list index to a row offset. Example: index 7 gives 3.5, which init floors to row
     * 3, the row holding indices 6 and 7. An id that is not found scrolls to the top.
     */
    private void scrollToBiome(String biomeId) {
        if (biomeId == null) {
            scrollOffset = 0;
            return;
        }
        int idx = getActiveBiomes().indexOf(biomeId);
        scrollOffset = idx < 0 ? 0 : (idx / 2.0);
    }

    /**
     * Switching tabs always starts at the top of the new list.
     */
    private void switchTab(Tab tab) {
        if (this.activeTab == tab) {
            return;
        }
        this.activeTab = tab;
        this.scrollOffset = 0;
        this.init();
    }

    private List<String> getActiveBiomes() {
        return switch (activeTab) {
            case OVERWORLD -> overworldBiomes;
            case NETHER -> netherBiomes;
            case END -> endBiomes;
        };
    }

    /**
     * Same limits as the clamp in init, but based on the list bounds saved by the last init.
     * Before the first init the visible count falls back to 4.
     */
    private double clampScroll(double value) {
        int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
        int max = Math.max(0, biomeRowCount() - visibleRows);
        return Math.max(0, Math.min(value, max));
    }

    /**
     * The track is at least 20px tall. When all rows fit, the whole track is filled grey and no
     * thumb is drawn.
     */
    private void drawScrollBar(GuiGraphicsExtractor context) {
        int barX = lastListRight + 6;
        int barY = lastListTop;
        int barH = Math.max(20, lastListBottom - lastListTop);
        context.fill(barX, barY, barX + scrollbarWidth, barY + barH, 0xAA1E1E1E);

        int total = biomeRowCount();
        int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
        if (total <= visibleRows) {
            context.fill(barX, barY, barX + scrollbarWidth, barY + barH, 0xFF7A7A7A);
            return;
        }

        // Thumb height is proportional to the visible share, with a minimum of 18px. Example: 15
        // of 21 rows on a 354px track gives a 252px thumb, 102px of travel and a maximum scroll of
        // 6. An offset of 3 puts the thumb 51px down.
        int thumbH = Math.max(18, (int) ((visibleRows / (float) total) * barH));
        int maxScroll = Math.max(1, total - visibleRows);
        int thumbTravel = Math.max(1, barH - thumbH);
        int thumbY = barY + (int) Math.round((scrollOffset / (double) maxScroll) * thumbTravel);
        context.fill(barX, thumbY, barX + scrollbarWidth, thumbY + thumbH, 0xFFC8C8C8);
    }

    /**
     * Shows one tooltip for the first marker button under the cursor.
     */
    private void drawMarkerTooltip(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        for (Button markerButton : markerButtons) {
            if (markerButton != null && markerButton.visible && markerButton.isMouseOver(mouseX, mouseY)) {
                context.setTooltipForNextFrame(this.font, Component.translatable("screen.ambientfog.biome_list.mark_done.tooltip"), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The horizontal range includes the 6px gap and the scrollbar, so the wheel also works over
     * the bar.
     */
    private boolean isOverList(double mouseX, double mouseY) {
        return mouseX >= lastListLeft && mouseX <= lastListRight + scrollbarWidth + 6
                && mouseY >= lastListTop && mouseY <= lastListBottom;
    }

    private boolean isOverScrollBar(double mouseX, double mouseY) {
        int barX = lastListRight + 6;
        return mouseX >= barX && mouseX <= barX + scrollbarWidth
                && mouseY >= lastListTop && mouseY <= lastListBottom;
    }

    /**
     * Inverse of drawScrollBar: it centres the thumb on the cursor and maps the thumb position to
     * a possibly fractional row offset. Example with the numbers above: a cursor 177px below the
     * list top gives 177 - 126 = 51, and 51 / 102 * 6 = 3.0. When everything fits, the offset
     * resets to 0.
     */
    private void updateScrollFromMouse(double mouseY) {
        int total = biomeRowCount();
        int visibleRows = Math.max(4, (lastListBottom - lastListTop) / (entryHeight + entryGap));
        if (total <= visibleRows) {
            scrollOffset = 0;
            this.init();
            return;
        }
        int barH = Math.max(20, lastListBottom - lastListTop);
        int thumbH = Math.max(18, (int) ((visibleRows / (float) total) * barH));
        int thumbTravel = Math.max(1, barH - thumbH);
        double relative = Math.max(0, Math.min((mouseY - lastListTop) - (thumbH / 2.0), thumbTravel));
        int maxScroll = Math.max(1, total - visibleRows);
        scrollOffset = (relative / thumbTravel) * maxScroll;
        this.init();
    }

    /**
     * Rounds up: 41 biomes give 21 rows, and 0 give 0.
     */
    private int biomeRowCount() {
        return (getActiveBiomes().size() + 1) / 2;
    }

    /**
     * Completed biomes show a green X; all others show a dash.
     */
    private Component markLabel(String biome) {
        if (isCompletedBiome(biome)) {
            return Component.literal("X").copy().withColor(0xFF55FF55);
        }
        return Component.literal("-");
    }

    /**
     * A null list is treated as meaning nothing is completed.
     */
    private boolean isCompletedBiome(String biome) {
        return config.completedBiomes != null && config.completedBiomes.contains(biome);
    }

    /**
     * Creates the list on first use and removes or adds by string equality. Each toggle writes the
     * config straight away.
     */
    private void toggleCompletedBiome(String biome) {
        if (config.completedBiomes == null) {
            config.completedBiomes = new ArrayList<>();
        }
        if (config.completedBiomes.contains(biome)) {
            config.completedBiomes.remove(biome);
        } else {
            config.completedBiomes.add(biome);
        }
        AtmosphericsClient.saveConfig();
    }

    /**
     * Draws a title, a description and three headed sections of bullets, then a warning in yellow.
     * Each block starts at the y returned by the one before it. The advance after the title is a
     * fixed 18px in both layouts.
     */
    private void drawInfoPanel(GuiGraphicsExtractor context) {
        int x = infoPanelX + 12;
        int y = panelY + 14;
        int maxWidth = infoPanelWidth - 24;
        int titleGap = compact4xLayout ? 14 : 16;
        int sectionGap = compact4xLayout ? 6 : 8;
        int blockGap = compact4xLayout ? 6 : 8;
        int afterDescGap = compact4xLayout ? 8 : 10;

        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.title"), x, y, 0xFFFFA43A);
        y += 18;
        y = drawWrappedText(context, Component.translatable("screen.ambientfog.biome_list.info.desc"), x, y, maxWidth, 0xFFD8D8D8);
        y += afterDescGap;

        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.what"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.1"), x, y, maxWidth);
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.what.2"), x, y, maxWidth);
        y += sectionGap;

        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.why"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.1"), x, y, maxWidth);
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.why.2"), x, y, maxWidth);
        y += sectionGap;

        UiStyle.drawTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.biome_list.info.limits"), x, y, 0xFFFFFFFF);
        y += titleGap;
        y = drawBullet(context, Component.translatable("screen.ambientfog.biome_list.info.limits.1"), x, y, maxWidth);
        y += blockGap;
        drawWrappedText(context, Component.translatable("screen.ambientfog.biome_list.info.warning"), x, y, maxWidth, 0xFFFFD84A);
    }

    /**
     * Draws a star, then the text indented 10px within a width narrowed by 10px. Returns the y
     * below the text plus 4px of spacing.
     */
    private int drawBullet(GuiGraphicsExtractor context, Component text, int x, int y, int maxWidth) {
        UiStyle.drawTextWithShadow(context, this.font, Component.literal("*"), x, y, 0xFFFFA43A);
        return drawWrappedText(context, text, x + 10, y, maxWidth - 10, 0xFFD8D8D8) + 4;
    }

    /**
     * Wraps to maxWidth and advances y by 10px per line in compact layout or 12px otherwise.
     * Returns the y after the last line.
     */
    private int drawWrappedText(GuiGraphicsExtractor context, Component text, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        int lineStep = compact4xLayout ? 10 : 12;
        for (FormattedCharSequence line : lines) {
            UiStyle.drawTextWithShadow(context, this.font, line, x, y, color);
            y += lineStep;
        }
        return y;
    }

    private Component tabLabel(Tab tab) {
        return Component.literal(tab.label()).copy().withColor(tab.color());
    }

    /**
     * Drops everything up to the first colon unless the colon is the last character. Then it
     * capitalises each underscore-separated word and joins the words with spaces. Example:
     * "minecraft:dark_forest" becomes "Dark Forest". If no words remain, the text after the colon
     * is returned as it is.
     */
    private String shortBiomeId(String biome) {
        String raw = biome;
        int colon = raw.indexOf(':');
        if (colon >= 0 && colon + 1 < raw.length()) {
            raw = raw.substring(colon + 1);
        }
        String[] parts = raw.split("_");
        StringBuilder pretty = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!pretty.isEmpty()) {
                pretty.append(' ');
            }
            pretty.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                pretty.append(part.substring(1));
            }
        }
        return pretty.isEmpty() ? raw : pretty.toString();
    }

    /**
     * Without a client or its options this falls back to the default layout. Otherwise it uses the
     * compact layout only when the window calculates a scale of exactly 4 for these arguments.
     */
    private boolean isGuiScale4x() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.options == null) {
            return false;
        }
        int guiScale = client.getWindow().calculateScale(0, client.isEnforceUnicode());
        return guiScale == 4;
    }

    /**
     * Caps the panel at the screen width minus the info panel and 48px, but never below 250.
     * Example: compact on a 600-wide screen gives 600 - 214 - 48 = 338, so 344 shrinks to 338.
     */
    private int adjustedPanelWidth(int preferred) {
        int maxAllowed = Math.max(DEFAULT_INFO_PANEL_WIDTH, this.width - infoPanelWidth - 48);
        return Math.min(preferred, maxAllowed);
    }
}
