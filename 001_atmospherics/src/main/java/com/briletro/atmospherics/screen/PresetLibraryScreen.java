/*
 * Lists fog presets from FogConfigManager in a scrolling column next to an info panel with a
 * preview image, and lets the user apply a preset to the parent FogConfigScreen, save the current
 * config as a local preset, or rename and delete local presets. init() rebuilds every widget from
 * the presets list, selectedIndex and scrollOffset, and it runs again after each selection, scroll
 * or change so that the buttons match that state. The extract methods then draw the panels, type
 * badges, status line and preview from the layout fields that init() stored. Preview images for
 * local presets are read from disk into one dynamic texture, cached by path and released when it
 * is replaced or the screen closes.
 */
package com.briletro.atmospherics.screen;

import com.briletro.atmospherics.AtmosphericsClient;
import com.briletro.atmospherics.config.FogConfigManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Holds its own copy of the preset list and the selection, and refreshes them from
 * FogConfigManager whenever init() runs or a save, rename or delete finishes.
 */
public final class PresetLibraryScreen extends Screen {
    private static final int PREVIEW_PANEL_WIDTH = 240;
    private static final int PANEL_GAP = 16;
    private static final int LIST_WIDTH = 360;
    private static final int ENTRY_HEIGHT = 20;
    private static final int ENTRY_GAP = 3;
    private static final int TYPE_WIDTH = 90;
    private static final int TYPE_GAP = 6;
    private static final int LINK_WIDTH = 38;
    private static final int LINK_GAP = 4;
    private static final int PANEL_PAD_X = 8;
    private static final int PANEL_HEADER_SPACE = 22;
    private static final int PANEL_BOTTOM_PAD = 8;
    /**
     * The two bundled preview textures are chosen by preset id in previewTexture; the size
     * constants below are passed to blit as the texture dimensions for these non-dynamic previews.
     */
    private static final Identifier SOURCE_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/source_preview.png");
    private static final int SOURCE_PREVIEW_WIDTH = 2559;
    private static final int SOURCE_PREVIEW_HEIGHT = 1439;
    private static final Identifier VANILLA_PREVIEW = Identifier.parse("atmospherics:textures/gui/presets/vanilla_preview.png");

    private final FogConfigScreen parent;
    /**
     * Indices in selectedIndex and scrollOffset point into this list, so they are checked again
     * each time the list is replaced.
     */
    private List<FogConfigManager.PresetEntry> presets = List.of();
    /**
     * Index of the first preset row shown; it stays between 0 and presets.size() - visibleRows
     * through clampScroll and mouseScrolled.
     */
    private int scrollOffset;
    private int visibleRows;
    /**
     * -1 means nothing is selected; refreshPresets resets it to 0 when it is out of range and the
     * list is not empty.
     */
    private int selectedIndex = -1;
    /**
     * Set only during the init() calls made from mouseScrolled, so that clampScroll does not pull
     * the window back to the selected row.
     */
    private boolean keepScroll;
    private EditBox nameField;
    private Component status = Component.empty();
    /**
     * Wall-clock time in milliseconds after which visibleStatus clears the message; 0 means it
     * never expires.
     */
    private long statusHideAtMs;
    /**
     * The panel edges below are computed in init() and read by the render methods, so drawing
     * before the first init() uses zeros.
     */
    private int previewLeft;
    private int previewTop;
    private int previewBottom;
    private int listLeft;
    private int listTop;
    private int listBottom;
    private int currentPreviewPanelWidth;
    private int currentListWidth;
    /**
     * Cache for the single dynamic preview texture: the registered identifier, the file it was
     * loaded from, and its pixel size, all reset together by clearDynamicPreviewTexture.
     */
    private Identifier dynamicPreviewTexture;
    private Path dynamicPreviewPath;
    private int dynamicPreviewWidth;
    private int dynamicPreviewHeight;

    public PresetLibraryScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.preset.library"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The list is reloaded on every rebuild, so files added or removed elsewhere appear the
        // next time the screen lays itself out.
        refreshPresets();
        // All widgets are removed and created again, which is why the callbacks below can simply
        // change fields and call init() to redraw.
        clearWidgets();
        boolean largeGuiLayout = useLargeGuiPresetLayout();

