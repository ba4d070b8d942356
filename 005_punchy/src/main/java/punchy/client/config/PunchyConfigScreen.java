/*
 * Provides a settings screen that edits one PunchyConfig.Data object in memory and hands it to
 * PunchyConfig.applyAndSave when the screen closes. rebuild() discards and recreates the widgets
 * for the current tab. These are a sidebar of tab buttons and two shortcut buttons, a centre
 * column of toggle and slider rows that scroll together (or plain link buttons), and a profile
 * panel that saves, loads and deletes named copies of the settings. The item blacklist is edited
 * in a modal overlay painted by hand each frame; that painting records the hitboxes and scroll
 * limits the mouse handlers read afterwards. Buttons and sliders are drawn by the base pass with
 * blank labels and then repainted in a custom style.
 */
package punchy.client.config;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.tuning.MixThePacksScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

public final class PunchyConfigScreen extends Screen {
    /**
     * Initial value of contentPanelWidth only; rebuild replaces it with the width left over after
     * the sidebar, the two gaps and the profile panel.
     */
    private static final int CONTENT_WIDTH = 320;
    /**
     * Width of every sidebar button, covering both the tab buttons and the two shortcut buttons.
     */
    private static final int SIDEBAR_WIDTH = 120;
    private static final int SIDEBAR_GAP = 16;
    private static final int MAIN_PANEL_GAP = 12;
    /**
     * Scaled by 0.65 in rebuild and floored at 170. round(220 * 0.65) = 143 is below that floor,
     * so the profile panel comes out 170 pixels wide.
     */
    private static final int PROFILE_PANEL_WIDTH = 220;
    private static final int ROW_HEIGHT = 20;
    /**
     * ROW_HEIGHT plus ROW_SPACING gives the 26-pixel pitch used by rowOffset and by the centre
     * scroll column.
     */
    private static final int ROW_SPACING = 6;
    private static final int RESET_GAP = 10;
    /**
     * Each reset button is RESET_WIDTH wide and sits RESET_GAP to the right of its option.
     * optionWidth is contentPanelWidth minus both, so an option plus its reset button fill the
     * content column exactly.
     */
    private static final int RESET_WIDTH = 44;
    /**
     * Height of each modal list row, the bulk-action row included. The modal list viewport is
     * snapped to a whole number of these rows, and wheel scrolling moves one row per unit.
     */
    private static final int BLACKLIST_MODAL_ROW_HEIGHT = 22;
    /**
     * Number of namespace chip rows painted at once, matching the 36-pixel chip viewport of two
     * 16-pixel chips and one 4-pixel gap.
     */
    private static final int BLACKLIST_MODAL_FILTER_ROWS = 2;
    // Hitbox keys for the bulk action row of the blacklist modal.
    private static final String BLACKLIST_BULK_ENABLE_KEY = "__bulk_enable__";
    /**
     * Neither sentinel contains a colon, so neither can equal an item id, which is built from
     * Identifier.toString as namespace:path.
     */
    private static final String BLACKLIST_BULK_DUAL_KEY = "__bulk_dual__";

    /**
     * Screen shown again by saveAndClose() when Done or Escape closes this screen.
     */
    private final Screen parent;
    /**
     * Working object returned by PunchyConfig.snapshot(). Every toggle, slider and blacklist
     * action reads and writes this object, and it reaches the live config through
     * PunchyConfig.applyAndSave in saveAndClose.
     */
    private final PunchyConfig.Data data;
    /**
     * Tab whose page rebuild() lays out. The value survives rebuilds, so a resize or a change that
     * rebuilds keeps the same page open.
     */
    private Tab tab = Tab.SUPPORT;
    private EditBox blacklistInput;
    private String blacklistDraft = "";
    /**
     * Divider x is kept even. handleAnimationScroll derives the left edge of the scrollable centre
     * area from it.
     */
    private int dividerX;
    private int dividerTop;
    private int dividerBottom;
    private List<FormattedCharSequence> blacklistHelpLines;
    private int blacklistHelpX;
    private int blacklistHelpY;
    private int blacklistHelpWidth;
    private int blacklistHelpHeight;
    private final List<Button> blacklistEntryButtons = new ArrayList<>();
    private final List<Button> blacklistDualButtons = new ArrayList<>();
    private final List<Button> blacklistRemoveButtons = new ArrayList<>();
    private int blacklistScrollOffset;
    private int blacklistListStartY;
    private int blacklistViewportHeight;
    private int blacklistEntryHeight;
    private int blacklistScrollbarReserve;
    /**
     * Widgets that scroll with the centre column, kept in step with animationWidgetBaseY: index i
     * of both lists describes the same widget. Toggles and sliders of every tab are registered
     * here through registerAnimationWidget, not only those of the animation tab.
     */
    private final List<AbstractWidget> animationWidgets = new ArrayList<>();
    /**
     * Unscrolled y of each registered widget. updateAnimationScroll subtracts the current offset
     * from this base, so repeated scrolling does not accumulate drift.
     */
    private final List<Integer> animationWidgetBaseY = new ArrayList<>();
    /**
     * Pixels the centre column is scrolled down, kept between 0 and the content height minus the
     * viewport height.
     */
    private int animationScrollOffset;
    private int animationListStartY;
    private int animationViewportHeight;
    private int animationEntryHeight;
    /**
     * Number of 26-pixel rows in the centre column. Together with animationViewportHeight it gives
     * the scroll limit used by drawing, wheel and drag handling.
     */
    private int animationRowCount;
    /**
     * Drag flags are set by a left click on a scrollbar and cleared by any left release. While a
     * flag is set, mouseDragged maps the pointer y onto that scrollbar.
     */
    private boolean draggingBlacklistScrollbar;
    private boolean draggingAnimationScrollbar;
    private boolean draggingBlacklistModalScrollbar;
    private boolean draggingBlacklistNamespaceScrollbar;
    /**
     * While true, rebuild hides the base widgets and adds the search box, the render path paints
     * the modal overlay, and clicks and wheel events go to the modal.
     */
    private boolean blacklistModalOpen;
    private EditBox blacklistSearchInput;
    /**
     * Search text kept across rebuilds. The search box responder updates it and re-filters the
     * catalog on each edit.
     */
    private String blacklistSearchDraft = "";
    /**
     * Modal rectangle, recomputed from the screen size by computeBlacklistModalLayout on every
     * build and frame.
     */
    private int blacklistModalLeft;
    private int blacklistModalTop;
    private int blacklistModalRight;
    private int blacklistModalBottom;
    /**
     * List viewport of the modal. drawBlacklistModalOverlay finalises top and bottom each frame,
     * and the wheel and scrollbar handlers test against these values.
     */
    private int blacklistListLeft;
    private int blacklistListRight;
    private int blacklistListTop;
    private int blacklistListBottom;
    private int blacklistCloseButtonLeft;
    private int blacklistCloseButtonTop;
    private int blacklistCloseButtonRight;
    private int blacklistCloseButtonBottom;
    /**
     * Footer button rectangles. These buttons are not widgets: they are painted and hit-tested by
     * hand.
     */
    private int blacklistResetButtonLeft;
    private int blacklistResetButtonTop;
    private int blacklistResetButtonRight;
    private int blacklistResetButtonBottom;
    private int blacklistDoneButtonLeft;
    private int blacklistDoneButtonTop;
    private int blacklistDoneButtonRight;
    private int blacklistDoneButtonBottom;
    /**
     * Modal list scroll in pixels. The first 22-pixel row of the scrolled content is the
     * bulk-action row.
     */
    private int blacklistModalScrollOffset;
    /**
     * Scroll limit computed while painting the modal. Handlers and refreshBlacklistFilteredEntries
     * read the value from the most recently drawn frame.
     */
    private int blacklistModalMaxScroll;
    /**
     * Chip area scroll in pixels and its limit, also produced while painting the modal.
     */
    private int blacklistNamespaceScrollOffset;
    private int blacklistNamespaceMaxScroll;
    /**
     * Chip viewport bounds used by the wheel and scrollbar hit tests.
     */
    private int blacklistNamespaceAreaLeft;
    private int blacklistNamespaceAreaRight;
    private int blacklistNamespaceAreaTop;
    private int blacklistNamespaceAreaBottom;
    /**
     * All registry items, built on first use and sorted by display name then id. The catalog is
     * reused for the life of the screen.
     */
    private final List<BlacklistCatalogEntry> blacklistCatalogEntries = new ArrayList<>();
    /**
     * Subset of the catalog that matches the namespace filter and search text, with blacklisted
     * entries sorted first.
     */
    private final List<BlacklistCatalogEntry> blacklistFilteredEntries = new ArrayList<>();
    /**
     * One filter chip per namespace found in the item registry, sorted by display name.
     */
    private final List<BlacklistModFilter> blacklistModFilters = new ArrayList<>();
    /**
     * Namespace the modal list is restricted to; the empty string means no restriction.
     */
    private String blacklistSelectedNamespace = "";
    /**
     * Click targets recorded while painting the modal. Each frame clears and refills them, so a
     * click acts on what was last drawn.
     */
    private final List<BlacklistHitbox> blacklistNamespaceHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistEnableHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistDualHitboxes = new ArrayList<>();
    /**
     * Fixed pool of profile list row buttons. updateProfileRowButtons relabels them as the list
     * scrolls instead of creating new buttons.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    /**
     * Profile names from ConfigProfileManager.listProfiles(), refreshed by refreshProfiles.
     */
    private List<String> profiles = List.of();
    private EditBox profileNameInput;
    private Button profileSaveButton;
    private Button profileLoadButton;
    private Button profileDeleteButton;
    private Button profileOpenFolderButton;
    private Button supportDonateButton;
    /**
     * Index into profiles of the selected row, or -1 for none. The Load and Delete buttons act on
     * this entry.
     */
    private int selectedProfile = -1;
    /**
     * Name of the profile last saved or loaded, marked with "> " in the list. refreshProfiles
     * clears it when the name is no longer listed.
     */
    private String activeProfileName = null;
    /**
     * Index of the profile shown in the first row button, kept between 0 and the number of
     * profiles minus the number of row buttons.
     */
    private int profileListScroll = 0;
    /**
     * Profile panel origin and list rectangle, set by initProfilesPanel and read by
     * updateMainPanelBounds, the mouse-over test and drawing.
     */
    private int profilePanelX = 0;
    private int profilePanelY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Background panel rectangles computed by updateMainPanelBounds, each clamped to stay 4 pixels
     * inside the screen.
     */
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int centerPanelLeft = 0;
    private int centerPanelTop = 0;
    private int centerPanelRight = 0;
    private int centerPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;
    private int contentPanelWidth = CONTENT_WIDTH;
    private int profilePanelWidth = PROFILE_PANEL_WIDTH;
    /**
     * GUI scale option value saved before the small-screen override and restored on close; null
     * while no override is active.
     */
    private Integer previousGuiScaleValue;
    /**
     * Set once the window has been switched to GUI scale 1. Later init() calls, after a resize or
     * a return from another screen, then neither override again nor overwrite the saved value.
     */
    private boolean forcedGuiScale;

    /**
     * Pages of the sidebar. Each constant carries the translation key of its button label, and
     * declaration order fixes the button order.
     */
    private enum Tab {
        SUPPORT("punchy.config.tab.support"),
        BLACKLIST("punchy.config.tab.blacklist"),
        RENDERING("punchy.config.tab.rendering"),
        ANIMATION("punchy.config.tab.animation"),
        PHYSICS("punchy.config.tab.physics"),
        MODELS("punchy.config.tab.models"),
        COMPAT("punchy.config.tab.compat");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * The working data is fetched once here, so widgets created by every later rebuild keep
     * editing the same object.
     */
    public PunchyConfigScreen(Screen parent) {
        super(Component.translatable("punchy.config.title"));
        this.parent = parent;
        this.data = PunchyConfig.snapshot();
    }

    /**
     * While the modal is open, Escape closes only the modal. Otherwise base handling runs, and for
     * Escape that leads to onClose, which saves.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.blacklistModalOpen && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            closeBlacklistModal();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * The override must run first because it changes the window scale. The screen's width and
     * height are then refreshed from the window before rebuild lays out against them.
     */
    @Override
    protected void init() {
        applySmallScreenGuiScaleOverride();
        syncGuiScaleOverrideDimensions();
        rebuild();
    }

