/*
 * Lets the player choose, for each animation slot, which resource pack's animation option applies,
 * and save or load those choices as named mix profiles. init lays out a searchable slot list
 * beside a profile panel, snapshots PunchyConfig and copies its pack selections into screen-local
 * staged maps; selector clicks edit only those maps and mark the session unsaved. Saving writes
 * the staged maps into PunchyConfig before MixProfileManager stores them, and puts the previous
 * selections back if the save fails. Rendering blanks vanilla button labels and repaints every
 * button in a custom style, while a hand-drawn delete confirmation captures mouse and key input
 * while open.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Selector clicks change only the staged maps held here; PunchyConfig is written by the save
 * handler, and the load, reset and delete actions go through the manager classes. The parent
 * screen is shown again on close.
 */
public final class MixThePacksScreen extends Screen {

    /**
     * Rows are 20 px tall with a 4 px gap, so each row's top sits ROW_STEP = 24 px below the
     * previous one; content height and scroll limits are computed from this step.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 4;
    private static final int ROW_STEP = ROW_HEIGHT + ROW_SPACING;
    /**
     * Width kept free at the right of the list for the 4 px scrollbar plus a 6 px gap; it is
     * subtracted when rowWidth is computed so the selector column ends before the scrollbar.
     */
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_GAP = 6;
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + SCROLLBAR_GAP;
    private static final int EXPANDED_CHILD_INSET = 10;

    /**
     * Upper bound on profile list buttons; the real count, profileVisibleRows, is clamped between
     * 2 and this value from the height left in the panel.
     */
    private static final int MAX_PROFILE_ROWS = 6;
    private static final int PROFILE_ROW_HEIGHT = 14;
    /**
     * Horizontal gap between the slot list and the profile panel in the side-by-side layout.
     */
    private static final int PANEL_GAP = 12;

    /**
     * Screen shown again when this one closes or when the unsaved-changes prompt is accepted.
     */
    private final Screen parent;
    private final Set<String> expandedSlots = new HashSet<>();
    /**
     * rows and rowBaseY are parallel: index i holds a row and its unscrolled top Y. rowWidgets
     * holds both buttons of every row so rebuildRows can remove them from the screen before
     * building new ones.
     */
    private final List<RowEntry> rows = new ArrayList<>();
    private final List<Integer> rowBaseY = new ArrayList<>();
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
    /**
     * One button per visible profile slot, created in initProfilesPanel; their labels are refilled
     * by updateProfileRowButtons as the list scrolls or the selection changes.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();

    /**
     * Profile names from MixProfileManager, replaced on each refreshProfiles; starts as an empty
     * list, so size checks made before the first refresh see zero.
     */
    private List<String> profiles = List.of();

    private Button doneButton;
    private Button resetOrderButton;
    private EditBox filterBox;
    private EditBox profileNameBox;
    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button openProfilesButton;

    /**
     * Index into profiles, or -1 for no selection; selectedProfileName returns null for any
     * out-of-range value.
     */
    private int selectedProfile = -1;
    /**
     * Index of the profile shown in the first row button, kept within 0 to profiles.size() -
     * profileVisibleRows.
     */
    private int profileListScroll = 0;
    private String statusMessage = "";

    /**
     * Pixel offset of the slot list, between 0 and maxScroll; recalcScroll recomputes maxScroll
     * and clamps the offset after each rebuild.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;

    /**
     * List bounds in screen pixels. listTop is moved below the search box in init, so it marks the
     * top of the scrolling rows, not of the search field.
     */
    private int listLeft = 0;
    private int listRight = 0;
    private int listTop = 0;
    private int listBottom = 0;

    /**
     * Outer dialog rectangle, also used to center the delete confirmation and to dim the area
     * behind it.
     */
    private int containerLeft = 0;
    private int containerTop = 0;
    private int containerRight = 0;
    private int containerBottom = 0;

    /**
     * selectorWidth is the option button's width and rowWidth the name button's; with a 6 px gap
     * between them they form one row.
     */
    private int selectorWidth = 0;
    private int rowWidth = 0;

    private int profilePanelX = 0;
    private int profilePanelW = 0;
    private int listTitleX = 0;
    private int listTitleY = 0;
    private int profilePanelTop = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Number of profile row buttons actually created, fixed at init; it is also the page size used
     * when scrolling the profile list.
     */
    private int profileVisibleRows = MAX_PROFILE_ROWS;

    /**
     * Profile panel scroll offset and its limit; recalcProfilePanelScroll sets both to 0.
     */
    private int profilePanelScroll = 0;
    private int profilePanelMaxScroll = 0;
    /**
     * Y of the bottom button row holding reset and Done; several profile panel positions are
     * measured up from it.
     */
    private int footerRowY = 0;
    /**
     * True when the profile panel is stacked below the list instead of beside it; chosen in init
     * from the available width and height.
     */
    private boolean compactLayout = false;
    /**
     * Search text kept across init calls so a resize keeps the current filter.
     */
    private String filterText = "";

    /**
     * Set when a selector click changes a staged value and cleared by save, load, reset or
     * discard. While it is true, onClose asks for confirmation and init keeps the staged maps
     * instead of reseeding them.
     */
    private boolean hasUnsavedProfileChanges = false;
    private PunchyConfig.Data mixSessionBaseline = null;
    /**
     * False until the first init; lets init tell a first open from a later re-init, such as after
     * a resize or on returning from the confirm screen.
     */
    private boolean initializedOnce = false;
    /**
     * Staged choices: main selections keyed by slot id, type selections keyed by "slotId|type"
     * with the type trimmed and lowercased. The preview maps use the same keys and are consulted
     * after the staged maps when resolving what a selector shows.
     */
    private final Map<String, String> stagedPackSelections = new LinkedHashMap<>();
    private final Map<String, String> stagedPackTypeSelections = new LinkedHashMap<>();
    private final Map<String, String> previewPackSelections = new LinkedHashMap<>();
    private final Map<String, String> previewPackTypeSelections = new LinkedHashMap<>();
    /**
     * Makes rebuildRows reload the tuning catalog at most once per screen instance when no slots
     * are listed.
     */
    private boolean attemptedCatalogRecovery = false;
    /**
     * While true, the confirmation modal is drawn on top and mouseClicked, mouseScrolled and
     * keyPressed consume all input.
     */
    private boolean deleteProfileConfirmOpen = false;
    /**
     * Name captured when the modal opens, so the delete acts on that name even if the list
     * selection changes meanwhile.
     */
    private String pendingDeleteProfileName = null;
    /**
     * Modal and button rectangles computed by recalcDeleteConfirmLayout and shared by the drawing
     * code and the click hit tests, so both agree.
     */
    private int deleteModalLeft = 0;
    private int deleteModalTop = 0;
    private int deleteModalRight = 0;
    private int deleteModalBottom = 0;
    private int deleteConfirmButtonLeft = 0;
    private int deleteConfirmButtonTop = 0;
    private int deleteConfirmButtonRight = 0;
    private int deleteConfirmButtonBottom = 0;
    private int deleteCancelButtonLeft = 0;
    private int deleteCancelButtonTop = 0;
    private int deleteCancelButtonRight = 0;
    private int deleteCancelButtonBottom = 0;

    /**
     * Only stores the parent; all layout and state setup happens in init, which the screen
     * framework calls when the screen is shown and again on resize.
     */
    public MixThePacksScreen(Screen parent) {
        super(Component.translatable("punchy.mixpacks.title"));
        this.parent = parent;
    }