        currentPreviewPanelWidth = previewPanelWidth();
        currentListWidth = listWidthFor(currentPreviewPanelWidth);
        int totalWidth = currentPreviewPanelWidth + PANEL_GAP + currentListWidth;
        // Centres preview panel, gap and list together; at 854x480 with the default widths, 240 +
        // 16 + 360 = 616, so baseLeft = 119 and the list starts at x = 375.
        int baseLeft = (this.width - totalWidth) / 2;
        int left = baseLeft + currentPreviewPanelWidth + PANEL_GAP;
        int top = 36;
        // The name field, the action row (fieldY + 26) and the footer row are anchored to the
        // bottom edge, so they move with the window height.
        int fieldY = this.height - 110;
        int footY = this.height - 58;
        // Panel height has a floor of 110; with height 480 this gives 36 + max(110, 298) = 334.
        int defaultPanelBottom = top + Math.max(110, this.height - 182);
        // In the large layout the preview panel reaches down to the footer row, while the list
        // panel keeps the default bottom.
        int previewPanelBottom = largeGuiLayout ? footY - PANEL_BOTTOM_PAD : defaultPanelBottom;
        int listPanelBottom = defaultPanelBottom;
        int listHeight = Math.max(110, listPanelBottom - top);
        this.previewLeft = baseLeft;
        this.previewTop = top;
        this.previewBottom = previewPanelBottom;
        this.listLeft = left;
        this.listTop = top;
        this.listBottom = listPanelBottom;
        // Each row takes 20 + 3 = 23 pixels; a list height of 298 gives 298 / 23 = 12 rows, and at
        // least 4 rows are always laid out.
        this.visibleRows = Math.max(4, listHeight / (ENTRY_HEIGHT + ENTRY_GAP));
        // Runs after visibleRows is known, because the scroll limit and the keep-selection-in-view
        // adjustment depend on it.
        clampScroll();
        int start = this.scrollOffset;
        int end = Math.min(this.presets.size(), start + this.visibleRows);

        int y = top;
        // Only the rows in [scrollOffset, scrollOffset + visibleRows) get buttons; the type badge
        // beside each one is painted in extractRenderState with the same row spacing.
        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = this.presets.get(i);
            // A copy of the loop index is needed because the click lambda must capture a value
            // that does not change.
            int presetIndex = i;
            int buttonX = left + TYPE_WIDTH + TYPE_GAP;
            String externalUrl = externalPresetUrl(preset);
            // The name button takes the list width minus the type column; with width 360 that
            // leaves 360 - 90 - 6 = 264, and it shrinks by 42 more when a link button follows it.
            int buttonWidth = currentListWidth - TYPE_WIDTH - TYPE_GAP - (externalUrl == null ? 0 : (LINK_WIDTH + LINK_GAP));
            // Selecting a row copies a local preset's name into the field for renaming, then
            // rebuilds so the "> " marker and the rename and delete buttons update.
            this.addRenderableWidget(Button.builder(entryLabel(preset, presetIndex == selectedIndex), b -> {
                this.selectedIndex = presetIndex;
                if (this.nameField != null && !preset.isBundled()) {
                    this.nameField.setValue(preset.displayName());
                }
                init();
            }).pos(buttonX, y).size(buttonWidth, ENTRY_HEIGHT).build());

