/*
 * Provides an in-game workbench for adjusting the first-person offset, rotation, scale and pivot
 * of the held item, the player's arm, or a fishing-rod line proxy, per hand and (for the arm) with
 * a global or per-item scope. Slider moves write straight into the ToolTuning, ArmToolTuning or
 * FishingLineProxyTuning stores through applyToCurrentProfile, and loadFromCurrentProfile pulls
 * stored values back into the sliders with the syncing flag raised. A runtime baseline is
 * snapshotted on first init and after a successful load, reset or delete; closing with unsaved
 * edits asks for confirmation and restores that baseline on discard. A right-hand column lists
 * named profiles from TuningProfileManager for save, load and delete, and layoutWidgets arranges
 * two columns or one stacked column under a shared vertical scroll offset. While a slider is being
 * dragged, every other widget and the background are hidden.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.config.PunchyTuningConfig;

public final class TuningWorkbenchScreen extends Screen {

    /**
     * Scope of the values being edited; the key is the translation key shown on the scope button.
     * Only the arm editor can toggle it, and normalizeScopeForTarget forces SPECIFIC for the other
     * targets.
     */
    private enum Scope {
        GLOBAL("punchy.tuning.ui.scope.global"), SPECIFIC("punchy.tuning.ui.scope.specific");
        final String key;
        Scope(String key) { this.key = key; }
    }

    /**
     * Chooses which tuning store the sliders read and write. cycleEditorTarget steps ITEM to ARM,
     * then to FISHING_LINE only when a fishing rod is held, and otherwise back to ITEM.
     */
    private enum EditorTarget {
        ITEM, ARM, FISHING_LINE
    }

    private Scope scope = Scope.SPECIFIC;
    /**
     * True means the off hand is selected, not the left arm; selectedHandTargetsLeftArm turns this
     * into an arm side using the player's main-arm setting.
     */
    private boolean leftHand = false;
    /**
     * Kind resolved from the held item; AXE is only the starting value, which is also the fallback
     * handed to ToolKindResolver until a held item resolves to something else.
     */
    private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;

    private Button scopeButton;
    private Button handButton;
    private Button targetButton;
    private Button kindButton;
    private Button resetButton, resetCurrentButton, mirrorButton, reloadTuningButton;
    private Button saveProfileButton, loadProfileButton, deleteProfileButton, importProfileButton, doneButton;

    /**
     * Each slider keeps a normalized 0..1 value and maps it onto its current [min, max] range.
     */
    private FloatSlider offX, offY, offZ, rotX, rotY, rotZ, scale, pivotX, pivotY, pivotZ;
    /**
     * Holds the ten sliders in creation order, for hit testing on click, styled drawing and bulk
     * enabling.
     */
    private final List<FloatSlider> sliders = new ArrayList<>();
    /**
     * Every widget added through addUiWidget, so applyFocusVisibility can hide or show the whole
     * UI at once.
     */
    private final List<AbstractWidget> uiWidgets = new ArrayList<>();
    /**
     * Slider currently pressed with the left button; while it is non-null only that slider is
     * shown and the dimmed background is skipped.
     */
    private FloatSlider activeSlider = null;

    private EditBox profileNameBox;
    /**
     * Profile names from TuningProfileManager; selectedProfile indexes into this list, with -1
     * meaning nothing is selected.
     */
    private List<String> profiles = List.of();
    private int selectedProfile = -1;
    private String statusMessage = "";

    /**
     * While true, the slider change callback does not write into the tuning stores; it is raised
     * around programmatic slider updates.
     */
    private boolean syncing = false;
    private boolean compactLayout = false;
    /**
     * Scroll distance in pixels subtracted from every widget's y by place(); kept within
     * 0..maxScroll.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Index of the first profile shown in the list, between 0 and profiles.size() minus the
     * visible row count.
     */
    private int profileListScroll = 0;
    /**
     * Six fixed buttons reused for whichever profile rows are currently visible.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    private int containerLeft = 0;
    private int containerRight = 0;
    private int mainScrollX = 0;
    private int mainScrollTop = 0;
    private int mainScrollBottom = 0;
    private int profileScrollX = 0;
    private int profileScrollTop = 0;
    private int profileScrollBottom = 0;
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;

    private EditorTarget editorTarget = EditorTarget.ITEM;
    /**
     * Set by every slider edit, reset and mirror; cleared by a successful save, load, reset to
     * default or delete. When set, closing the screen shows a confirmation first.
     */
    private boolean hasUnsavedProfileChanges = false;
    /**
     * Baselines restored on discard. baselineItemGlobalRight stays null until the first init
     * captures it, and init uses that to tell a first open from a resize.
     */
    private ToolTuning.Profile baselineItemGlobalRight;
    private ToolTuning.Profile baselineItemGlobalLeft;
    private Map<Identifier, ToolTuning.SpecificSnapshot> baselineItemSpecifics = new HashMap<>();
    private ArmToolTuning.Profile baselineArmGlobalRight;
    private ArmToolTuning.Profile baselineArmGlobalLeft;
    private Map<Identifier, ArmToolTuning.SpecificSnapshot> baselineArmSpecifics = new HashMap<>();
    private FishingLineProxyTuning.Profile baselineFishingLineRight;
    private FishingLineProxyTuning.Profile baselineFishingLineLeft;

    public TuningWorkbenchScreen() {
        super(Component.translatable("punchy.tuning.ui.title"));
    }

    /**
     * Lets rendering code outside this class ask whether the workbench is the open screen; it is
     * true only when the current screen is an instance of this class.
     */
    public static boolean shouldRenderPivotMarker() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.screen instanceof TuningWorkbenchScreen;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so all widget lists are cleared and rebuilt, while
        // scope, hand, editor target and baselines persist on the instance.
        clearWidgets();
        sliders.clear();
        uiWidgets.clear();
        profileRowButtons.clear();

        // Only initial sizes; layoutWidgets later sets every slider's x, y and width.
        int sliderW = 200;
        int sliderH = 20;

        // The handler does nothing outside the arm editor. Labels are refreshed before values are
        // reloaded, and layout runs last because switching the arm scope shows or hides the
        // rotation rows and so moves the rows below them.
        scopeButton = addUiWidget(Button.builder(scopeLabel(), b -> {
            if (!isArmEditor()) return;
            scope = switch (scope) {
                case GLOBAL -> Scope.SPECIFIC;
                case SPECIFIC -> Scope.GLOBAL;
            };
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(110, 20).build());

        // autoKindFromHeldItem may flip leftHand straight back when the newly chosen hand is empty
        // and the other hand holds an item.
        handButton = addUiWidget(Button.builder(handLabel(), b -> {
            leftHand = !leftHand;
            autoKindFromHeldItem();
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(90, 20).build());

        // The set of visible sliders can change with the target (pivot rows are hidden for arm and
        // line), so any active slider is dropped before values are reloaded.
        targetButton = addUiWidget(Button.builder(targetLabel(), b -> {
            cycleEditorTarget();
            normalizeScopeForTarget();
            activeSlider = null;
            refreshHeaderButtons();
            loadFromCurrentProfile();
            layoutWidgets();
        }).pos(0, 0).size(92, 20).build());

        // Kept inactive; it only shows the held item's icon and name, refreshed by
        // refreshHeaderButtons and layoutWidgets.
        kindButton = addUiWidget(Button.builder(kindLabel(), b -> {
            // Display only; the kind follows the held item automatically.
        }).pos(0, 0).size(160, 20).build());
        kindButton.active = false;

        // These are the item ranges; configureSliderRangesForCurrentTarget switches to wider
        // ranges for the fishing line target and back again.
        offX = addSlider(0, 0, sliderW, sliderH, "offX", -2.0f, 2.0f);
        offY = addSlider(0, 0, sliderW, sliderH, "offY", -2.0f, 2.0f);
        offZ = addSlider(0, 0, sliderW, sliderH, "offZ", -2.0f, 2.0f);
        rotX = addSlider(0, 0, sliderW, sliderH, "rotX", -180.0f, 180.0f);
        rotY = addSlider(0, 0, sliderW, sliderH, "rotY", -180.0f, 180.0f);
        rotZ = addSlider(0, 0, sliderW, sliderH, "rotZ", -180.0f, 180.0f);
        scale = addSlider(0, 0, sliderW, sliderH, "scale", 0.10f, 3.00f);
        pivotX = addSlider(0, 0, sliderW, sliderH, "pivotX", -1.0f, 1.0f);
        pivotY = addSlider(0, 0, sliderW, sliderH, "pivotY", -1.0f, 1.0f);
        pivotZ = addSlider(0, 0, sliderW, sliderH, "pivotZ", -1.0f, 1.0f);

        // On success the unsaved flag is cleared and the baseline is captured both before and
        // after the sliders reload. refreshProfiles(true) snaps the list selection to the active
        // profile, or to none.
        resetButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_to_default"), b -> {
            boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.reset_to_default_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.reset_to_default_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                captureRuntimeBaseline();
            }
            refreshProfiles(true);
            loadFromCurrentProfile();
            if (ok) captureRuntimeBaseline();
        }).pos(0, 0).size(120, 20).build());

        // Resets only the profile being edited right now, then reloads the sliders from the store.
        resetCurrentButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.reset_current"), b -> {
            resetCurrentProfile();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, 20).build());

        // Writes a mirrored copy to the opposite hand; the current hand is unchanged, so the
        // reload shows the same values.
        mirrorButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.mirror_hand"), b -> {
            mirrorToOtherHand();
            loadFromCurrentProfile();
        }).pos(0, 0).size(120, 20).build());

        // Only updates the status line from the export result; it changes no tuning values or
        // unsaved state.
        reloadTuningButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.export_tuning_helper_dev"), b -> {
            boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
                    : Component.translatable("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
        }).pos(0, 0).size(120, 20).build());

        // Names longer than 64 characters are cut off by the box itself.
        profileNameBox = new EditBox(this.font, 0, 0, 220, 20, Component.translatable("punchy.tuning.ui.profile_name"));
        profileNameBox.setMaxLength(64);
        addUiWidget(profileNameBox);

        // A blank name is replaced by defaultProfileName, which is written back into the box.
        // Saving clears the unsaved flag but does not recapture the baseline, so later edits are
        // compared against the state when the screen opened or was last loaded.
        saveProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.save_profile"), b -> {
            String name = profileNameBox.getValue();
            if (name == null || name.isBlank()) {
                name = defaultProfileName();
                profileNameBox.setValue(name);
            }
            boolean ok = TuningProfileManager.saveCurrentAs(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_saved", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_save_failed").getString();
            if (ok) hasUnsavedProfileChanges = false;
            refreshProfiles(true);
        }).pos(0, 0).size(106, 20).build());

        // Fails when nothing is selected. refreshProfiles(false) keeps the current selection
        // instead of snapping to the active profile.
        loadProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.load_profile"), b -> {
            String name = selectedProfileName();
            boolean ok = name != null && TuningProfileManager.loadProfile(name);
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_loaded", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_load_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                captureRuntimeBaseline();
            }
            loadFromCurrentProfile();
            refreshProfiles(false);
        }).pos(0, 0).size(106, 20).build());

        // After a successful delete, the active profile is unloaded to defaults; the status
        // reports success only when both steps succeed, and the sliders and baseline are refreshed
        // only then.
        deleteProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.delete_profile"), b -> {
            String name = selectedProfileName();
            boolean ok = name != null && TuningProfileManager.deleteProfile(name);
            if (ok) {
                ok = TuningProfileManager.unloadActiveProfileToDefault();
                if (ok) {
                    hasUnsavedProfileChanges = false;
                }
            }
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profile_deleted", name).getString()
                    : Component.translatable("punchy.tuning.ui.status.profile_delete_failed").getString();
            refreshProfiles(true);
            if (ok) {
                loadFromCurrentProfile();
                captureRuntimeBaseline();
            }
        }).pos(0, 0).size(220, 20).build());

        importProfileButton = addUiWidget(Button.builder(Component.translatable("punchy.tuning.ui.open_profiles_folder"), b -> {
            boolean ok = openProfilesFolder();
            statusMessage = ok
                    ? Component.translatable("punchy.tuning.ui.status.profiles_folder_opened").getString()
                    : Component.translatable("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
        }).pos(0, 0).size(220, 20).build());

        // Done goes through onClose, so unsaved edits still trigger the confirmation.
        doneButton = addUiWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).pos(0, 0).size(220, 20).build());

        // Six row buttons, matching listRows in layoutWidgets; each one selects the profile at its
        // visible row plus profileListScroll.
        for (int i = 0; i < 6; i++) {
            final int row = i;
            Button rowButton = addUiWidget(Button.builder(Component.empty(), b -> selectProfileAtVisibleRow(row)).pos(0, 0).size(220, 14).build());
            profileRowButtons.add(rowButton);
        }

        // Only the first init captures a baseline and clears the unsaved flag; after a resize the
        // baseline still holds the state from when the screen opened.
        boolean firstInit = baselineItemGlobalRight == null;
        // Order matters: scope is normalized before any profile is read, the kind is resolved from
        // the held item before the sliders load, the baseline is captured after loading, and
        // layout comes last because it depends on rotation visibility and on the loaded labels.
        normalizeScopeForTarget();
        if (firstInit) hasUnsavedProfileChanges = false;
        refreshProfiles(true);
        autoKindFromHeldItem();
        refreshHeaderButtons();
        loadFromCurrentProfile();
        if (firstInit) captureRuntimeBaseline();
        layoutWidgets();
    }

    /**
     * Returning false keeps the game running behind the screen, so tuning changes show live on the
     * held item.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * With unsaved edits the screen stays open and a confirmation screen is shown instead; the
     * return stops super from closing.
     */
    @Override
    public void onClose() {
        if (hasUnsavedProfileChanges) {
            confirmDiscardUnsavedProfileChanges();
            return;
        }
        super.onClose();
    }

    /**
     * Restores the baseline, then closes through super.onClose, skipping the unsaved check in this
     * class's onClose.
     */
    private void discardUnsavedChangesAndClose() {
        restoreRuntimeBaseline();
        super.onClose();
    }

    /**
     * Without a client instance the edits are discarded at once. Choosing cancel sets this screen
     * again, which runs init again; because the baseline is already set, firstInit is false and
     * the baseline is kept.
     */
    private void confirmDiscardUnsavedProfileChanges() {
        Minecraft client = this.minecraft;
        if (client == null) {
            discardUnsavedChangesAndClose();
            return;
        }
        client.setScreen(new ConfirmScreen(
                result -> {
                    if (result) {
                        // User explicitly confirmed ignore+exit. Prevent a second confirm loop.
                        hasUnsavedProfileChanges = false;
                        discardUnsavedChangesAndClose();
                    } else {
                        client.setScreen(this);
                    }
                },
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.title"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.message"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
                Component.translatable("punchy.tuning.ui.confirm_unsaved_profile.cancel")
        ));
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * applyFocusVisibility runs on every frame so widget visibility always matches activeSlider
     * and the current target. During a drag only the dragged slider is drawn, with no dimming or
     * panels.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        applyFocusVisibility();
        if (activeSlider != null) {
            activeSlider.drawStyled(guiGraphics, mouseX, mouseY);
            return;
        }
        // Drawing order: dim the screen, draw the panels, let super draw the widgets, then paint
        // the styled sliders over the sliders super drew, then the text, icon, list and
        // scrollbars.
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);
        drawWorkbenchPanels(guiGraphics);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        renderStyledSliders(guiGraphics, mouseX, mouseY);
        guiGraphics.text(this.font, this.title, 14, 4, 0xFFFFFF);
        guiGraphics.text(this.font, Component.translatable("punchy.tuning.ui.held_item", currentHeldItemString()), 14, this.height - 28, 0xE0E0E0);
        renderKindButtonContent(guiGraphics);
        renderProfileList(guiGraphics);
        renderProfileScrollbar(guiGraphics);
        renderMainScrollbar(guiGraphics);
        // The status line sits 14 px above the bottom edge, aligned with the profile column.
        guiGraphics.text(this.font, statusMessage == null ? "" : statusMessage, profilesTitleX, this.height - 14, 0xA8FFB0);
    }

    /**
     * Paints each visible slider in the custom style over the widget super has already drawn.
     */
    private void renderStyledSliders(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        for (FloatSlider slider : sliders) {
            if (!slider.visible) continue;
            slider.drawStyled(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Draws a filled outer panel and two inner sections, each as a fill plus four one-pixel edges;
     * the rectangles come from updateWorkbenchPanelRects.
     */
    private void drawWorkbenchPanels(GuiGraphicsExtractor guiGraphics) {
        int panelFill = 0xF010151A;
        int panelBorder = 0xFF4E5C69;
        guiGraphics.fill(mainPanelLeft, mainPanelTop, mainPanelRight, mainPanelBottom, panelFill);
        guiGraphics.fill(mainPanelLeft, mainPanelTop, mainPanelRight, mainPanelTop + 1, panelBorder);
        guiGraphics.fill(mainPanelLeft, mainPanelBottom - 1, mainPanelRight, mainPanelBottom, panelBorder);
        guiGraphics.fill(mainPanelLeft, mainPanelTop, mainPanelLeft + 1, mainPanelBottom, panelBorder);
        guiGraphics.fill(mainPanelRight - 1, mainPanelTop, mainPanelRight, mainPanelBottom, panelBorder);

        int sectionFill = 0x3323303A;
        int sectionBorder = 0x553E4A55;
        guiGraphics.fill(leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, sectionFill);
        guiGraphics.fill(leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelTop + 1, sectionBorder);
        guiGraphics.fill(leftPanelLeft, leftPanelBottom - 1, leftPanelRight, leftPanelBottom, sectionBorder);
        guiGraphics.fill(leftPanelLeft, leftPanelTop, leftPanelLeft + 1, leftPanelBottom, sectionBorder);
        guiGraphics.fill(leftPanelRight - 1, leftPanelTop, leftPanelRight, leftPanelBottom, sectionBorder);

        guiGraphics.fill(rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, sectionFill);
        guiGraphics.fill(rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelTop + 1, sectionBorder);
        guiGraphics.fill(rightPanelLeft, rightPanelBottom - 1, rightPanelRight, rightPanelBottom, sectionBorder);
        guiGraphics.fill(rightPanelLeft, rightPanelTop, rightPanelLeft + 1, rightPanelBottom, sectionBorder);
        guiGraphics.fill(rightPanelRight - 1, rightPanelTop, rightPanelRight, rightPanelBottom, sectionBorder);
    }

    /**
     * The three background overrides skip the vanilla background while a slider is dragged, so the
     * world stays uncovered behind the one slider.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (activeSlider == null) {
            super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor guiGraphics) {
        if (activeSlider == null) {
            super.extractTransparentBackground(guiGraphics);
        }
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor guiGraphics) {
        if (activeSlider == null) {
            super.extractBlurredBackground(guiGraphics);
        }
    }

    /**
     * Resolves the kind again on every tick, so changing the held item updates the editor while it
     * is open.
     */
    @Override
    public void tick() {
        super.tick();
        autoKindFromHeldItem();
    }

    /**
     * F9 goes through onClose, so the unsaved-change confirmation still applies.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // F9 closes the workbench
        if (event.key() == GLFW.GLFW_KEY_F9) {
            this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * With no drag in progress, a left click on a scrollbar jumps the scroll position and is
     * consumed. Otherwise super dispatches the click (a FloatSlider starts its relative drag
     * there), and the first visible, active slider under the cursor becomes activeSlider, which
     * hides all other widgets. If no slider was hit, the click may select a profile row.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && activeSlider == null) {
            if (maxScroll > 0 && isMouseOverMainScrollbar(event.x(), event.y())) {
                updateMainScrollFromMouse(event.y());
                return true;
            }
            if (maxProfileScroll() > 0 && isMouseOverProfileScrollbar(event.x(), event.y())) {
                updateProfileScrollFromMouse(event.y());
                return true;
            }
        }
        boolean handled = super.mouseClicked(event, doubleClick);
        if (event.button() == 0) {
            activeSlider = null;
            for (FloatSlider slider : sliders) {
                if (slider.visible && slider.active && slider.isMouseOver(event.x(), event.y())) {
                    activeSlider = slider;
                    break;
                }
            }
            if (activeSlider == null && trySelectProfileFromList(event.x(), event.y())) {
                handled = true;
            }
            applyFocusVisibility();
            return handled;
        }
        return handled;
    }

    /**
     * Releasing the left button ends drag mode and shows the full UI again.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean handled = super.mouseReleased(event);
        if (event.button() == 0 && activeSlider != null) {
            activeSlider = null;
            applyFocusVisibility();
        }
        return handled;
    }

    /**
     * Over the profile list, each wheel event moves exactly one row whatever its size. Elsewhere
     * the page scrolls 24 px per unit: verticalAmount 1.0 lowers scrollOffset by 24, and -1.0
     * raises it by 24.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeSlider == null && verticalAmount != 0.0D && isMouseOverProfileList(mouseX, mouseY)) {
            int visible = visibleProfileRows();
            int maxListScroll = Math.max(0, profiles.size() - visible);
            if (maxListScroll > 0) {
                profileListScroll = Mth.clamp(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        if (activeSlider == null && maxScroll > 0 && verticalAmount != 0.0D) {
            scrollOffset = Mth.clamp(scrollOffset - (int) Math.round(verticalAmount * 24.0D), 0, maxScroll);
            layoutWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * If the selected hand is empty and the other hand holds something, the selection switches
     * hands; for example, an empty main hand with a shield in the off hand sets leftHand to true.
     * With both hands empty only the labels refresh and selectedKind is kept.
     */
    private void autoKindFromHeldItem() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (stack == null || stack.isEmpty()) {
            ItemStack other = mc.player.getItemInHand(leftHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            if (other != null && !other.isEmpty()) {
                leftHand = !leftHand;
                stack = other;
            }
        }
        if (stack == null || stack.isEmpty()) {
            refreshHeaderButtons();
            return;
        }
        VanillaFirstPersonItemLayer.ToolKind resolved = resolveTuningKind(stack);
        // The fishing line target needs a rod in hand; any other stack sends the editor back to
        // ITEM.
        if (isFishingLineEditor() && !isFishingRodStack(stack)) {
            editorTarget = EditorTarget.ITEM;
            normalizeScopeForTarget();
            loadFromCurrentProfile();
        }
        // Sliders are reloaded only when the kind changes, so this per-tick call does not keep
        // overwriting them.
        if (resolved != selectedKind) {
            selectedKind = resolved;
            refreshHeaderButtons();
            loadFromCurrentProfile();
        } else {
            refreshHeaderButtons();
        }
    }

    /**
     * Text shown for the edited item: a fixed string for the line proxy, the empty-hand label in
     * arm specific scope, the registry id, or the none label.
     */
    private String currentHeldItemString() {
        if (isFishingLineEditor()) return "fishing line proxy: rod";
        if (isArmSpecificEmptyHandTarget()) {
            return Component.translatable("punchy.tuning.selection.empty_hand").getString();
        }
        Identifier id = heldItemId();
        return id == null ? Component.translatable("punchy.tuning.selection.none_item").getString() : id.toString();
    }

    /**
     * Returns ItemStack.EMPTY instead of null when there is no player or stack.
     */
    private ItemStack heldItemStack() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * A spear stack always maps to SPEAR; other stacks go to ToolKindResolver with the current
     * kind as fallback.
     */
    private VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, selectedKind);
    }

    /**
     * Every slider shares one callback, which pushes all slider values into the current profile
     * unless syncing is raised.
     */
    private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
        FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, value -> {
            if (!syncing) {
                applyToCurrentProfile();
            }
        });
        sliders.add(slider);
        addUiWidget(slider);
        return slider;
    }

    /**
     * The specifics maps are copied into new HashMaps, and the fishing profiles are copied field
     * by field, because applyToCurrentProfile mutates the fishing profile object returned by
     * FishingLineProxyTuning.get.
     */
    private void captureRuntimeBaseline() {
        baselineItemGlobalRight = ToolTuning.snapshotGlobal(false);
        baselineItemGlobalLeft = ToolTuning.snapshotGlobal(true);
        baselineItemSpecifics = new HashMap<>(ToolTuning.snapshotSpecifics());
        baselineArmGlobalRight = ArmToolTuning.snapshotGlobal(false);
        baselineArmGlobalLeft = ArmToolTuning.snapshotGlobal(true);
        baselineArmSpecifics = new HashMap<>(ArmToolTuning.snapshotSpecifics());
        baselineFishingLineRight = copyFishingLineProfile(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, false));
        baselineFishingLineLeft = copyFishingLineProfile(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, true));
    }

    /**
     * Does nothing unless all four global baselines exist. Specifics are cleared and then rebuilt
     * from the saved entries, skipping entries whose key, value or kind is null; fishing baselines
     * are copied again so they stay intact for any later restore.
     */
    private void restoreRuntimeBaseline() {
        if (baselineItemGlobalRight == null || baselineItemGlobalLeft == null || baselineArmGlobalRight == null || baselineArmGlobalLeft == null) {
            return;
        }
        ToolTuning.applyGlobal(false, baselineItemGlobalRight);
        ToolTuning.applyGlobal(true, baselineItemGlobalLeft);
        ToolTuning.clearSpecifics();
        for (Map.Entry<Identifier, ToolTuning.SpecificSnapshot> entry : baselineItemSpecifics.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().kind() == null) {
                continue;
            }
            ToolTuning.applySpecific(entry.getKey(), entry.getValue().kind(), (String) null, entry.getValue().right(), entry.getValue().left());
        }
        ArmToolTuning.applyGlobal(false, baselineArmGlobalRight);
        ArmToolTuning.applyGlobal(true, baselineArmGlobalLeft);
        ArmToolTuning.clearSpecifics();
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : baselineArmSpecifics.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().kind() == null) {
                continue;
            }
            ArmToolTuning.applySpecific(entry.getKey(), entry.getValue().kind(), entry.getValue().right(), entry.getValue().left());
        }
        if (baselineFishingLineRight != null) {
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, false, copyFishingLineProfile(baselineFishingLineRight));
        }
        if (baselineFishingLineLeft != null) {
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, true, copyFishingLineProfile(baselineFishingLineLeft));
        }
    }

    /**
     * Ranges are set before values so setFloat clamps against the right range; for example, a line
     * offset of 10 would clamp to 2 under the item range. Only the profile for the current target
     * is fetched, so at most one branch below runs.
     */
    private void loadFromCurrentProfile() {
        configureSliderRangesForCurrentTarget();
        ToolTuning.Profile itemProfile = isItemEditor() ? getCurrentProfile() : null;
        ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
        FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
        // With no profile (item or arm specific scope with nothing usable held) every slider is
        // disabled.
        boolean has = itemProfile != null || armProfile != null || fishingLineProfile != null;
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        syncing = true;
        if (itemProfile != null) {
            offX.setFloat(itemProfile.offX);
            offY.setFloat(itemProfile.offY);
            offZ.setFloat(itemProfile.offZ);
            rotX.setFloat(itemProfile.rotX);
            rotY.setFloat(itemProfile.rotY);
            rotZ.setFloat(itemProfile.rotZ);
            scale.setFloat(itemProfile.scale);
            pivotX.setFloat(itemProfile.pivotX);
            pivotY.setFloat(itemProfile.pivotY);
            pivotZ.setFloat(itemProfile.pivotZ);
        } else if (armProfile != null) {
            ArmToolTuning.Profile base = armEditorBaseProfile();
            offX.setFloat(armProfile.offX - base.offX);
            offY.setFloat(armProfile.offY - base.offY);
            offZ.setFloat(armProfile.offZ - base.offZ);
            rotX.setFloat(armProfile.rotX - base.rotX);
            rotY.setFloat(armProfile.rotY - base.rotY);
            rotZ.setFloat(armProfile.rotZ - base.rotZ);
            scale.setFloat(armProfile.scale);
            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        } else if (fishingLineProfile != null) {
            offX.setFloat(fishingLineProfile.offX);
            offY.setFloat(fishingLineProfile.offY);
            offZ.setFloat(fishingLineProfile.offZ);
            rotX.setFloat(fishingLineProfile.rotX);
            rotY.setFloat(fishingLineProfile.rotY);
            rotZ.setFloat(fishingLineProfile.rotZ);
            scale.setFloat(fishingLineProfile.scale);
            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        }
        syncing = false;
        for (FloatSlider s : sliders) {
            s.active = has;
        }
        // The arm editor always hides the pivot rows and hides the rotation rows in global scope;
        // a dragged slider that would become hidden is dropped.
        if (isArmEditor()) {
            rotX.active = !hideArmGlobalRotation && has;
            rotY.active = !hideArmGlobalRotation && has;
            rotZ.active = !hideArmGlobalRotation && has;
            rotX.visible = !hideArmGlobalRotation;
            rotY.visible = !hideArmGlobalRotation;
            rotZ.visible = !hideArmGlobalRotation;
            pivotX.active = false;
            pivotY.active = false;
            pivotZ.active = false;
            pivotX.visible = false;
            pivotY.visible = false;
            pivotZ.visible = false;
            if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
                activeSlider = null;
            }
        } else if (isFishingLineEditor()) {
            pivotX.active = false;
            pivotY.active = false;
            pivotZ.active = false;
            pivotX.visible = false;
            pivotY.visible = false;
            pivotZ.visible = false;
            if (activeSlider != null && activeSlider.isPivotSlider()) {
                activeSlider = null;
            }
        }
    }

    /**
     * The fishing line target gets wider ranges (±32 offset, ±720 rotation, scale 0.01..10); the
     * other targets use the ranges the sliders were built with. setRange keeps each slider's
     * current real value, clamped into the new range.
     */
    private void configureSliderRangesForCurrentTarget() {
        if (isFishingLineEditor()) {
            offX.setRange(-32.0f, 32.0f);
            offY.setRange(-32.0f, 32.0f);
            offZ.setRange(-32.0f, 32.0f);
            rotX.setRange(-720.0f, 720.0f);
            rotY.setRange(-720.0f, 720.0f);
            rotZ.setRange(-720.0f, 720.0f);
            scale.setRange(0.01f, 10.0f);
            pivotX.setRange(-1.0f, 1.0f);
            pivotY.setRange(-1.0f, 1.0f);
            pivotZ.setRange(-1.0f, 1.0f);
            return;
        }
        offX.setRange(-2.0f, 2.0f);
        offY.setRange(-2.0f, 2.0f);
        offZ.setRange(-2.0f, 2.0f);
        rotX.setRange(-180.0f, 180.0f);
        rotY.setRange(-180.0f, 180.0f);
        rotZ.setRange(-180.0f, 180.0f);
        scale.setRange(0.10f, 3.00f);
        pivotX.setRange(-1.0f, 1.0f);
        pivotY.setRange(-1.0f, 1.0f);
        pivotZ.setRange(-1.0f, 1.0f);
    }

    /**
     * Global scope returns the global profile for the arm side. Specific scope needs a held stack
     * and returns null when the selected hand is empty.
     */
    private ToolTuning.Profile getCurrentProfile() {
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                ItemStack held = heldItemStack();
                yield held == null || held.isEmpty() ? null : ToolTuning.getSpecificProfile(held, selectedKind, targetLeftArm);
            }
        };
    }

    /**
     * Writes the slider values into the profile for the current target, commits it, and marks
     * unsaved changes. With no editable profile it only sets a status hint.
     */
    private void applyToCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile profile = getCurrentFishingLineProfile();
            if (profile == null) {
                statusMessage = "Hold a fishing rod to edit fishing line proxy";
                return;
            }
            // The line proxy stores seven fields; the pivot sliders are hidden and not written.
            profile.offX = offX.getFloat();
            profile.offY = offY.getFloat();
            profile.offZ = offZ.getFloat();
            profile.rotX = rotX.getFloat();
            profile.rotY = rotY.getFloat();
            profile.rotZ = rotZ.getFloat();
            profile.scale = scale.getFloat();
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm(), profile);
            hasUnsavedProfileChanges = true;
            return;
        }
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
                return;
            }
            // Adds the base back onto the slider deltas: a slider at 0.2 over a base of 0.1 stores
            // 0.3. Scale is stored as shown.
            ArmToolTuning.Profile base = armEditorBaseProfile();
            profile.offX = base.offX + offX.getFloat();
            profile.offY = base.offY + offY.getFloat();
            profile.offZ = base.offZ + offZ.getFloat();
            profile.rotX = base.rotX + rotX.getFloat();
            profile.rotY = base.rotY + rotY.getFloat();
            profile.rotZ = base.rotZ + rotZ.getFloat();
            profile.scale = scale.getFloat();

            currentArmKind();
            boolean targetLeftArm = selectedHandTargetsLeftArm();
            // In specific scope with an empty hand, the change is committed to the EMPTY_HAND kind
            // entry instead of a per-item entry.
            switch (scope) {
                case GLOBAL -> ArmToolTuning.commitGlobal(targetLeftArm);
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                    } else {
                        ArmToolTuning.commitSpecific(id, targetLeftArm);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            return;
        }
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            statusMessage = Component.translatable("punchy.tuning.toast.hold_item_edit_specific").getString();
            return;
        }
        profile.offX = offX.getFloat();
        profile.offY = offY.getFloat();
        profile.offZ = offZ.getFloat();
        profile.rotX = rotX.getFloat();
        profile.rotY = rotY.getFloat();
        profile.rotZ = rotZ.getFloat();
        profile.scale = scale.getFloat();
        profile.pivotX = pivotX.getFloat();
        profile.pivotY = pivotY.getFloat();
        profile.pivotZ = pivotZ.getFloat();
        // Called after the rotation fields are written, so the profile's radian values follow the
        // new degrees.
        profile.recomputeRadians();

        boolean targetLeftArm = selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> ToolTuning.commitGlobal(targetLeftArm);
            case SPECIFIC -> {
                Identifier id = heldItemId();
                // Without an item id the change is not committed and the unsaved flag is not set.
                if (id == null) return;
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                if (held != null && !held.isEmpty()) {
                    // The custom model data and renamed key from the held stack are passed with
                    // the specific entry.
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }
                // Both hands' specific profiles are fetched and handed to applySpecific together,
                // looked up by stack when one is held and by id otherwise.
                ToolTuning.Profile right = held != null && !held.isEmpty()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, false)
                        : ToolTuning.getSpecificProfile(id, selectedKind, false);
                ToolTuning.Profile left = held != null && !held.isEmpty()
                        ? ToolTuning.getSpecificProfile(held, selectedKind, true)
                        : ToolTuning.getSpecificProfile(id, selectedKind, true);
                ToolTuning.applySpecific(id, cmd, selectedKind, renamed, null, null, null, null, null, right, left);
            }
        }
        hasUnsavedProfileChanges = true;
    }

    /**
     * The line proxy resets through its store and reloads at once. The arm editor zeroes the
     * deltas and takes the base scale, so the stored result equals armEditorBaseProfile. The item
     * editor resets to zero offsets, rotations and pivots with scale 1. Both then commit through
     * applyToCurrentProfile; with no profile nothing happens.
     */
    private void resetCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
            loadFromCurrentProfile();
            hasUnsavedProfileChanges = true;
            statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
            return;
        }
        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) return;
            syncing = true;
            offX.setFloat(0.0f);
            offY.setFloat(0.0f);
            offZ.setFloat(0.0f);
            rotX.setFloat(0.0f);
            rotY.setFloat(0.0f);
            rotZ.setFloat(0.0f);
            scale.setFloat(armEditorBaseProfile().scale);
            syncing = false;
            applyToCurrentProfile();
            statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
            return;
        }
        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) return;
        syncing = true;
        offX.setFloat(0.0f);
        offY.setFloat(0.0f);
        offZ.setFloat(0.0f);
        rotX.setFloat(0.0f);
        rotY.setFloat(0.0f);
        rotZ.setFloat(0.0f);
        scale.setFloat(1.0f);
        pivotX.setFloat(0.0f);
        pivotY.setFloat(0.0f);
        pivotZ.setFloat(0.0f);
        syncing = false;
        applyToCurrentProfile();
        statusMessage = Component.translatable("punchy.tuning.ui.status.current_reset").getString();
    }

    /**
     * Writes a mirrored copy of the current hand's profile to the opposite arm side. In arm or
     * item specific scope both sides are passed to applySpecific, with the current side unchanged;
     * editing the right arm gives other = true, so right keeps its stored profile and left
     * receives the mirror.
     */
    private void mirrorToOtherHand() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile src = getCurrentFishingLineProfile();
            if (src == null) return;
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, !selectedHandTargetsLeftArm(), FishingLineProxyTuning.mirror(src));
            hasUnsavedProfileChanges = true;
            statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
            return;
        }
        if (isArmEditor()) {
            ArmToolTuning.Profile src = getCurrentArmProfile();
            if (src == null) return;
            ArmToolTuning.Profile mirrored = src.mirror();
            boolean other = !selectedHandTargetsLeftArm();
            PlayerArmModelLayer.ToolKind armKind = currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.applyGlobal(other, mirrored);
                    ArmToolTuning.commitGlobal(other);
                }
                case SPECIFIC -> {
                    Identifier id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other, mirrored);
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other);
                    } else {
                        ArmToolTuning.Profile right = other
                                ? ArmToolTuning.getSpecificProfile(id, armKind, false)
                                : mirrored;
                        ArmToolTuning.Profile left = other
                                ? mirrored
                                : ArmToolTuning.getSpecificProfile(id, armKind, true);
                        ArmToolTuning.applySpecific(id, armKind, right, left);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
            return;
        }
        ToolTuning.Profile src = getCurrentProfile();
        if (src == null) return;
        ToolTuning.Profile mirrored = src.mirror();
        boolean other = !selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.applyGlobal(other, mirrored);
                ToolTuning.commitGlobal(other);
            }
            case SPECIFIC -> {
                Identifier id = heldItemId();
                // Without an item id nothing is written, and the unsaved flag and status are not
                // set.
                if (id == null) return;
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                if (held != null && !held.isEmpty()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }
                ToolTuning.Profile right = other
                        ? (held != null && !held.isEmpty() ? ToolTuning.getSpecificProfile(held, selectedKind, false) : ToolTuning.getSpecificProfile(id, selectedKind, false))
                        : mirrored;
                ToolTuning.Profile left = other
                        ? mirrored
                        : (held != null && !held.isEmpty() ? ToolTuning.getSpecificProfile(held, selectedKind, true) : ToolTuning.getSpecificProfile(id, selectedKind, true));
                ToolTuning.applySpecific(id, cmd, selectedKind, renamed, null, null, null, null, null, right, left);
            }
        }
        hasUnsavedProfileChanges = true;
        statusMessage = Component.translatable("punchy.tuning.ui.status.mirrored").getString();
    }

    private Component scopeLabel() {
        return Component.translatable(scope.key);
    }

    private Component handLabel() {
        return leftHand ? Component.translatable("punchy.tuning.ui.hand.off") : Component.translatable("punchy.tuning.ui.hand.main");
    }

    /**
     * The line proxy uses a fixed literal; other targets embed currentHeldItemString in a
     * translated label.
     */
    private Component kindLabel() {
        if (isFishingLineEditor()) {
            return Component.literal("Editing fishing line proxy: rod");
        }
        return Component.translatable("punchy.tuning.ui.editing_item", currentHeldItemString());
    }

    /**
     * Draws the held item's icon 5 px inside the kind button, centred for a 16 px icon: a 20 px
     * tall button places it 2 px down.
     */
    private void renderKindButtonContent(GuiGraphicsExtractor guiGraphics) {
        if (kindButton == null || !kindButton.visible) return;
        int x = kindButton.getX();
        int y = kindButton.getY();
        int height = kindButton.getHeight();
        ItemStack stack = heldItemStack();
        if (stack == null || stack.isEmpty()) return;

        int iconX = x + 5;
        int iconY = y + Math.max(0, (height - 16) / 2);
        renderItemIcon(guiGraphics, stack, iconX, iconY);
    }

    private void renderItemIcon(GuiGraphicsExtractor guiGraphics, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || guiGraphics == null) return;
        guiGraphics.item(stack, x, y);
    }

    private Component targetLabel() {
        return switch (editorTarget) {
            case ITEM -> Component.translatable("punchy.tuning.ui.editor.item");
            case ARM -> Component.translatable("punchy.tuning.ui.editor.arm");
            case FISHING_LINE -> Component.literal("Line");
        };
    }

    /**
     * Registry id of the item in the selected hand, or null when there is no player or the hand is
     * empty.
     */
    private Identifier heldItemId() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return null;
        ItemStack stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (stack == null || stack.isEmpty()) return null;
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /**
     * With clampSelection true, the selection snaps to the active profile; if none is active it
     * becomes -1. With false, a valid selection is kept, and an invalid one falls back to the
     * active profile or to index 0. For example, profiles [a, b, c] with "b" active give index 1
     * when clamping. The list is then scrolled to show the selection, and the name box mirrors it.
     */
    private void refreshProfiles(boolean clampSelection) {
        profiles = TuningProfileManager.listProfiles();
        // The scroll is clamped first because the list may have shrunk since the last refresh.
        profileListScroll = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) profileNameBox.setValue("");
            updateProfileRowButtons();
            return;
        }
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            String active = TuningProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = profiles.indexOf(active);
                if (activeIndex >= 0) {
                    selectedProfile = activeIndex;
                }
            } else if (clampSelection) {
                selectedProfile = -1;
            }
            if (selectedProfile < 0) {
                if (!clampSelection) {
                    selectedProfile = 0;
                }
            } else {
                selectedProfile = Mth.clamp(selectedProfile, 0, profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (profileNameBox != null) {
            if (selected == null || selected.isBlank()) {
                profileNameBox.setValue("");
            } else {
                profileNameBox.setValue(selected);
            }
        }
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * The scope button is enabled only in the arm editor; the kind button always stays disabled.
     */
    private void refreshHeaderButtons() {
        if (scopeButton != null) {
            scopeButton.setMessage(scopeLabel());
            scopeButton.active = isArmEditor();
        }
        if (handButton != null) handButton.setMessage(handLabel());
        if (targetButton != null) targetButton.setMessage(targetLabel());
        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
            kindButton.active = false;
        }
    }

    /**
     * Leaves 34 px for the icon and padding, never under 40 px: a 160 px button cuts the name to
     * 126 px. The four leading spaces push the text past the icon.
     */
    private Component kindButtonLabel() {
        String fullText = kindLabel().getString();
        int width = kindButton != null ? kindButton.getWidth() : 160;
        int availableWidth = Math.max(40, width - 34);
        String renderText = this.font.plainSubstrByWidth(fullText, availableWidth);
        return Component.literal("    " + renderText);
    }

    /**
     * Joins a base, the hand and the scope: holding minecraft:diamond_axe in the main hand in
     * specific scope gives "diamond_axe_main_specific".
     */
    private String defaultProfileName() {
        Identifier id = heldItemId();
        String base = isFishingLineEditor()
                ? "fishing_line_proxy"
                : (isArmSpecificEmptyHandTarget() ? "empty_hand" : (id == null ? "tuning" : id.getPath()));
        String hand = leftHand ? "off" : "main";
        String sc = scope.name().toLowerCase(Locale.ROOT);
        return base + "_" + hand + "_" + sc;
    }

    /**
     * Sizes the columns from the screen width: at width 900 the menu is 800 wide, the profile
     * panel clamp(266, 220, 300) = 266 and the slider column 800 − 266 − 12 = 522, giving two
     * columns. At width 500 the menu is 452, the panel 220 and the slider column 220, which is
     * under 280, so both columns take the full 452 and stack.
     */
    private void layoutWidgets() {
        if (scopeButton == null) return;

        int sidePadding = 24;
        int maxMenuWidth = 800;
        int gap = 6;
        int row = 20;
        int panelGap = 12;

        int availableWidth = Math.max(260, this.width - sidePadding * 2);
        int totalWidth = Math.min(maxMenuWidth, availableWidth);
        int targetPanelWidth = Mth.clamp(totalWidth / 3, 220, 300);
        int leftWidth = totalWidth - targetPanelWidth - panelGap;
        compactLayout = leftWidth < 280;
        if (compactLayout) {
            leftWidth = totalWidth;
            targetPanelWidth = totalWidth;
        }

        // Top edge that centres the estimated content height, never above 12 px.
        int top = computeContainerTop(compactLayout, row, gap);
        int leftX = (this.width - totalWidth) / 2;
        containerLeft = leftX;
        containerRight = leftX + totalWidth;

        int rightX = compactLayout ? leftX : (leftX + leftWidth + panelGap);
        int y = top;

        if (compactLayout) {
            // Compact header: four equal buttons, with the kind button taking the rounding
            // remainder.
            int headerW = (leftWidth - gap * 3) / 4;
            place(scopeButton, leftX, y, headerW);
            place(handButton, leftX + headerW + gap, y, headerW);
            place(targetButton, leftX + (headerW + gap) * 2, y, headerW);
            place(kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
        } else {
            // Wide header widths are clamped per button and the kind button takes the rest: a 522
            // px column gives 120, 95, 92 and 522 − 307 − 18 = 197.
            int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
            int handW = Math.min(95, Math.max(80, leftWidth / 5));
            int targetW = Math.min(110, Math.max(92, leftWidth / 6));
            int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
            place(scopeButton, leftX, y, scopeW);
            place(handButton, leftX + scopeW + gap, y, handW);
            place(targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
            place(kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
        }
        y += row + 2;

        place(offX, leftX, y, leftWidth); y += row + 2;
        place(offY, leftX, y, leftWidth); y += row + 2;
        place(offZ, leftX, y, leftWidth); y += row + 2;
        // In arm global scope the rotation rows are skipped, so scale and the pivots move up three
        // rows; the hidden sliders keep their old positions.
        if (!shouldHideArmGlobalRotationControls()) {
            place(rotX, leftX, y, leftWidth); y += row + 2;
            place(rotY, leftX, y, leftWidth); y += row + 2;
            place(rotZ, leftX, y, leftWidth); y += row + 2;
        }
        place(scale, leftX, y, leftWidth); y += row + 2;
        place(pivotX, leftX, y, leftWidth); y += row + 2;
        place(pivotY, leftX, y, leftWidth); y += row + 2;
        place(pivotZ, leftX, y, leftWidth); y += row + gap;

        int leftActionsBaseY = y;
        // The profile column starts at the top in wide layout and below the left action row in
        // compact layout.
        int profileY = compactLayout ? (leftActionsBaseY + row + gap + 12) : top;
        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        // Six 14 px rows plus 4 px padding above and below: 92 px.
        int listHeight = listRows * listRowHeight + listPadding * 2;
        profileListX = rightX;
        // profileListY holds the already-scrolled position, unlike widgets, which get the offset
        // inside place().
        profileListY = profileY - scrollOffset;
        profileListW = targetPanelWidth;
        profileListH = listHeight;
        layoutProfileRowButtons();
        profileY += listHeight + 6;
        place(profileNameBox, rightX, profileY, targetPanelWidth); profileY += row + 4;
        int profileActionW = (targetPanelWidth - gap) / 2;
        place(saveProfileButton, rightX, profileY, profileActionW);
        place(loadProfileButton, rightX + profileActionW + gap, profileY, targetPanelWidth - profileActionW - gap);
        profileY += row + 2;
        place(deleteProfileButton, rightX, profileY, targetPanelWidth);
        profileY += row + 14;
        // doneY is 22 px below profileY, and openFolderY = max(profileY, doneY − 28) works out to
        // profileY, so the open-folder button sits directly above Done.
        int doneY = profileY + row + 2;
        int openFolderY = Math.max(profileY, doneY - (row + 8));
        place(importProfileButton, rightX, openFolderY, targetPanelWidth);
        place(doneButton, rightX, doneY, targetPanelWidth);
        profileY = doneY + row + gap;

        // The left action row sits at whichever is lower, the end of the sliders or the Done row,
        // so in wide layout it lines up with Done when the right column is taller.
        int actionY = Math.max(leftActionsBaseY, doneY);
        int actionW = (leftWidth - gap * 3) / 4;
        int lastActionW = leftWidth - actionW * 3 - gap * 3;
        place(resetButton, leftX, actionY, actionW);
        place(resetCurrentButton, leftX + actionW + gap, actionY, actionW);
        place(mirrorButton, leftX + (actionW + gap) * 2, actionY, actionW);
        place(reloadTuningButton, leftX + (actionW + gap) * 3, actionY, lastActionW);

        int leftBottom = actionY + row + gap;
        int contentBottom = Math.max(leftBottom, profileY) + 8;
        // Scrolling is needed only when content runs past 8 px above the bottom: a content bottom
        // of 500 on a 400 px screen gives maxScroll 108.
        maxScroll = Math.max(0, contentBottom - (this.height - 8));
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);
        // The first pass placed widgets with the offset from before clamping, so a second pass
        // places them again with the clamped scrollOffset and sets the title position.
        if (maxScroll > 0) {
            reflowWithScroll(totalWidth, leftX, leftWidth, rightX, targetPanelWidth, top, gap, row);
        } else {
            profilesTitleX = rightX;
            profilesTitleY = profileTitleY(top, compactLayout, leftBottom);
        }
        updateWorkbenchPanelRects(leftX, leftWidth, rightX, targetPanelWidth);
        updateMainScrollbarRects();
        updateProfileScrollbarRects();

        // The label is rebuilt because its clipping depends on the kind button's new width.
        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
        }
    }

    /**
     * Estimates the column heights as if all nine slider rows were shown. The left column is 22 +
     * 224 + 26 = 272 and the right 92 + 6 + 24 + 22 + 34 + 22 + 26 = 226, so wide content is 272
     * and a 400 px screen gives top 64; the compact total of 510 falls back to 12.
     */
    private int computeContainerTop(boolean compact, int row, int gap) {
        int headerHeight = row + 2;
        int sliderHeight = ((row + 2) * 9) + row + gap;
        int actionHeight = row + gap;
        int leftColumnHeight = headerHeight + sliderHeight + actionHeight;

        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        int listHeight = listRows * listRowHeight + listPadding * 2;
        int rightColumnHeight = listHeight + 6;
        rightColumnHeight += row + 4;
        rightColumnHeight += row + 2;
        rightColumnHeight += row + 14;
        rightColumnHeight += row + 2;
        rightColumnHeight += row + gap;

        int contentHeight = compact
                ? (leftColumnHeight + 12 + rightColumnHeight)
                : Math.max(leftColumnHeight, rightColumnHeight);
        return Math.max(12, (this.height - contentHeight) / 2);
    }

    /**
     * Repeats the placement in layoutWidgets using the clamped scrollOffset; any change to one
     * layout must be made in both to keep them in step.
     */
    private void reflowWithScroll(int totalWidth, int leftX, int leftWidth, int rightX, int panelWidth, int top, int gap, int row) {
        int y = top;
        if (compactLayout) {
            int headerW = (leftWidth - gap * 3) / 4;
            place(scopeButton, leftX, y, headerW);
            place(handButton, leftX + headerW + gap, y, headerW);
            place(targetButton, leftX + (headerW + gap) * 2, y, headerW);
            place(kindButton, leftX + (headerW + gap) * 3, y, leftWidth - (headerW + gap) * 3);
        } else {
            int scopeW = Math.min(120, Math.max(96, leftWidth / 4));
            int handW = Math.min(95, Math.max(80, leftWidth / 5));
            int targetW = Math.min(110, Math.max(92, leftWidth / 6));
            int kindW = leftWidth - scopeW - handW - targetW - gap * 3;
            place(scopeButton, leftX, y, scopeW);
            place(handButton, leftX + scopeW + gap, y, handW);
            place(targetButton, leftX + scopeW + gap + handW + gap, y, targetW);
            place(kindButton, leftX + scopeW + gap + handW + gap + targetW + gap, y, kindW);
        }
        y += row + 2;
        place(offX, leftX, y, leftWidth); y += row + 2;
        place(offY, leftX, y, leftWidth); y += row + 2;
        place(offZ, leftX, y, leftWidth); y += row + 2;
        if (!shouldHideArmGlobalRotationControls()) {
            place(rotX, leftX, y, leftWidth); y += row + 2;
            place(rotY, leftX, y, leftWidth); y += row + 2;
            place(rotZ, leftX, y, leftWidth); y += row + 2;
        }
        place(scale, leftX, y, leftWidth); y += row + 2;
        place(pivotX, leftX, y, leftWidth); y += row + 2;
        place(pivotY, leftX, y, leftWidth); y += row + 2;
        place(pivotZ, leftX, y, leftWidth); y += row + gap;

        int leftActionsBaseY = y;
        int profileY = compactLayout ? (leftActionsBaseY + row + gap + 12) : top;
        int listRows = 6;
        int listRowHeight = 14;
        int listPadding = 4;
        int listHeight = listRows * listRowHeight + listPadding * 2;
        profileListX = rightX;
        profileListY = profileY - scrollOffset;
        profileListW = panelWidth;
        profileListH = listHeight;
        layoutProfileRowButtons();
        profileY += listHeight + 6;
        place(profileNameBox, rightX, profileY, panelWidth); profileY += row + 4;
        int profileActionW = (panelWidth - gap) / 2;
        place(saveProfileButton, rightX, profileY, profileActionW);
        place(loadProfileButton, rightX + profileActionW + gap, profileY, panelWidth - profileActionW - gap);
        profileY += row + 2;
        place(deleteProfileButton, rightX, profileY, panelWidth);
        profileY += row + 14;
        int doneY = profileY + row + 2;
        int openFolderY = Math.max(profileY, doneY - (row + 8));
        place(importProfileButton, rightX, openFolderY, panelWidth);
        place(doneButton, rightX, doneY, panelWidth);

        int actionY = Math.max(leftActionsBaseY, doneY);
        int actionW = (leftWidth - gap * 3) / 4;
        int lastActionW = leftWidth - actionW * 3 - gap * 3;
        place(resetButton, leftX, actionY, actionW);
        place(resetCurrentButton, leftX + actionW + gap, actionY, actionW);
        place(mirrorButton, leftX + (actionW + gap) * 2, actionY, actionW);
        place(reloadTuningButton, leftX + (actionW + gap) * 3, actionY, lastActionW);
        int leftBottom = actionY + row + gap;
        profilesTitleX = rightX;
        profilesTitleY = profileTitleY(top, compactLayout, leftBottom);

        if (kindButton != null) {
            kindButton.setMessage(kindButtonLabel());
        }
    }

    /**
     * The profiles title sits 12 px above the top of the profile column, with scrolling applied.
     */
    private int profileTitleY(int top, boolean compact, int leftBottom) {
        int profileTop = compact ? (leftBottom + 12) : top;
        return profileTop - 12 - scrollOffset;
    }

    /**
     * Only the list background and an empty-list message are drawn here; profile names are drawn
     * by the row buttons.
     */
    private void renderProfileList(GuiGraphicsExtractor guiGraphics) {
        if (profileListW <= 0 || profileListH <= 0) return;
        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;
        guiGraphics.fill(x0, y0, x1, y1, 0x440C1117);
        if (profiles.isEmpty()) {
            guiGraphics.text(this.font, Component.translatable("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, 0xA0A0A0);
        }
    }

    /**
     * The thumb height follows the visible share of the content: on a 400 px screen the track is
     * 364, the view 384, and with maxScroll 108 the content is 492, so the thumb is round(364 ×
     * 0.78) = 284, leaving 80 px of travel; at scrollOffset 54 it sits 40 px down.
     */
    private void renderMainScrollbar(GuiGraphicsExtractor guiGraphics) {
        if (maxScroll <= 0) return;
        int barW = 4;
        guiGraphics.fill(mainScrollX, mainScrollTop, mainScrollX + barW, mainScrollBottom, 0xAA000000);
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int viewH = Math.max(1, this.height - 16);
        int contentH = viewH + maxScroll;
        int thumbH = Math.max(10, Math.round(trackH * (viewH / (float) contentH)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (scrollOffset / (float) maxScroll));
        int thumbTop = mainScrollTop + thumbOffset;
        guiGraphics.fill(mainScrollX, thumbTop, mainScrollX + barW, Math.min(mainScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
    }

    /**
     * With 10 profiles, 6 visible and an 88 px track, the thumb is round(88 × 0.6) = 53 px; four
     * steps of scroll spread over 35 px, so scroll 2 puts it 18 px down.
     */
    private void renderProfileScrollbar(GuiGraphicsExtractor guiGraphics) {
        int maxListScroll = maxProfileScroll();
        if (maxListScroll <= 0 || profileListH <= 0) {
            return;
        }
        int barW = 4;
        guiGraphics.fill(profileScrollX, profileScrollTop, profileScrollX + barW, profileScrollBottom, 0xAA000000);
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int visible = Math.max(1, visibleProfileRows());
        int total = Math.max(visible, profiles.size());
        int thumbH = Math.max(10, Math.round(trackH * (visible / (float) total)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxListScroll == 0 ? 0 : Math.round(thumbMax * (profileListScroll / (float) maxListScroll));
        int thumbTop = profileScrollTop + thumbOffset;
        guiGraphics.fill(profileScrollX, thumbTop, profileScrollX + barW, Math.min(profileScrollBottom, thumbTop + thumbH), 0xFFFFFFFF);
    }

    /**
     * (92 − 8) / 14 = 6 rows; at least 1, which is also the answer before the first layout sets
     * the list height.
     */
    private int visibleProfileRows() {
        if (profileListH <= 0) return 1;
        int rows = (profileListH - 8) / 14;
        return Math.max(1, rows);
    }

    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return mouseX >= profileListX && mouseX < profileListX + profileListW
                && mouseY >= profileListY && mouseY < profileListY + profileListH;
    }

    private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
        return mouseX >= mainScrollX && mouseX < mainScrollX + 4
                && mouseY >= mainScrollTop && mouseY < mainScrollBottom;
    }

    private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
        return mouseX >= profileScrollX && mouseX < profileScrollX + 4
                && mouseY >= profileScrollTop && mouseY < profileScrollBottom;
    }

    /**
     * Rows start 4 px below the list top and are 14 px tall: a click 33 px below the top gives
     * relative 29, row 2, index profileListScroll + 2. Java division truncates toward zero, so
     * clicks in the top padding give row 0.
     */
    private boolean trySelectProfileFromList(double mouseX, double mouseY) {
        if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
            return false;
        }
        int relativeY = (int) mouseY - (profileListY + 4);
        int row = relativeY / 14;
        if (row < 0) return false;
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) return false;
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null) {
            profileNameBox.setValue(selectedName);
        }
        updateProfileRowButtons();
        return true;
    }

    /**
     * Scrolls just enough to bring the selection into view: with 6 visible rows, scroll 0 and
     * selection 9, the scroll becomes 4.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) return;
        int visible = visibleProfileRows();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = (selectedProfile - visible) + 1;
        }
        int maxListScroll = Math.max(0, profiles.size() - visible);
        profileListScroll = Mth.clamp(profileListScroll, 0, maxListScroll);
    }

    /**
     * The main scrollbar sits 6 px right of the content but is pulled back to 8 px from the screen
     * edge; it runs from 18 px to 18 px above the bottom and is at least 12 px tall.
     */
    private void updateMainScrollbarRects() {
        mainScrollX = Math.max(6, containerRight + 6);
        if (mainScrollX > this.width - 8) {
            mainScrollX = this.width - 8;
        }
        mainScrollTop = 18;
        mainScrollBottom = Math.max(mainScrollTop + 12, this.height - 18);
    }

    /**
     * The list scrollbar sits 6 px inside the list's right edge and spans the list minus 2 px at
     * each end.
     */
    private void updateProfileScrollbarRects() {
        profileScrollX = Math.max(profileListX + 2, profileListX + profileListW - 6);
        profileScrollTop = profileListY + 2;
        profileScrollBottom = profileListY + Math.max(6, profileListH - 2);
    }

    /**
     * Maps the click position along the track linearly onto the scroll range: on a 364 px track, a
     * click 182 px down with maxScroll 108 gives offset 54, then layout runs again.
     */
    private void updateMainScrollFromMouse(double mouseY) {
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - mainScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxScroll);
        scrollOffset = Mth.clamp(newOffset, 0, maxScroll);
        layoutWidgets();
    }

    /**
     * Same linear mapping for the list, in whole rows; only the row buttons need updating.
     */
    private void updateProfileScrollFromMouse(double mouseY) {
        int maxListScroll = maxProfileScroll();
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int knobCenter = Mth.clamp((int) Math.round(mouseY) - profileScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxListScroll);
        profileListScroll = Mth.clamp(newOffset, 0, maxListScroll);
        updateProfileRowButtons();
    }

    private int maxProfileScroll() {
        return Math.max(0, profiles.size() - visibleProfileRows());
    }

    /**
     * Reads positions from widgets that are already placed and scrolled, so it must run after
     * placement. The outer panel wraps both columns with a 10 px margin; every edge is clamped 4
     * px inside the screen, and a collapsed panel is kept at least 3 px tall.
     */
    private void updateWorkbenchPanelRects(int leftX, int leftWidth, int rightX, int rightWidth) {
        int mainLeft = Math.min(leftX, rightX) - 10;
        int mainRight = Math.max(leftX + leftWidth, rightX + rightWidth) + 10;
        int topY = Math.min(scopeButton.getY(), profileListY) - 12;
        int bottomY = Math.max(reloadTuningButton.getY() + reloadTuningButton.getHeight(), doneButton.getY() + doneButton.getHeight()) + 10;

        mainPanelLeft = Mth.clamp(mainLeft, 4, this.width - 4);
        mainPanelRight = Mth.clamp(mainRight, 4, this.width - 4);
        mainPanelTop = Mth.clamp(topY, 4, this.height - 4);
        mainPanelBottom = Mth.clamp(bottomY, 4, this.height - 4);
        if (mainPanelBottom <= mainPanelTop + 2) {
            mainPanelBottom = Math.min(this.height - 4, mainPanelTop + 3);
        }

        leftPanelLeft = Mth.clamp(leftX - 4, 4, this.width - 4);
        leftPanelRight = Mth.clamp(leftX + leftWidth + 4, 4, this.width - 4);
        leftPanelTop = Mth.clamp(scopeButton.getY() - 6, 4, this.height - 4);
        leftPanelBottom = Mth.clamp(reloadTuningButton.getY() + reloadTuningButton.getHeight() + 6, 4, this.height - 4);
        if (leftPanelBottom <= leftPanelTop + 2) {
            leftPanelBottom = Math.min(this.height - 4, leftPanelTop + 3);
        }

        rightPanelLeft = Mth.clamp(rightX - 4, 4, this.width - 4);
        rightPanelRight = Mth.clamp(rightX + rightWidth + 4, 4, this.width - 4);
        rightPanelTop = Mth.clamp(profileListY - 6, 4, this.height - 4);
        rightPanelBottom = Mth.clamp(doneButton.getY() + doneButton.getHeight() + 6, 4, this.height - 4);
        if (rightPanelBottom <= rightPanelTop + 2) {
            rightPanelBottom = Math.min(this.height - 4, rightPanelTop + 3);
        }
    }

    /**
     * Lays out the six row buttons in 14 px slots starting 4 px below the list top, then refreshes
     * their labels and visibility.
     */
    private void layoutProfileRowButtons() {
        int rowHeight = 14;
        int startY = profileListY + 4;
        int rowWidth = Math.max(10, profileListW);
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            rowButton.setX(profileListX);
            rowButton.setY(startY + (i * rowHeight));
            rowButton.setWidth(rowWidth);
            rowButton.setHeight(rowHeight);
        }
        updateProfileRowButtons();
    }

    /**
     * Row i shows profile startIndex + i; rows beyond the list or past the visible count are
     * hidden, disabled and blanked, and the selected row is prefixed with "> ".
     */
    private void updateProfileRowButtons() {
        int visible = visibleProfileRows();
        int startIndex = Mth.clamp(profileListScroll, 0, Math.max(0, profiles.size() - visible));
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int index = startIndex + i;
            if (index >= profiles.size() || i >= visible) {
                rowButton.visible = false;
                rowButton.active = false;
                rowButton.setMessage(Component.empty());
                continue;
            }
            String name = profiles.get(index);
            boolean selected = index == selectedProfile;
            rowButton.visible = true;
            rowButton.active = true;
            rowButton.setMessage(Component.literal((selected ? "> " : "") + name));
        }
    }

    /**
     * Ignores rows outside the visible range or past the end of the list; otherwise selects the
     * profile and copies its name into the box.
     */
    private void selectProfileAtVisibleRow(int row) {
        int visible = visibleProfileRows();
        if (row < 0 || row >= visible) return;
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) return;
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameBox != null) {
            profileNameBox.setValue(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Tries Minecraft's platform opener first, then AWT Desktop if that throws; returns false when
     * Desktop is unsupported or both attempts fail.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = TuningProfileManager.profilesDirectoryPath();
            Util.getPlatform().openPath(dir);
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = TuningProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) return false;
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * Every widget position goes through here so scrollOffset applies uniformly; the height is
     * left as it is.
     */
    private void place(AbstractWidget widget, int x, int baseY, int width) {
        widget.setX(x);
        widget.setY(baseY - scrollOffset);
        widget.setWidth(width);
    }

    /**
     * Runs on every frame. Without a drag, all UI widgets are shown and enabled, then the sliders
     * are adjusted: pivots hidden for the arm and line targets, rotations hidden in arm global
     * scope, and the rest enabled only when an editable profile exists. During a drag only the
     * dragged slider stays visible and active.
     */
    private void applyFocusVisibility() {
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        boolean hidePivotInCurrentMode = isArmEditor() || isFishingLineEditor();
        if (activeSlider == null) {
            for (AbstractWidget widget : uiWidgets) {
                widget.visible = true;
                widget.active = true;
            }
            ToolTuning.Profile profile = isItemEditor() ? getCurrentProfile() : null;
            ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
            FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
            boolean has = isArmEditor() ? armProfile != null : (isFishingLineEditor() ? fishingLineProfile != null : profile != null);
            for (FloatSlider s : sliders) {
                s.active = has;
                if (hidePivotInCurrentMode && s.isPivotSlider()) {
                    s.visible = false;
                    s.active = false;
                } else if (hideArmGlobalRotation && s.isRotationSlider()) {
                    s.visible = false;
                    s.active = false;
                } else {
                    s.visible = true;
                }
            }
            if (kindButton != null) {
                kindButton.active = false;
            }
            return;
        }

        for (AbstractWidget widget : uiWidgets) {
            boolean keep = widget == activeSlider;
            widget.visible = keep;
            widget.active = keep;
        }
    }

    /**
     * Registers the widget with the screen and also records it in uiWidgets for bulk visibility
     * changes.
     */
    private <T extends AbstractWidget> T addUiWidget(T widget) {
        T added = addRenderableWidget(widget);
        uiWidgets.add(added);
        return added;
    }

    /**
     * Targets other than the arm are always edited in specific scope, and the line target falls
     * back to ITEM when no rod is held.
     */
    private void normalizeScopeForTarget() {
        if (!isArmEditor()) {
            scope = Scope.SPECIFIC;
        }
        if (isFishingLineEditor() && !isHeldFishingRod()) {
            editorTarget = EditorTarget.ITEM;
        }
    }

    private void cycleEditorTarget() {
        if (editorTarget == EditorTarget.ITEM) {
            editorTarget = EditorTarget.ARM;
        } else if (editorTarget == EditorTarget.ARM) {
            editorTarget = isHeldFishingRod() ? EditorTarget.FISHING_LINE : EditorTarget.ITEM;
        } else {
            editorTarget = EditorTarget.ITEM;
        }
    }

    private boolean isItemEditor() {
        return editorTarget == EditorTarget.ITEM;
    }

    private boolean isArmEditor() {
        return editorTarget == EditorTarget.ARM;
    }

    private boolean isFishingLineEditor() {
        return editorTarget == EditorTarget.FISHING_LINE;
    }

    /**
     * Null unless a fishing rod is in the selected hand; otherwise the ROD profile for the mapped
     * arm side.
     */
    private FishingLineProxyTuning.Profile getCurrentFishingLineProfile() {
        if (!isHeldFishingRod()) return null;
        return FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
    }

    private boolean isHeldFishingRod() {
        return isFishingRodStack(heldItemStack());
    }

    /**
     * Only the item with id minecraft:fishing_rod counts as a rod.
     */
    private boolean isFishingRodStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "minecraft".equals(id.getNamespace()) && "fishing_rod".equals(id.getPath());
    }

    /**
     * Builds a new profile from the seven fields so the baseline does not share an object with the
     * live store.
     */
    private static FishingLineProxyTuning.Profile copyFishingLineProfile(FishingLineProxyTuning.Profile src) {
        if (src == null) return null;
        return new FishingLineProxyTuning.Profile(
                src.offX,
                src.offY,
                src.offZ,
                src.rotX,
                src.rotY,
                src.rotZ,
                src.scale
        );
    }

    private boolean isArmSpecificEmptyHandTarget() {
        return isArmEditor() && scope == Scope.SPECIFIC && heldItemId() == null;
    }

    private boolean shouldHideArmGlobalRotationControls() {
        return isArmEditor() && scope == Scope.GLOBAL;
    }

    /**
     * Uses the arm kind whose enum name matches selectedKind; if there is none, the held stack is
     * resolved with AXE as the fallback.
     */
    private PlayerArmModelLayer.ToolKind currentArmKind() {
        PlayerArmModelLayer.ToolKind mappedKind = armKindForSelectedItemKind();
        if (mappedKind != null) {
            return mappedKind;
        }
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = ItemStack.EMPTY;
        if (mc != null && mc.player != null) {
            stack = mc.player.getItemInHand(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /**
     * valueOf throws IllegalArgumentException for names the arm enum lacks, which becomes null
     * here.
     */
    private PlayerArmModelLayer.ToolKind armKindForSelectedItemKind() {
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(selectedKind.name());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * In specific scope with an empty hand, the EMPTY_HAND kind profile is edited instead of a
     * per-item one.
     */
    private ArmToolTuning.Profile getCurrentArmProfile() {
        PlayerArmModelLayer.ToolKind armKind = currentArmKind();
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ArmToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                Identifier id = heldItemId();
                yield id == null ? ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm)
                        : ArmToolTuning.getSpecificProfile(id, armKind, targetLeftArm);
            }
        };
    }

    /**
     * Global arm scope measures against the configured default base for that arm side; specific
     * scope and the other targets use a constant profile built from 1.0 followed by six zeros.
     */
    private ArmToolTuning.Profile armEditorBaseProfile() {
        if (!isArmEditor()) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(targetLeftArm);
            case SPECIFIC -> new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        };
    }

    /**
     * Maps hand to arm side: with the main arm set to left, leftHand false gives true and leftHand
     * true gives false. Without a player, leftHand is used as is.
     */
    private boolean selectedHandTargetsLeftArm() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return leftHand;
        }
        boolean mainArmIsLeft = mc.player.getMainArm() == HumanoidArm.LEFT;
        return leftHand ? !mainArmIsLeft : mainArmIsLeft;
    }

    private void applyArmGlobalToAllSpecifics(boolean left, ArmToolTuning.Profile newGlobal) {
        if (newGlobal == null) return;
        Map<Identifier, ArmToolTuning.SpecificSnapshot> specifics = ArmToolTuning.snapshotSpecifics();
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : specifics.entrySet()) {
            Identifier id = entry.getKey();
            ArmToolTuning.SpecificSnapshot snap = entry.getValue();
            if (id == null || snap == null) continue;
            ArmToolTuning.Profile right = snap.right();
            ArmToolTuning.Profile leftProfile = snap.left();
            ArmToolTuning.Profile target = left ? leftProfile : right;
            if (target != null) {
                target.offX = newGlobal.offX;
                target.offY = newGlobal.offY;
                target.offZ = newGlobal.offZ;
                target.rotX = newGlobal.rotX;
                target.rotY = newGlobal.rotY;
                target.rotZ = newGlobal.rotZ;
                target.scale = newGlobal.scale;
            }
            ArmToolTuning.applySpecific(id, snap.kind(), right, leftProfile);
        }
    }

    /**
     * Slider with a mutable range that drags relative to where the press started instead of
     * jumping to the cursor, and reports each drag step through onChanged.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        /**
         * key names the slider's value, is shown in its label, and is matched to detect pivot and
         * rotation sliders.
         */
        private final String key;
        private float min;
        private float max;
        private final Consumer<Float> onChanged;
        /**
         * Drag state recorded on press: the mouse x and normalized value where the drag began.
         */
        private boolean draggingRelative;
        private double dragStartMouseX;
        private double dragStartValue;

        /**
         * The initial value is set through setFloat(0), so it is clamped into range: the scale
         * slider (0.10..3.00) starts at 0.10.
         */
        private FloatSlider(int x, int y, int width, int height, String key, float min, float max, Consumer<Float> onChanged) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.key = key;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            setFloat(0.0f);
        }

        /**
         * Linear map from the normalized value: 0.5 on a −180..180 slider is 0.
         */
        private float getFloat() {
            return Mth.lerp((float) this.value, min, max);
        }

        /**
         * Clamps and normalizes: 1.0 on a −2..2 slider stores 0.75. It refreshes the message but
         * does not call applyValue, so onChanged does not fire.
         */
        private void setFloat(float value) {
            float clamped = Mth.clamp(value, min, max);
            this.value = (clamped - min) / (max - min);
            updateMessage();
        }

        /**
         * Ignores a range whose max is not above min; otherwise keeps the real value, clamped: 10
         * on −32..32 becomes 2 when switched to −2..2.
         */
        private void setRange(float min, float max) {
            if (max <= min) return;
            float current = getFloat();
            this.min = min;
            this.max = max;
            setFloat(current);
        }

        /**
         * Accepts only a left press on a visible, active slider under the cursor; the value does
         * not change on press, and only the drag start point is recorded.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (!this.visible || !this.active || event.button() != 0 || !this.isMouseOver(event.x(), event.y())) {
                return false;
            }
            draggingRelative = true;
            dragStartMouseX = event.x();
            dragStartValue = this.value;
            this.setFocused(true);
            return true;
        }

        /**
         * Moves the value by the horizontal distance over the width minus 8 px: on a 200 px
         * slider, dragging 48 px right adds 0.25, which is 90 degrees on a ±180 rotation. Each
         * step calls applyValue, so the change reaches the store at once.
         */
        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            if (!draggingRelative || event.button() != 0) {
                return false;
            }
            int travel = Math.max(1, this.getWidth() - 8);
            double delta = (event.x() - dragStartMouseX) / travel;
            this.value = Mth.clamp(dragStartValue + delta, 0.0D, 1.0D);
            this.updateMessage();
            this.applyValue();
            return true;
        }

        /**
         * Ends relative drag mode on a left release; other releases are not consumed.
         */
        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            if (event.button() == 0 && draggingRelative) {
                draggingRelative = false;
                return true;
            }
            return false;
        }

        /**
         * Label on the left (clipped to fit), three-decimal value on the right, and the track
         * between them; when that gap is 12 px or less, the track spans the whole slider less 8 px
         * at each end. The 8 px knob moves over the track width minus its own width, and the fill
         * runs to the knob's centre.
         */
        private void drawStyled(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
            if (!this.visible) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.font == null) {
                return;
            }
            int left = this.getX();
            int top = this.getY();
            int right = left + this.getWidth();
            int bottom = top + this.getHeight();
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            boolean focused = this.isFocused();
            String label = displayKey(key);
            String value = String.format(Locale.ROOT, "%.3f", getFloat());
            int textY = top + (this.getHeight() - 8) / 2;
            int labelX = left + 10;
            int valueX = right - 10 - mc.font.width(value);
            int maxLabelWidth = Math.max(10, valueX - labelX - 16);
            String clippedLabel = mc.font.plainSubstrByWidth(label, maxLabelWidth);
            int trackLeft = labelX + mc.font.width(clippedLabel) + 10;
            int trackRight = valueX - 8;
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
            } else if (focused || hovered) {
                fill = 0xFF3A4652;
                border = 0xFF8DC6FF;
                textColor = 0xFFFFFFFF;
            } else {
                fill = 0xFF2F3A45;
                border = 0xFF8EA1B2;
                textColor = 0xFFFFFFFF;
            }

            guiGraphics.fill(left, top, right, bottom, fill);
            guiGraphics.fill(left, top, right, top + 1, border);
            guiGraphics.fill(left, bottom - 1, right, bottom, border);
            guiGraphics.fill(left, top, left + 1, bottom, border);
            guiGraphics.fill(right - 1, top, right, bottom, border);

            int trackTop = top + (this.getHeight() / 2) - 2;
            int trackBottom = trackTop + 4;
            guiGraphics.fill(trackLeft, trackTop, trackRight, trackBottom, 0xAA111A22);
            int knobWidth = 8;
            int knobTravel = Math.max(0, trackWidth - knobWidth);
            int knobLeft = trackLeft + (int) Math.round(this.value * knobTravel);
            int knobRight = knobLeft + knobWidth;
            int fillRight = knobLeft + (knobWidth / 2);
            guiGraphics.fill(trackLeft, trackTop, fillRight, trackBottom, 0xFF2C5D90);
            int knobFill = !this.active ? 0xFF4E5C69 : (focused || hovered ? 0xFF8DC6FF : 0xFF6A7C8D);
            guiGraphics.fill(knobLeft, top + 2, knobRight, bottom - 2, knobFill);
            guiGraphics.fill(knobLeft, top + 2, knobRight, top + 3, 0xFFB7C9D8);
            guiGraphics.fill(knobLeft, bottom - 3, knobRight, bottom - 2, 0xFF243442);

            guiGraphics.text(mc.font, clippedLabel, labelX, textY, textColor);
            guiGraphics.text(mc.font, value, valueX, textY, textColor);
        }

        /**
         * Sets the widget message to "key: value" with three decimals in the root locale.
         */
        @Override
        protected void updateMessage() {
            String v = String.format(Locale.ROOT, "%.3f", getFloat());
            this.setMessage(Component.literal(key + ": " + v));
        }

        /**
         * Passes the current real value to the change callback, if one was given.
         */
        @Override
        protected void applyValue() {
            if (onChanged != null) {
                onChanged.accept(getFloat());
            }
        }

        /**
         * Pivot and rotation sliders are recognised only by their exact key strings.
         */
        private boolean isPivotSlider() {
            return "pivotX".equals(key) || "pivotY".equals(key) || "pivotZ".equals(key);
        }

        private boolean isRotationSlider() {
            return "rotX".equals(key) || "rotY".equals(key) || "rotZ".equals(key);
        }

        /**
         * Maps keys to readable labels; an unknown key is shown as it is, and a null or blank key
         * shows nothing.
         */
        private static String displayKey(String key) {
            if (key == null || key.isBlank()) return "";
            return switch (key) {
                case "offX" -> "Offset X";
                case "offY" -> "Offset Y";
                case "offZ" -> "Offset Z";
                case "rotX" -> "Rotation X";
                case "rotY" -> "Rotation Y";
                case "rotZ" -> "Rotation Z";
                case "pivotX" -> "Pivot X";
                case "pivotY" -> "Pivot Y";
                case "pivotZ" -> "Pivot Z";
                case "scale" -> "Scale";
                default -> key;
            };
        }
    }
}