    /**
     * init runs again on every resize and each time this screen is set again, so all widgets and
     * row bookkeeping are dropped before being rebuilt, and the scroll restarts at the top of the
     * new layout.
     */
    @Override
    protected void init() {
        clearWidgets();
        rows.clear();
        rowBaseY.clear();
        rowWidgets.clear();
        profileRowButtons.clear();
        scrollOffset = 0;

        // Staged edits survive a re-init only while they are unsaved; otherwise the staged maps
        // are reseeded from the current config. Returning here after cancelling the
        // unsaved-changes prompt therefore keeps the edits.
        boolean preserveStagedChanges = initializedOnce && hasUnsavedProfileChanges;
        if (!preserveStagedChanges) {
            mixSessionBaseline = PunchyConfig.snapshot();
            hasUnsavedProfileChanges = false;
            initializeStagedSelectionsFromCurrent();
        }
        initializedOnce = true;

        // Example on a 427x240 GUI: safeWidth = max(420, 379) = 420 and safeHeight = 300, so the
        // container starts at 420x266, is trimmed to the screen minus 8 (419x232) and centered at
        // left 4, top 4; footerRowY = 236 - 14 - 20 = 202.
        int sidePadding = 24;
        int contentPadding = 14;
        int safeWidth = Math.max(420, this.width - sidePadding * 2);
        int safeHeight = Math.max(300, this.height - 24);
        int containerWidth = Math.min(760, safeWidth);
        int containerHeight = Math.min(266, safeHeight);
        containerWidth = Math.min(containerWidth, Math.max(1, this.width - 8));
        containerHeight = Math.min(containerHeight, Math.max(1, this.height - 8));
        this.containerLeft = (this.width - containerWidth) / 2;
        this.containerTop = (this.height - containerHeight) / 2;
        this.containerRight = this.containerLeft + containerWidth;
        this.containerBottom = this.containerTop + containerHeight;
        this.footerRowY = this.containerBottom - contentPadding - 20;

        // The profile panel takes a third of the width within 220 to 300 px; in the example 419 /
        // 3 = 139 clamps up to 220. The 210 px estimate is the height the panel is assumed to
        // need.
        this.profilePanelW = Mth.clamp(containerWidth / 3, 220, 300);
        int contentTop = this.containerTop + 12;
        int contentBottom = this.footerRowY - 8;
        int estimatedProfileHeight = 210;

        this.listLeft = this.containerLeft + contentPadding;
        int leftAreaWidth = containerWidth - this.profilePanelW - PANEL_GAP;
        // Compact when the list would get under 300 px beside the panel or the content area is
        // shorter than the panel estimate; in the example leftAreaWidth = 419 - 220 - 12 = 187, so
        // compact is chosen.
        this.compactLayout = leftAreaWidth < 300 || (contentBottom - contentTop) < estimatedProfileHeight;

        // Compact: the panel spans the full inner width under the list. In the example
        // profilePanelTop = max(16 + 120, 194 - 210) = 136 and listBottom = 128; the list is kept
        // at least 80 px tall, pushing the panel down when needed.
        if (this.compactLayout) {
            this.profilePanelX = this.containerLeft + contentPadding;
            this.profilePanelW = containerWidth - contentPadding * 2;
            this.listRight = this.containerRight - contentPadding;
            this.listTop = contentTop;
            this.profilePanelTop = Math.max(contentTop + 120, contentBottom - estimatedProfileHeight);
            this.listBottom = this.profilePanelTop - 8;
            if (this.listBottom < this.listTop + 80) {
                this.listBottom = this.listTop + 80;
                this.profilePanelTop = this.listBottom + 8;
            }
        } else {
            // Side by side: the panel hugs the right edge and the list fills the rest, both
            // running from contentTop to contentBottom.
            this.profilePanelX = this.containerRight - contentPadding - this.profilePanelW;
            this.profilePanelTop = contentTop;
            this.listRight = this.profilePanelX - PANEL_GAP;
            this.listTop = contentTop;
            this.listBottom = contentBottom;
        }

        // Selector is a third of the list width bounded to 96 to 150 px. In the example the list
        // is 409 - 18 = 391 px wide, so selector = 130 and rowWidth = 391 - 130 - 6 - 10 = 245,
        // with 100 as the floor.
        this.selectorWidth = Math.max(92, Math.min(150, Math.max(96, (this.listRight - this.listLeft) / 3)));
        this.rowWidth = Math.max(100, (this.listRight - this.listLeft) - this.selectorWidth - 6 - SCROLLBAR_RESERVE);

        // Title position is taken before listTop moves below the search box.
        this.listTitleX = this.listLeft;
        this.listTitleY = this.listTop - 14;

        // Search box spans the name and selector columns, stopping short of the scrollbar reserve.
        this.filterBox = addRenderableWidget(new EditBox(this.font, this.listLeft, this.listTop,
            this.rowWidth + 6 + this.selectorWidth, 20, Component.translatable("punchy.mixpacks.search")));
        this.filterBox.setMaxLength(80);
        this.filterBox.setValue(this.filterText == null ? "" : this.filterText);
        this.filterBox.setHint(Component.translatable("punchy.mixpacks.search"));
        // Every keystroke rebuilds the rows, since the filter is applied while rows are created
        // rather than by hiding existing ones.
        this.filterBox.setResponder(value -> {
            this.filterText = value == null ? "" : value;
            rebuildRows();
        });

        // Rows start below the 20 px search box plus 6 px, so the scroll viewport excludes the
        // search field; in the example listTop becomes 42.
        this.listTop += ROW_HEIGHT + 6;

        // Created at 0,0 and positioned further down, after initProfilesPanel, once the chosen
        // layout is known.
        this.resetOrderButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.mixpacks.reset_resourcepack_order"),
            button -> applyResetToResourcePackOrderAndUnloadProfile()
        ).pos(0, 0).size(220, 20).build());

        // Done goes through onClose, so it gets the same unsaved-changes prompt as F10 and Escape.
        this.doneButton = addRenderableWidget(Button.builder(
            Component.translatable("gui.done"),
            button -> onClose()
        ).pos(0, 0).size(this.profilePanelW, 20).build());

        // Needs profilePanelX, profilePanelTop, profilePanelW and footerRowY computed above.
        initProfilesPanel();

        // Compact: reset and Done split the panel width; in the example halfW = (391 - 4) / 2 =
        // 193, so Done gets 391 - 193 - 4 = 194 px.
        if (this.compactLayout) {
            int halfW = (this.profilePanelW - 4) / 2;
            this.resetOrderButton.setX(this.profilePanelX);
            this.resetOrderButton.setY(this.footerRowY);
            this.resetOrderButton.setWidth(halfW);

            this.doneButton.setX(this.profilePanelX + halfW + 4);
            this.doneButton.setY(this.footerRowY);
            this.doneButton.setWidth(this.profilePanelW - halfW - 4);
        } else {
            // Side by side: reset spans the list column and Done the panel column, on the same
            // footer row.
            this.resetOrderButton.setX(this.listLeft);
            this.resetOrderButton.setY(this.footerRowY);
            this.resetOrderButton.setWidth(this.listRight - this.listLeft);

            this.doneButton.setX(this.profilePanelX);
            this.doneButton.setY(this.footerRowY);
            this.doneButton.setWidth(this.profilePanelW);
        }

        // Order matters: refreshProfiles fills the name box and row buttons created in
        // initProfilesPanel, rebuildRows places rows from the shifted listTop, and the modal
        // layout uses the final container bounds.
        recalcProfilePanelScroll();
        refreshProfiles(true);
        rebuildRows();
        recalcDeleteConfirmLayout();
    }

    /**
     * Builds the profile column top-down from profilePanelTop: the fixed-height name list, the
     * name box 6 px under it, Save and Load 24 px under the box, Delete 46 px under it, and the
     * open-folder button anchored 24 px above the footer row.
     */
    private void initProfilesPanel() {
        this.profilesTitleX = this.profilePanelX;
        this.profilesTitleY = this.profilePanelTop;

        this.profileListX = this.profilePanelX;
        this.profileListY = this.profilePanelTop;

        this.profileListW = this.profilePanelW;
        int openProfilesY = this.footerRowY - 24;
        int profileBottomLimit = openProfilesY - 8;
        // 66 px are kept under the list for the name box and the button rows. In the compact
        // example (178 - 8 - 136 - 66) / 14 truncates to -2, which clamps up to 2 visible rows; a
        // tall side-by-side panel can reach the cap of 6.
        int maxRowsFit = (profileBottomLimit - this.profilePanelTop - 66) / PROFILE_ROW_HEIGHT;
        this.profileVisibleRows = Mth.clamp(maxRowsFit, 2, MAX_PROFILE_ROWS);
        this.profileListH = this.profileVisibleRows * PROFILE_ROW_HEIGHT;

        this.profileNameBox = addRenderableWidget(new EditBox(this.font, this.profilePanelX,
            this.profileListY + this.profileListH + 6, this.profilePanelW, 20,
            Component.translatable("punchy.tuning.ui.profile_name")));
        this.profileNameBox.setMaxLength(64);

        // halfW splits the row with a 4 px gap; the right-hand button takes the remainder so odd
        // widths are filled exactly.
        int halfW = (this.profilePanelW - 4) / 2;
        this.saveProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.save_profile"),
            button -> {
                // A blank name falls back to "mix_profile" and is written back into the box so the
                // status message and list show the name actually used.
                String name = profileNameBox.getValue();
                if (name == null || name.isBlank()) {
                    name = "mix_profile";
                    profileNameBox.setValue(name);
                }
                // MixProfileManager saves from PunchyConfig, so the staged maps are written into
                // the config first; the snapshot taken just before lets a failed save put the old
                // selections back. The force-override flag is passed through unchanged.
                PunchyConfig.Data previous = PunchyConfig.snapshot();
                PunchyConfig.replaceAnimationPackSelections(stagedPackSelections, stagedPackTypeSelections, previous.mixSpecificForceOverride);
                boolean ok = MixProfileManager.saveCurrentAs(name);
                if (!ok) {
                    PunchyConfig.replaceAnimationPackSelections(previous.animationPackSelections, previous.animationPackTypeSelections, previous.mixSpecificForceOverride);
                } else {
                    // applyMixSelectionsNowLight is called only on success; a failed save leaves
                    // the config restored and nothing applied.
                    PunchyAnimationManager.applyMixSelectionsNowLight();
                }
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_saved", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_save_failed").getString();
                // After a save the config and the stored profile agree, so the session baseline
                // and staged maps are taken fresh from the config.
                if (ok) {
                    this.hasUnsavedProfileChanges = false;
                    this.mixSessionBaseline = PunchyConfig.snapshot();
                    initializeStagedSelectionsFromCurrent();
                }
                // clampSelection true lets the list selection jump to the active profile, if there
                // is one.
                refreshProfiles(true);
                rebuildRows();
            }
        ).pos(this.profilePanelX, this.profileNameBox.getY() + 24).size(halfW, 20).build());

        this.loadProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.load_profile"),
            button -> {
                // Loads the profile selected in the list, not the text in the name box; with no
                // selection the name is null and failure is reported without calling the manager.
                String name = selectedProfileName();
                boolean ok = name != null && MixProfileManager.loadProfile(name);
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_load_failed").getString();
                // On success the staged maps are reseeded from the config the load produced; on
                // failure the staged edits and the unsaved flag are left as they were.
                if (ok) {
                    this.hasUnsavedProfileChanges = false;
                    this.mixSessionBaseline = PunchyConfig.snapshot();
                    initializeStagedSelectionsFromCurrent();
                }
                // false keeps the current list selection if it is still in range.
                refreshProfiles(false);
                rebuildRows();
            }
        ).pos(this.profilePanelX + halfW + 4, this.profileNameBox.getY() + 24).size(this.profilePanelW - halfW - 4, 20).build());

        // Opens the in-screen confirmation instead of deleting straight away.
        this.deleteProfileButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.delete_profile"),
            button -> openDeleteProfileConfirm()
        ).pos(this.profilePanelX, this.profileNameBox.getY() + 46).size(this.profilePanelW, 20).build());

        this.openProfilesButton = addRenderableWidget(Button.builder(
            Component.translatable("punchy.tuning.ui.open_profiles_folder"),
            button -> {
                boolean ok = openProfilesFolder();
                this.statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : Component.translatable("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
            }
        ).pos(this.profilePanelX, openProfilesY).size(this.profilePanelW, 20).build());

        // Creates exactly profileVisibleRows buttons; each maps its visible position to profile
        // index profileListScroll + i at click time. The copy into row gives the lambda an
        // effectively final value instead of the changing loop variable, and the 13 px height
        // leaves a 1 px gap between rows.
        for (int i = 0; i < this.profileVisibleRows; i++) {
            int row = i;
            Button rowButton = addRenderableWidget(Button.builder(Component.empty(), button -> selectProfileAtVisibleRow(row))
                .pos(this.profileListX, this.profileListY + (i * PROFILE_ROW_HEIGHT))
                .size(this.profileListW, PROFILE_ROW_HEIGHT - 1)
                .build());
            this.profileRowButtons.add(rowButton);
        }
    }

    /**
     * Returning false keeps the game running behind this screen in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen, then fills the dialog and draws its 1 px border as four thin
        // fills.
        graphics.fill(0, 0, this.width, this.height, 0xA0000000);
        graphics.fill(this.containerLeft, this.containerTop, this.containerRight, this.containerBottom, 0xFF11161A);
        graphics.fill(this.containerLeft, this.containerTop, this.containerRight, this.containerTop + 1, 0xFF2A3238);
        graphics.fill(this.containerLeft, this.containerBottom - 1, this.containerRight, this.containerBottom, 0xFF2A3238);
        graphics.fill(this.containerLeft, this.containerTop, this.containerLeft + 1, this.containerBottom, 0xFF2A3238);
        graphics.fill(this.containerRight - 1, this.containerTop, this.containerRight, this.containerBottom, 0xFF2A3238);

        // Semi-transparent tint and border shared by the two section panels.
        int sectionFill = 0x3323303A;
        int sectionBorder = 0x553E4A55;

        // Sections start 6 px above the search box, which sits at the original listTop; listTop
        // itself was moved down in init.
        int sectionTop = (this.filterBox != null ? this.filterBox.getY() : this.listTop) - 6;
        int leftPanelLeft = this.listLeft - 4;
        int leftPanelRight = this.listRight + 4;
        int leftPanelTop = sectionTop;
        // The left section reaches below the reset button and the right one below Done, so each
        // panel encloses its footer button.
        int leftPanelBottom = this.resetOrderButton.getY() + this.resetOrderButton.getHeight() + 6;
        graphics.fill(leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, sectionFill);
        graphics.fill(leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelTop + 1, sectionBorder);
        graphics.fill(leftPanelLeft, leftPanelBottom - 1, leftPanelRight, leftPanelBottom, sectionBorder);
        graphics.fill(leftPanelLeft, leftPanelTop, leftPanelLeft + 1, leftPanelBottom, sectionBorder);
        graphics.fill(leftPanelRight - 1, leftPanelTop, leftPanelRight, leftPanelBottom, sectionBorder);

        int rightPanelLeft = this.profilePanelX - 4;
        int rightPanelRight = this.profilePanelX + this.profilePanelW + 4;
        int rightPanelTop = sectionTop;
        int rightPanelBottom = this.doneButton.getY() + this.doneButton.getHeight() + 6;
        graphics.fill(rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, sectionFill);
        graphics.fill(rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelTop + 1, sectionBorder);
        graphics.fill(rightPanelLeft, rightPanelBottom - 1, rightPanelRight, rightPanelBottom, sectionBorder);
        graphics.fill(rightPanelLeft, rightPanelTop, rightPanelLeft + 1, rightPanelBottom, sectionBorder);
        graphics.fill(rightPanelRight - 1, rightPanelTop, rightPanelRight, rightPanelBottom, sectionBorder);

        // Darker backing behind the profile rows, sized to profileVisibleRows rows.
        graphics.fill(this.profileListX, this.profileListY, this.profileListX + this.profileListW, this.profileListY + this.profileListH, 0x550E1318);

        // Drawn before the widgets so the group boxes sit behind the row buttons.
        drawExpandedTypeGroups(graphics);

        // Vanilla would draw its own button labels, so each visible button's message is blanked
        // for the super call and restored right after; drawStyledButtons reads the real label back
        // to paint it, so the restore has to come first.
        List<Button> styledButtons = new ArrayList<>();
        List<Component> originalMessages = new ArrayList<>();
        for (GuiEventListener child : this.children()) {
            if (child instanceof Button button && button.visible) {
                styledButtons.add(button);
                originalMessages.add(button.getMessage());
                button.setMessage(Component.empty());
            }
        }

        // Draws all registered widgets, including the now label-less buttons and both edit boxes.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).setMessage(originalMessages.get(i));
        }

        // Status line sits 12 px above the open-folder button; a null message is drawn as empty
        // text.
        graphics.text(this.font, this.statusMessage == null ? "" : this.statusMessage, this.profilesTitleX, this.openProfilesButton.getY() - 12, 0xA8FFB0);

        // Custom button faces, item icons and the scrollbar go over the vanilla widgets, and the
        // modal is drawn last so it covers everything else.
        drawStyledButtons(graphics, mouseX, mouseY);
        drawRowIcons(graphics);
        drawScrollbar(graphics);
        drawDeleteProfileConfirmOverlay(graphics, mouseX, mouseY);
    }

    /**
     * Repaints row buttons, profile rows and the panel buttons in the custom style; only Delete
     * uses the destructive red palette. The search and name boxes are not buttons and keep their
     * vanilla look.
     */
    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : this.rowWidgets) {
            if (widget instanceof Button button) {
                drawBlacklistButtonStyle(graphics, button, mouseX, mouseY, false);
            }
        }
        for (Button rowButton : this.profileRowButtons) {
            drawBlacklistButtonStyle(graphics, rowButton, mouseX, mouseY, false);
        }
        drawBlacklistButtonStyle(graphics, this.resetOrderButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.doneButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.saveProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.loadProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, this.deleteProfileButton, mouseX, mouseY, true);
        drawBlacklistButtonStyle(graphics, this.openProfilesButton, mouseX, mouseY, false);
    }

    /**
     * Hidden or null buttons are skipped, so scrolled-out rows get no face. An inactive button
     * takes the grey palette even when destructive or hovered; otherwise destructive buttons are
     * red, hovered ones get a brighter blue border, and the rest the default slate.
     */
    private void drawBlacklistButtonStyle(GuiGraphicsExtractor graphics, Button button, int mouseX, int mouseY, boolean destructive) {
        if (button == null || !button.visible) {
            return;
        }

        int left = button.getX();
        int top = button.getY();
        int right = left + button.getWidth();
        int bottom = top + button.getHeight();
        // Hover is tested against the button's own rectangle with inclusive edges, not taken from
        // the widget's hover state.
        boolean hovered = isMouseInside((double) mouseX, (double) mouseY, left, top, right, bottom);
        boolean active = button.active;

        int fill;
        int border;
        int textColor;
        if (!active) {
            fill = 0xFF1E252C;
            border = 0xFF3E4A55;
            textColor = 0xFF7E8D9B;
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

        // Text may use the button width minus 12 px, at least 8 px, and is centered; the fixed 8
        // px text height centers it vertically, e.g. at top + 6 in a 20 px button.
        String label = button.getMessage() == null ? "" : button.getMessage().getString();
        int maxTextWidth = Math.max(8, button.getWidth() - 12);
        String renderLabel = resolveScrollableButtonLabel(label, maxTextWidth, hovered);
        int textX = left + (button.getWidth() - this.font.width(renderLabel)) / 2;
        int textY = top + (button.getHeight() - 8) / 2;
        graphics.text(this.font, renderLabel, textX, textY, textColor);
    }

    /**
     * Picks the text to paint: the whole label if it fits, a shortened label ending in "..." when
     * it does not and the mouse is away, or a scrolling window when hovered. When even "..." does
     * not fit, the label is just cut to width.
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

        // Marquee: three spaces separate repeats and the start rotates one character every 150 ms.
        // For "Long Pack Name" (14 chars) the cycle has 17 chars; at tick 20 the offset is 20 % 17
        // = 3, so the text starts "g Pack Name   Lon".
        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.font.plainSubstrByWidth(label, maxTextWidth);
        }

        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.font.plainSubstrByWidth(shifted, maxTextWidth);
        // If the visible window holds only spaces, the start of the label is shown instead of a
        // blank button.
        if (visible.isBlank()) {
            visible = this.font.plainSubstrByWidth(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * Draws one shaded box behind each run of consecutive child rows that share a slot id; main
     * rows break runs. Each box spans the row content width with 3 px padding above and below, is
     * clipped to the list area, and is skipped when clipping leaves no height. Example: a run at
     * unscrolled tops listTop + 48 to listTop + 96 with scroll 0 gives a box from listTop + 45 to
     * listTop + 119.
     */
    private void drawExpandedTypeGroups(GuiGraphicsExtractor graphics) {
        if (this.rows.isEmpty()) {
            return;
        }

        int contentLeft = this.listLeft;
        int contentRight = this.listLeft + this.rowWidth + 6 + this.selectorWidth;

        int i = 0;
        while (i < this.rows.size()) {
            RowEntry row = this.rows.get(i);
            if (!row.child()) {
                i++;
                continue;
            }

            String slotId = row.slotId();
            int start = i;
            int end = i;
            // Extends the run while the next row is a child of the same slot.
            while (end + 1 < this.rows.size()) {
                RowEntry next = this.rows.get(end + 1);
                if (!next.child() || !slotId.equals(next.slotId())) {
                    break;
                }
                end++;
            }

            int startY = this.rowBaseY.get(start) - this.scrollOffset;
            int endY = this.rowBaseY.get(end) - this.scrollOffset + ROW_HEIGHT;
            int padX = 0;
            int padTop = 3;
            int padBottom = 3;

            int boxLeft = contentLeft - padX;
            int boxRight = contentRight + padX;
            int boxTop = Math.max(this.listTop, startY - padTop);
            int boxBottom = Math.min(this.listBottom, endY + padBottom);
            if (boxBottom > boxTop) {
                int fillColor = 0x33131B22;
                int borderColor = 0xAA3A4A56;
                graphics.fill(boxLeft, boxTop, boxRight, boxBottom, fillColor);
                graphics.fill(boxLeft, boxTop, boxRight, boxTop + 1, borderColor);
                graphics.fill(boxLeft, boxBottom - 1, boxRight, boxBottom, borderColor);
                graphics.fill(boxLeft, boxTop, boxLeft + 1, boxBottom, borderColor);
                graphics.fill(boxRight - 1, boxTop, boxRight, boxBottom, borderColor);
            }

            // Resumes scanning after the run so each group is drawn once.
            i = end + 1;
        }
    }

    /**
     * While the modal is open every click is consumed: a left click on Confirm or Cancel acts, a
     * left click outside the modal cancels, and any other click does nothing. The layout is
     * recomputed first so the hit boxes match the current screen size.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (this.deleteProfileConfirmOpen) {
            recalcDeleteConfirmLayout();
            if (event.button() == 0 || event.button() == 0) {
                if (isMouseInside(event.x(), event.y(), this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop,
                    this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom)) {
                    confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(event.x(), event.y(), this.deleteCancelButtonLeft, this.deleteCancelButtonTop,
                    this.deleteCancelButtonRight, this.deleteCancelButtonBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
                if (!isMouseInside(event.x(), event.y(), this.deleteModalLeft, this.deleteModalTop,
                    this.deleteModalRight, this.deleteModalBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }
        // A left click on the scrollbar strip jumps the list to that position; any other click
        // goes to the widgets.
        if (event.button() == 0 && isMouseOverList(event.x(), event.y()) && isMouseOverScrollBar(event.x(), event.y())) {
            updateScrollFromMouse(event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Routes the wheel by position, first match wins: the profile name list moves one entry per
     * notch, the profile panel 16 px per unit when it has scroll range, and the slot list 24 px,
     * one row step, per unit. Scrolling up gives a positive amount, which lowers the offset.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.deleteProfileConfirmOpen) {
            return true;
        }
        if (verticalAmount == 0.0D) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (isMouseOverProfileList(mouseX, mouseY)) {
            // Example: 10 profiles with 6 visible rows allow first indices 0 to 4; only the sign
            // of the wheel amount is used, so a large amount still moves one entry.
            int maxListScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
            this.profileListScroll = Mth.clamp(this.profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
            updateProfileRowButtons();
            return true;
        }
        if (isMouseOverProfilePanel(mouseX, mouseY) && this.profilePanelMaxScroll > 0) {
            int delta = (int) Math.round(verticalAmount * 16.0D);
            setProfilePanelScroll(Mth.clamp(this.profilePanelScroll - delta, 0, this.profilePanelMaxScroll));
            return true;
        }
        if (isMouseOverList(mouseX, mouseY) && this.maxScroll > 0) {
            // Example: one notch of 1.0 moves 24 px; the offset is clamped to 0..maxScroll and the
            // buttons are repositioned at once.
            int delta = (int) Math.round(verticalAmount * 24.0D);
            this.scrollOffset = Mth.clamp(this.scrollOffset - delta, 0, this.maxScroll);
            updateRowVisibility();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * With the modal open, Escape cancels, Enter or keypad Enter deletes, and every other key is
     * swallowed so the search and name boxes get no typing. Otherwise F10 closes through onClose
     * and all other keys, Escape included, go to super.keyPressed.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.deleteProfileConfirmOpen) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                cancelDeleteProfileConfirm();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                confirmDeleteProfile();
                return true;
            }
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_F10) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Closing dismisses an open modal instead of the screen. Without unsaved edits it returns to
     * the parent; with them a ConfirmScreen asks first. Its confirm choice discards the edits by
     * reseeding the staged maps from the config, which the edits never reached; cancel sets this
     * screen again, and its init keeps the staged maps because the unsaved flag is still set.
     */
    @Override
    public void onClose() {
        if (this.minecraft == null) {
            return;
        }
        if (this.deleteProfileConfirmOpen) {
            cancelDeleteProfileConfirm();
            return;
        }
        if (!this.hasUnsavedProfileChanges) {
            this.minecraft.setScreen(this.parent);
            return;
        }

        this.minecraft.setScreen(new ConfirmScreen(
            confirmed -> {
                if (this.minecraft == null) {
                    return;
                }
                if (!confirmed) {
                    this.minecraft.setScreen(this);
                    return;
                }
                initializeStagedSelectionsFromCurrent();
                this.hasUnsavedProfileChanges = false;
                this.minecraft.setScreen(this.parent);
            },
            Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.title"),
            Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.message"),
            Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
            Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.cancel")
        ));
    }

    /**
     * Content height is n rows at 24 px minus the trailing 4 px gap. Example: 10 rows give 236 px;
     * with the compact example's 86 px viewport (42 to 128) maxScroll is 150. The current offset
     * is clamped so a shorter filtered list cannot leave it past the end.
     */
    private void recalcScroll() {
        int totalHeight = this.rows.isEmpty() ? 0 : (this.rows.size() * ROW_STEP) - ROW_SPACING;
        int viewport = Math.max(0, this.listBottom - this.listTop);
        this.maxScroll = Math.max(0, totalHeight - viewport);
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, this.maxScroll);
    }

    /**
     * Discards every row widget and rebuilds the list from the manager's slot names, applying the
     * filter as rows are created. It runs from init, the search box and each selector click, so
     * labels are recreated from the staged maps after every change.
     */
    private void rebuildRows() {
        if (!this.rows.isEmpty()) {
            for (AbstractWidget widget : this.rowWidgets) {
                this.removeWidget(widget);
            }
        }

        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();

        List<String> slotIds = PunchyAnimationManager.getMixPackAnimationNames();
        // If the catalog is empty, the tuning config is reloaded from the resource manager and
        // applied once, then the names are queried again; the flag stops a catalog that stays
        // empty from being reloaded on each rebuild.
        if ((slotIds == null || slotIds.isEmpty()) && !this.attemptedCatalogRecovery && this.minecraft != null && this.minecraft.getResourceManager() != null) {
            this.attemptedCatalogRecovery = true;
            PunchyTuningConfig.loadAndApply(this.minecraft.getResourceManager());
            PunchyAnimationManager.applyMixSelectionsNowLight();
            slotIds = PunchyAnimationManager.getMixPackAnimationNames();
        }
        if (slotIds == null) {
            slotIds = new ArrayList<>();
        }

        // Keep the Empty Hand entry first.
        String emptyHandSlotId = "kind:empty_hand";
        // remove returns true only when the entry exists, so it is moved to index 0 only if
        // present.
        if (slotIds.remove(emptyHandSlotId)) {
            slotIds.add(0, emptyHandSlotId);
        }

        for (String slotId : slotIds) {
            if (!matchesFilter(slotId)) {
                continue;
            }
            addMainRow(slotId);
        }

        // Scroll limits depend on the new row count, and updateRowVisibility then places each
        // button for the current offset.
        recalcScroll();
        updateRowVisibility();
    }

    /**
     * Adds the name button and option selector for one slot at the next row position; the fourth
     * row (index 3) gets base Y listTop + 72, and updateRowVisibility later subtracts the scroll
     * offset. The name button does nothing when pressed; it carries the label and, through
     * drawRowIcons, an item icon.
     */
    private void addMainRow(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        String selectedId = stagedMainSelection(slotId);
        // selectedIndex returns 0 when the staged id is not among the options, so the first option
        // is shown in that case.
        int index = selectedIndex(options, selectedId);

        int y = this.listTop + (this.rows.size() * ROW_STEP);
        String friendlyName = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        if (friendlyName == null || friendlyName.isBlank()) {
            friendlyName = slotId;
        }

        Button nameButton = addRenderableWidget(Button.builder(Component.literal(friendlyName), button -> {
        }).pos(this.listLeft, y).size(this.rowWidth, ROW_HEIGHT).build());

        // Each click advances to the next option and wraps: with options [A, B, C] and B staged,
        // the index goes from 1 to 2 and C is staged; from C it wraps to A. The current choice is
        // read again at click time rather than taken from the index captured when the row was
        // built.
        Button selectorButton = addRenderableWidget(Button.builder(Component.literal(optionLabel(options, index)), button -> {
            String current = stagedMainSelection(slotId);
            int currentIndex = selectedIndex(options, current);
            int nextIndex = options.isEmpty() ? -1 : (currentIndex + 1) % options.size();
            if (nextIndex >= 0) {
                PunchyAnimationManager.PackOption next = options.get(nextIndex);
                stageMainSelection(slotId, next.optionId());
                this.hasUnsavedProfileChanges = true;
                // Rebuilding replaces this row's widgets, which refreshes the selector label to
                // the newly staged option.
                rebuildRows();
            }
        }).pos(this.listLeft + this.rowWidth + 6, y).size(this.selectorWidth, ROW_HEIGHT).build());

        // entryType is null for main rows; the three parallel lists stay aligned because they are
        // appended together.
        this.rows.add(new RowEntry(slotId, null, false, nameButton, selectorButton));
        this.rowBaseY.add(y);
        this.rowWidgets.add(nameButton);
        this.rowWidgets.add(selectorButton);
    }

    /**
     * Case-insensitive substring match on the raw slot id or its display label; a blank filter
     * matches every slot. Example: "sword" matches "kind:sword" by its id, and "axe" matches any
     * slot whose label contains it.
     */
    private boolean matchesFilter(String slotId) {
        if (this.filterText == null || this.filterText.isBlank()) {
            return true;
        }
        String query = this.filterText.toLowerCase().trim();
        String slotKey = slotId == null ? "" : slotId.toLowerCase();
        String label = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        String normalizedLabel = label == null ? "" : label.toLowerCase();
        return slotKey.contains(query) || normalizedLabel.contains(query);
    }

    /**
     * Paints an item icon inside each visible main row's name button, 5 px from its left and
     * vertically centered: (20 - 16) / 2 = 2 px down for a 16 px item. Slots without a display
     * item get no icon.
     */
    private void drawRowIcons(GuiGraphicsExtractor graphics) {
        for (RowEntry row : this.rows) {
            if (row == null || row.child() || !row.nameButton().visible) {
                continue;
            }
            ItemStack stack = resolveDisplayStack(row.slotId());
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            Button button = row.nameButton();
            int iconX = button.getX() + 5;
            int iconY = button.getY() + Math.max(0, (button.getHeight() - 16) / 2);
            graphics.item(stack, iconX, iconY);
        }
    }

    /**
     * Maps a slot id to an icon. "specific:<item id>" looks the item up in the registry;
     * "kind:<name>" goes through ToolKind by upper-cased name, e.g. "kind:sword" to SWORD and a
     * diamond sword. Unknown items, unknown kinds and other prefixes give an empty stack.
     */
    private ItemStack resolveDisplayStack(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return ItemStack.EMPTY;
        }
        if (slotId.startsWith("specific:")) {
            Identifier id = Identifier.tryParse(slotId.substring("specific:".length()));
            if (id != null) {
                // Unregistered ids resolve to AIR, which is treated as no item and falls through
                // to the kind check.
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
                if (item != Items.AIR) {
                    return new ItemStack(item);
                }
            }
        }
        if (slotId.startsWith("kind:")) {
            String rawKind = slotId.substring("kind:".length()).trim();
            try {
                VanillaFirstPersonItemLayer.ToolKind kind = VanillaFirstPersonItemLayer.ToolKind.valueOf(rawKind.toUpperCase(Locale.ROOT));
                return representativeStack(kind);
            } catch (IllegalArgumentException ignored) {
                return ItemStack.EMPTY;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Picks one representative item per kind, with paper for kinds not listed. EMPTY_HAND maps to
     * air, which becomes an empty stack, so the empty-hand row has no icon.
     */
    private ItemStack representativeStack(VanillaFirstPersonItemLayer.ToolKind kind) {
        Item item = switch (kind) {
            case EMPTY_HAND -> Items.AIR;
            case SWORD -> Items.DIAMOND_SWORD;
            case AXE -> Items.DIAMOND_AXE;
            case PICKAXE -> Items.DIAMOND_PICKAXE;
            case SHOVEL -> Items.DIAMOND_SHOVEL;
            case HOE -> Items.DIAMOND_HOE;
            case SPEAR -> resolveSpearDisplayItem();
            case TRIDENT -> Items.TRIDENT;
            case FOOD -> Items.COOKED_BEEF;
            case LANTERN -> Items.LANTERN;
            case CREATURE_BUCKET -> Items.AXOLOTL_BUCKET;
            case BUCKET -> Items.WATER_BUCKET;
            case MINECART -> Items.MINECART;
            case BOAT -> Items.OAK_BOAT;
            case BOW -> Items.BOW;
            case ARROW -> Items.ARROW;
            case CROSSBOW -> Items.CROSSBOW;
            case SHIELD -> Items.SHIELD;
            case FISHING_ROD -> Items.FISHING_ROD;
            case SPYGLASS -> Items.SPYGLASS;
            case FLINT -> Items.FLINT_AND_STEEL;
            case MACE -> Items.MACE;
            case TORCH -> Items.TORCH;
            case CHEST -> Items.CHEST;
            case BUTTON_PLATE -> Items.STONE_PRESSURE_PLATE;
            case TRAPDOOR -> Items.OAK_TRAPDOOR;
            case CARPET -> Items.RED_CARPET;
            case BED -> Items.RED_BED;
            case FULL_BLOCK, BLOCK, BUILDING_BLOCKS -> Items.STONE;
            case COLORED_BLOCKS -> Items.RED_WOOL;
            case NATURAL_BLOCKS -> Items.GRASS_BLOCK;
            case FUNCTIONAL_BLOCKS -> Items.CRAFTING_TABLE;
            case REDSTONE -> Items.REDSTONE;
            default -> Items.PAPER;
        };
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Looks up two spear ids in the registry at runtime and takes the first that exists, so it
     * works whether or not the running game registers them; the trident is the last resort.
     */
    private Item resolveSpearDisplayItem() {
        Identifier diamondSpearId = Identifier.tryParse("minecraft:diamond_spear");
        if (diamondSpearId != null) {
            Item diamondSpear = BuiltInRegistries.ITEM.getOptional(diamondSpearId).orElse(Items.AIR);
            if (diamondSpear != Items.AIR) {
                return diamondSpear;
            }
        }
        Identifier spearId = Identifier.tryParse("minecraft:spear");
        if (spearId != null) {
            Item spear = BuiltInRegistries.ITEM.getOptional(spearId).orElse(Items.AIR);
            if (spear != Items.AIR) {
                return spear;
            }
        }
        return Items.TRIDENT;
    }

    private void addTypeRows(String slotId) {
        List<String> types = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        for (String typeId : types) {
            List<PunchyAnimationManager.PackOption> typeOptions = buildTypeOptionsForDisplay(slotId, typeId);
            String selectedType = stagedTypeSelection(slotId, typeId);
            int typeIndex = selectedIndex(typeOptions, selectedType);

            int childY = this.listTop + (this.rows.size() * ROW_STEP);
            int childInset = Math.min(EXPANDED_CHILD_INSET, Math.max(4, this.rowWidth / 8));
            int childNameX = this.listLeft + childInset;
            int childNameWidth = Math.max(80, this.rowWidth - (childInset * 2));
            int childSelectorX = this.listLeft + this.rowWidth + 6 - childInset;
            String typeLabel = "  - " + prettyTypeLabel(typeId);

            Button childNameButton = addRenderableWidget(Button.builder(Component.literal(typeLabel), button -> {
            }).pos(childNameX, childY).size(childNameWidth, ROW_HEIGHT).build());
            childNameButton.active = false;

            Button childSelectorButton = addRenderableWidget(
                Button.builder(Component.literal(optionLabel(typeOptions, typeIndex)), button -> {
                    String currentType = stagedTypeSelection(slotId, typeId);
                    int currentTypeIndex = selectedIndex(typeOptions, currentType);
                    int nextTypeIndex = typeOptions.isEmpty() ? -1 : (currentTypeIndex + 1) % typeOptions.size();
                    if (nextTypeIndex >= 0) {
                        PunchyAnimationManager.PackOption next = typeOptions.get(nextTypeIndex);
                        stageTypeSelection(slotId, typeId, next.optionId());
                        this.hasUnsavedProfileChanges = true;
                        rebuildRows();
                    }
                }).pos(childSelectorX, childY).size(this.selectorWidth, ROW_HEIGHT).build()
            );

            this.rows.add(new RowEntry(slotId, typeId, true, childNameButton, childSelectorButton));
            this.rowBaseY.add(childY);
            this.rowWidgets.add(childNameButton);
            this.rowWidgets.add(childSelectorButton);
        }
    }

    /**
     * Applies the scroll offset to every row and shows a row if any part of its 20 px band
     * overlaps the list area. Example: base Y 90 with offset 60 is drawn at 30, and since 30 + 20
     * > listTop 42 it stays visible. Hidden buttons are also made inactive so they take no clicks,
     * and child name buttons stay inactive even when shown.
     */
    private void updateRowVisibility() {
        for (int i = 0; i < this.rows.size(); i++) {
            RowEntry row = this.rows.get(i);
            int base = this.rowBaseY.get(i);
            int y = base - this.scrollOffset;

            row.nameButton().setY(y);
            row.selectorButton().setY(y);

            boolean visible = (y + ROW_HEIGHT) > this.listTop && y < this.listBottom;
            row.nameButton().visible = visible;
            row.nameButton().active = visible && !row.child();
            row.selectorButton().visible = visible;
            row.selectorButton().active = visible;
        }
    }

    /**
     * Draws the track and a thumb whose height is the visible fraction of the content, at least 10
     * px. Example: an 86 px track and 236 px content give round(86 * 86 / 236) = 31 px; at offset
     * 75 of 150 the thumb sits round(55 * 0.5) = 28 px down. Returning early when maxScroll is 0
     * also keeps totalHeight positive for the division.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        if (this.maxScroll <= 0) {
            return;
        }
        int barWidth = SCROLLBAR_WIDTH;
        int barX = this.listRight - barWidth;
        int barTop = this.listTop;
        int barBottom = this.listBottom;

        graphics.fill(barX, barTop, barX + barWidth, barBottom, 0x55101920);

        int trackHeight = Math.max(1, barBottom - barTop);
        int totalHeight = (this.rows.size() * ROW_STEP) - ROW_SPACING;
        int thumbHeight = Math.max(10, Math.round(trackHeight * ((float) (this.listBottom - this.listTop) / totalHeight)));
        int thumbMax = trackHeight - thumbHeight;
        int thumbOffset = this.maxScroll == 0 ? 0 : Math.round(thumbMax * ((float) this.scrollOffset / this.maxScroll));
        int thumbTop = barTop + thumbOffset;
        graphics.fill(barX, thumbTop, barX + barWidth, Math.min(barBottom, thumbTop + thumbHeight), 0xFFD4DADF);
    }

    /**
     * Bounds are inclusive on every side, matching isMouseInside.
     */
    private boolean isMouseOverList(double x, double y) {
        return x >= this.listLeft && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    /**
     * The 4 px strip at the list's right edge; mouseClicked checks the list bounds as well.
     */
    private boolean isMouseOverScrollBar(double x, double y) {
        int barX = this.listRight - SCROLLBAR_WIDTH;
        return x >= barX && x <= this.listRight && y >= this.listTop && y <= this.listBottom;
    }

    private boolean isMouseOverProfileList(double x, double y) {
        return x >= this.profileListX && x <= this.profileListX + this.profileListW
            && y >= this.profileListY && y <= this.profileListY + this.profileListH;
    }

    /**
     * Panel area from just above the profile list to 6 px above Done.
     */
    private boolean isMouseOverProfilePanel(double x, double y) {
        int top = this.profilesTitleY - 2;
        int bottom = this.doneButton.getY() - 6;
        return x >= this.profilePanelX && x <= this.profilePanelX + this.profilePanelW
            && y >= top && y <= bottom;
    }

    /**
     * Maps the click position linearly onto the scroll range. Example: listTop 42, listBottom 128
     * and a click at y 85 give ratio 0.5 and offset 75 of 150; clicks above or below the track
     * clamp to the ends.
     */
    private void updateScrollFromMouse(double mouseY) {
        int trackHeight = this.listBottom - this.listTop;
        if (trackHeight <= 0) {
            return;
        }
        float ratio = (float) ((mouseY - this.listTop) / trackHeight);
        ratio = Mth.clamp(ratio, 0.0f, 1.0f);
        this.scrollOffset = (int) (ratio * this.maxScroll);
        updateRowVisibility();
    }

    private void recalcProfilePanelScroll() {
        // Panel scrolling is disabled.
        this.profilePanelScroll = 0;
        this.profilePanelMaxScroll = 0;
    }

    /**
     * Deletes target the list selection; if there is none, a trimmed name typed in the box that
     * exactly matches an existing profile is selected and used. With neither, only a failure
     * status is shown and the modal stays closed.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        if ((name == null || name.isBlank()) && this.profileNameBox != null) {
            String typedName = this.profileNameBox.getValue();
            if (typedName != null) {
                typedName = typedName.trim();
                if (!typedName.isBlank() && this.profiles.contains(typedName)) {
                    this.selectedProfile = this.profiles.indexOf(typedName);
                    ensureSelectedVisibleInProfileList();
                    updateProfileRowButtons();
                    name = typedName;
                }
            }
        }
        if (name == null || name.isBlank()) {
            this.statusMessage = Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }
        this.pendingDeleteProfileName = name;
        // Layout is computed before the flag is set, so the first drawn frame and the first click
        // use current bounds.
        recalcDeleteConfirmLayout();
        this.deleteProfileConfirmOpen = true;
    }

    private void cancelDeleteProfileConfirm() {
        this.deleteProfileConfirmOpen = false;
        this.pendingDeleteProfileName = null;
    }

    /**
     * The name is read before cancelDeleteProfileConfirm clears it. After a successful delete the
     * mix is reset to resource pack order and the active profile unloaded, which also reloads the
     * profile list; a failed delete only reloads the list. The status is set afterwards, so the
     * reset cannot overwrite it.
     */
    private void confirmDeleteProfile() {
        String name = this.pendingDeleteProfileName;
        cancelDeleteProfileConfirm();

        boolean ok = name != null && !name.isBlank() && MixProfileManager.deleteProfile(name);
        if (ok) {
            applyResetToResourcePackOrderAndUnloadProfile();
        }
        this.statusMessage = ok
            ? Component.translatable("punchy.tuning.ui.status.profile_deleted", name).getString()
            : Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
        if (!ok) {
            refreshProfiles(true);
        }
    }

    /**
     * Resets the manager to resource pack order, unloads the active profile, then rebuilds all
     * staged state from the resulting config and clears the unsaved flag, so closing afterwards
     * does not prompt.
     */
    private void applyResetToResourcePackOrderAndUnloadProfile() {
        PunchyAnimationManager.resetMixPacksToResourcePackOrder();
        MixProfileManager.unloadActiveProfileToDefault();
        this.stagedPackSelections.clear();
        this.stagedPackTypeSelections.clear();
        setPreviewToResourcePackOrder();
        this.hasUnsavedProfileChanges = false;
        this.mixSessionBaseline = PunchyConfig.snapshot();
        initializeStagedSelectionsFromCurrent();
        refreshProfiles(true);
        rebuildRows();
    }

    /**
     * Centers a 112 px tall modal in the container, 260 to 380 px wide. Example: a 419 px
     * container gives 419 - 48 = 371 px, and the two buttons get (371 - 32 - 8) / 2 = 165 px each,
     * Cancel on the left and Confirm to its right, 30 px above the modal bottom.
     */
    private void recalcDeleteConfirmLayout() {
        int modalWidth = Math.min(380, Math.max(260, this.containerRight - this.containerLeft - 48));
        int modalHeight = 112;
        this.deleteModalLeft = this.containerLeft + ((this.containerRight - this.containerLeft) - modalWidth) / 2;
        this.deleteModalTop = this.containerTop + ((this.containerBottom - this.containerTop) - modalHeight) / 2;
        this.deleteModalRight = this.deleteModalLeft + modalWidth;
        this.deleteModalBottom = this.deleteModalTop + modalHeight;

        int buttonHeight = 20;
        int buttonGap = 8;
        int buttonWidth = (modalWidth - 32 - buttonGap) / 2;
        this.deleteCancelButtonLeft = this.deleteModalLeft + 16;
        this.deleteCancelButtonTop = this.deleteModalBottom - 30;
        this.deleteCancelButtonRight = this.deleteCancelButtonLeft + buttonWidth;
        this.deleteCancelButtonBottom = this.deleteCancelButtonTop + buttonHeight;

        this.deleteConfirmButtonLeft = this.deleteCancelButtonRight + buttonGap;
        this.deleteConfirmButtonTop = this.deleteCancelButtonTop;
        this.deleteConfirmButtonRight = this.deleteConfirmButtonLeft + buttonWidth;
        this.deleteConfirmButtonBottom = this.deleteConfirmButtonTop + buttonHeight;
    }

    /**
     * Dims the dialog, then draws the modal box, a centered title and message, and the two
     * buttons. Translations that are missing or blank fall back to built-in texts.
     */
    private void drawDeleteProfileConfirmOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!this.deleteProfileConfirmOpen) {
            return;
        }

        graphics.fill(this.containerLeft, this.containerTop, this.containerRight, this.containerBottom, 0xA0000000);
        graphics.fill(this.deleteModalLeft, this.deleteModalTop, this.deleteModalRight, this.deleteModalBottom, 0xFF11161A);
        int border = 0xFF4E5C69;
        graphics.fill(this.deleteModalLeft, this.deleteModalTop, this.deleteModalRight, this.deleteModalTop + 1, border);
        graphics.fill(this.deleteModalLeft, this.deleteModalBottom - 1, this.deleteModalRight, this.deleteModalBottom, border);
        graphics.fill(this.deleteModalLeft, this.deleteModalTop, this.deleteModalLeft + 1, this.deleteModalBottom, border);
        graphics.fill(this.deleteModalRight - 1, this.deleteModalTop, this.deleteModalRight, this.deleteModalBottom, border);

        Component title = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.title", "Você realmente quer fazer isso?");
        String targetName = this.pendingDeleteProfileName == null ? "-" : this.pendingDeleteProfileName;
        // The profile name appears both in the fallback text and as the translation argument; "-"
        // is shown when no name is pending.
        Component message = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.message", "Delete profile \"" + targetName + "\"?", targetName);
        String titleText = title.getString();
        String messageText = message.getString();

        int titleX = this.deleteModalLeft + ((this.deleteModalRight - this.deleteModalLeft) - this.font.width(titleText)) / 2;
        int messageX = this.deleteModalLeft + ((this.deleteModalRight - this.deleteModalLeft) - this.font.width(messageText)) / 2;
        graphics.text(this.font, titleText, titleX, this.deleteModalTop + 12, 0xFFFFFFFF);
        graphics.text(this.font, messageText, messageX, this.deleteModalTop + 34, 0xFFC6D0D8);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, this.deleteCancelButtonLeft, this.deleteCancelButtonTop,
            this.deleteCancelButtonRight, this.deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop,
            this.deleteConfirmButtonRight, this.deleteConfirmButtonBottom);

        drawModalButton(graphics, this.deleteCancelButtonLeft, this.deleteCancelButtonTop, this.deleteCancelButtonRight,
            this.deleteCancelButtonBottom, hoverCancel, false, nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(graphics, this.deleteConfirmButtonLeft, this.deleteConfirmButtonTop, this.deleteConfirmButtonRight,
            this.deleteConfirmButtonBottom, hoverConfirm, true, nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));
    }

    /**
     * Uses the same palette as the regular normal and destructive buttons, without the inactive
     * state or label shortening; the label is centered in the rectangle.
     */
    private void drawModalButton(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom,
                                 boolean hovered, boolean destructive, Component label) {
        int fill = destructive ? (hovered ? 0xFF8E2E2E : 0xFF6C2222) : (hovered ? 0xFF3A4652 : 0xFF2F3A45);
        int border = destructive ? 0xFFD17D7D : 0xFF8EA1B2;

        graphics.fill(left, top, right, bottom, fill);
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);

        String labelText = label.getString();
        int textX = left + ((right - left) - this.font.width(labelText)) / 2;
        int textY = top + ((bottom - top) - 8) / 2;
        graphics.text(this.font, labelText, textX, textY, 0xFFFFFFFF);
    }

    /**
     * Inclusive on all four edges, so a point on the right or bottom border counts as inside.
     */
    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * A translatable component shows the key text when no translation exists, so a result equal to
     * the key, or a blank one, is replaced by the literal fallback.
     */
    private static Component nonBlankTranslatable(String key, String fallback, Object... args) {
        Component translated = Component.translatable(key, args);
        String resolved = translated.getString();
        if (resolved == null || resolved.isBlank() || resolved.equals(key)) {
            return Component.literal(fallback);
        }
        return translated;
    }

    /**
     * Moves the profile panel's widgets and stored Y positions by the change in offset rather than
     * to absolute positions, so they stay consistent only if every move goes through here. Done is
     * not moved. Example: going from 0 to 16 shifts everything up by 16 px.
     */
    private void setProfilePanelScroll(int newValue) {
        int clamped = Mth.clamp(newValue, 0, this.profilePanelMaxScroll);
        if (clamped == this.profilePanelScroll) {
            return;
        }

        int delta = clamped - this.profilePanelScroll;
        this.profilePanelScroll = clamped;

        int shift = -delta;
        this.profilesTitleY += shift;
        this.profileListY += shift;
        this.profileNameBox.setY(this.profileNameBox.getY() + shift);
        this.saveProfileButton.setY(this.saveProfileButton.getY() + shift);
        this.loadProfileButton.setY(this.loadProfileButton.getY() + shift);
        this.deleteProfileButton.setY(this.deleteProfileButton.getY() + shift);
        this.openProfilesButton.setY(this.openProfilesButton.getY() + shift);

        for (Button rowButton : this.profileRowButtons) {
            rowButton.setY(rowButton.getY() + shift);
        }
    }

    /**
     * Reloads names and repairs selection and scroll for the new list; an empty list clears the
     * selection and name box. Otherwise, when the selection is out of range or clampSelection is
     * set, a listed active profile wins; with no active profile clampSelection clears the
     * selection, while without it an invalid index becomes 0 or the last entry. Example: 3 names,
     * selection 5, no active profile and false select index 2.
     */
    private void refreshProfiles(boolean clampSelection) {
        this.profiles = MixProfileManager.listProfiles();
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, Math.max(0, this.profiles.size() - this.profileVisibleRows));
        if (this.profiles.isEmpty()) {
            this.selectedProfile = -1;
            if (this.profileNameBox != null) {
                this.profileNameBox.setValue("");
            }
            updateProfileRowButtons();
            return;
        }
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size() || clampSelection) {
            String active = MixProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = this.profiles.indexOf(active);
                if (activeIndex >= 0) {
                    this.selectedProfile = activeIndex;
                }
            } else if (clampSelection) {
                this.selectedProfile = -1;
            }
            if (this.selectedProfile < 0 && !clampSelection) {
                this.selectedProfile = 0;
            } else if (this.selectedProfile >= 0) {
                this.selectedProfile = Mth.clamp(this.selectedProfile, 0, this.profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (this.profileNameBox != null) {
            if (selected != null && !selected.isBlank()) {
                this.profileNameBox.setValue(selected);
            } else {
                this.profileNameBox.setValue("");
            }
        }
        updateProfileRowButtons();
    }

    /**
     * Scrolls the profile list by the least amount that shows the selection. Example: 10 profiles,
     * 6 rows, scroll 0 and selection 8 give scroll 8 - 6 + 1 = 3, within the limit of 4.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (this.selectedProfile < 0) {
            return;
        }
        int maxScroll = Math.max(0, this.profiles.size() - this.profileVisibleRows);
        if (this.selectedProfile < this.profileListScroll) {
            this.profileListScroll = this.selectedProfile;
        } else if (this.selectedProfile >= this.profileListScroll + this.profileVisibleRows) {
            this.profileListScroll = this.selectedProfile - this.profileVisibleRows + 1;
        }
        this.profileListScroll = Mth.clamp(this.profileListScroll, 0, maxScroll);
    }

    /**
     * Labels each row button with the profile at its scrolled index, prefixing the selected one
     * with "> ". Rows past the end stay visible but inactive with no text, so the list keeps its
     * full height of button faces.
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
            boolean selected = index == this.selectedProfile;
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * Ignores rows past the end of the list; selecting copies the name into the box, so Save then
     * writes under that name.
     */
    private void selectProfileAtVisibleRow(int row) {
        int index = this.profileListScroll + row;
        if (index < 0 || index >= this.profiles.size()) {
            return;
        }
        this.selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && this.profileNameBox != null) {
            this.profileNameBox.setValue(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (this.selectedProfile < 0 || this.selectedProfile >= this.profiles.size()) {
            return null;
        }
        return this.profiles.get(this.selectedProfile);
    }

    /**
     * Tries the game's platform opener first, then AWT Desktop when it is supported; any exception
     * from either path is swallowed and only the boolean reaches the status line.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = MixProfileManager.profilesDirectoryPath();
            Util.getPlatform().openPath(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = MixProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception ignored2) {
                return false;
            }
        }
    }

    /**
     * Clears all four staged and preview maps, then copies the config's main and type selections
     * into the staged maps; a null snapshot or null map leaves them empty. Edits then change these
     * copies, not the config's maps.
     */
    private void initializeStagedSelectionsFromCurrent() {
        PunchyConfig.Data snapshot = PunchyConfig.snapshot();
        this.stagedPackSelections.clear();
        this.stagedPackTypeSelections.clear();
        this.previewPackSelections.clear();
        this.previewPackTypeSelections.clear();
        if (snapshot == null) {
            return;
        }
        if (snapshot.animationPackSelections != null) {
            this.stagedPackSelections.putAll(snapshot.animationPackSelections);
        }
        if (snapshot.animationPackTypeSelections != null) {
            this.stagedPackTypeSelections.putAll(snapshot.animationPackTypeSelections);
        }
    }

    /**
     * Resolves what a slot's selector shows: a staged entry wins, with a blank staged value read
     * as "punchy_default"; then a preview entry, then the manager's current selection, and finally
     * "punchy_default".
     */
    private String stagedMainSelection(String slotId) {
        if (this.stagedPackSelections.containsKey(slotId)) {
            String selected = this.stagedPackSelections.get(slotId);
            if (selected == null || selected.isBlank()) {
                return "punchy_default";
            }
            return selected;
        }
        String previewSelected = this.previewPackSelections.get(slotId);
        if (previewSelected != null && !previewSelected.isBlank()) {
            return previewSelected;
        }
        String selected = this.stagedPackSelections.get(slotId);
        if (selected != null && !selected.isBlank()) {
            return selected;
        }
        String effective = PunchyAnimationManager.getSelectedMixPackOption(slotId);
        if (effective == null || effective.isBlank()) {
            return "punchy_default";
        }
        return effective;
    }

    /**
     * Resolves a type's option from the staged type map, then the preview type map, then the
     * manager, and otherwise inherits the slot's main selection. The key normalizes the type: slot
     * "kind:sword" and type " Heavy " give "kind:sword|heavy".
     */
    private String stagedTypeSelection(String slotId, String typeId) {
        String key = slotId + "|" + (typeId == null ? "" : typeId.trim().toLowerCase(Locale.ROOT));
        String selected = this.stagedPackTypeSelections.get(key);
        if (selected != null && !selected.isBlank()) {
            return selected;
        }
        String previewSelected = this.previewPackTypeSelections.get(key);
        if (previewSelected != null && !previewSelected.isBlank()) {
            return previewSelected;
        }
        String effectiveType = PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, typeId);
        if (effectiveType != null && !effectiveType.isBlank()) {
            return effectiveType;
        }
        return stagedMainSelection(slotId);
    }

    /**
     * Stages a main choice and drops every staged and preview type override for the slot, plus its
     * preview main, so its types inherit the new main. The prefix includes the separator, so
     * clearing "kind:axe" leaves keys starting "kind:axe2|". Option ids are trimmed and
     * lowercased, and a blank id removes the staged entry.
     */
    private void stageMainSelection(String slotId, String optionId) {
        if (slotId == null || slotId.isBlank()) {
            return;
        }
        String keyPrefix = slotId + "|";
        this.stagedPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(keyPrefix));
        this.previewPackSelections.remove(slotId);
        this.previewPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(keyPrefix));

        if (optionId == null || optionId.isBlank()) {
            this.stagedPackSelections.remove(slotId);
            return;
        }
        String normalized = optionId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            this.stagedPackSelections.remove(slotId);
        } else {
            this.stagedPackSelections.put(slotId, normalized);
        }
    }

    /**
     * Stores a type override only when it differs from the slot's main choice: a blank option,
     * "punchy_default" or the main id itself removes the key so the type inherits. Example: with
     * main "pack:a", choosing "pack:a" removes any override, while "pack:b" is stored under
     * "slot|type".
     */
    private void stageTypeSelection(String slotId, String typeId, String optionId) {
        if (slotId == null || slotId.isBlank() || typeId == null || typeId.isBlank()) {
            return;
        }
        String normalizedType = typeId.trim().toLowerCase(Locale.ROOT);
        String key = slotId + "|" + normalizedType;
        this.previewPackTypeSelections.remove(key);
        String normalizedOption = optionId == null ? "" : optionId.trim().toLowerCase(Locale.ROOT);
        String main = stagedMainSelection(slotId);
        if (normalizedOption.isBlank() || "punchy_default".equals(normalizedOption) || normalizedOption.equals(main)) {
            this.stagedPackTypeSelections.remove(key);
        } else {
            this.stagedPackTypeSelections.put(key, normalizedOption);
        }
    }

    /**
     * Fills the preview maps with what resource pack order would pick: for each named slot the
     * first non-default option, and for each of its types the first non-default type option,
     * otherwise the slot's main. Blank slot and type names are skipped.
     */
    private void setPreviewToResourcePackOrder() {
        this.previewPackSelections.clear();
        this.previewPackTypeSelections.clear();

        List<String> slots = PunchyAnimationManager.getMixPackAnimationNames();
        if (slots == null || slots.isEmpty()) {
            return;
        }

        for (String slotId : slots) {
            if (slotId == null || slotId.isBlank()) {
                continue;
            }

            String mainOption = resolveResourceOrderMainOption(slotId);
            this.previewPackSelections.put(slotId, mainOption);

            List<String> types = PunchyAnimationManager.getMixPackEntryTypes(slotId);
            if (types == null || types.isEmpty()) {
                continue;
            }

            for (String typeId : types) {
                if (typeId == null || typeId.isBlank()) {
                    continue;
                }
                String key = slotId + "|" + typeId.trim().toLowerCase(Locale.ROOT);
                String typeOption = resolveResourceOrderTypeOption(slotId, typeId, mainOption);
                if (typeOption != null && !typeOption.isBlank()) {
                    this.previewPackTypeSelections.put(key, typeOption);
                }
            }
        }
    }

    /**
     * Returns the first non-blank option id other than "punchy_default", so it depends on the
     * order getMixPackOptions returns. Example: [punchy_default, pack:x, pack:y] gives pack:x;
     * only defaults, or no options, give "punchy_default".
     */
    private static String resolveResourceOrderMainOption(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        if (options == null || options.isEmpty()) {
            return "punchy_default";
        }
        for (PunchyAnimationManager.PackOption option : options) {
            if (option == null || option.optionId() == null || option.optionId().isBlank()) {
                continue;
            }
            if (!"punchy_default".equals(option.optionId())) {
                return option.optionId();
            }
        }
        return "punchy_default";
    }

    /**
     * Same scan over the type's option ids; with no ids or only defaults it falls back to the main
     * option, and to "punchy_default" when that is blank.
     */
    private static String resolveResourceOrderTypeOption(String slotId, String typeId, String mainOption) {
        List<String> options = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, typeId);
        if (options == null || options.isEmpty()) {
            return mainOption == null || mainOption.isBlank() ? "punchy_default" : mainOption;
        }
        for (String option : options) {
            if (option == null || option.isBlank()) {
                continue;
            }
            if (!"punchy_default".equals(option)) {
                return option;
            }
        }
        if (mainOption != null && !mainOption.isBlank()) {
            return mainOption;
        }
        return "punchy_default";
    }

    /**
     * Builds selector options for a type: the configured ids, with the slot's staged main put
     * first when absent, minus any "punchy_default" entries, each labelled by
     * displayPackOptionLabel. Example: ids [punchy_default, pack:b] with main pack:a give pack:a,
     * pack:b.
     */
    private List<PunchyAnimationManager.PackOption> buildTypeOptionsForDisplay(String slotId, String typeId) {
        List<String> optionIds = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, typeId);
        List<String> normalized = new ArrayList<>(optionIds == null ? List.of() : optionIds);
        String main = stagedMainSelection(slotId);
        if (main != null && !main.isBlank() && !normalized.contains(main)) {
            normalized.add(0, main);
        }
        if (normalized.isEmpty()) {
            return List.of();
        }
        List<PunchyAnimationManager.PackOption> result = new ArrayList<>(normalized.size());
        for (String optionId : normalized) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            result.add(new PunchyAnimationManager.PackOption(optionId, displayPackOptionLabel(optionId)));
        }
        return result;
    }

    /**
     * Turns a pack option id into a readable name by stripping "pack:", a "file/" or "file\"
     * prefix and a .zip or .jar suffix, then turning underscores and hyphens into spaces:
     * "pack:file/My_Cool-Pack.zip" becomes "My Cool Pack". The built-in pack gets a fixed label
     * with § color codes, and if stripping leaves nothing the raw id is returned.
     */
    private String displayPackOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }
        if ("pack:punchy:punchy".equals(optionId)) {
            return "\u00a7bPunchy! \u00a7eDefault";
        }

        String cleaned = optionId;
        if (cleaned.startsWith("pack:")) {
            cleaned = cleaned.substring("pack:".length());
        }
        if (cleaned.startsWith("file/")) {
            cleaned = cleaned.substring("file/".length());
        }
        if (cleaned.startsWith("file\\")) {
            cleaned = cleaned.substring("file\\".length());
        }
        if (cleaned.endsWith(".zip")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        if (cleaned.endsWith(".jar")) {
            cleaned = cleaned.substring(0, cleaned.length() - 4);
        }
        cleaned = cleaned.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isBlank()) {
            return optionId;
        }
        return cleaned;
    }

    /**
     * Index of the option whose id equals the selection exactly, -1 when there are no options, and
     * 0 when nothing matches, so an unknown stored id displays as the first option.
     */
    private static int selectedIndex(List<PunchyAnimationManager.PackOption> options, String selected) {
        if (options == null || options.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optionId().equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * "-" for an empty list or an out-of-range index, such as the -1 selectedIndex gives for no
     * options.
     */
    private static String optionLabel(List<PunchyAnimationManager.PackOption> options, int selectedIndex) {
        if (options == null || options.isEmpty() || selectedIndex < 0 || selectedIndex >= options.size()) {
            return "-";
        }
        return options.get(selectedIndex).label();
    }

    /**
     * Splits camelCase and underscores into title-cased words: "heavyAttack" becomes "Heavy
     * Attack" and "light_swing" becomes "Light Swing". Blank input gives "Type".
     */
    private static String prettyTypeLabel(String type) {
        if (type == null || type.isBlank()) {
            return "Type";
        }
        String value = type.trim().replace('_', ' ');
        value = value.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] parts = value.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * One list row: entryType is null and child false for a slot's main row; child rows carry the
     * type id and share the slotId of the slot they belong to.
     */
    private record RowEntry(
        String slotId,
        String entryType,
        boolean child,
        Button nameButton,
        Button selectorButton
    ) {
    }
}