            if (externalUrl != null) {
                int linkX = buttonX + buttonWidth + LINK_GAP;
                this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.open_link"),
                        b -> confirmOpenPresetLink(externalUrl)).pos(linkX, y).size(LINK_WIDTH, ENTRY_HEIGHT).build());
            }
            y += ENTRY_HEIGHT + ENTRY_GAP;
        }

        // The field is recreated on every rebuild, so text the user typed is only kept when a
        // local preset is selected and its name is copied back in.
        nameField = new EditBox(this.font, left, fieldY, currentListWidth, 20, Component.translatable("screen.ambientfog.preset.name"));
        nameField.setMaxLength(64);
        if (selectedPreset() != null && !selectedPreset().isBundled()) {
            nameField.setValue(selectedPreset().displayName());
        }
        this.addRenderableWidget(nameField);

        // Two buttons with a 6-pixel gap fill the list width; at 360 each is (360 - 6) / 2 = 177
        // wide, the second starting at left + 183.
        int half = (currentListWidth - 6) / 2;
        int actionY = fieldY + 26;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.apply"), b -> applySelectedPreset())
            .pos(left, actionY)
            .size(half, 20)
            .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.save_current"), b -> saveCurrentPreset())
            .pos(left + half + 6, actionY)
            .size(half, 20)
            .build());

        // Three footer buttons with two 6-pixel gaps; at 360 each is 116 wide, at left, left + 122
        // and left + 244.
        int thirdFoot = (currentListWidth - 12) / 3;
        // Rename and delete are disabled when nothing is selected or the selection is bundled; the
        // handlers check the same condition again.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.rename"), b -> renameSelectedPreset())
            .pos(left, footY)
            .size(thirdFoot, 20)
            .build()).active = selectedPreset() != null && !selectedPreset().isBundled();
        this.addRenderableWidget(Button.builder(Component.translatable("screen.ambientfog.preset.delete"), b -> confirmDeleteSelected())
            .pos(left + thirdFoot + 6, footY)
            .size(thirdFoot, 20)
            .build()).active = selectedPreset() != null && !selectedPreset().isBundled();
        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> this.onClose())
            .pos(left + (thirdFoot + 6) * 2, footY)
            .size(thirdFoot, 20)
            .build());
    }

    /**
     * Reloads the list and keeps the selection inside it; when the list is empty the selection
     * becomes -1 and scrolling is left for init()'s clampScroll.
     */
    private void refreshPresets() {
        this.presets = FogConfigManager.listLibraryPresets();
        if (this.presets.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        if (this.selectedIndex < 0 || this.selectedIndex >= this.presets.size()) {
            this.selectedIndex = 0;
        }
        clampScroll();
    }

    /**
     * The selected row is marked with a "> " prefix in place of a colour change, because the label
     * is baked into the button when it is built.
     */
    private Component entryLabel(FogConfigManager.PresetEntry preset, boolean selected) {
        String label = selected
                ? "> " + preset.displayName()
                : preset.displayName();
        return Component.literal(label);
    }

    private Component typeLabel(FogConfigManager.PresetEntry preset) {
        return switch (preset.kind()) {
            case DEFAULT -> Component.translatable("screen.ambientfog.preset.type.default");
            case RESOURCEPACK -> Component.translatable("screen.ambientfog.preset.type.resourcepack");
            case LOCAL -> Component.translatable("screen.ambientfog.preset.type.local");
        };
    }

    private FogConfigManager.PresetEntry selectedPreset() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.presets.size()) {
            return this.presets.get(this.selectedIndex);
        }
        return null;
    }

    /**
     * Caps the offset at size - rows, then, unless keepScroll is set, moves the window so the
     * selected row is visible. With 20 presets, 12 rows, offset 0 and selection 15, maxOffset is 8
     * and the offset becomes 15 - 12 + 1 = 4, showing rows 4 to 15.
     */
    private void clampScroll() {
        int maxOffset = Math.max(0, this.presets.size() - Math.max(1, this.visibleRows));
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
        }
        if (this.selectedIndex >= 0 && !this.keepScroll) {
            if (this.selectedIndex < this.scrollOffset) {
                this.scrollOffset = this.selectedIndex;
            }
            if (this.selectedIndex >= this.scrollOffset + Math.max(1, this.visibleRows)) {
                this.scrollOffset = Math.max(0, this.selectedIndex - Math.max(1, this.visibleRows) + 1);
            }
        }
    }

    /**
     * Saves the live config under the typed name with the player's name as author (null outside a
     * world); a null path from the manager means the name was rejected.
     */
    private void saveCurrentPreset() {
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            Minecraft client = Minecraft.getInstance();
            String author = client != null && client.player != null ? client.player.getName().getString() : null;
            java.nio.file.Path saved = FogConfigManager.saveAsLocalPreset(AtmosphericsClient.getConfig(), name, author);
            if (saved == null) {
                setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }
            setStatus(Component.translatable("screen.ambientfog.preset.saved_local", saved.getFileName().toString()));
            this.presets = FogConfigManager.listLibraryPresets();
            // The new file is found by path in the reloaded list; if it is not found, the last
            // entry is selected.
            this.selectedIndex = findPresetIndex(saved);
            if (this.selectedIndex < 0 && !this.presets.isEmpty()) {
                this.selectedIndex = this.presets.size() - 1;
            }
            clampScroll();
            // When a preview capture is scheduled for the saved file, the method returns without
            // rebuilding this screen.
            if (AtmosphericsClient.scheduleLocalPresetPreviewCapture(saved, this)) {
                return;
            }
            init();
        } catch (Exception ignored) {
            setStatus(Component.translatable("screen.ambientfog.preset.export_failed"));
        }
    }

    /**
     * Compares absolute, normalized paths so that the same file given in relative or absolute form
     * still matches; entries without a path are skipped, and -1 means no match.
     */
    private int findPresetIndex(java.nio.file.Path path) {
        if (path == null) {
            return -1;
        }
        java.nio.file.Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < this.presets.size(); i++) {
            java.nio.file.Path candidate = this.presets.get(i).path();
            if (candidate != null && candidate.toAbsolutePath().normalize().equals(normalized)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands the entry to the parent screen and returns to it right away; with no selection it only
     * shows a hint and rebuilds.
     */
    private void applySelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        this.parent.applyPresetEntry(preset);
        client.setScreen(this.parent);
    }

    /**
     * Renames the selected local file to the text in the name field; bundled presets and an empty
     * selection are refused before any file work.
     */
    private void renameSelectedPreset() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        String name = this.nameField == null ? "" : this.nameField.getValue();
        try {
            java.nio.file.Path renamed = FogConfigManager.renameLocalPreset(preset.path(), name);
            if (renamed == null) {
                setStatus(Component.translatable("screen.ambientfog.preset.name_invalid"));
                return;
            }
            setStatus(Component.translatable("screen.ambientfog.preset.renamed", renamed.getFileName().toString()));
            this.presets = FogConfigManager.listLibraryPresets();
            // If the renamed file is not in the new list the selection becomes -1, and
            // refreshPresets at the start of init() moves it to the first entry.
            this.selectedIndex = findPresetIndex(renamed);
            clampScroll();
            init();
        } catch (Exception ignored) {
            setStatus(Component.translatable("screen.ambientfog.preset.rename_failed"));
        }
    }

    /**
     * The entry is captured before the dialog opens, so the callback deletes that preset even
     * though the list is reloaded afterwards.
     */
    private void confirmDeleteSelected() {
        FogConfigManager.PresetEntry preset = selectedPreset();
        if (preset == null || preset.isBundled()) {
            setStatus(Component.translatable("screen.ambientfog.preset.select"));
            init();
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(accepted -> {
            // Returning to this screen first re-runs its init(), and the explicit init() below
            // runs again after the list is refreshed so the rows reflect the deletion.
            client.setScreen(this);
            if (!accepted) {
                return;
            }
            if (FogConfigManager.deleteLocalPreset(preset.path())) {
                setStatus(Component.translatable("screen.ambientfog.preset.deleted", preset.displayName()));
            } else {
                setStatus(Component.translatable("screen.ambientfog.preset.delete_failed"));
            }
            refreshPresets();
            init();
        }, Component.translatable("screen.ambientfog.preset.delete_confirm.title"),
           Component.translatable("screen.ambientfog.preset.delete_confirm.message", preset.displayName())));
    }

    /**
     * Non-blank messages are shown for 2600 ms from now; a null or blank message clears the status
     * and sets no expiry.
     */
    private void setStatus(Component text) {
        this.status = text == null ? Component.empty() : text;
        this.statusHideAtMs = this.status.getString().isBlank() ? 0L : System.currentTimeMillis() + 2600L;
    }

    /**
     * Called every frame; the message expires lazily here, on the first frame after
     * statusHideAtMs, so no timer is needed.
     */
    private Component visibleStatus() {
        if (this.status.getString().isBlank()) {
            return Component.empty();
        }
        if (this.statusHideAtMs > 0L && System.currentTimeMillis() >= this.statusHideAtMs) {
            this.status = Component.empty();
            this.statusHideAtMs = 0L;
            return this.status;
        }
        return this.status;
    }

    private String externalPresetUrl(FogConfigManager.PresetEntry preset) {
        if (preset != null && preset.isBundled()) {
            return null;
        }
        return null;
    }

    /**
     * Local presets show their stored author, or "-" when it is missing or blank; bundled ones get
     * a fixed value by id.
     */
    private String presetAuthor(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "-";
        }
        if (!preset.isBundled()) {
            return preset.author() == null || preset.author().isBlank() ? "-" : preset.author();
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.author.source").getString();
            case "vanilla" -> "fogmaker";
            default -> "-";
        };
    }

    /**
     * Called every frame from drawPreviewPanel. Bundled and missing previews drop any cached
     * dynamic texture, while a local preview file is only read when its path differs from the
     * cached one, so the file is read once per new selection rather than per frame.
     */
    private Identifier previewTexture(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (preset.isBundled()) {
            clearDynamicPreviewTexture();
            return switch (preset.id()) {
                case "source" -> SOURCE_PREVIEW;
                case "vanilla" -> VANILLA_PREVIEW;
                default -> null;
            };
        }
        java.nio.file.Path previewPath = FogConfigManager.getLocalPresetPreviewPath(preset.path());
        if (previewPath == null || !Files.isRegularFile(previewPath)) {
            clearDynamicPreviewTexture();
            return null;
        }
        if (previewPath.equals(this.dynamicPreviewPath) && this.dynamicPreviewTexture != null) {
            return this.dynamicPreviewTexture;
        }
        // The old texture is released before a new one is registered; one identifier is reused, so
        // at most one dynamic preview is registered at a time.
        clearDynamicPreviewTexture();
        try {
            NativeImage image = loadLocalPreviewImage(previewPath);
            if (image == null) {
                return null;
            }
            // Its size is stored for previewWidth and previewHeight, which need it to keep the
            // aspect ratio when drawing.
            this.dynamicPreviewWidth = image.getWidth();
            this.dynamicPreviewHeight = image.getHeight();
            this.dynamicPreviewTexture = Identifier.parse("atmospherics:dynamic/local_preset_preview");
            Minecraft.getInstance().getTextureManager().register(this.dynamicPreviewTexture,
                    new DynamicTexture(() -> "ambientfog_local_preset_preview", image));
            this.dynamicPreviewPath = previewPath;
            return this.dynamicPreviewTexture;
        } catch (Exception ignored) {
            clearDynamicPreviewTexture();
            return null;
        }
    }

    private void clearDynamicPreviewTexture() {
        if (this.dynamicPreviewTexture != null) {
            Minecraft client = Minecraft.getInstance();
            if (client != null) {
                client.getTextureManager().release(this.dynamicPreviewTexture);
            }
        }
        this.dynamicPreviewTexture = null;
        this.dynamicPreviewPath = null;
        this.dynamicPreviewWidth = 0;
        this.dynamicPreviewHeight = 0;
    }

    /**
     * JPEG files are decoded with ImageIO and copied pixel by pixel, while all other files go
     * straight to NativeImage.read; a null return from ImageIO means the file could not be
     * decoded.
     */
    private NativeImage loadLocalPreviewImage(java.nio.file.Path previewPath) throws Exception {
        String fileName = previewPath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            BufferedImage buffered = ImageIO.read(previewPath.toFile());
            if (buffered == null) {
                return null;
            }
            NativeImage image = new NativeImage(buffered.getWidth(), buffered.getHeight(), false);
            for (int y = 0; y < buffered.getHeight(); y++) {
                for (int x = 0; x < buffered.getWidth(); x++) {
                    int argb = buffered.getRGB(x, y);
                    int a = (argb >>> 24) & 0xFF;
                    int r = (argb >>> 16) & 0xFF;
                    int g = (argb >>> 8) & 0xFF;
                    int b = argb & 0xFF;
                    // BufferedImage gives ARGB but NativeImage stores ABGR, so red and blue swap
                    // places: 0xFF112233 becomes 0xFF332211.
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    image.setPixelABGR(x, y, abgr);
                }
            }
            return image;
        }
        try (InputStream stream = Files.newInputStream(previewPath)) {
            return NativeImage.read(stream);
        }
    }

    /**
     * The two bundled ids have their own description, and every other preset gets a generic hint
     * for its kind.
     */
    private String presetDescription(FogConfigManager.PresetEntry preset) {
        if (preset == null) {
            return "";
        }
        return switch (preset.id()) {
            case "source" -> Component.translatable("screen.ambientfog.preset.info.desc.source").getString();
            case "vanilla" -> Component.translatable("screen.ambientfog.preset.info.desc.vanilla").getString();
            default -> switch (preset.kind()) {
                case DEFAULT -> Component.translatable("screen.ambientfog.preset.default_hint").getString();
                case RESOURCEPACK -> Component.translatable("screen.ambientfog.preset.resourcepack_hint").getString();
                case LOCAL -> Component.translatable("screen.ambientfog.preset.local_hint").getString();
            };
        };
    }

    /**
     * The compact layout is used at GUI scale 3 or more, or when the scaled screen is at most 420
     * wide or 260 tall.
     */
    private boolean useLargeGuiPresetLayout() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return false;
        }
        Integer guiScale = client.options.guiScale().get();
        return (guiScale != null && guiScale >= 3) || this.width <= 420 || this.height <= 260;
    }

    /**
     * Prefers 320 at GUI scale 3 and 300 on screens of at least 1920x1080 scaled units, but never
     * more than half of (width - 220); at width 500 that cap is max(180, 280) / 2 = 140.
     */
    private int previewPanelWidth() {
        Minecraft client = Minecraft.getInstance();
        int preferred = PREVIEW_PANEL_WIDTH;
        if (client != null) {
            Integer guiScale = client.options.guiScale().get();
            if (guiScale != null && guiScale == 3) {
                preferred = 320;
            } else if (this.width >= 1920 && this.height >= 1080) {
                preferred = 300;
            }
        }
        int maxFromScreen = Math.max(180, this.width - 220);
        return Math.min(preferred, maxFromScreen / 2);
    }

    /**
     * The list gets 520 on large screens, otherwise 360, capped by the width left after a 32-pixel
     * margin, the preview panel and the gap, but never below 240.
     */
    private int listWidthFor(int previewWidth) {
        int preferred = (this.width >= 1920 && this.height >= 1080) ? 520 : LIST_WIDTH;
        int maxAllowed = Math.max(240, this.width - 32 - previewWidth - PANEL_GAP);
        return Math.min(preferred, maxAllowed);
    }

    /**
     * Stacks name, type, author, source and description top-down, each drawWrapped call returning
     * the y for the next block, then fits the preview image into the space left.
     */
    private void drawPreviewPanel(GuiGraphicsExtractor context) {
        boolean largeGuiLayout = useLargeGuiPresetLayout();
        int panelLeft = this.previewLeft;
        int panelTop = this.previewTop;
        int panelWidth = this.currentPreviewPanelWidth;
        int panelHeight = this.previewBottom - this.previewTop;
        int panelBottom = panelTop + panelHeight;
        FogConfigManager.PresetEntry preset = selectedPreset();

        int textX = panelLeft + 10;
        int textY = panelTop + 10;
        int textWidth = panelWidth - 20;

        if (preset != null) {
            textY = drawWrapped(context, Component.literal(preset.displayName()).getString(), textX, textY, textWidth, 0xFFFFD37A);
            textY += 4;
            textY = drawWrapped(context, Component.translatable("screen.ambientfog.preset.info.type").getString()
                    + ": " + typeLabel(preset).getString(), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            textY = drawWrapped(context, Component.translatable("screen.ambientfog.preset.info.author").getString()
                    + ": " + presetAuthor(preset), textX, textY, textWidth, 0xFFD8D8D8);
            textY += 2;
            String sourceText = externalPresetUrl(preset) != null
                    ? Component.translatable("screen.ambientfog.preset.info.source").getString() + ": Modrinth"
                    : Component.translatable("screen.ambientfog.preset.info.source").getString() + ": -";
            textY = drawWrapped(context, sourceText, textX, textY, textWidth, 0xFFAFAFAF);
            textY += 4;
            // In the compact layout the description is cut to three lines so the image keeps room.
            textY = drawWrapped(context, presetDescription(preset), textX, textY, textWidth, 0xFFC8C8C8, largeGuiLayout ? 3 : Integer.MAX_VALUE);
        }

        // The image box starts below the text but never above a fixed offset from the panel top,
        // so short texts still leave the image at a stable height.
        int imageTop = Math.max(textY + (largeGuiLayout ? 6 : 8), panelTop + (largeGuiLayout ? 76 : 84));
        int imageLeft = panelLeft + 10;
        int imageWidth = panelWidth - 20;
        // The image box has a minimum height of 96 or 72, even if that reaches past the panel
        // bottom.
        int imageHeight = Math.max(largeGuiLayout ? 96 : 72, panelBottom - imageTop - 10);
        int imageRight = imageLeft + imageWidth;
        int imageBottom = imageTop + imageHeight;
        UiStyle.drawPanel(context, imageLeft - 2, imageTop - 2, imageWidth + 4, imageHeight + 4);

        Identifier preview = previewTexture(preset);
        if (preview != null) {
            int textureWidth = previewWidth(preview);
            int textureHeight = previewHeight(preview);
            // Fits the texture inside the box minus a 4-pixel inset on each side, keeping its
            // aspect ratio. For a 2559x1439 texture in a 220-wide box, the width is 212 and the
            // height is 212 * 1439 / 2559 = 119; if the box is only 100 tall, the height drops to
            // 92 and the width becomes 92 * 2559 / 1439 = 163.
            int drawWidth = Math.max(1, imageWidth - 8);
            int drawHeight = Math.max(1, (drawWidth * textureHeight) / textureWidth);
            if (drawHeight > imageHeight - 8) {
                drawHeight = Math.max(1, imageHeight - 8);
                drawWidth = Math.max(1, (drawHeight * textureWidth) / textureHeight);
            }
            int drawX = imageLeft + (imageWidth - drawWidth) / 2;
            int drawY = imageTop + (imageHeight - drawHeight) / 2;
            // The whole texture is used as the source region and scaled into drawWidth by
            // drawHeight.
            context.blit(RenderPipelines.GUI_TEXTURED, preview, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, textureWidth, textureHeight, textureWidth, textureHeight);
        } else {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.preview_missing"),
                    imageLeft + imageWidth / 2, imageTop + imageHeight / 2 - 4, 0xFFA0A0A0);
        }
    }

    /**
     * The cached pixel size is used for the dynamic preview; other textures use the fixed bundled
     * size.
     */
    private int previewWidth(Identifier preview) {
        if (this.dynamicPreviewTexture != null && this.dynamicPreviewTexture.equals(preview)) {
            return this.dynamicPreviewWidth;
        }
        return SOURCE_PREVIEW.equals(preview) ? SOURCE_PREVIEW_WIDTH : SOURCE_PREVIEW_WIDTH;
    }

    private int previewHeight(Identifier preview) {
        if (this.dynamicPreviewTexture != null && this.dynamicPreviewTexture.equals(preview)) {
            return this.dynamicPreviewHeight;
        }
        return SOURCE_PREVIEW.equals(preview) ? SOURCE_PREVIEW_HEIGHT : SOURCE_PREVIEW_HEIGHT;
    }

    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color) {
        return drawWrapped(context, text, x, y, maxWidth, color, Integer.MAX_VALUE);
    }

    /**
     * Each wrapped line advances y by 10 pixels, and the returned y lies just below the last line
     * drawn.
     */
    private int drawWrapped(GuiGraphicsExtractor context, String text, int x, int y, int maxWidth, int color, int maxLines) {
        List<Component> lines = wrapText(text, maxWidth, maxLines);
        for (Component line : lines) {
            context.text(this.font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    /**
     * Greedy word wrap on single spaces. A word wider than maxWidth still gets its own line
     * unbroken, and once maxLines lines are made the rest of the text is dropped with no marker. A
     * blank or null text gives an empty list.
     */
    private List<Component> wrapText(String text, int maxWidth, int maxLines) {
        List<Component> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (!line.isEmpty()) {
                    lines.add(Component.literal(line.toString()));
                    // The check sits here so that a full line already in the list ends wrapping
                    // before the next word begins another line.
                    if (lines.size() >= maxLines) {
                        return lines;
                    }
                }
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty() && lines.size() < maxLines) {
            lines.add(Component.literal(line.toString()));
        }
        return lines;
    }

    /**
     * Asks for confirmation, returns to this screen, and only then hands the URL to the platform
     * opener; an invalid URI also ends up in the ignored exception.
     */
    private void confirmOpenPresetLink(String url) {
        Minecraft client = Minecraft.getInstance();
        client.setScreen(new ConfirmScreen(accepted -> {
            client.setScreen(this);
            if (!accepted) {
                return;
            }
            try {
                Util.getPlatform().openUri(new URI(url));
            } catch (Exception ignored) {
                // Failures to open the link are ignored.
            }
        }, Component.translatable("screen.ambientfog.preset.link_confirm.title"),
           Component.translatable("screen.ambientfog.preset.link_confirm.message")));
    }

    @Override
    public void onClose() {
        // The dynamic preview is released here because this is the normal way back to the parent
        // screen.
        clearDynamicPreviewTexture();
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With everything already visible the wheel is passed to the default handling.
        if (this.presets.size() <= this.visibleRows) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Scrolling down (a negative amount) moves one row further, up to size - visibleRows; with
        // 20 presets and 12 rows the offset stops at 8.
        if (verticalAmount < 0.0D) {
            this.scrollOffset = Math.min(this.scrollOffset + 1, Math.max(0, this.presets.size() - this.visibleRows));
            // keepScroll stays set only for this rebuild, so clampScroll keeps the new offset even
            // if the selected row leaves the view.
            this.keepScroll = true;
            init();
            this.keepScroll = false;
            return true;
        }
        if (verticalAmount > 0.0D) {
            this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
            this.keepScroll = true;
            init();
            this.keepScroll = false;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first by the superclass; the highlights, panels, headers, status and
        // type badges are then drawn over them.
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        drawPreviewPanel(context);
        UiStyle.drawPanelHeader(context, this.font, listPanelBounds(), Component.translatable("screen.ambientfog.preset.library_header"), null);
        UiStyle.drawPanelHeader(context, this.font, previewPanelBounds(), Component.translatable("screen.ambientfog.preset.info.title"), null);
        Component visibleStatus = visibleStatus();
        if (!visibleStatus.getString().isBlank()) {
            int statusTextWidth = this.font.width(visibleStatus);
            int statusPanelW = Math.max(180, statusTextWidth + 20);
            int statusPanelH = 16;
            int statusPanelX = (this.width - statusPanelW) / 2;
            // The status panel sits 118 pixels above the bottom, just above the name field, and is
            // at least 180 wide or the text width plus 20.
            int statusPanelY = this.height - 118;
            UiStyle.drawPanel(context, statusPanelX, statusPanelY, statusPanelW, statusPanelH);
            UiStyle.drawCenteredTextWithShadow(context, this.font, visibleStatus, this.width / 2, statusPanelY + 4, 0xFFFFFFFF);
        }

        if (this.presets.isEmpty()) {
            UiStyle.drawCenteredTextWithShadow(context, this.font, Component.translatable("screen.ambientfog.preset.empty"), this.width / 2, Math.max(52, this.height / 2 - 10), 0xA0A0A0);
        }

        // Paints the coloured type badge for each visible row in the column left of the entry
        // buttons, using the same row spacing as init() so that badges and buttons line up.
        int start = this.scrollOffset;
        int end = Math.min(this.presets.size(), start + this.visibleRows);
        int y = this.listTop;
        for (int i = start; i < end; i++) {
            FogConfigManager.PresetEntry preset = this.presets.get(i);
            boolean selected = i == this.selectedIndex;
            int bg = switch (preset.kind()) {
                case DEFAULT -> 0xAA4A3B1E;
                case RESOURCEPACK -> 0xAA2C3556;
                case LOCAL -> 0xAA1E4A2E;
            };
            // The selected row's badge gets a brighter outline, drawn as four 1-pixel edges over
            // the fill.
            int outline = selected ? 0xFFFFFFFF : 0xAA707070;
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, bg);
            context.fill(this.listLeft, y, this.listLeft + TYPE_WIDTH, y + 1, outline);
            context.fill(this.listLeft, y + ENTRY_HEIGHT - 1, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, outline);
            context.fill(this.listLeft, y, this.listLeft + 1, y + ENTRY_HEIGHT, outline);
            context.fill(this.listLeft + TYPE_WIDTH - 1, y, this.listLeft + TYPE_WIDTH, y + ENTRY_HEIGHT, outline);
            UiStyle.drawCenteredTextWithShadow(context, this.font, typeLabel(preset), this.listLeft + TYPE_WIDTH / 2, y + 6, 0xFFFFFFFF);
            y += ENTRY_HEIGHT + ENTRY_GAP;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The panel backgrounds are drawn here, behind the widgets, and the headers are added
        // later into the space above the content.
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
        UiStyle.PanelBounds previewPanel = previewPanelBounds();
        UiStyle.PanelBounds listPanel = listPanelBounds();
        UiStyle.drawPanel(context, previewPanel.x(), previewPanel.y(), previewPanel.width(), previewPanel.height());
        UiStyle.drawPanel(context, listPanel.x(), listPanel.y(), listPanel.width(), listPanel.height());
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind this screen.
        return false;
    }

    /**
     * Grows the content area by 8 pixels on each side and 22 above for the header; with previewTop
     * 36 and bottom 334 this gives y = 14 and height 298 + 22 + 8 = 328.
     */
    private UiStyle.PanelBounds previewPanelBounds() {
        int x = this.previewLeft - PANEL_PAD_X;
        int y = this.previewTop - PANEL_HEADER_SPACE;
        int w = this.currentPreviewPanelWidth + PANEL_PAD_X * 2;
        int h = (this.previewBottom - this.previewTop) + PANEL_HEADER_SPACE + PANEL_BOTTOM_PAD;
        return new UiStyle.PanelBounds(x, y, w, h);
    }

    /**
     * Uses the same padding as the preview panel, applied to the list area's stored edges.
     */
    private UiStyle.PanelBounds listPanelBounds() {
        int x = this.listLeft - PANEL_PAD_X;
        int y = this.listTop - PANEL_HEADER_SPACE;
        int w = this.currentListWidth + PANEL_PAD_X * 2;
        int h = (this.listBottom - this.listTop) + PANEL_HEADER_SPACE + PANEL_BOTTOM_PAD;
        return new UiStyle.PanelBounds(x, y, w, h);
    }
}