    /**
     * Discards every widget and rebuilds the whole screen from data and the current tab. It runs
     * on init and after any change that alters which widgets exist or what their labels say. Most
     * scroll offsets restart at 0, while the tab, modal state, modal list scroll, search text and
     * namespace filter survive.
     */
    private void rebuild() {
        clearWidgets();
        // References to widgets from the previous build are nulled or cleared so no handler
        // touches a widget that is no longer on screen.
        blacklistInput = null;
        blacklistHelpLines = null;
        blacklistHelpHeight = 0;
        blacklistEntryButtons.clear();
        blacklistDualButtons.clear();
        blacklistRemoveButtons.clear();
        blacklistScrollOffset = 0;
        blacklistListStartY = 0;
        blacklistViewportHeight = 0;
        // Row pitch is 26 pixels: a 20-pixel row plus 6 pixels of spacing.
        blacklistEntryHeight = ROW_HEIGHT + ROW_SPACING;
        blacklistScrollbarReserve = 0;
        animationWidgets.clear();
        animationWidgetBaseY.clear();
        animationScrollOffset = 0;
        animationListStartY = 0;
        animationViewportHeight = 0;
        animationEntryHeight = ROW_HEIGHT + ROW_SPACING;
        animationRowCount = 0;
        blacklistSearchInput = null;
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();
        blacklistModalMaxScroll = 0;
        blacklistNamespaceScrollOffset = 0;
        blacklistNamespaceMaxScroll = 0;
        profileRowButtons.clear();
        profileNameInput = null;
        profileSaveButton = null;
        profileLoadButton = null;
        profileDeleteButton = null;
        profileOpenFolderButton = null;
        supportDonateButton = null;
        profileListScroll = 0;

        // The BLACKLIST sidebar button opens the modal instead of switching pages, and a BLACKLIST
        // value here is replaced by SUPPORT before layout.
        if (tab == Tab.BLACKLIST) {
            tab = Tab.SUPPORT;
        }

        int tabHeight = ROW_HEIGHT;
        int tabSpacing = ROW_SPACING;
        // Two extra sidebar slots hold the shortcut buttons, which are inserted after the second
        // tab.
        int extraSidebarRows = 2;
        Tab[] tabs = Tab.values();
        // Nine slots of 26 pixels minus the trailing gap: (7 + 2) * 26 - 6 = 228 pixels, used for
        // the divider's height.
        int tabsHeight = (tabs.length + extraSidebarRows) * (tabHeight + tabSpacing) - tabSpacing;
        // Layout width worked for an 854-pixel-wide screen: base = min(800, max(680, 806)) = 800,
        // and 800 * 0.65 = 520. The cap max(520, 838) then leaves 520. The width never drops below
        // 520.
        int baseLayoutWidth = Math.min(800, Math.max(680, this.width - 48));
        int layoutWidth = Math.max(520, (int) Math.round(baseLayoutWidth * 0.65));
        layoutWidth = Math.min(layoutWidth, Math.max(520, this.width - 16));
        // round(220 * 0.65) = 143 falls below the floor, so the profile panel is 170 wide.
        this.profilePanelWidth = Math.max(170, (int) Math.round(PROFILE_PANEL_WIDTH * 0.65));
        // The content column takes what is left: 520 - 120 - 16 - 12 - 170 = 202 in the example,
        // with a floor of 170.
        this.contentPanelWidth = Math.max(170, layoutWidth - SIDEBAR_WIDTH - SIDEBAR_GAP - MAIN_PANEL_GAP - this.profilePanelWidth);
        // Centres the layout, e.g. (854 - 520) / 2 = 167, and keeps it at least 8 pixels from the
        // left edge.
        int layoutX = Math.max(8, (this.width - layoutWidth) / 2);
        // For a 480-pixel-tall screen: available height is 456 and the base 320. 320 * 0.60 = 192
        // clears the 190 floor, and adding 52 for the two slots gives a 244-pixel menu starting at
        // y = (480 - 244) / 2 = 118.
        int availableHeight = Math.max(320, this.height - 24);
        int baseMenuHeight = Math.min(320, availableHeight);
        // Reserve sidebar room for the Hand Editor and Mix Packs shortcuts.
        int menuHeight = Math.max(190, (int) Math.round(baseMenuHeight * 0.60));
        // The shortcut room is added after the 0.60 scaling, so those 52 pixels are not scaled
        // down with the rest.
        menuHeight += extraSidebarRows * (tabHeight + tabSpacing);
        menuHeight = Math.min(menuHeight, availableHeight);
        int menuTop = Math.max(8, (this.height - menuHeight) / 2);
        int menuBottom = menuTop + menuHeight;

        int tabX = layoutX;
        int tabY = menuTop + 8;
        for (int i = 0; i < tabs.length; i++) {
            Tab current = tabs[i];
            // Tabs 0 and 1 take slots 0 and 1. Later tabs skip slots 2 and 3, which hold the
            // shortcuts, so RENDERING (index 2) lands in slot 4.
            int visualRow = i >= 2 ? (i + extraSidebarRows) : i;
            Button tabButton;
            if (current == Tab.BLACKLIST) {
                tabButton = Button.builder(Component.translatable(current.labelKey), button -> openBlacklistModal())
                        .pos(tabX, tabY + visualRow * (tabHeight + tabSpacing))
                        .size(SIDEBAR_WIDTH, tabHeight)
                        .build();
                // The blacklist button opens the modal and is disabled while the modal is open.
                tabButton.active = !this.blacklistModalOpen;
            } else {
                tabButton = Button.builder(Component.translatable(current.labelKey), button -> {
                    tab = current;
                    rebuild();
                }).pos(tabX, tabY + visualRow * (tabHeight + tabSpacing))
                        .size(SIDEBAR_WIDTH, tabHeight)
                        .build();
                // The current tab's button is disabled so it reads as selected. Clicking another
                // tab stores it and rebuilds.
                tabButton.active = tab != current;
            }
            addRenderableWidget(tabButton);
        }

        int handEditorY = tabY + 2 * (tabHeight + tabSpacing);
        Button handEditorShortcut = addRenderableWidget(Button.builder(Component.literal("Hand Editor"), button -> {
            if (this.minecraft != null) {
                // Leaving for the workbench goes through saveAndClose, so pending edits are
                // applied and the GUI scale is restored before the next screen opens.
                saveAndClose(new TuningWorkbenchScreen());
            }
        }).pos(tabX, handEditorY).size(SIDEBAR_WIDTH, tabHeight).build());
        handEditorShortcut.active = !this.blacklistModalOpen;

        int mixPacksY = tabY + 3 * (tabHeight + tabSpacing);
        Button mixPacksShortcut = addRenderableWidget(Button.builder(Component.literal("Mix Packs"), button -> {
            if (this.minecraft != null) {
                // The pack mixer is constructed with this screen and opened without saving.
                // restoreGuiScaleOverride is not called on this path, so data and the forced scale
                // stay as they are.
                this.minecraft.setScreen(new MixThePacksScreen(this));
            }
        }).pos(tabX, mixPacksY).size(SIDEBAR_WIDTH, tabHeight).build());
        mixPacksShortcut.active = !this.blacklistModalOpen;

        int startY = tabY;
        int startX = layoutX + SIDEBAR_WIDTH + SIDEBAR_GAP;
        int profileX = startX + this.contentPanelWidth + MAIN_PANEL_GAP;
        int row = 0;
        // Option buttons leave room for the reset button: 202 - 44 - 10 = 148 pixels in the
        // example.
        int optionWidth = this.contentPanelWidth - RESET_WIDTH - RESET_GAP;
        // The divider sits 8 pixels left of the content column and is rounded down to an even x.
        // For example, 303 - 8 = 295 becomes 294.
        this.dividerX = (startX - 8);
        if ((this.dividerX & 1) == 1) {
            this.dividerX--;
        }
        // The divider spans the sidebar height with 4 pixels to spare at each end.
        this.dividerTop = tabY - 4;
        this.dividerBottom = tabY + tabsHeight + 4;

        // The support page holds only link buttons. They are added directly rather than registered
        // for scrolling, so they do not move with the centre scroll.
        if (tab == Tab.SUPPORT) {
            row = addLinkButton(row, startX, startY, this.contentPanelWidth, "punchy.config.support.donate", "https://donate.example/support");
            row = addLinkButton(row, startX, startY, this.contentPanelWidth, "punchy.config.support.discord", "https://chat.example/invite");
            row = addLinkButton(row, startX, startY, this.contentPanelWidth, "punchy.config.support.wiki", "https://wiki.example/docs");
            row = addLinkButton(row, startX, startY, this.contentPanelWidth, "punchy.config.support.bug_report", "https://chat.example/invite");
        } else if (tab == Tab.BLACKLIST) {
            int addWidth = 50;
            int inputWidth = this.contentPanelWidth - addWidth - RESET_GAP;
            String helpText = Component.translatable("punchy.config.blacklist.examples").getString();
            blacklistHelpX = startX;
            blacklistHelpY = startY + rowOffset(row);
            blacklistHelpWidth = this.contentPanelWidth;
            float helpScale = 1.0f;
            int helpLineHeight = (int) Math.ceil(this.font.lineHeight * helpScale);
            int maxChars = Math.max(10, (int) (blacklistHelpWidth / (this.font.width("abcdefghijklmnopqrstuvwxyz") / 26.0f)));
            blacklistHelpLines = splitHelpText(helpText, maxChars);
            blacklistHelpHeight = blacklistHelpLines.size() * helpLineHeight + 4;

            int baseY = startY + blacklistHelpHeight;
            blacklistInput = new EditBox(this.font, startX, baseY + rowOffset(row),
                    inputWidth, ROW_HEIGHT, Component.translatable("punchy.config.blacklist.input"));
            blacklistInput.setValue(blacklistDraft);
            addRenderableWidget(blacklistInput);
            addRenderableWidget(Button.builder(Component.translatable("punchy.config.blacklist.add"),
                    button -> handleAddBlacklist())
                    .pos(startX + inputWidth + RESET_GAP, baseY + rowOffset(row))
                    .size(addWidth, ROW_HEIGHT)
                    .build());
            row++;

            if (data.itemBlacklist != null) {
                int visibleRows = data.itemBlacklist.size() >= 5 ? 4 : 5;
                blacklistScrollbarReserve = data.itemBlacklist.size() >= 5 ? 7 : 0;
                blacklistListStartY = baseY + rowOffset(row);
                blacklistViewportHeight = visibleRows * blacklistEntryHeight - ROW_SPACING;
                for (String entry : data.itemBlacklist) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    String label = entry;
                    int dualWidth = 66;
                    int removeWidth = 20;
                    int labelWidth = this.contentPanelWidth - dualWidth - removeWidth - RESET_GAP * 2 - blacklistScrollbarReserve;
                    Button labelButton = Button.builder(Component.literal(label), b -> {})
                            .pos(startX, blacklistListStartY + blacklistEntryButtons.size() * blacklistEntryHeight)
                            .size(labelWidth, ROW_HEIGHT)
                            .build();
                    labelButton.active = false;
                    addRenderableWidget(labelButton);

                    String entryId = entry;
                    Button dualButton = Button.builder(blacklistDualLabel(isBlacklistDualHanded(entryId)), button -> {
                        setBlacklistDualHanded(entryId, !isBlacklistDualHanded(entryId));
                        rebuild();
                    }).pos(startX + labelWidth + RESET_GAP, blacklistListStartY + blacklistDualButtons.size() * blacklistEntryHeight)
                            .size(dualWidth, ROW_HEIGHT)
                            .build();
                    addRenderableWidget(dualButton);

                    String removeId = entry;
                    Button removeButton = Button.builder(Component.literal("X"), button -> {
                        data.itemBlacklist.remove(removeId);
                        if (data.blacklistApplyDualHanded != null) {
                            data.blacklistApplyDualHanded.remove(removeId);
                        }
                        rebuild();
                    }).pos(startX + labelWidth + RESET_GAP + dualWidth + RESET_GAP, blacklistListStartY + blacklistRemoveButtons.size() * blacklistEntryHeight)
                            .size(removeWidth, ROW_HEIGHT)
                            .build();
                    addRenderableWidget(removeButton);

                    blacklistEntryButtons.add(labelButton);
                    blacklistDualButtons.add(dualButton);
                    blacklistRemoveButtons.add(removeButton);
                    row++;
                }
                updateBlacklistScroll();
            }
        } else if (tab == Tab.RENDERING) {
            // Each helper lays out one row and returns the next row index, so rows stack in call
            // order.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.render_armor_arms_fp",
                    () -> data.renderArmorArmsFP, value -> data.renderArmorArmsFP = value, false);
            // The stored field is a disable flag. The getter and setter invert it so the button
            // reads as an enable option, which means a reset value of true stores
            // disableEnhancedFireArmEffects = false.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enhanced_fire_arm_effects",
                    () -> !data.disableEnhancedFireArmEffects, value -> data.disableEnhancedFireArmEffects = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_blur_glow_at_dark",
                    () -> data.enableBlurGlowAtDark, value -> data.enableBlurGlowAtDark = value, true);
        } else if (tab == Tab.ANIMATION) {
            int buttonHeight = ROW_HEIGHT + 4;
            int doneY = menuBottom - (buttonHeight + 8);
            animationListStartY = startY;
            int maxVisibleRows = 7;
            animationViewportHeight = Math.min(Math.max(0, doneY - 12 - animationListStartY), maxVisibleRows * animationEntryHeight - ROW_SPACING);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_particles",
                    () -> data.enableParticles, value -> data.enableParticles = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_model_parts_glow",
                    () -> data.enableModelPartsGlow, value -> data.enableModelPartsGlow = value, true);
            // rowOffset(row++) places the slider on the current row and then advances. The reset
            // button below therefore uses row - 1 to share the slider's row.
            AnimationSpeedSlider slider = new AnimationSpeedSlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, data);
            registerAnimationWidget(slider, slider.getY());
            registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
                // Resets to 5.5, which moves the knob to (5.5 - 0.5) / 6.5 ≈ 0.77. The speed is
                // pushed to the animation manager at once, before any save.
                data.animationSpeed = 5.5f;
                slider.setSpeed(data.animationSpeed);
                PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
            }).pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
                    .size(RESET_WIDTH, ROW_HEIGHT)
                    .build(), startY + rowOffset(row - 1));
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_fp_animations",
                    () -> !data.disableBoatFirstPersonAnimations, value -> data.disableBoatFirstPersonAnimations = !value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.disable_new_keyframe_moves",
                    () -> data.disableNewKeyframeMoves, value -> data.disableNewKeyframeMoves = value, false);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_custom_walk",
                    () -> data.enableCustomWalk, value -> data.enableCustomWalk = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_sprint_arm_swing",
                    () -> data.enableSprintArmSwing, value -> data.enableSprintArmSwing = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_fall_arm_animation",
                    () -> data.enableFallArmAnimation, value -> data.enableFallArmAnimation = value, true);
            SprintArmSwingIntensitySlider sprintSlider = new SprintArmSwingIntensitySlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, data);
            registerAnimationWidget(sprintSlider, sprintSlider.getY());
            registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
                // Intensity 1.0 maps to the right end of the slider, shown as 100%.
                data.sprintArmSwingIntensity = 1.0f;
                sprintSlider.setIntensity(data.sprintArmSwingIntensity);
            }).pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
                    .size(RESET_WIDTH, ROW_HEIGHT)
                    .build(), startY + rowOffset(row - 1));
            SprintArmSwingSpeedSlider sprintSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + rowOffset(row++), optionWidth, ROW_HEIGHT, data);
            registerAnimationWidget(sprintSpeedSlider, sprintSpeedSlider.getY());
            registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
                // Speed 0.0 maps to the slider midpoint and displays as 0%.
                data.sprintArmSwingSpeed = 0.0f;
                sprintSpeedSlider.setSpeed(data.sprintArmSwingSpeed);
            }).pos(startX + optionWidth + RESET_GAP, startY + rowOffset(row - 1))
                    .size(RESET_WIDTH, ROW_HEIGHT)
                    .build(), startY + rowOffset(row - 1));
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_crawl_animation",
                    () -> data.enableCrawlAnimation, value -> data.enableCrawlAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_climb_animation",
                    () -> data.enableClimbAnimation, value -> data.enableClimbAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_swim_animation",
                    () -> data.enableSwimAnimation, value -> data.enableSwimAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_elytra_flight_animation",
                    () -> data.enableElytraFlightAnimation, value -> data.enableElytraFlightAnimation = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_shake",
                    () -> data.enableFreezeShake, value -> data.enableFreezeShake = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.freeze_arm_overlay",
                    () -> data.enableFreezeArmOverlay, value -> data.enableFreezeArmOverlay = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_mud",
                    () -> data.enableMud, value -> data.enableMud = value, true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth, "punchy.config.option.enable_burn",
                    () -> data.enableBurn, value -> data.enableBurn = value, true);
            animationRowCount = row;
            updateAnimationScroll();
        } else if (tab == Tab.PHYSICS) {
            // Both physics options are stored as disable flags and shown inverted, so reset value
            // true clears the flag.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_arm_physics",
                    () -> !data.disableArmPhysics, value -> data.disableArmPhysics = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_native_item_physics",
                    () -> !data.disableNativeItemPhysics, value -> data.disableNativeItemPhysics = !value, true);
        } else if (tab == Tab.MODELS) {
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_boat_minecart_models",
                    () -> !data.disableBoatMinecartRaftModels, value -> data.disableBoatMinecartRaftModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_piston_models",
                    () -> !data.disablePistonModels, value -> data.disablePistonModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_chest_models",
                    () -> !data.disableChestModels, value -> data.disableChestModels = !value, true);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_enchanting_table_models",
                    () -> !data.disableEnchantingTableModels, value -> data.disableEnchantingTableModels = !value, true);
        } else {
            // The remaining tab, COMPAT, shows the compatibility options together with the global
            // mod and tuning switches.
            row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.firstperson_hide_enabled",
                    () -> data.firstPersonModelHideEnabled, value -> data.firstPersonModelHideEnabled = value, true);
            // The pitch slider is registered by hand at the current row, so row is advanced
            // explicitly once its reset button is added.
            int pitchRowY = startY + rowOffset(row);
            FirstPersonHidePitchSlider pitchSlider = new FirstPersonHidePitchSlider(startX, pitchRowY, optionWidth, ROW_HEIGHT, data);
            registerAnimationWidget(pitchSlider, pitchRowY);
            registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
                // The default of 60 degrees puts the knob at 60 / 90 ≈ 0.67.
                data.firstPersonModelHidePitch = 60.0f;
                pitchSlider.setPitch(data.firstPersonModelHidePitch);
            }).pos(startX + optionWidth + RESET_GAP, pitchRowY)
                    .size(RESET_WIDTH, ROW_HEIGHT)
                    .build(), pitchRowY);
            row++;
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_mod",
                    () -> data.enableMod, value -> data.enableMod = value, true);
            // Tuning defaults to off. saveAndClose turns enableMod on whenever tuning is left
            // enabled.
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.enable_tuning",
                    () -> data.enableTuning, value -> data.enableTuning = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.bettercombat_compat",
                    () -> data.bettercombatCompat, value -> data.bettercombatCompat = value, false);
            row = addToggleWithReset(row, startX, startY, optionWidth, "punchy.config.option.swordblocking_compat",
                    () -> data.swordBlockingCompat, value -> data.swordBlockingCompat = value, false);
        }

        // Reset and Done sit 28 pixels above the menu bottom: 362 - 28 = 334 in the example.
        int buttonHeight = ROW_HEIGHT;
        int doneY = menuBottom - (buttonHeight + 8);
        // The centre column's viewport and scroll limit are computed from the final row count,
        // after every row exists.
        configureCenterScroll(row, startY, doneY);
        // Profile controls are created before refreshProfiles so it can size the scroll range from
        // the number of row buttons and fill the name box.
        initProfilesPanel(profileX, startY, doneY);
        refreshProfiles(true);
        // New row buttons start with empty labels; this fills them from the refreshed list.
        updateProfileRowButtons();

        // Background rectangles are derived last, from the same layout values the widgets used.
        updateMainPanelBounds(layoutX, menuTop, layoutWidth, menuBottom);
        // Base widgets must be hidden before the search box is added, because suppression hides
        // every widget present at that moment.
        if (this.blacklistModalOpen) {
            suppressBaseWidgetsForBlacklistModal();
            initBlacklistModalWidgets();
        }
    }

    /**
     * Switches the window to GUI scale 1 on physical screens smaller than 1280 by 720 so the
     * layout has room. Only the window scale changes; the option value is saved for restoring but
     * left as it is.
     */
    private void applySmallScreenGuiScaleOverride() {
        if (this.forcedGuiScale || this.minecraft == null || this.minecraft.options == null) {
            return;
        }
        if (!shouldForceSmallScreenGuiScale()) {
            return;
        }

        // Saved before changing the scale so restoreGuiScaleOverride can put the option and window
        // back afterwards.
        this.previousGuiScaleValue = this.minecraft.options.guiScale().get();
        this.minecraft.getWindow().setGuiScale(1);
        this.forcedGuiScale = true;
    }

    /**
     * Screen width and height were computed at the old scale. Re-reading them from the window
     * keeps rebuild's layout in step with scale 1. Does nothing when no override is active.
     */
    private void syncGuiScaleOverrideDimensions() {
        if (!this.forcedGuiScale || this.minecraft == null || this.minecraft.getWindow() == null) {
            return;
        }
        this.width = this.minecraft.getWindow().getGuiScaledWidth();
        this.height = this.minecraft.getWindow().getGuiScaledHeight();
    }

    /**
     * Sets the option back to the saved value and applies a matching window scale. A positive
     * saved value is used directly; zero or below is passed to calculateScale to derive a scale
     * from the window. The result is floored at 1. With no override active, it only clears the
     * flag and the saved value.
     */
    private void restoreGuiScaleOverride() {
        if (!this.forcedGuiScale || this.minecraft == null || this.minecraft.options == null || this.previousGuiScaleValue == null) {
            this.forcedGuiScale = false;
            this.previousGuiScaleValue = null;
            return;
        }
        this.minecraft.options.guiScale().set(this.previousGuiScaleValue);
        int restoredScale = this.previousGuiScaleValue > 0
                ? this.previousGuiScaleValue
                : this.minecraft.getWindow().calculateScale(this.previousGuiScaleValue, false);
        if (restoredScale < 1) {
            restoredScale = 1;
        }
        this.minecraft.getWindow().setGuiScale(restoredScale);
        this.forcedGuiScale = false;
        this.previousGuiScaleValue = null;
    }

    /**
     * Uses the physical window size, not the GUI-scaled size, so the decision does not depend on
     * the current scale. A 1366 by 768 window keeps its scale, while 1280 by 700 is overridden
     * because its height is under 720.
     */
    private boolean shouldForceSmallScreenGuiScale() {
        if (this.minecraft == null || this.minecraft.getWindow() == null) {
            return false;
        }
        int screenWidth = this.minecraft.getWindow().getScreenWidth();
        int screenHeight = this.minecraft.getWindow().getScreenHeight();
        return screenWidth < 1280 || screenHeight < 720;
    }

    /**
     * Row n starts n * 26 pixels below the section's start, so row 3 starts at 78.
     */
    private int rowOffset(int row) {
        return row * (ROW_HEIGHT + ROW_SPACING);
    }

    /**
     * Adds a widget to the scrolling centre column: records its unscrolled y, places it at the
     * current offset and adds it to the screen. Returns the same widget so callers can keep a
     * typed reference.
     */
    private <T extends AbstractWidget> T registerAnimationWidget(T widget, int baseY) {
        animationWidgets.add(widget);
        animationWidgetBaseY.add(baseY);
        widget.setY(baseY - animationScrollOffset);
        addRenderableWidget(widget);
        return widget;
    }

    /**
     * Sets the centre column's viewport from the first row down to 8 pixels above
     * centerPanelBottom, then clamps the offset to the new limit and repositions the widgets.
     * Example: 18 rows give 18 * 26 - 6 = 462 pixels of content, so a 228-pixel viewport allows a
     * scroll of 234.
     */
    private void configureCenterScroll(int rowCount, int startY, int doneY) {
        this.animationListStartY = startY;
        int alignedBottom = this.centerPanelBottom - 8;
        this.animationViewportHeight = Math.max(0, alignedBottom - this.animationListStartY);
        this.animationRowCount = Math.max(0, rowCount);
        int totalHeight = this.animationRowCount * this.animationEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - this.animationViewportHeight);
        this.animationScrollOffset = clamp(this.animationScrollOffset, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Stacks the profile list, the name box, Save and Load side by side, Delete, Open folder, and
     * Reset and Done at doneY. The list gets whatever height is left above the controls, as 2 to 6
     * rows of 14 pixels.
     */
    private void initProfilesPanel(int x, int startY, int doneY) {
        this.profilePanelX = x;
        this.profilePanelY = startY;
        this.profileListX = x;
        this.profileListW = this.profilePanelWidth;
        int listRowHeight = 14;
        int maxRows = 6;
        int minRows = 2;
        this.profileListY = startY;

        int buttonGap = 2;
        int listToControlsGap = 6;
        int controlsToBottomActionsGap = 6;
        // Four 20-pixel control rows and three 2-pixel gaps: 86 pixels.
        int controlsBlockHeight = (ROW_HEIGHT * 4) + (buttonGap * 3);
        // Lowest point at which the list may end while the controls and gaps still fit above
        // doneY. With doneY 334 this is 334 - 6 - 20 - 6 - 86 = 216.
        int listBottomMax = doneY - controlsToBottomActionsGap - ROW_HEIGHT - listToControlsGap - controlsBlockHeight;
        int availableForList = Math.max(minRows * listRowHeight, listBottomMax - this.profileListY);
        // Example: the list starts at 126, so 90 pixels remain and 90 / 14 = 6 rows, giving an
        // 84-pixel list. Negative room still yields the 2-row minimum.
        int listRows = Mth.clamp(availableForList / listRowHeight, minRows, maxRows);
        this.profileListH = listRows * listRowHeight;

        int nameY = this.profileListY + this.profileListH + listToControlsGap;
        int actionY = nameY + ROW_HEIGHT + buttonGap;
        int deleteY = actionY + ROW_HEIGHT + buttonGap;
        int openFolderY = deleteY + ROW_HEIGHT + buttonGap;

        // One button per visible row. Each captures its row slot, not a profile, so the click is
        // mapped through profileListScroll at click time.
        for (int i = 0; i < listRows; i++) {
            int row = i;
            Button rowButton = addRenderableWidget(Button.builder(Component.empty(), b -> selectProfileAtVisibleRow(row))
                    .pos(this.profileListX, this.profileListY + i * listRowHeight)
                    .size(this.profileListW, listRowHeight - 1)
                    .build());
            this.profileRowButtons.add(rowButton);
        }

        this.profileNameInput = addRenderableWidget(new EditBox(this.font, x, nameY, this.profilePanelWidth, ROW_HEIGHT,
                Component.translatable("punchy.tuning.ui.profile_name")));
        // Names longer than 64 characters cannot be typed into the box.
        this.profileNameInput.setMaxLength(64);

        // Save and Load split the width minus a 6-pixel gap: (170 - 6) / 2 = 82 each.
        int halfW = (this.profilePanelWidth - 6) / 2;
        this.profileSaveButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.save_profile"), b -> {
            String raw = this.profileNameInput.getValue();
            // A name that sanitizes to blank is replaced by config_profile, which is also written
            // back into the box so the user sees what was saved.
            String safe = ConfigProfileManager.sanitizeProfileName(raw);
            if (safe.isBlank()) {
                safe = "config_profile";
                this.profileNameInput.setValue(safe);
            }
            boolean ok = ConfigProfileManager.saveCurrentAs(safe, this.data);
            // Only a successful save marks the profile active and selects it.
            // refreshProfiles(false) keeps an in-range selection before selectProfileByName moves
            // it to the saved name.
            if (ok) {
                ConfigProfileManager.setActiveProfileName(safe);
                this.activeProfileName = safe;
                refreshProfiles(false);
                selectProfileByName(safe);
                updateProfileRowButtons();
            }
        }).pos(x, actionY).size(halfW, ROW_HEIGHT).build());

        this.profileLoadButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.load_profile"), b -> {
            String name = selectedProfileName();
            // Nothing happens when no row is selected or when load returns null.
            PunchyConfig.Data loaded = name == null ? null : ConfigProfileManager.load(name);
            if (loaded != null) {
                ConfigProfileManager.setActiveProfileName(name);
                this.activeProfileName = name;
                // Loaded values are copied into the existing data object, which the slider and
                // toggle lambdas already hold; rebuild then relabels every widget. Nothing reaches
                // the live config until saveAndClose.
                applyProfileDataIntoCurrent(loaded);
                rebuild();
            }
        }).pos(x + halfW + 6, actionY).size(this.profilePanelWidth - halfW - 6, ROW_HEIGHT).build());

        // Delete asks for confirmation first through openDeleteProfileConfirm.
        this.profileDeleteButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.delete_profile"), b -> openDeleteProfileConfirm())
                .pos(x, deleteY).size(this.profilePanelWidth, ROW_HEIGHT).build());

        int openFolderWidth = this.profilePanelWidth;
        int openFolderHeight = ROW_HEIGHT;
        int openFolderX = x;
        this.profileOpenFolderButton = addRenderableWidget(Button.builder(Component.translatable("punchy.tuning.ui.open_profiles_folder"), b -> openConfigProfilesFolder())
                .pos(openFolderX, openFolderY)
                .size(openFolderWidth, openFolderHeight)
                .build());

        int bottomButtonWidth = (this.profilePanelWidth - 6) / 2;
        // Reset restores defaults in data only. A rebuild is needed because toggle labels are set
        // when the buttons are built.
        addRenderableWidget(Button.builder(Component.translatable("punchy.config.reset"), button -> {
            resetAll();
            rebuild();
        }).pos(x, doneY)
                .size(bottomButtonWidth, ROW_HEIGHT)
                .build());
        // Done saves and returns to the parent screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .pos(x + bottomButtonWidth + 6, doneY)
                .size(this.profilePanelWidth - bottomButtonWidth - 6, ROW_HEIGHT)
                .build());
    }

    /**
     * Computes the outer frame 10 pixels around the layout and three column panels 4 pixels around
     * the sidebar, content column and profile panel, each clamped 4 pixels inside the screen.
     * Relies on profilePanelX having been set by initProfilesPanel.
     */
    private void updateMainPanelBounds(int layoutX, int menuTop, int layoutWidth, int menuBottom) {
        this.mainPanelLeft = Math.max(4, layoutX - 10);
        this.mainPanelRight = Math.min(this.width - 4, layoutX + layoutWidth + 10);
        this.mainPanelTop = Math.max(4, menuTop - 8);
        this.mainPanelBottom = Math.min(this.height - 4, menuBottom + 8);

        this.leftPanelLeft = Math.max(4, layoutX - 4);
        this.leftPanelTop = Math.max(4, menuTop);
        this.leftPanelRight = Math.min(this.width - 4, layoutX + SIDEBAR_WIDTH + 4);
        this.leftPanelBottom = Math.min(this.height - 4, menuBottom);

        int contentLeft = layoutX + SIDEBAR_WIDTH + SIDEBAR_GAP;
        this.centerPanelLeft = Math.max(4, contentLeft - 4);
        this.centerPanelTop = Math.max(4, menuTop);
        this.centerPanelRight = Math.min(this.width - 4, contentLeft + this.contentPanelWidth + 4);
        this.centerPanelBottom = Math.min(this.height - 4, menuBottom);

        this.rightPanelLeft = Math.max(4, this.profilePanelX - 4);
        this.rightPanelTop = Math.max(4, menuTop);
        this.rightPanelRight = Math.min(this.width - 4, this.profilePanelX + this.profilePanelWidth + 4);
        this.rightPanelBottom = Math.min(this.height - 4, menuBottom);
    }

    /**
     * Reloads the profile list and active name, drops an active name that is no longer listed,
     * clamps the scroll and picks a selection. With clampSelection the selection becomes the
     * active profile's index, or -1 with no active profile. Without it, only an out-of-range
     * selection is replaced, by the active profile or else index 0. The name box then shows the
     * selected name or is emptied.
     */
    private void refreshProfiles(boolean clampSelection) {
        this.profiles = ConfigProfileManager.listProfiles();
        this.activeProfileName = ConfigProfileManager.getActiveProfileName();
        if (this.activeProfileName != null && !this.profiles.contains(this.activeProfileName)) {
            this.activeProfileName = null;
            ConfigProfileManager.setActiveProfileName(null);
        }
        // The scroll limit is the number of profiles that do not fit, e.g. 9 profiles and 6 rows
        // allow a scroll of 3.
        int maxScroll = Math.max(0, this.profiles.size() - this.profileRowButtons.size());
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, maxScroll);
        if (this.profiles.isEmpty()) {
            this.selectedProfile = -1;
            if (this.profileNameInput != null) {
                this.profileNameInput.setValue("");
            }
            return;
        }
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size() || clampSelection) {
            if (this.activeProfileName != null) {
                this.selectedProfile = this.profiles.indexOf(this.activeProfileName);
            } else {
                this.selectedProfile = clampSelection ? -1 : 0;
            }
            this.selectedProfile = Mth.clamp(this.selectedProfile, -1, this.profiles.size() - 1);
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (this.profileNameInput != null) {
            this.profileNameInput.setValue(selected == null ? "" : selected);
        }
    }

    /**
     * Relabels the fixed row buttons for the current scroll. Rows past the end of the list stay
     * visible but inactive and blank, so the list keeps its size. The "> " prefix marks the active
     * profile, not the selected row.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < this.profileRowButtons.size(); i++) {
            Button rowButton = this.profileRowButtons.get(i);
            int index = this.profileListScroll + i;
            if (index < 0 || index >= this.profiles.size()) {
                rowButton.visible = true;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }

            String name = this.profiles.get(index);
            boolean selected = name != null && name.equals(this.activeProfileName);
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * Maps a clicked row slot to a profile index through the scroll offset. A click on an empty
     * slot is ignored.
     */
    private void selectProfileAtVisibleRow(int row) {
        int index = this.profileListScroll + row;
        if (index < 0 || index >= this.profiles.size()) {
            return;
        }

        this.selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && this.profileNameInput != null) {
            this.profileNameInput.setValue(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Scrolls just enough to bring the selection into view. With 6 rows, selection 8 and scroll 0,
     * the scroll becomes 8 - 6 + 1 = 3, so rows 3 to 8 show. The final clamp keeps the scroll
     * within the list.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (this.selectedProfile < 0) {
            return;
        }
        final int visible = this.profileRowButtons.size();
        if (this.selectedProfile < this.profileListScroll) {
            this.profileListScroll = this.selectedProfile;
        } else if (this.selectedProfile >= this.profileListScroll + visible) {
            this.profileListScroll = this.selectedProfile - visible + 1;
        }
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, Math.max(0, this.profiles.size() - visible));
    }

    /**
     * Returns null for the -1 "none" index or any index past the end of the list.
     */
    private String selectedProfileName() {
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size()) {
            return null;
        }
        return this.profiles.get(this.selectedProfile);
    }

    /**
     * Selects by exact name. An unknown or blank name leaves the selection unchanged.
     */
    private void selectProfileByName(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            return;
        }
        for (int i = 0; i < this.profiles.size(); i++) {
            if (profileName.equals(this.profiles.get(i))) {
                this.selectedProfile = i;
                ensureSelectedVisibleInProfileList();
                if (this.profileNameInput != null) {
                    this.profileNameInput.setValue(profileName);
                }
                return;
            }
        }
    }

    /**
     * The name is captured before the dialog opens, so the dialog deletes the profile that was
     * selected when Delete was pressed. The callback returns to this screen whether or not the
     * user confirms and whether or not the delete succeeds.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        Minecraft client = this.minecraft;
        if (name == null || client == null) {
            return;
        }
        client.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed && ConfigProfileManager.deleteProfile(name)) {
                // The deleted profile may have been the selected or active one, so the selection
                // is recomputed from scratch.
                refreshProfiles(true);
                updateProfileRowButtons();
            }
            client.setScreen(PunchyConfigScreen.this);
        }, Component.translatable("punchy.tuning.ui.confirm_delete_profile.title"),
                Component.translatable("punchy.tuning.ui.confirm_delete_profile.message", name),
                Component.translatable("punchy.tuning.ui.confirm_delete_profile.confirm"),
                Component.translatable("gui.cancel")));
    }

    /**
     * Uses half-open bounds: the right and bottom edges are outside, unlike isMouseInside.
     */
    private boolean isMouseOverProfileList(double x, double y) {
        return x >= this.profileListX
                && x < this.profileListX + this.profileListW
                && y >= this.profileListY
                && y < this.profileListY + this.profileListH;
    }

    /**
     * Copies each setting from a loaded profile into the working data, field by field. The
     * blacklist list and map are placed in new containers, and a null in the profile becomes an
     * empty one. Pack selection maps are not touched here; saveAndClose takes those from the live
     * config.
     */
    private void applyProfileDataIntoCurrent(PunchyConfig.Data source) {
        if (source == null) {
            return;
        }
        this.data.renderArmorArmsFP = source.renderArmorArmsFP;
        this.data.interactiveStuffCompat = source.interactiveStuffCompat;
        this.data.bettercombatCompat = source.bettercombatCompat;
        this.data.swordBlockingCompat = source.swordBlockingCompat;
        this.data.animationSpeed = source.animationSpeed;
        this.data.enableMod = source.enableMod;
        this.data.enableTuning = source.enableTuning;
        this.data.disableResourcePackModelParts = source.disableResourcePackModelParts;
        this.data.disableArmPhysics = source.disableArmPhysics;
        this.data.disableNativeItemPhysics = source.disableNativeItemPhysics;
        this.data.disableBoatMinecartRaftModels = source.disableBoatMinecartRaftModels;
        this.data.disablePistonModels = source.disablePistonModels;
        this.data.disableChestModels = source.disableChestModels;
        this.data.disableEnchantingTableModels = source.disableEnchantingTableModels;
        this.data.disableBoatFirstPersonAnimations = source.disableBoatFirstPersonAnimations;
        this.data.disableEnhancedFireArmEffects = source.disableEnhancedFireArmEffects;
        this.data.enableBlurGlowAtDark = source.enableBlurGlowAtDark;
        this.data.enableCrawlAnimation = source.enableCrawlAnimation;
        this.data.enableClimbAnimation = source.enableClimbAnimation;
        this.data.enableSwimAnimation = source.enableSwimAnimation;
        this.data.enableElytraFlightAnimation = source.enableElytraFlightAnimation;
        this.data.disableNewKeyframeMoves = source.disableNewKeyframeMoves;
        this.data.enableCustomWalk = source.enableCustomWalk;
        this.data.enableSprintArmSwing = source.enableSprintArmSwing;
        this.data.enableFallArmAnimation = source.enableFallArmAnimation;
        this.data.sprintArmSwingIntensity = source.sprintArmSwingIntensity;
        this.data.sprintArmSwingSpeed = source.sprintArmSwingSpeed;
        this.data.enableFreezeShake = source.enableFreezeShake;
        this.data.enableFreezeArmOverlay = source.enableFreezeArmOverlay;
        this.data.enableMud = source.enableMud;
        this.data.enableSweat = source.enableSweat;
        this.data.enableBurn = source.enableBurn;
        this.data.enableParticles = source.enableParticles;
        this.data.enableModelPartsGlow = source.enableModelPartsGlow;
        this.data.firstPersonModelHideEnabled = source.firstPersonModelHideEnabled;
        this.data.firstPersonModelHidePitch = source.firstPersonModelHidePitch;
        this.data.itemBlacklist = source.itemBlacklist == null ? new ArrayList<>() : new ArrayList<>(source.itemBlacklist);
        this.data.blacklistApplyDualHanded = source.blacklistApplyDualHanded == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(source.blacklistApplyDualHanded);
        // Applies the loaded speed to running animations immediately, as the speed slider does
        // while dragging.
        PunchyAnimationManager.setAnimationSpeed(this.data.animationSpeed);
    }

    /**
     * Creates the folder first so it can be opened even before any profile exists. Any exception,
     * or a platform without desktop support, leaves nothing opened and nothing reported.
     */
    private void openConfigProfilesFolder() {
        try {
            Path dir = ConfigProfileManager.profilesDirectoryPath();
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides and deactivates every widget on the screen so the modal takes input alone. Widgets
     * added after this call, such as the search box, stay visible.
     */
    private void suppressBaseWidgetsForBlacklistModal() {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.active = false;
                widget.visible = false;
            }
        }
    }

    /**
     * Adds a toggle and its reset button on one row, both registered for centre scrolling, and
     * returns the next row index. Reset writes resetValue through the setter and relabels the
     * toggle without a rebuild.
     */
    private int addToggleWithResetScrollable(int row, int startX, int startY, int optionWidth, String labelKey,
                                             BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
        int y = startY + rowOffset(row);
        Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
            setter.accept(resetValue);
            toggle.setMessage(toggleLabel(labelKey, resetValue));
        }).pos(startX + optionWidth + RESET_GAP, y)
                .size(RESET_WIDTH, ROW_HEIGHT)
                .build(), y);
        return row + 1;
    }

    private void handleAddBlacklist() {
        if (blacklistInput == null) {
            return;
        }
        String raw = blacklistInput.getValue();
        if (raw == null) {
            return;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.endsWith(":")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.indexOf(':') >= 0) {
            if (!isValidNamespacedBlacklistPattern(trimmed)) {
                return;
            }
        } else if (!isValidNamespace(trimmed)) {
            return;
        }
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        if (!data.itemBlacklist.contains(trimmed)) {
            data.itemBlacklist.add(trimmed);
        }
        data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);
        blacklistDraft = "";
        blacklistInput.setValue("");
        rebuild();
    }

    /**
     * Accepts non-blank strings made only of a to z, 0 to 9, underscore, hyphen and dot. Uppercase
     * letters, spaces and colons fail. toggleBlacklistNamespace uses it as a guard.
     */
    private static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_'
                    || c == '-'
                    || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts exactly one colon, with a valid non-empty namespace before it and a non-empty path
     * after it; the path may also use slash and the wildcards * and ?. For example,
     * minecraft:*_sword passes, while a:b:c and :stone fail.
     */
    private static boolean isValidNamespacedBlacklistPattern(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        int firstColon = value.indexOf(':');
        if (firstColon <= 0 || firstColon != value.lastIndexOf(':')) {
            return false;
        }
        String namespace = value.substring(0, firstColon);
        String path = value.substring(firstColon + 1);
        if (!isValidNamespace(namespace) || path.isBlank()) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_'
                    || c == '-'
                    || c == '.'
                    || c == '/'
                    || c == '*'
                    || c == '?';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the catalog on first use and filters it before the rebuild, so the modal's first
     * frame already has a list to draw. The item list and chip area both start at the top.
     */
    private void openBlacklistModal() {
        blacklistModalOpen = true;
        ensureBlacklistCatalog();
        refreshBlacklistFilteredEntries();
        blacklistModalScrollOffset = 0;
        blacklistNamespaceScrollOffset = 0;
        rebuild();
    }

    /**
     * The rebuild brings back the base widgets the modal had hidden.
     */
    private void closeBlacklistModal() {
        if (!blacklistModalOpen) {
            return;
        }
        blacklistModalOpen = false;
        rebuild();
    }

    /**
     * Adds the search box, the modal's only real widget; everything else in the modal is painted
     * and hit-tested by hand. Each edit stores the text, resets the list scroll and re-filters.
     */
    private void initBlacklistModalWidgets() {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        int searchX = blacklistModalLeft + 14;
        int searchWidth = Math.max(140, blacklistModalRight - 14 - searchX);
        int searchY = blacklistModalTop + 30;
        blacklistSearchInput = new EditBox(this.font, searchX, searchY, searchWidth, ROW_HEIGHT, Component.translatable("punchy.config.blacklist.search"));
        blacklistSearchInput.setValue(blacklistSearchDraft);
        blacklistSearchInput.setHint(Component.translatable("punchy.config.blacklist.search"));
        blacklistSearchInput.setResponder(value -> {
            blacklistSearchDraft = value == null ? "" : value;
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
        });
        addRenderableWidget(blacklistSearchInput);
    }

    /**
     * Builds the item catalog from the item registry on first call, skipping air and items without
     * a key. A non-empty catalog returns at once, so later calls cost nothing.
     */
    private void ensureBlacklistCatalog() {
        if (!blacklistCatalogEntries.isEmpty()) {
            return;
        }
        Set<String> namespaces = new LinkedHashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) {
                continue;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) {
                continue;
            }

            // If building the stack or reading its name throws, the entry keeps an empty stack and
            // its id as the name, so one item cannot stop the catalog from loading.
            ItemStack stack = ItemStack.EMPTY;
            String displayName = id.toString();
            try {
                stack = new ItemStack(item);
                String resolved = stack.getHoverName().getString();
                if (resolved != null && !resolved.isBlank()) {
                    displayName = resolved;
                }
            } catch (Throwable ignored) {
            }

            // Id and namespace are lowercased so the search and the namespace filter compare in a
            // single case.
            String key = id.toString().toLowerCase(Locale.ROOT);
            String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
            blacklistCatalogEntries.add(new BlacklistCatalogEntry(key, namespace, displayName, displayName.toLowerCase(Locale.ROOT), stack));
            namespaces.add(namespace);
        }

        // Sorts by name ignoring case, with the id breaking ties so items with equal names keep a
        // stable order.
        blacklistCatalogEntries.sort((left, right) -> {
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });

        // Namespaces were collected in registry order without duplicates. Each becomes a chip
        // labelled with its resolved mod name, and the chips are then sorted by that label.
        for (String namespace : namespaces) {
            blacklistModFilters.add(new BlacklistModFilter(namespace, resolveModDisplayName(namespace)));
        }
        blacklistModFilters.sort((left, right) -> left.displayName.compareToIgnoreCase(right.displayName));
    }

    /**
     * Rebuilds the filtered list from the catalog. Entries outside the selected namespace are
     * dropped, and a non-empty query must appear in the id or the lowercased display name.
     * Blacklisted entries sort before the rest, so enabling an item moves its row up on the next
     * refresh. The scroll is clamped with the limit from the last drawn frame.
     */
    private void refreshBlacklistFilteredEntries() {
        blacklistFilteredEntries.clear();
        String query = blacklistSearchDraft == null ? "" : blacklistSearchDraft.trim().toLowerCase(Locale.ROOT);
        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            if (!blacklistSelectedNamespace.isBlank() && !blacklistSelectedNamespace.equals(entry.namespace)) {
                continue;
            }
            // Example: the query sword keeps minecraft:diamond_sword through its id even when the
            // display name does not contain that word.
            if (!query.isEmpty() && !(entry.id.contains(query) || entry.searchName.contains(query))) {
                continue;
            }
            blacklistFilteredEntries.add(entry);
        }
        blacklistFilteredEntries.sort((left, right) -> {
            boolean leftEnabled = isBlacklistEnabled(left.id);
            boolean rightEnabled = isBlacklistEnabled(right.id);
            if (leftEnabled != rightEnabled) {
                return leftEnabled ? -1 : 1;
            }
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, Math.max(0, blacklistModalMaxScroll));
    }

    /**
     * Sizes the modal from the screen: width between 460 and 620, height between 202 and 302. For
     * an 854 by 480 screen the modal is 620 by 302 at (117, 89). The two 98-pixel footer buttons,
     * 8 pixels apart, are centred starting at x = 325 and sit 26 pixels above the bottom.
     */
    private void computeBlacklistModalLayout() {
        int modalWidth = Math.min(620, Math.max(460, this.width - 80));
        int modalHeight = Math.min(302, Math.max(202, this.height - 96));
        blacklistModalLeft = (this.width - modalWidth) / 2;
        blacklistModalTop = (this.height - modalHeight) / 2;
        blacklistModalRight = blacklistModalLeft + modalWidth;
        blacklistModalBottom = blacklistModalTop + modalHeight;

        blacklistListLeft = blacklistModalLeft + 14;
        blacklistListRight = blacklistModalRight - 14;
        blacklistCloseButtonLeft = blacklistModalRight - 28;
        blacklistCloseButtonTop = blacklistModalTop + 8;
        blacklistCloseButtonRight = blacklistCloseButtonLeft + 20;
        blacklistCloseButtonBottom = blacklistCloseButtonTop + 20;

        int footerButtonWidth = 98;
        int footerButtonHeight = 18;
        int footerGap = 8;
        int footerTotalWidth = footerButtonWidth * 2 + footerGap;
        int footerStartX = blacklistModalLeft + (modalWidth - footerTotalWidth) / 2;
        int footerY = blacklistModalBottom - 26;
        blacklistResetButtonLeft = footerStartX;
        blacklistResetButtonTop = footerY;
        blacklistResetButtonRight = footerStartX + footerButtonWidth;
        blacklistResetButtonBottom = footerY + footerButtonHeight;
        blacklistDoneButtonLeft = blacklistResetButtonRight + footerGap;
        blacklistDoneButtonTop = footerY;
        blacklistDoneButtonRight = blacklistDoneButtonLeft + footerButtonWidth;
        blacklistDoneButtonBottom = footerY + footerButtonHeight;
    }

    /**
     * Replaces null blacklist containers with empty ones so the mutators below can use them
     * directly.
     */
    private void ensureBlacklistDataStructures() {
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
    }

    /**
     * An id counts as blacklisted only when it is in itemBlacklist; an entry in the dual-handed
     * map alone does not count.
     */
    private boolean isBlacklistEnabled(String entry) {
        return entry != null && !entry.isBlank() && data.itemBlacklist != null && data.itemBlacklist.contains(entry);
    }

    /**
     * Removes every copy of the entry and inserts one at index 0, so the latest addition leads the
     * list and duplicates cannot build up.
     */
    private void moveBlacklistEntryToTop(String entry) {
        ensureBlacklistDataStructures();
        data.itemBlacklist.removeIf(existing -> entry.equals(existing));
        data.itemBlacklist.add(0, entry);
    }

    /**
     * Flips an item's blacklist state. Disabling removes it from both the list and the dual map.
     * Enabling puts it at the front, adds a false dual flag if none exists, and scrolls the modal
     * to the top, where enabled rows now sort.
     */
    private void toggleBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (isBlacklistEnabled(entry)) {
            data.itemBlacklist.removeIf(existing -> entry.equals(existing));
            data.blacklistApplyDualHanded.remove(entry);
        } else {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.putIfAbsent(entry, false);
            blacklistModalScrollOffset = 0;
        }
        refreshBlacklistFilteredEntries();
    }

    /**
     * Dual on an item that is not yet blacklisted both blacklists it and sets dual to true in one
     * click. For an item already on the list it only flips the flag; no refresh is needed because
     * sort order depends only on blacklist state.
     */
    private void toggleBlacklistDual(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (!isBlacklistEnabled(entry)) {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.put(entry, true);
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
            return;
        }
        // A missing or false value flips to true.
        boolean nextValue = !Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
        data.blacklistApplyDualHanded.put(entry, nextValue);
    }

    /**
     * Clicking the selected chip clears the filter, and clicking another chip selects it. Either
     * way the list returns to the top because the filtered rows change.
     */
    private void toggleBlacklistNamespace(String namespace) {
        if (!isValidNamespace(namespace)) {
            return;
        }
        if (namespace.equals(blacklistSelectedNamespace)) {
            blacklistSelectedNamespace = "";
        } else {
            blacklistSelectedNamespace = namespace;
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Gives minecraft a fixed name, then asks the platform service. A blank answer, or one that
     * only repeats the namespace ignoring case, falls back to humanizeNamespace.
     */
    private String resolveModDisplayName(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "";
        }
        if ("minecraft".equals(namespace)) {
            return "Minecraft";
        }
        String resolved = Services.PLATFORM.getModDisplayName(namespace);
        if (resolved == null || resolved.isBlank() || resolved.equalsIgnoreCase(namespace)) {
            return humanizeNamespace(namespace);
        }
        return resolved;
    }

    /**
     * Turns underscores and hyphens into spaces and capitalises each word's first letter, so
     * my_cool-mod becomes My Cool Mod. Other characters keep their case. A namespace made only of
     * separators is returned as given.
     */
    private static String humanizeNamespace(String namespace) {
        String normalized = namespace.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isBlank()) {
            return namespace;
        }
        StringBuilder out = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == ' ') {
                out.append(c);
                capitalize = true;
                continue;
            }
            if (capitalize) {
                out.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * False for an empty filter, so the bulk button reads Off when nothing is listed.
     */
    private boolean allFilteredEnabled() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every filtered entry is both blacklisted and dual-handed; false for an empty
     * filter.
     */
    private boolean allFilteredDual() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) {
                return false;
            }
            if (!isBlacklistDualHanded(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bulk enable walks the filtered entries from last to first and inserts each at the front, so
     * they end up at the head of the blacklist in display order: [a, b, c] yields a, b, c first.
     * Bulk disable removes each filtered entry and its dual flag. An empty filter changes nothing.
     */
    private void setFilteredEnableAll(boolean enable) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (enable) {
            for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
                BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
                moveBlacklistEntryToTop(entry.id);
                data.blacklistApplyDualHanded.putIfAbsent(entry.id, false);
            }
        } else {
            for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
                data.itemBlacklist.removeIf(existing -> entry.id.equals(existing));
                data.blacklistApplyDualHanded.remove(entry.id);
            }
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Sets the dual flag for every filtered entry and blacklists any not yet listed. Reverse order
     * keeps the newly added front entries in display order, as in setFilteredEnableAll. The flag
     * is written even where it already matches.
     */
    private void setFilteredDualAll(boolean dual) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();
        for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            if (!isBlacklistEnabled(entry.id)) {
                moveBlacklistEntryToTop(entry.id);
            }
            data.blacklistApplyDualHanded.put(entry.id, dual);
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Resets only the blacklist list and dual map to the defaults of a fresh Data. Other settings
     * and the open modal are left alone.
     */
    private void resetBlacklistOnly() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Inclusive on all four edges, so a point on a border shared by two hitboxes hits the one
     * tested first.
     */
    private boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Adds a full-width link button on the given row and returns the next row. The donate button
     * is remembered so renderStyledButtons paints it in the positive style.
     */
    private int addLinkButton(int row, int startX, int startY, int width, String labelKey, String url) {
        int y = startY + rowOffset(row);
        Button linkButton = addRenderableWidget(Button.builder(Component.translatable(labelKey), button -> openLink(url))
                .pos(startX, y)
                .size(width, ROW_HEIGHT)
                .build());
        if ("punchy.config.support.donate".equals(labelKey)) {
            this.supportDonateButton = linkButton;
        }
        return row + 1;
    }

    /**
     * Shows the link confirmation dialog first; the browser opens only after confirmation. The
     * callback returns to this screen either way.
     */
    private void openLink(String url) {
        if (url == null || url.isBlank() || this.minecraft == null) {
            return;
        }
        Minecraft client = this.minecraft;
        client.setScreen(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) {
                openUri(url);
            }
            client.setScreen(PunchyConfigScreen.this);
        }, url, true));
    }

    /**
     * Opens the URL in the system browser when the desktop supports browsing. A malformed URI or
     * any other failure is dropped silently.
     */
    private static void openUri(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            desktop.browse(new URI(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a toggle and its reset button on one row, registered for centre scrolling like the
     * other option rows, and returns the next row index.
     */
    private int addToggleWithReset(int row, int startX, int startY, int optionWidth, String labelKey,
                                   BooleanSupplier getter, Consumer<Boolean> setter, boolean resetValue) {
        int y = startY + rowOffset(row);
        Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
            setter.accept(resetValue);
            toggle.setMessage(toggleLabel(labelKey, resetValue));
        }).pos(startX + optionWidth + RESET_GAP, y)
                .size(RESET_WIDTH, ROW_HEIGHT)
                .build(), y);
        return row + 1;
    }

    /**
     * Same layout as addToggleWithReset, but it flips interactiveStuffCompat directly, resets it
     * to false and uses its own label helper.
     */
    private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int optionWidth) {
        int y = startY + rowOffset(row);
        Button toggle = Button.builder(interactiveStuffCompatLabel(this.data.interactiveStuffCompat), btn -> {
            this.data.interactiveStuffCompat = !this.data.interactiveStuffCompat;
            btn.setMessage(interactiveStuffCompatLabel(this.data.interactiveStuffCompat));
        }).pos(startX, y).size(optionWidth, ROW_HEIGHT).build();
        registerAnimationWidget(toggle, y);
        registerAnimationWidget(Button.builder(Component.translatable("punchy.config.reset.option"), button -> {
            this.data.interactiveStuffCompat = false;
            toggle.setMessage(interactiveStuffCompatLabel(false));
        }).pos(startX + optionWidth + RESET_GAP, y)
                .size(RESET_WIDTH, ROW_HEIGHT)
                .build(), y);
        return row + 1;
    }

    /**
     * Builds a toggle whose label shows the getter's value. Each click re-reads the getter, so the
     * button stays correct after a reset has changed the field. With a disable flag of false, the
     * getter gives true, the click passes false to the setter, and the setter stores disable =
     * true.
     */
    private Button createToggleButton(int x, int y, int width, String labelKey,
                                      BooleanSupplier getter, Consumer<Boolean> setter) {
        Button button = Button.builder(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
            boolean next = !getter.getAsBoolean();
            setter.accept(next);
            btn.setMessage(toggleLabel(labelKey, next));
        }).pos(x, y).size(width, ROW_HEIGHT).build();
        return button;
    }

    /**
     * Builds the label as option name, a colon and the on or off text, all from translation keys.
     */
    private Component toggleLabel(String labelKey, boolean value) {
        return Component.translatable(labelKey)
                .append(Component.literal(": "))
                .append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private Component interactiveStuffCompatLabel(boolean value) {
        return Component.translatable("punchy.config.option.interactive_stuff_compat")
                .append(Component.literal(": "))
                .append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private void saveAndClose() {
        saveAndClose(parent);
    }

    /**
     * Applies data to the live config and switches to the given screen. The order matters: tuning
     * forces enableMod on, pack selections are refreshed from the live config, the GUI scale is
     * restored, and only then is the config saved and the next screen opened.
     */
    private void saveAndClose(Screen next) {
        // Tuning requires the base mod to be enabled.
        if (data.enableTuning && !data.enableMod) {
            data.enableMod = true;
        }
        // A fresh read of the live config, used only for the three pack selection maps below.
        PunchyConfig.Data live = PunchyConfig.snapshot();
        // Hand/Mix workbench state can be edited while config screen is open.
        // Preserve those live selections so Config Save does not wipe them.
        data.animationPackSelections = live.animationPackSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.animationPackSelections);
        data.animationPackTypeSelections = live.animationPackTypeSelections == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.animationPackTypeSelections);
        data.mixSpecificForceOverride = live.mixSpecificForceOverride == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(live.mixSpecificForceOverride);
        // Restoring the scale before setScreen lets the next screen initialise at the user's own
        // scale.
        restoreGuiScaleOverride();
        PunchyConfig.applyAndSave(data);
        // Debug positioning follows tuning, which the step above has already tied to enableMod.
        PunchyDebug.setDebugPositionEnabled(data.enableTuning && data.enableMod);
        // The speed is read back from the config after the save rather than from data.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        if (this.minecraft != null) {
            this.minecraft.setScreen(next);
            restoreGuiScaleOverride();
        }
    }

    /**
     * Copies every setting from a fresh Data into the working data, with new containers for the
     * blacklist, and applies the default speed to running animations at once. Pack selection maps
     * are left alone. The caller must rebuild so the labels match.
     */
    private void resetAll() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.renderArmorArmsFP = defaults.renderArmorArmsFP;
        data.interactiveStuffCompat = defaults.interactiveStuffCompat;
        data.bettercombatCompat = defaults.bettercombatCompat;
        data.swordBlockingCompat = defaults.swordBlockingCompat;
        data.animationSpeed = defaults.animationSpeed;
        data.enableMod = defaults.enableMod;
        data.enableTuning = defaults.enableTuning;
        data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
        data.disableArmPhysics = defaults.disableArmPhysics;
        data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
        data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
        data.disablePistonModels = defaults.disablePistonModels;
        data.disableChestModels = defaults.disableChestModels;
        data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
        data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
        data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
        data.enableBlurGlowAtDark = defaults.enableBlurGlowAtDark;
        data.enableCrawlAnimation = defaults.enableCrawlAnimation;
        data.enableClimbAnimation = defaults.enableClimbAnimation;
        data.enableSwimAnimation = defaults.enableSwimAnimation;
        data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
        data.disableNewKeyframeMoves = defaults.disableNewKeyframeMoves;
        data.enableCustomWalk = defaults.enableCustomWalk;
        data.enableSprintArmSwing = defaults.enableSprintArmSwing;
        data.enableFallArmAnimation = defaults.enableFallArmAnimation;
        data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
        data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
        data.enableFreezeShake = defaults.enableFreezeShake;
        data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
        data.enableMud = defaults.enableMud;
        data.enableSweat = defaults.enableSweat;
        data.enableBurn = defaults.enableBurn;
        data.enableParticles = defaults.enableParticles;
        data.enableModelPartsGlow = defaults.enableModelPartsGlow;
        data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
        data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
    }

    /**
     * Every close path, including Escape with no modal open, saves before leaving.
     */
    @Override
    public void onClose() {
        saveAndClose();
    }

    /**
     * Fills the backdrop and panels, then the widgets. With the modal open, widgets draw normally,
     * the modal is painted over them, and the search box is drawn again so the modal fill does not
     * cover it. Otherwise each visible button and styled slider is drawn by the base pass with a
     * blank label, the labels are put back, and the custom painters draw frames and text on top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, this.width, this.height, 0xAA000000);
        if (this.blacklistModalOpen) {
            drawConfigPanels(graphics);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            drawBlacklistModalOverlay(graphics, mouseX, mouseY);
            if (this.blacklistSearchInput != null && this.blacklistSearchInput.visible) {
                this.blacklistSearchInput.extractRenderState(graphics, mouseX, mouseY, delta);
            }
            return;
        }
        drawConfigPanels(graphics);
        // Labels are saved and blanked so the base pass draws no text under the styled painting.
        // The original messages are restored right after, so handlers and later frames see the
        // real labels.
        List<Button> styledButtons = new ArrayList<>();
        List<Component> originalMessages = new ArrayList<>();
        List<StyledConfigSlider> styledSliders = new ArrayList<>();
        List<Component> originalSliderMessages = new ArrayList<>();
        for (GuiEventListener child : children()) {
            if (child instanceof Button button && button.visible) {
                styledButtons.add(button);
                originalMessages.add(button.getMessage());
                button.setMessage(Component.empty());
            } else if (child instanceof StyledConfigSlider slider && slider.visible) {
                styledSliders.add(slider);
                originalSliderMessages.add(slider.getMessage());
                slider.setMessage(Component.empty());
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).setMessage(originalMessages.get(i));
        }
        for (int i = 0; i < styledSliders.size(); i++) {
            styledSliders.get(i).setMessage(originalSliderMessages.get(i));
        }
        renderStyledSliders(graphics, mouseX, mouseY);
        renderStyledButtons(graphics, mouseX, mouseY);
        drawProfileListPanel(graphics);
        if (blacklistHelpLines != null && !blacklistHelpLines.isEmpty()) {
            int lineHeight = (int) Math.ceil(this.font.lineHeight * 1.0f);
            for (int i = 0; i < blacklistHelpLines.size(); i++) {
                FormattedCharSequence line = blacklistHelpLines.get(i);
                int textX = blacklistHelpX;
                int textY = blacklistHelpY + i * lineHeight;
                graphics.text(this.font, line, textX, textY, 0xFFFFFFFF, false);
            }
        }
        if (tab == Tab.BLACKLIST && blacklistViewportHeight > 0 && !blacklistEntryButtons.isEmpty()) {
            int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 4;
                int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
                int barTop = blacklistListStartY;
                int barBottom = blacklistListStartY + blacklistViewportHeight;
                graphics.fill(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
                int trackHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(8, Math.round(trackHeight * ((float) blacklistViewportHeight / totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) blacklistScrollOffset / maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                graphics.fill(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
            }
        }
        // The centre scrollbar sits 3 pixels inside the centre panel's right edge. Thumb length is
        // the visible share of the track with an 8-pixel minimum: a 228-pixel view of 462 pixels
        // of rows gives about 113. The thumb offset scales scroll over limit onto the remaining
        // track.
        if (animationViewportHeight > 0 && animationRowCount > 0) {
            int totalHeight = animationRowCount * animationEntryHeight - ROW_SPACING;
            int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 4;
                int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
                int barTop = animationListStartY;
                int barBottom = animationListStartY + animationViewportHeight;
                graphics.fill(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
                int trackHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(8, Math.round(trackHeight * ((float) animationViewportHeight / totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) animationScrollOffset / maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                graphics.fill(barX, thumbTop, barX + barWidth, thumbBottom, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Paints each visible styled slider over the frame the base pass drew for it.
     */
    private void renderStyledSliders(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof StyledConfigSlider slider && slider.visible) {
                slider.drawStyled(graphics, mouseX, mouseY);
            }
        }
    }

    /**
     * Fills the outer frame and its 1-pixel border, then the three column panels with their own
     * fill and border.
     */
    private void drawConfigPanels(GuiGraphicsExtractor graphics) {
        int panelFill = 0xF010151A;
        int panelBorder = 0xFF4E5C69;
        graphics.fill(this.mainPanelLeft, this.mainPanelTop, this.mainPanelRight, this.mainPanelBottom, panelFill);
        graphics.fill(this.mainPanelLeft, this.mainPanelTop, this.mainPanelRight, this.mainPanelTop + 1, panelBorder);
        graphics.fill(this.mainPanelLeft, this.mainPanelBottom - 1, this.mainPanelRight, this.mainPanelBottom, panelBorder);
        graphics.fill(this.mainPanelLeft, this.mainPanelTop, this.mainPanelLeft + 1, this.mainPanelBottom, panelBorder);
        graphics.fill(this.mainPanelRight - 1, this.mainPanelTop, this.mainPanelRight, this.mainPanelBottom, panelBorder);

        int sectionFill = 0x3323303A;
        int sectionBorder = 0x553E4A55;
        drawSectionPanel(graphics, this.leftPanelLeft, this.leftPanelTop, this.leftPanelRight, this.leftPanelBottom, sectionFill, sectionBorder);
        drawSectionPanel(graphics, this.centerPanelLeft, this.centerPanelTop, this.centerPanelRight, this.centerPanelBottom, sectionFill, sectionBorder);
        drawSectionPanel(graphics, this.rightPanelLeft, this.rightPanelTop, this.rightPanelRight, this.rightPanelBottom, sectionFill, sectionBorder);
    }

    /**
     * Fills the rectangle, then draws a 1-pixel border along each edge inside it.
     */
    private void drawSectionPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int fill, int border) {
        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
    }

    /**
     * Shades the profile list area behind the row buttons; skipped until the panel has a size.
     */
    private void drawProfileListPanel(GuiGraphicsExtractor graphics) {
        if (this.profileListW <= 0 || this.profileListH <= 0) {
            return;
        }
        int x0 = this.profileListX;
        int y0 = this.profileListY;
        int x1 = this.profileListX + this.profileListW;
        int y1 = this.profileListY + this.profileListH;
        graphics.fill(x0, y0, x1, y1, 0x440C1117);
    }

    /**
     * Only the profile delete button is painted in the destructive style and only the donate
     * button in the positive style.
     */
    private void renderStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (!(child instanceof Button button) || !button.visible) {
                continue;
            }
            boolean destructive = button == this.profileDeleteButton;
            boolean positive = button == this.supportDonateButton;
            drawStyledButton(graphics, button, mouseX, mouseY, destructive, positive);
        }
    }

    /**
     * Picks colours by precedence: an inactive button gets the inactive style, then positive,
     * destructive, hovered and default follow in that order. The label is centred using an 8-pixel
     * text height and may be shortened or scrolled by resolveScrollableButtonLabel.
     */
    private void drawStyledButton(GuiGraphicsExtractor graphics, Button button, int mouseX, int mouseY, boolean destructive, boolean positive) {
        int left = button.getX();
        int top = button.getY();
        int right = left + button.getWidth();
        int bottom = top + button.getHeight();
        boolean hovered = isMouseInside(mouseX, mouseY, left, top, right, bottom);
        boolean active = button.active;
        int fill;
        int border;
        int textColor;

        if (!active) {
            fill = 0xFF1E252C;
            border = 0xFF3E4A55;
            textColor = 0xFF7E8D9B;
        } else if (positive) {
            fill = hovered ? 0xFF2E8E43 : 0xFF226C33;
            border = 0xFF7DD191;
            textColor = 0xFFFFFFFF;
        } else if (destructive) {
            fill = hovered ? 0xFF8E2E2E : 0xFF6C2222;
            border = 0xFFD17D7D;
            textColor = 0xFFFFFFFF;
        } else if (hovered) {
            fill = 0xFF3A4652;
            border = 0xFF8DC6FF;
            textColor = 0xFFFFFFFF;
        } else {
            fill = 0xFF2F3A45;
            border = 0xFF8EA1B2;
            textColor = 0xFFFFFFFF;
        }

        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);

        String label = button.getMessage() == null ? "" : button.getMessage().getString();
        // Leaves 6 pixels of padding on each side, with at least 8 pixels for text.
        int maxTextWidth = Math.max(8, button.getWidth() - 12);
        String renderLabel = resolveScrollableButtonLabel(label, maxTextWidth, hovered);
        int textX = left + (button.getWidth() - this.font.width(renderLabel)) / 2;
        int textY = top + (button.getHeight() - 8) / 2;
        graphics.text(this.font, renderLabel, textX, textY, textColor);
    }

    /**
     * Returns the label unchanged when it fits. Otherwise an unhovered button shows it cut short
     * with "...", while a hovered one shows a marquee: the label plus three spaces is rotated one
     * character every 150 ms and cut to width. A 7-character label gives a 10-character cycle that
     * repeats every 1.5 seconds.
     */
    private String resolveScrollableButtonLabel(String label, int maxTextWidth, boolean hovered) {
        if (label == null || label.isEmpty()) {
            return "";
        }
        if (this.font.width(label) <= maxTextWidth) {
            return label;
        }
        if (!hovered) {
            if (maxTextWidth > this.font.width("...")) {
                return this.font.plainSubstrByWidth(label, maxTextWidth - this.font.width("...")) + "...";
            }
            return this.font.plainSubstrByWidth(label, maxTextWidth);
        }

        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.font.plainSubstrByWidth(label, maxTextWidth);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.font.plainSubstrByWidth(shifted, maxTextWidth);
        // A window that happens to be all spaces falls back to the label's start so the hovered
        // button does not go blank.
        if (visible.isBlank()) {
            visible = this.font.plainSubstrByWidth(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * Without the modal, a left click on a scrollbar starts dragging it and other clicks go to the
     * widgets. With the modal, clicks other than left are swallowed. Left clicks are tried on the
     * scrollbars, the search box, the painted footer buttons, chips, enable buttons and dual
     * buttons in turn. Any other click inside the modal is absorbed, and a click outside it falls
     * through to base handling.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (!this.blacklistModalOpen) {
            if (button == 0) {
                if (isMouseOverBlacklistScrollbar(mouseX, mouseY)) {
                    draggingBlacklistScrollbar = true;
                    updateBlacklistScrollFromMouse(mouseY);
                    return true;
                }
                if (isMouseOverAnimationScrollbar(mouseX, mouseY)) {
                    draggingAnimationScrollbar = true;
                    updateAnimationScrollFromMouse(mouseY);
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }
        if (button != 0) {
            return true;
        }
        if (isMouseOverBlacklistModalScrollbar(mouseX, mouseY)) {
            draggingBlacklistModalScrollbar = true;
            updateBlacklistModalScrollFromMouse(mouseY);
            return true;
        }
        if (isMouseOverBlacklistNamespaceScrollbar(mouseX, mouseY)) {
            draggingBlacklistNamespaceScrollbar = true;
            updateBlacklistNamespaceScrollFromMouse(mouseY);
            return true;
        }
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom)) {
            resetBlacklistOnly();
            return true;
        }
        if (isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom)) {
            closeBlacklistModal();
            return true;
        }
        // Hitboxes come from the last drawn frame, so a click acts on the chips and rows the user
        // saw.
        for (BlacklistHitbox hitbox : blacklistNamespaceHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                toggleBlacklistNamespace(hitbox.key);
                return true;
            }
        }
        for (BlacklistHitbox hitbox : blacklistEnableHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                // The bulk button acts on the whole filtered list: when all entries are already
                // on, the click turns them all off, otherwise it turns them all on.
                if (BLACKLIST_BULK_ENABLE_KEY.equals(hitbox.key)) {
                    setFilteredEnableAll(!allFilteredEnabled());
                } else {
                    toggleBlacklistEnabled(hitbox.key);
                }
                return true;
            }
        }
        for (BlacklistHitbox hitbox : blacklistDualHitboxes) {
            if (isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                if (BLACKLIST_BULK_DUAL_KEY.equals(hitbox.key)) {
                    setFilteredDualAll(!allFilteredDual());
                } else {
                    toggleBlacklistDual(hitbox.key);
                }
                return true;
            }
        }
        if (isMouseInside(mouseX, mouseY, blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Modal scrollbar drags are honoured whenever their flag is set; drags of the base scrollbars
     * only while the modal is closed.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseY = event.y();
        int button = event.button();
        if (button == 0) {
            if (draggingBlacklistModalScrollbar) {
                updateBlacklistModalScrollFromMouse(mouseY);
                return true;
            }
            if (draggingBlacklistNamespaceScrollbar) {
                updateBlacklistNamespaceScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingBlacklistScrollbar) {
                updateBlacklistScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingAnimationScrollbar) {
                updateAnimationScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Any left release ends every drag, whichever scrollbar started it.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        if (button == 0) {
            draggingBlacklistModalScrollbar = false;
            draggingBlacklistNamespaceScrollbar = false;
            draggingBlacklistScrollbar = false;
            draggingAnimationScrollbar = false;
        }
        return super.mouseReleased(event);
    }

    /**
     * The first handler whose area contains the pointer consumes the wheel: the profile list, then
     * the chip area, the modal list, the other list handlers, and finally base handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollDeltaX, double scrollDeltaY) {
        // Scroll the profile list one row per wheel step.
        if (!this.blacklistModalOpen && isMouseOverProfileList(mouseX, mouseY)) {
            int maxScroll = Math.max(0, this.profiles.size() - this.profileRowButtons.size());
            if (maxScroll > 0) {
                // Wheel up (positive delta) reveals earlier profiles; the clamp stops at the last
                // scroll position that still fills every row.
                this.profileListScroll = Mth.clamp(this.profileListScroll - (int) Math.signum(scrollDeltaY), 0, maxScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        if (handleBlacklistNamespaceScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistModalScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleAnimationScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollDeltaX, scrollDeltaY);
    }

    /**
     * Scrolls the modal list by 22 pixels, one row, per wheel unit while the pointer is over it
     * and there is something to scroll.
     */
    private boolean handleBlacklistModalScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistModalMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistListLeft, blacklistListTop, blacklistListRight, blacklistListBottom)) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * (BLACKLIST_MODAL_ROW_HEIGHT));
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset - deltaPixels, 0, blacklistModalMaxScroll);
        return true;
    }

    /**
     * Scrolls the chip area by 20 pixels per wheel unit, which is one 16-pixel chip row plus its
     * 4-pixel gap.
     */
    private boolean handleBlacklistNamespaceScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistNamespaceAreaLeft, blacklistNamespaceAreaTop, blacklistNamespaceAreaRight, blacklistNamespaceAreaBottom)) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * 20.0);
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset - deltaPixels, 0, blacklistNamespaceMaxScroll);
        return true;
    }

    /**
     * Hit area is the 4-pixel strip at the right edge of the modal list, present only when the
     * list can scroll.
     */
    private boolean isMouseOverBlacklistModalScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistModalMaxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = blacklistListRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistListTop, barX + barWidth, blacklistListBottom);
    }

    private boolean isMouseOverBlacklistNamespaceScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = blacklistNamespaceAreaRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistNamespaceAreaTop, barX + barWidth, blacklistNamespaceAreaBottom);
    }

    /**
     * Maps the pointer linearly along the track to a scroll offset, so the top edge gives 0 and
     * the bottom edge gives the limit. Example: a 132-pixel track, a limit of 88 and a pointer 66
     * pixels down give 44. Positions outside the track clamp to the ends.
     */
    private void updateBlacklistModalScrollFromMouse(double mouseY) {
        if (blacklistModalMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistListTop;
        int barBottom = blacklistListBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistModalScrollOffset = clamp((int) Math.round(ratio * blacklistModalMaxScroll), 0, blacklistModalMaxScroll);
    }

    /**
     * Same linear track-to-offset mapping as the modal list scrollbar, applied to the chip area.
     */
    private void updateBlacklistNamespaceScrollFromMouse(double mouseY) {
        if (blacklistNamespaceMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistNamespaceAreaTop;
        int barBottom = blacklistNamespaceAreaBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistNamespaceScrollOffset = clamp((int) Math.round(ratio * blacklistNamespaceMaxScroll), 0, blacklistNamespaceMaxScroll);
    }

    /**
     * Runs the chip flow layout without drawing to find its total height. Chips are at least 50
     * pixels wide (text plus 18), wrap to a new row when they would pass the right edge, and rows
     * are 20 pixels apart. Three rows give 2 * 20 + 16 = 56 pixels.
     */
    private int computeBlacklistChipTotalHeight(int chipLeft, int chipContentRight, int chipHeight, int chipGap) {
        int chipLayoutX = chipLeft;
        int chipLayoutY = 0;
        int chipTotalHeight = chipHeight;
        for (BlacklistModFilter filter : blacklistModFilters) {
            int chipWidth = Math.max(50, this.font.width(filter.displayName) + 18);
            if (chipLayoutX + chipWidth > chipContentRight) {
                chipLayoutX = chipLeft;
                chipLayoutY += chipHeight + chipGap;
            }
            chipTotalHeight = Math.max(chipTotalHeight, chipLayoutY + chipHeight);
            chipLayoutX += chipWidth + chipGap;
        }
        return chipTotalHeight;
    }

    /**
     * Paints the whole modal and, while doing so, recomputes everything the input handlers rely
     * on: chip and row hitboxes, list bounds and both scroll limits. Hitboxes are cleared first,
     * so only what this frame paints can be clicked.
     */
    private void drawBlacklistModalOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();

        graphics.fill(blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom, 0xF010151A);
        int border = 0xFF4E5C69;
        graphics.fill(blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalTop + 1, border);
        graphics.fill(blacklistModalLeft, blacklistModalBottom - 1, blacklistModalRight, blacklistModalBottom, border);
        graphics.fill(blacklistModalLeft, blacklistModalTop, blacklistModalLeft + 1, blacklistModalBottom, border);
        graphics.fill(blacklistModalRight - 1, blacklistModalTop, blacklistModalRight, blacklistModalBottom, border);

        Component titleLabel = Component.translatable("punchy.config.blacklist.modal_title");
        String titleText = titleLabel.getString();
        // A result that is blank or equal to the key is treated as a missing translation and
        // replaced by a literal; the labels below follow the same rule.
        if (titleText == null || titleText.isBlank() || titleText.equals("punchy.config.blacklist.modal_title")) {
            titleText = "Item Blacklist";
        }
        graphics.text(this.font, titleText, blacklistModalLeft + 14, blacklistModalTop + 12, 0xFFFFFFFF);

        int namespaceTitleY = blacklistModalTop + 58;
        String globalLabel = I18n.get("punchy.config.blacklist.global");
        if (globalLabel == null || globalLabel.isBlank() || globalLabel.equals("punchy.config.blacklist.global")) {
            globalLabel = "Filtrar por mod";
        }
        graphics.text(this.font, globalLabel, blacklistModalLeft + 14, namespaceTitleY, 0xFFB6C3CF);

        int chipLeft = blacklistModalLeft + 14;
        int chipRight = blacklistModalRight - 18;
        int chipHeight = 16;
        int chipGap = 4;
        int chipViewportTop = namespaceTitleY + 12;
        // The viewport shows two chip rows: 16 + 4 + 16 = 36 pixels.
        int chipViewportHeight = (chipHeight * 2) + (chipGap * (1));
        int chipViewportBottom = chipViewportTop + chipViewportHeight;
        int chipBarWidth = 4;

        int chipContentRight = chipRight;
        int chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
        // When the chips overflow, the layout is redone 6 pixels narrower to leave room for the
        // scrollbar and the limit recomputed, since narrower rows can wrap into more rows.
        blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        if (blacklistNamespaceMaxScroll > 0) {
            chipContentRight = chipRight - chipBarWidth - 2;
            chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
            blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        }
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset, 0, blacklistNamespaceMaxScroll);

        blacklistNamespaceAreaLeft = chipLeft;
        blacklistNamespaceAreaRight = chipRight;
        blacklistNamespaceAreaTop = chipViewportTop;
        blacklistNamespaceAreaBottom = chipViewportBottom;
        graphics.fill(chipLeft, chipViewportTop, chipRight, chipViewportBottom, 0x2A0F151C);
        graphics.fill(chipLeft, chipViewportTop, chipRight, chipViewportTop + 1, 0x553E4A55);
        graphics.fill(chipLeft, chipViewportBottom - 1, chipRight, chipViewportBottom, 0x553E4A55);

        int chipX = chipLeft;
        int chipY = 0;
        int chipRow = 0;
        int chipRowHeight = chipHeight + chipGap;
        // Scroll is in pixels; dividing by the 20-pixel row pitch gives the first row to paint,
        // and only BLACKLIST_MODAL_FILTER_ROWS rows from there are drawn. At an offset of 20, rows
        // 1 and 2 show.
        int firstVisibleChipRow = Math.max(0, blacklistNamespaceScrollOffset / Math.max(1, chipRowHeight));
        int lastVisibleChipRowExclusive = firstVisibleChipRow + BLACKLIST_MODAL_FILTER_ROWS;

        for (BlacklistModFilter filter : blacklistModFilters) {
            String label = filter.displayName;
            int chipWidth = Math.max(50, this.font.width(label) + 18);
            if (chipX + chipWidth > chipContentRight) {
                chipX = chipLeft;
                chipY += chipHeight + chipGap;
                chipRow++;
            }
            // Skipped chips still advance x, so wrapping matches computeBlacklistChipTotalHeight
            // exactly.
            if (chipRow < firstVisibleChipRow || chipRow >= lastVisibleChipRowExclusive) {
                chipX += chipWidth + chipGap;
                continue;
            }
            int drawTop = chipViewportTop + chipY - blacklistNamespaceScrollOffset;
            int drawBottom = drawTop + chipHeight;
            if (drawBottom <= chipViewportTop || drawTop >= chipViewportBottom) {
                chipX += chipWidth + chipGap;
                continue;
            }
            boolean selected = filter.namespace.equals(blacklistSelectedNamespace);
            int chipFill = selected ? 0xFF2C5D90 : 0xFF23303A;
            int chipBorder = selected ? 0xFF8DC6FF : 0xFF6A7C8D;
            graphics.fill(chipX, drawTop, chipX + chipWidth, drawBottom, chipFill);
            graphics.fill(chipX, drawTop, chipX + chipWidth, drawTop + 1, chipBorder);
            graphics.fill(chipX, drawBottom - 1, chipX + chipWidth, drawBottom, chipBorder);
            graphics.fill(chipX, drawTop, chipX + 1, drawBottom, chipBorder);
            graphics.fill(chipX + chipWidth - 1, drawTop, chipX + chipWidth, drawBottom, chipBorder);
            graphics.text(this.font, label, chipX + 8, drawTop + 4, 0xFFFFFFFF);
            // The hitbox is clipped to the viewport so a partly hidden chip cannot be clicked
            // outside the chip strip.
            int clippedTop = Math.max(drawTop, chipViewportTop);
            int clippedBottom = Math.min(drawBottom, chipViewportBottom);
            if (clippedBottom > clippedTop) {
                blacklistNamespaceHitboxes.add(new BlacklistHitbox(chipX, clippedTop, chipX + chipWidth, clippedBottom, filter.namespace));
            }
            chipX += chipWidth + chipGap;
        }

        if (blacklistNamespaceMaxScroll > 0) {
            int barX = chipRight - chipBarWidth;
            int trackHeight = Math.max(1, chipViewportBottom - chipViewportTop);
            int thumbHeight = Math.max(10, Math.round(trackHeight * ((float) chipViewportHeight / chipTotalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistNamespaceMaxScroll == 0 ? 0 : Math.round(thumbMax * ((float) blacklistNamespaceScrollOffset / blacklistNamespaceMaxScroll));
            graphics.fill(barX, chipViewportTop, barX + chipBarWidth, chipViewportBottom, 0xAA000000);
            graphics.fill(barX, chipViewportTop + thumbOffset, barX + chipBarWidth, Math.min(chipViewportBottom, chipViewportTop + thumbOffset + thumbHeight), 0xFFFFFFFF);
        }

        blacklistListLeft = blacklistModalLeft + 14;
        blacklistListRight = blacklistModalRight - 14;
        // The list runs from 10 pixels below the chips to 8 pixels above the footer, with a
        // one-row minimum.
        blacklistListTop = chipViewportBottom + 10;
        blacklistListBottom = blacklistResetButtonTop - 8;
        if (blacklistListBottom <= blacklistListTop) {
            blacklistListBottom = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT;
        }
        int rawViewportHeight = blacklistListBottom - blacklistListTop;
        // The viewport is trimmed to whole 22-pixel rows, so 152 pixels become 6 rows or 132, and
        // the bottom edge moves up to match.
        int viewportRows = Math.max(1, rawViewportHeight / BLACKLIST_MODAL_ROW_HEIGHT);
        int viewportHeight = viewportRows * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistListBottom = blacklistListTop + viewportHeight;

        // One extra row at the top holds the bulk actions, which scroll with the items. With 40
        // filtered items the content is 41 * 22 = 902 pixels, and a 132-pixel viewport gives a
        // limit of 770.
        int totalHeight = (blacklistFilteredEntries.size() + 1) * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistModalMaxScroll = Math.max(0, totalHeight - viewportHeight);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, blacklistModalMaxScroll);

        graphics.fill(blacklistListLeft, blacklistListTop, blacklistListRight, blacklistListBottom, 0x440C1117);
        graphics.fill(blacklistListLeft, blacklistListTop, blacklistListRight, blacklistListTop + 1, 0x553E4A55);
        graphics.fill(blacklistListLeft, blacklistListBottom - 1, blacklistListRight, blacklistListBottom, 0x553E4A55);

        int actionEnableWidth = 66;
        int actionDualWidth = 66;
        int actionGap = 6;
        // Enable and Dual buttons are right-aligned 6 pixels inside the list, each 66 pixels wide
        // with 6 pixels between them.
        int contentRight = blacklistListRight - 6;
        int dualLeft = contentRight - actionDualWidth;
        int enableLeft = dualLeft - actionGap - actionEnableWidth;
        boolean bulkEnableOn = allFilteredEnabled();
        boolean bulkDualOn = allFilteredDual();

        // The bulk row is painted only while some part of it lies inside the viewport, and its
        // buttons show as disabled when the filter is empty.
        int bulkTop = blacklistListTop - blacklistModalScrollOffset;
        int bulkBottom = bulkTop + BLACKLIST_MODAL_ROW_HEIGHT;
        if (bulkBottom > blacklistListTop && bulkTop < blacklistListBottom) {
            graphics.fill(blacklistListLeft + 1, bulkTop, blacklistListRight - 1, bulkBottom, 0x33344A5F);
            String bulkLabel = I18n.get("punchy.config.blacklist.bulk");
            if (bulkLabel == null || bulkLabel.isBlank() || bulkLabel.equals("punchy.config.blacklist.bulk")) {
                bulkLabel = "Acoes em massa (filtro atual)";
            }
            graphics.text(this.font, bulkLabel, blacklistListLeft + 8, bulkTop + 7, 0xFFFFFFFF);
            drawBlacklistActionButton(graphics, enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2,
                    isMouseInside(mouseX, mouseY, enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2), bulkEnableOn, blacklistFilteredEntries.isEmpty(),
                    blacklistEnableLabel(bulkEnableOn));
            blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2, BLACKLIST_BULK_ENABLE_KEY));
            drawBlacklistActionButton(graphics, dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2,
                    isMouseInside(mouseX, mouseY, dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2), bulkDualOn, blacklistFilteredEntries.isEmpty(),
                    blacklistDualShortLabel(bulkDualOn));
            blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2, BLACKLIST_BULK_DUAL_KEY));
        }

        for (int i = 0; i < blacklistFilteredEntries.size(); i++) {
            // Item rows start one row down, below the bulk row. Rows wholly outside the viewport
            // are skipped and get no hitboxes.
            int rowTop = blacklistListTop + (i + 1) * BLACKLIST_MODAL_ROW_HEIGHT - blacklistModalScrollOffset;
            int rowBottom = rowTop + BLACKLIST_MODAL_ROW_HEIGHT;
            if (rowBottom <= blacklistListTop || rowTop >= blacklistListBottom) {
                continue;
            }
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            boolean enabled = isBlacklistEnabled(entry.id);
            boolean dual = isBlacklistDualHanded(entry.id);
            // Rows alternate between two shades by filtered index, and a bar along the left edge
            // marks blacklisted items.
            int rowFill = (i & 1) == 0 ? 0x2A1D2730 : 0x1A1D2730;
            graphics.fill(blacklistListLeft + 1, rowTop, blacklistListRight - 1, rowBottom, rowFill);
            if (enabled) {
                graphics.fill(blacklistListLeft + 1, rowTop, blacklistListLeft + 3, rowBottom, 0xFF6BC98A);
            }

            int iconY = rowTop + Math.max(0, 3);
            graphics.item(entry.icon, blacklistListLeft + 5, iconY);
            int textX = blacklistListLeft + 25;
            graphics.text(this.font, entry.displayName, textX, rowTop + 3, 0xFFFFFFFF);
            graphics.text(this.font, entry.id, textX, rowTop + 12, 0xFF8EA1B2);

            drawBlacklistActionButton(graphics, enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2,
                    isMouseInside(mouseX, mouseY, enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2), enabled, false,
                    blacklistEnableLabel(enabled));
            blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2, entry.id));

            drawBlacklistActionButton(graphics, dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2,
                    isMouseInside(mouseX, mouseY, dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2), dual, false,
                    blacklistDualShortLabel(dual));
            blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2, entry.id));
        }

        if (blacklistModalMaxScroll > 0) {
            int barWidth = 4;
            int barX = blacklistListRight - barWidth;
            int barTop = blacklistListTop;
            int barBottom = blacklistListBottom;
            int trackHeight = Math.max(1, barBottom - barTop);
            int thumbHeight = Math.max(10, Math.round(trackHeight * ((float) viewportHeight / totalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistModalMaxScroll == 0 ? 0 : Math.round(thumbMax * ((float) blacklistModalScrollOffset / blacklistModalMaxScroll));
            graphics.fill(barX, barTop, barX + barWidth, barBottom, 0xAA000000);
            graphics.fill(barX, barTop + thumbOffset, barX + barWidth, Math.min(barBottom, barTop + thumbOffset + thumbHeight), 0xFFFFFFFF);
        }

        String resetLabel = I18n.get("punchy.config.reset");
        if (resetLabel == null || resetLabel.isBlank() || resetLabel.equals("punchy.config.reset")) {
            resetLabel = "Reset";
        }
        String doneLabel = I18n.get("gui.done");
        if (doneLabel == null || doneLabel.isBlank() || doneLabel.equals("gui.done")) {
            doneLabel = "Done";
        }
        drawBlacklistFooterButton(graphics, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom,
                isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom),
                true, resetLabel);
        drawBlacklistFooterButton(graphics, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom,
                isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom),
                false, doneLabel);
    }

    /**
     * Paints a hand-drawn toggle: disabled uses its own style, an on state another, and any other
     * state the neutral one; hover changes the fill of the last two. Text is centred assuming an
     * 8-pixel glyph height.
     */
    private void drawBlacklistActionButton(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom,
                                           boolean hovered, boolean activeState, boolean disabled,
                                           String label) {
        int fill;
        int border;
        int textColor;
        if (disabled) {
            fill = 0xFF1E252C;
            border = 0xFF3E4A55;
            textColor = 0xFF7E8D9B;
        } else if (activeState) {
            fill = hovered ? 0xFF2A7441 : 0xFF245F36;
            border = 0xFF7BD091;
            textColor = 0xFFFFFFFF;
        } else {
            fill = hovered ? 0xFF3A4652 : 0xFF2F3A45;
            border = 0xFF8EA1B2;
            textColor = 0xFFFFFFFF;
        }
        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
        int textX = left + (right - left - this.font.width(label)) / 2;
        int textY = top + ((bottom - top) - 8) / 2;
        graphics.text(this.font, label, textX, textY, textColor);
    }

    /**
     * Footer variant: the destructive button (Reset) and the other button use different fills and
     * borders, and both change fill on hover.
     */
    private void drawBlacklistFooterButton(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom,
                                           boolean hovered, boolean destructive, String label) {
        int fill = destructive
                ? (hovered ? 0xFF8E2E2E : 0xFF6C2222)
                : (hovered ? 0xFF3A4652 : 0xFF2F3A45);
        int border = destructive ? 0xFFD17D7D : 0xFF8EA1B2;
        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
        int textX = left + (right - left - this.font.width(label)) / 2;
        int textY = top + ((bottom - top) - 8) / 2;
        graphics.text(this.font, label, textX, textY, 0xFFFFFFFF);
    }

    private boolean handleBlacklistScroll(double mouseX, double mouseY, double scrollDelta) {
        if (tab != Tab.BLACKLIST) {
            return false;
        }
        if (blacklistEntryButtons.isEmpty()) {
            return false;
        }
        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        if (mouseX < blacklistHelpX || mouseX > blacklistHelpX + blacklistHelpWidth || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * blacklistEntryHeight);
        blacklistScrollOffset = clamp(blacklistScrollOffset - deltaPixels, 0, maxScroll);
        updateBlacklistScroll();
        return true;
    }

    private void updateBlacklistScroll() {
        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        for (int i = 0; i < blacklistEntryButtons.size(); i++) {
            int y = blacklistListStartY + i * blacklistEntryHeight - blacklistScrollOffset;
            Button label = blacklistEntryButtons.get(i);
            Button dual = blacklistDualButtons.get(i);
            Button remove = blacklistRemoveButtons.get(i);
            label.setY(y);
            dual.setY(y);
            remove.setY(y);
            boolean visible = (y + ROW_HEIGHT) > viewTop && y < viewBottom;
            label.visible = visible;
            dual.visible = visible;
            remove.visible = visible;
            label.active = visible;
            dual.active = visible;
            remove.active = visible;
        }
    }

    private boolean isMouseOverBlacklistScrollbar(double mouseX, double mouseY) {
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (tab != Tab.BLACKLIST) {
            return false;
        }
        if (maxScroll <= 0) {
            return false;
        }
        if (blacklistViewportHeight <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistListStartY, barX + barWidth, blacklistListStartY + blacklistViewportHeight);
    }

    private void updateBlacklistScrollFromMouse(double mouseY) {
        int totalHeight = blacklistEntryButtons.size() * blacklistEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0) {
            return;
        }
        if (blacklistViewportHeight <= 0) {
            return;
        }
        int barTop = blacklistListStartY;
        int barBottom = blacklistListStartY + blacklistViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        blacklistScrollOffset = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        updateBlacklistScroll();
    }

    /**
     * A null map or null value reads as false, so only an explicit TRUE counts.
     */
    private boolean isBlacklistDualHanded(String entry) {
        if (entry == null || entry.isBlank() || data.blacklistApplyDualHanded == null) {
            return false;
        }
        return Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
    }

    private void setBlacklistDualHanded(String entry, boolean value) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        data.blacklistApplyDualHanded.put(entry, value);
    }

    private Component blacklistDualLabel(boolean value) {
        return Component.translatable("punchy.config.blacklist.dual_handed.short")
                .append(Component.literal(": "))
                .append(Component.translatable(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Builds the enable label as word, colon and state from translations, substituting English
     * words when a key comes back untranslated.
     */
    private String blacklistEnableLabel(boolean enabled) {
        String label = I18n.get("punchy.config.blacklist.enable");
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.enable")) {
            label = "Enable";
        }
        String state = I18n.get(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    /**
     * Same fallback scheme for the dual label, defaulting to Dual.
     */
    private String blacklistDualShortLabel(boolean enabled) {
        String label = Component.translatable("punchy.config.blacklist.dual_handed.short").getString();
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.dual_handed.short")) {
            label = "Dual";
        }
        String state = I18n.get(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    /**
     * Scrolls the centre column by one 26-pixel row per wheel unit while the pointer is inside its
     * area. Horizontally that area starts 16 pixels right of the divider and spans the content
     * width; vertically it is the viewport.
     */
    private boolean handleAnimationScroll(double mouseX, double mouseY, double scrollDelta) {
        if (animationRowCount <= 0) {
            return false;
        }
        if (animationViewportHeight <= 0) {
            return false;
        }
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        int viewLeft = dividerX + SIDEBAR_GAP;
        int viewRight = viewLeft + contentPanelWidth;
        if (mouseX < viewLeft || mouseX > viewRight || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = animationRowCount * animationEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * animationEntryHeight);
        animationScrollOffset = clamp(animationScrollOffset - deltaPixels, 0, maxScroll);
        updateAnimationScroll();
        return true;
    }

    /**
     * Hit area is the 4-pixel strip where the centre scrollbar is drawn, present only when the
     * content exceeds the viewport.
     */
    private boolean isMouseOverAnimationScrollbar(double mouseX, double mouseY) {
        int totalHeight = animationRowCount * animationEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        if (animationViewportHeight <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
        return isMouseInside(mouseX, mouseY, barX, animationListStartY, barX + barWidth, animationListStartY + animationViewportHeight);
    }

    /**
     * Same linear track-to-offset mapping as the other scrollbars, followed by repositioning the
     * widgets.
     */
    private void updateAnimationScrollFromMouse(double mouseY) {
        int totalHeight = animationRowCount * animationEntryHeight - ROW_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return;
        }
        if (animationViewportHeight <= 0) {
            return;
        }
        int barTop = animationListStartY;
        int barBottom = animationListStartY + animationViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / (double) track;
        animationScrollOffset = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Moves each registered widget to its base y minus the offset and shows it only when it lies
     * wholly inside the viewport. Partly visible rows are hidden and inactive, so they cannot be
     * clicked outside the column. Heights under 20 count as 20.
     */
    private void updateAnimationScroll() {
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        for (int i = 0; i < animationWidgets.size(); i++) {
            AbstractWidget widget = animationWidgets.get(i);
            int baseY = animationWidgetBaseY.get(i);
            int y = baseY - animationScrollOffset;
            widget.setY(y);
            int widgetHeight = Math.max(ROW_HEIGHT, widget.getHeight());
            boolean visible = y >= viewTop && y < viewBottom && (y + widgetHeight) <= viewBottom;
            widget.visible = visible;
            widget.active = visible;
        }
    }

    /**
     * Clamps into [min, max]; when min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static List<FormattedCharSequence> splitHelpText(String text, int maxChars) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
                continue;
            }
            if (line.length() + 1 + word.length() > maxChars) {
                lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                line.setLength(0);
                line.append(word);
            } else {
                line.append(' ').append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    /**
     * Catalog row for one registry item: lowercase id and namespace for filtering, display name
     * for sorting and drawing, its lowercase form for search, and a stack drawn as the icon, which
     * may be empty.
     */
    private static final class BlacklistCatalogEntry {
        private final String id;
        private final String namespace;
        private final String displayName;
        private final String searchName;
        private final ItemStack icon;

        private BlacklistCatalogEntry(String id, String namespace, String displayName, String searchName, ItemStack icon) {
            this.id = id;
            this.namespace = namespace;
            this.displayName = displayName;
            this.searchName = searchName;
            this.icon = icon;
        }
    }

    /**
     * A namespace chip: the filter key and the label shown on the chip.
     */
    private static final class BlacklistModFilter {
        private final String namespace;
        private final String displayName;

        private BlacklistModFilter(String namespace, String displayName) {
            this.namespace = namespace;
            this.displayName = displayName;
        }
    }

    /**
     * Screen rectangle recorded while painting, with the key the click acts on: an item id, a
     * namespace, or a bulk sentinel.
     */
    private static final class BlacklistHitbox {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final String key;

        private BlacklistHitbox(int left, int top, int right, int bottom, String key) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.key = key;
        }
    }

    /**
     * Slider base whose text is split into a label and a value so drawStyled can place a track
     * between them. Subclasses map the value in [0, 1] to their own units.
     */
    private static abstract class StyledConfigSlider extends AbstractSliderButton {
        protected StyledConfigSlider(int x, int y, int width, int height, Component message, double value) {
            super(x, y, width, height, message, value);
        }

        protected abstract String sliderLabel();

        protected abstract String sliderValueText();

        /**
         * Text that reserves space at the right edge. It defaults to the current value text, but a
         * subclass may return a fixed string so the track stays put as the value changes.
         */
        protected String sliderReservedValueText() {
            return sliderValueText();
        }

        /**
         * Paints frame, track, filled part, knob, label and value. The label is clipped to end 16
         * pixels before the reserved value text. The track runs from 10 pixels after the label to
         * 8 pixels before that text, or across nearly the whole slider when that span is 12 pixels
         * or less.
         */
        protected void drawStyled(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            Minecraft mc = Minecraft.getInstance();
            if (!this.visible || mc == null || mc.font == null) {
                return;
            }

            int left = this.getX();
            int top = this.getY();
            int right = left + this.getWidth();
            int bottom = top + this.getHeight();
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            boolean focused = this.isFocused();
            String label = sliderLabel();
            String valueText = sliderValueText();
            String reservedValueText = sliderReservedValueText();
            int textY = top + (this.getHeight() - 8) / 2;
            int labelX = left + 10;
            int valueX = right - 10 - mc.font.width(valueText);
            int reservedValueX = right - 10 - mc.font.width(reservedValueText);
            int maxLabelWidth = Math.max(10, reservedValueX - labelX - 16);
            String clippedLabel = mc.font.plainSubstrByWidth(label, maxLabelWidth);
            int trackLeft = labelX + mc.font.width(clippedLabel) + 10;
            int trackRight = reservedValueX - 8;
            if (trackRight <= trackLeft + 12) {
                trackLeft = left + 8;
                trackRight = right - 8;
            }
            int trackWidth = Math.max(1, trackRight - trackLeft);

            int fill;
            int border;
            int textColor;
            if (!this.active) {
                fill = 0xFF1E252C;
                border = 0xFF3E4A55;
                textColor = 0xFF7E8D9B;
            } else {
                if (focused || hovered) {
                    fill = 0xFF3A4652;
                    border = 0xFFD17D7D;
                    textColor = 0xFFFFFFFF;
                } else {
                    fill = 0xFF2F3A45;
                    border = 0xFF8EA1B2;
                    textColor = 0xFFFFFFFF;
                }
            }

            graphics.fill(left, top, right, bottom, fill);
            graphics.fill(left, top, right, top + 1, border);
            graphics.fill(left, bottom - 1, right, bottom, border);
            graphics.fill(left, top, left + 1, bottom, border);
            graphics.fill(right - 1, top, right, bottom, border);

            int trackTop = top + (this.getHeight() / 2) - 2;
            int trackBottom = trackTop + 4;
            graphics.fill(trackLeft, trackTop, trackRight, trackBottom, 0xAA111A22);

            int knobWidth = 8;
            // The knob travels the track minus its own 8-pixel width: on a 100-pixel track at
            // value 0.5 it sits 46 pixels in, and the filled part ends at its centre.
            int knobTravel = Math.max(0, trackWidth - knobWidth);
            int knobLeft = trackLeft + (int) Math.round(this.value * knobTravel);
            int knobRight = knobLeft + knobWidth;
            int fillRight = knobLeft + (knobWidth / 2);
            graphics.fill(trackLeft, trackTop, fillRight, trackBottom, 0xFF8E2E2E);

            int knobFill = !this.active ? 0xFF4E5C69 : (focused || hovered) ? 0xFFD17D7D : 0xFF8A5C5C;
            graphics.fill(knobLeft, top + 2, knobRight, bottom - 2, knobFill);
            graphics.fill(knobLeft, top + 2, knobRight, top + 3, 0xFFB7C9D8);
            graphics.fill(knobLeft, bottom - 3, knobRight, bottom - 2, 0xFF243442);
            graphics.text(mc.font, clippedLabel, labelX, textY, textColor);
            graphics.text(mc.font, valueText, valueX, textY, textColor);
        }
    }

    /**
     * Maps slider values 0 to 1 onto speeds 0.5 to 7.0 and pushes each change to the animation
     * manager while dragging, not only on save.
     */
    private static final class AnimationSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.animationSpeed));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float speed = sliderToSpeed(this.value);
            String formatted = String.format(Locale.ROOT, "%.1f", speed);
            setMessage(Component.translatable("punchy.config.option.animation_speed")
                    .append(Component.literal(": "))
            .append(Component.literal(formatted))
            );
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.animation_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            return String.format(Locale.ROOT, "%.1f", sliderToSpeed(this.value));
        }

        @Override
        protected void applyValue() {
            float speed = sliderToSpeed(this.value);
            // The stored speed is rounded to one decimal: slider 0.5 gives 3.75, stored as 3.8.
            speed = Math.round(speed * 10.0f) / 10.0f;
            data.animationSpeed = speed;
            PunchyAnimationManager.setAnimationSpeed(speed);
        }

        private void setSpeed(float speed) {
            this.value = toSliderValue(speed);
            updateMessage();
        }

        /**
         * Not clamped here. sliderToSpeed clamps when reading back, so an out-of-range stored
         * speed shows as 0.5 or 7.0.
         */
        private static double toSliderValue(float speed) {
            float min = 0.5f;
            float max = 7.0f;
            return (speed - min) / (max - min);
        }

        private static float sliderToSpeed(double sliderValue) {
            float min = 0.5f;
            float max = 7.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0 to 1 onto 0 to 90 degrees and stores whole degrees; values above 85 display as never.
     */
    private static final class FirstPersonHidePitchSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.firstPersonModelHidePitch));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float pitch = sliderToPitch(this.value);
            String formatted = valueText(pitch);
            setMessage(Component.translatable("punchy.config.option.firstperson_hide_pitch")
                    .append(Component.literal(": "))
                    .append(Component.literal(formatted))
            );
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.firstperson_hide_pitch").getString();
        }

        @Override
        protected String sliderValueText() {
            return valueText(sliderToPitch(this.value));
        }

        @Override
        protected String sliderReservedValueText() {
            // Space is reserved for never, so the track keeps its position whether a number or
            // never is shown.
            return "never";
        }

        @Override
        protected void applyValue() {
            float pitch = sliderToPitch(this.value);
            // Rounds to the nearest whole degree, so 60.4 stores as 60.
            pitch = Math.round(pitch);
            data.firstPersonModelHidePitch = pitch;
        }

        private static String valueText(float pitch) {
            if (pitch > 85.0f) {
                return "never";
            }
            return String.format(Locale.ROOT, "%.0f", pitch);
        }

        private void setPitch(float pitch) {
            this.value = toSliderValue(pitch);
            updateMessage();
        }

        private static double toSliderValue(float pitch) {
            float min = 0.0f;
            float max = 90.0f;
            return (pitch - min) / (max - min);
        }

        private static float sliderToPitch(double sliderValue) {
            float min = 0.0f;
            float max = 90.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0 to 1 onto intensities -1 to 1, shown as -100% to 100% and stored to two decimals.
     */
    private static final class SprintArmSwingIntensitySlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingIntensity));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float intensity = sliderToIntensity(this.value);
            int percent = Math.round(intensity * 100.0f);
            setMessage(Component.translatable("punchy.config.option.sprint_arm_swing_intensity")
                    .append(Component.literal(": "))
                    .append(Component.literal(percent + "%"))
            );
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.sprint_arm_swing_intensity").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToIntensity(this.value) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void applyValue() {
            float intensity = sliderToIntensity(this.value);
            // Example: slider 0.8 gives -1 + 2 * 0.8 = 0.6, stored as 0.6 and shown as 60%.
            intensity = Math.round(intensity * 100.0f) / 100.0f;
            data.sprintArmSwingIntensity = intensity;
            updateMessage();
        }

        private void setIntensity(float intensity) {
            this.value = toSliderValue(intensity);
            updateMessage();
        }

        private static double toSliderValue(float intensity) {
            float min = -1.0f;
            float max = 1.0f;
            return (intensity - min) / (max - min);
        }

        private static float sliderToIntensity(double sliderValue) {
            float min = -1.0f;
            float max = 1.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps 0 to 1 onto speeds -1 to 1, shown as a percentage; unlike the other sliders, the stored
     * speed is not rounded.
     */
    private static final class SprintArmSwingSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.empty(), toSliderValue(data.sprintArmSwingSpeed));
            this.data = data;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float speed = sliderToSpeed(this.value);
            int percent = Math.round(speed * 100.0f);
            Component label = Component.translatable("punchy.config.option.sprint_arm_swing_speed");
            Component valueLabel = Component.literal(percent + "%");
            setMessage(label.copy().append(": ").append(valueLabel));
        }

        @Override
        protected String sliderLabel() {
            return Component.translatable("punchy.config.option.sprint_arm_swing_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToSpeed(this.value) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void applyValue() {
            float speed = sliderToSpeed(this.value);
            data.sprintArmSwingSpeed = speed;
        }

        private void setSpeed(float speed) {
            this.value = toSliderValue(speed);
            updateMessage();
        }

        /**
         * Clamps into [0, 1], so a stored speed outside -1 to 1 pins the knob to an end; speed 0
         * maps to 0.5.
         */
        private static double toSliderValue(float speed) {
            return Mth.clamp((speed + 1.0f) / 2.0f, 0.0, 1.0);
        }

        /**
         * Inverse of toSliderValue without clamping: 0.25 gives -0.5.
         */
        private static float sliderToSpeed(double sliderValue) {
            float value = (float) sliderValue;
            return -1.0f + (value * 2.0f);
        }
    }
}
