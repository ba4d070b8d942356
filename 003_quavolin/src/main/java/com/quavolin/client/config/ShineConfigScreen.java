/*
 * Drives the mod's main settings landing screen: a carousel of two built-in presets with apply,
 * import and export, a 2x2 grid of cards that open the bloom, rim light, shading and colored light
 * screens, and an ON/OFF toggle beside each card. init lays out the widgets and records their rest
 * positions. Every frame, extractRenderState advances real-time clocks, slides and fades the
 * buttons toward those positions, re-reads the live configs to relabel controls, then draws
 * background effects, widgets and overlays. Presets and toggles write through the config classes,
 * then notify the affected renderers and usually rebuild chunks. Native file dialogs run on one
 * background thread, and their results are handled back on the client thread.
 */
package com.quavolin.client.config;

import com.quavolin.BloomMod;
import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.render.BloomEntityMaskTextures;
import com.quavolin.client.render.BloomMaskAtlas;
import com.quavolin.client.render.BloomPostProcessor;
import com.quavolin.client.rimlight.config.RimLightConfig;
import com.quavolin.client.rimlight.config.RimLightConfigManager;
import com.quavolin.client.rimlight.render.RimLightRenderer;
import com.quavolin.client.shading.ShadingConfig;
import com.quavolin.client.shading.ShadingConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Extends FixedScaleScreen, so width, height and every hit test here work in its fixed-scale
 * space; raw mouse positions from events go through fixedMouseX and fixedMouseY before any
 * comparison. The constructor is private and create is the entry point.
 */
public final class ShineConfigScreen extends FixedScaleScreen {
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/shine_bare.png");
    private static final Identifier IRIS_WIDGETS_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/iris_widgets.png");
    private static final Identifier DISCORD_TEXTURE = Identifier.fromNamespaceAndPath("shine", "textures/gui/discord_logo.png");
    /**
     * Full size of the logo texture; renderLogo samples the whole 512x512 image and scales it down
     * into a 58-pixel square.
     */
    private static final int LOGO_TEXTURE_SIZE = 512;
    private static final int IRIS_WIDGETS_TEXTURE_SIZE = 256;
    /**
     * DISCORD_TEXTURE is sampled as a 7x7 image and stretched to DISCORD_LOGO_SIZE, 18 pixels
     * square, by drawDiscordIcon.
     */
    private static final int DISCORD_TEXTURE_SIZE = 7;
    private static final int DISCORD_LOGO_SIZE = 18;
    /**
     * Length of the preset carousel slide in whole ticks; extractRenderState counts
     * presetTransitionTicks down from this value one whole tick at a time.
     */
    private static final int PRESET_TRANSITION_TICKS = 12;
    /**
     * Toggle buttons are this wide and sit FEATURE_TOGGLE_GAP pixels outside the left or right
     * edge of their feature card.
     */
    private static final int FEATURE_TOGGLE_WIDTH = 42;
    private static final int FEATURE_TOGGLE_GAP = 8;
    /**
     * Colors are ARGB; alphaColor scales only the leading alpha byte, so these keep their hue
     * while fading in.
     */
    private static final int PANEL_COLOR = 0x88000000;
    private static final int PANEL_BORDER = 0x66888888;
    private static final int PANEL_BORDER_HOT = 0x99FFFFFF;
    private static final int ICON_BUTTON_WIDTH = 28;
    /**
     * Texture coordinates inside the 256x256 IRIS_WIDGETS_TEXTURE. The import glyph lies directly
     * below the export glyph in the same column, and each glyph is 7 by 8 pixels.
     */
    private static final int IRIS_EXPORT_U = 22;
    private static final int IRIS_EXPORT_V = 0;
    private static final int IRIS_IMPORT_U = 22;
    private static final int IRIS_IMPORT_V = 8;
    private static final int IRIS_ICON_WIDTH = 7;
    private static final int IRIS_ICON_HEIGHT = 8;
    private static final String CREDIT_TEXT = "Made by exampleDev";
    private static final String CREDIT_URL = "https://modrinth.com/user/exampleDev";
    private static final String DISCORD_LINE_1 = "Questions or suggestions?";
    private static final String DISCORD_LINE_2 = "Join the discord!";
    private static final String DISCORD_URL = "https://discord.com/invite/exampleInvite";
    /**
     * Shared Gson instance that writes and reads preset files and, in sameJson, compares configs
     * as JSON trees; pretty printing only affects the written file text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Preset store under the loader's config directory; export and import create it on demand with
     * createDirectories.
     */
    private static final Path PRESET_DIR = FabricLoader.getInstance().getConfigDir().resolve("shine_presets");
    /**
     * One daemon thread runs the native file dialogs, so the blocking dialog call never stalls the
     * render thread. Dialogs queue one after another, and the thread does not keep the JVM alive
     * at exit.
     */
    private static final ExecutorService FILE_DIALOG_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Shine preset file dialog");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Indices into PRESETS; isPresetApplied, applySelectedPreset and the carousel all rely on
     * these matching the array positions.
     */
    private static final int PRESET_ALL_FEATURES = 0;
    private static final int PRESET_BLOOM_ONLY = 1;
    private static final Preset[] PRESETS = new Preset[]{
        new Preset("All Features Enabled", "What it says on the tin. The full Shine experience."),
        new Preset("Bloom Only", "Bloom only, all other features disabled.")
    };

    /**
     * Static, so it outlives this screen. Holds the last positive rim light mode seen and is
     * restored when rim light is toggled back on; it stays 1 until a positive mode is observed.
     */
    private static int rememberedRimLightMode = 1;

    private final Screen parent;
    private final List<AnimatedButton> animatedButtons = new ArrayList<>();
    private final List<FeatureButton> featureButtons = new ArrayList<>();
    private final List<FeatureToggle> featureToggles = new ArrayList<>();
    /**
     * Real-time ticks since the screen was created; drives every sine-based animation (specks,
     * glow pulse, glint).
     */
    private float ticks;
    /**
     * Capped at 72 ticks, well past the longest entrance curve (the subtitle finishes at 28), so
     * the value stops growing once everything is in place.
     */
    private float entranceTicks;
    /**
     * init runs again on every resize. This flag makes only the first run pick the preset from the
     * live configs, which keeps the user's later choice.
     */
    private boolean selectedPresetInitialized;
    private int selectedPreset = PRESET_ALL_FEATURES;
    /**
     * Preset sliding out of the carousel while presetTransitionTicks is above zero.
     */
    private int previousPreset;
    private int presetTransitionTicks;
    /**
     * +1 or -1: the side the incoming preset enters from; the outgoing one leaves toward the other
     * side.
     */
    private int presetTransitionDirection = 1;
    /**
     * Preset panel bounds, set in init. The title band reuses the horizontal extent, and
     * mouseScrolled uses them as its hit area.
     */
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;
    /**
     * Whole ticks left to show applyMessage under the preset buttons; showLandingMessage sets this
     * to 50.
     */
    private int applyMessageTicks;
    /**
     * Holds the fractional part of the real-time ticks so both countdowns drop by exactly one per
     * whole tick at any frame rate.
     */
    private float timerTickAccumulator;
    private String applyMessage = "Applied";
    /**
     * Kept so refreshLandingControls can relabel Apply and the glyphs can be drawn over
     * import/export. These are null until the first init, hence the null checks where they are
     * used.
     */
    private Button applyPresetButton;
    private Button importPresetButton;
    private Button exportPresetButton;

    private ShineConfigScreen(Screen parent) {
        super(Component.literal("Shine"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new ShineConfigScreen(parent);
    }

    /**
     * Layout flows from the feature grid outward: the grid position is found first, then the
     * preset panel goes above it, the preset button row below the panel, and the done button below
     * the grid. Every widget goes through addAnimatedButton, so each one also gets an entrance
     * delay.
     */
    @Override
    protected void init() {
        applyFixedScaleDimensions();
        // init also runs after a resize; clearing the widgets and the three tracking lists keeps
        // updateAnimatedButtons and refreshLandingControls from walking stale or duplicate
        // buttons.
        clearWidgets();
        animatedButtons.clear();
        featureButtons.clear();
        featureToggles.clear();
        if (!selectedPresetInitialized) {
            selectedPreset = initialPresetSelection();
            selectedPresetInitialized = true;
        }
        // Resetting previousPreset means a transition still counting down after a resize slides
        // the selected preset against itself rather than against a stale one.
        previousPreset = selectedPreset;

        int margin = 24;
        // The grid is 260 to 560 pixels wide with 24-pixel margins. For example, width 400 gives
        // min(560, 352) = 352, cardWidth (352 - 10) / 2 = 171 and gridX (400 - 352) / 2 = 24.
        int gridWidth = Math.min(560, this.width - margin * 2);
        gridWidth = Math.max(260, gridWidth);
        int buttonGap = 10;
        int cardWidth = Math.max(120, (gridWidth - buttonGap) / 2);
        int cardHeight = 30;
        int gridX = (this.width - (cardWidth * 2 + buttonGap)) / 2;
        // The grid starts just below mid-height, never above y = 146. If the two card rows, their
        // gap and 44 pixels for the done button would pass the bottom, the grid moves up to leave
        // 52 pixels, but never above 108. For example, height 240 gives 146 + 60 + 10 + 44 = 260 >
        // 240, so gridY = max(108, 240 - 122) = 118.
        int gridY = Math.max(146, this.height / 2 + 2);
        if (gridY + cardHeight * 2 + buttonGap + 44 > this.height) {
            gridY = Math.max(108, this.height - cardHeight * 2 - buttonGap - 52);
        }

        this.presetWidth = Math.min(420, cardWidth * 2 + buttonGap);
        this.presetHeight = 48;
        this.presetX = (this.width - this.presetWidth) / 2;
        // The preset panel sits 42 pixels above the grid to leave room for its button row and
        // status line, but never above y = 72, so it stays clear of the title.
        this.presetY = Math.max(72, gridY - this.presetHeight - 42);

        int arrowWidth = 28;
        // Apply is capped at 150 pixels and leaves room for both arrows; the import and export
        // buttons are placed 6 pixels to either side of it.
        int applyWidth = Math.min(150, this.presetWidth - arrowWidth * 2 - 16);
        int buttonY = this.presetY + this.presetHeight + 4;
        int applyX = this.width / 2 - applyWidth / 2;
        // The last argument is the entrance delay in ticks: 0 for the arrows, 2 for the middle
        // buttons, 0, 3, 6 and 9 for the feature cards in reading order, and 12 for done, which
        // gives a staggered slide-in.
        this.addAnimatedButton(Component.literal("<"), button -> cyclePreset(-1), this.presetX, buttonY, arrowWidth, 20, 0);
        // Icon-only buttons; their glyphs are drawn in renderImportExportIcons.
        this.importPresetButton = this.addAnimatedButton(Component.empty(), button -> openImportPresetDialog(),
                applyX - ICON_BUTTON_WIDTH - 6, buttonY, ICON_BUTTON_WIDTH, 20, 2);
        this.applyPresetButton = this.addAnimatedButton(Component.literal("Apply Preset"), button -> applySelectedPreset(),
                applyX, buttonY, applyWidth, 20, 2);
        this.exportPresetButton = this.addAnimatedButton(Component.empty(),
                button -> Minecraft.getInstance().setScreen(new ExportPresetScreen(this)), applyX + applyWidth + 6, buttonY,
                ICON_BUTTON_WIDTH, 20, 2);
        this.addAnimatedButton(Component.literal(">"), button -> cyclePreset(1), this.presetX + this.presetWidth - arrowWidth, buttonY, arrowWidth, 20, 0);

        // targetedBlockId is evaluated when the button is pressed, so the sub-screen receives the
        // block under the crosshair at that moment, or null.
        Button bloomSettings = this.addFeatureButton(Component.literal("Bloom Settings"),
            button -> Minecraft.getInstance().setScreen(BloomConfigScreen.create(this, targetedBlockId())),
            gridX, gridY, cardWidth, cardHeight, IconKind.BLOOM, 0xFFFFD66B, 0);
        Button rimSettings = this.addFeatureButton(Component.literal("Rim Light Settings"),
            button -> Minecraft.getInstance().setScreen(RimLightConfigScreen.create(this, targetedBlockId())),
            gridX + cardWidth + buttonGap, gridY, cardWidth, cardHeight, IconKind.RIM, 0xFF9CEBFF, 3);
        Button shadingSettings = this.addFeatureButton(Component.literal("Shading Settings"),
            button -> Minecraft.getInstance().setScreen(ShadingConfigScreen.create(this)),
            gridX, gridY + cardHeight + buttonGap, cardWidth, cardHeight, IconKind.SHADING, 0xFFCFCFCF, 6);
        Button coloredLightSettings = this.addFeatureButton(Component.literal("Colored Lighting Settings"),
            button -> Minecraft.getInstance().setScreen(ColoredLightConfigScreen.create(this, targetedBlockId())),
            gridX + cardWidth + buttonGap, gridY + cardHeight + buttonGap, cardWidth, cardHeight, IconKind.COLOR, 0xFFFF8FD7, 9);

        // Left-column cards get their toggle on the left and right-column cards on the right, so
        // the toggles sit outside the grid; each shares its card's delay and accent color.
        this.addFeatureToggle(bloomSettings, ToggleKind.BLOOM, true, 0xFFFFD66B, 0);
        this.addFeatureToggle(rimSettings, ToggleKind.RIM, false, 0xFF9CEBFF, 3);
        this.addFeatureToggle(shadingSettings, ToggleKind.SHADING, true, 0xFFCFCFCF, 6);
        this.addFeatureToggle(coloredLightSettings, ToggleKind.COLOR, false, 0xFFFF8FD7, 9);

        int doneWidth = Math.min(160, cardWidth);
        // Done sits 22 pixels below the grid, clamped to at least 30 pixels above the screen
        // bottom.
        this.addAnimatedButton(Component.translatable("gui.done"), button -> this.onClose(),
            this.width / 2 - doneWidth / 2, Math.min(this.height - 30, gridY + cardHeight * 2 + buttonGap + 22), doneWidth, 20, 12);
        // Sets the Apply label and the ON/OFF labels before the first frame.
        refreshLandingControls();
    }

    /**
     * Each frame advances the clocks, repositions the animated buttons and re-reads feature state
     * before drawing. The draw order puts the background, panels and glows under the vanilla
     * widgets, then the icons, text, links and tooltip over them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Real-time delta ticks make the animations run at the same speed at any frame rate.
        float deltaTicks = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
        this.ticks += deltaTicks;
        this.entranceTicks = Math.min(72.0F, this.entranceTicks + deltaTicks);

        this.timerTickAccumulator += deltaTicks;
        // Consumes whole ticks only. At 0.4 ticks per frame the countdowns drop every second or
        // third frame; a slow frame that brings the accumulator to 2.3 drops them twice and keeps
        // 0.3.
        while (this.timerTickAccumulator >= 1.0F) {
            this.timerTickAccumulator -= 1.0F;
            if (this.presetTransitionTicks > 0) {
                this.presetTransitionTicks--;
            }
            if (this.applyMessageTicks > 0) {
                this.applyMessageTicks--;
            }
        }
        // Buttons must be moved and faded before super draws them.
        updateAnimatedButtons();
        // Refreshing every frame keeps the labels in step with changes made in the feature
        // sub-screens or by presets.
        refreshLandingControls();

        renderVignette(graphics);
        renderBackgroundSpecks(graphics);
        renderDecorativePanels(graphics, mouseX, mouseY);
        renderFeatureButtonGlows(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Icons are drawn on top of the icon-only import/export buttons.
        renderImportExportIcons(graphics);
        renderFeatureIcons(graphics);
        renderTitle(graphics, mouseX, mouseY);
        renderPresetText(graphics);
        renderCredit(graphics, mouseX, mouseY);
        renderDiscordInvite(graphics, mouseX, mouseY);
        renderImportExportTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The credit and invite links are drawn text, not widgets, so left clicks on them are caught
     * here before the widgets see them; all other clicks go to super.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean playSound) {
        if (event.button() == 0) {
            // Event coordinates are converted to fixed-scale space to match the rectangles used
            // when drawing.
            int mouseX = (int) fixedMouseX(event.x());
            int mouseY = (int) fixedMouseY(event.y());
            if (isCreditHovered(mouseX, mouseY)) {
                Util.getPlatform().openUri(CREDIT_URL);
                return true;
            }

            if (isDiscordHovered(mouseX, mouseY)) {
                Util.getPlatform().openUri(DISCORD_URL);
                return true;
            }
        }

        return super.mouseClicked(event, playSound);
    }

    /**
     * Scrolling over the preset panel, or over the 24 pixels below it that hold its button row,
     * cycles presets and consumes the event. Scrolling down (a negative amount) moves to the next
     * preset and scrolling up moves to the previous one.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double fixedMouseX = fixedMouseX(mouseX);
        double fixedMouseY = fixedMouseY(mouseY);
        if (fixedMouseX >= this.presetX && fixedMouseX <= this.presetX + this.presetWidth
                && fixedMouseY >= this.presetY && fixedMouseY <= this.presetY + this.presetHeight + 24) {
            cyclePreset(verticalAmount < 0.0 ? 1 : -1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Returns to the screen that was passed to create.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Draws the preset panel, with a brighter border while hovered, and a translucent title band
     * above it; both fade in with their entrance progress.
     */
    private void renderDecorativePanels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        float presetEase = presetEntranceProgress();
        drawPanel(graphics, this.presetX, this.presetY, this.presetX + this.presetWidth, this.presetY + this.presetHeight,
                isInside(mouseX, mouseY, this.presetX, this.presetY, this.presetWidth, this.presetHeight), presetEase);

        int titleLeft = titlePanelLeft();
        float ease = titleEntranceProgress();
        // The title band starts 22 pixels higher and settles as ease reaches 1; for example, ease
        // 0.5 puts it round(0.5 * -22) = -11 pixels from its rest position.
        int titleTop = titleTop() + Math.round((1.0F - ease) * -22.0F);
        int titleRight = titlePanelRight();
        int titleBottom = titleTop + 54;
        graphics.fill(titleLeft, titleTop - 8, titleRight, titleBottom, alphaColor(0x44000000, ease));
        graphics.fill(titleLeft, titleBottom - 1, titleRight, titleBottom, alphaColor(0x33FFFFFF, ease));
    }

    /**
     * Darkens the top 84 and bottom 96 pixels with gradients. visibleLeft and visibleRight can lie
     * outside 0..width when the fixed-scale area is narrower than the window, and those side
     * margins get a flat dark fill.
     */
    private void renderVignette(GuiGraphicsExtractor graphics) {
        int visibleLeft = fixedVisibleLeft();
        int visibleRight = fixedVisibleRight();
        int centerLeft = 0;
        int centerRight = this.width;
        graphics.fillGradient(visibleLeft, 0, visibleRight, 84, 0x77000000, 0x00000000);
        graphics.fillGradient(visibleLeft, Math.max(0, this.height - 96), visibleRight, this.height, 0x00000000, 0x88000000);
        if (visibleLeft < centerLeft) {
            graphics.fill(visibleLeft, 0, centerLeft, this.height, 0x33000000);
        }
        if (visibleRight > centerRight) {
            graphics.fill(centerRight, 0, visibleRight, this.height, 0x33000000);
        }
    }

    /**
     * Draws 36 falling specks. Each index gets a fixed base position from hash01, a horizontal
     * sine drift of up to 7 pixels and its own fall speed; wrap brings specks that leave one edge
     * back on the opposite side. All specks fade in over the first 24 ticks.
     */
    private void renderBackgroundSpecks(GuiGraphicsExtractor graphics) {
        float alpha = easeOutCubic(Mth.clamp(this.entranceTicks / 24.0F, 0.0F, 1.0F));

        for (int i = 0; i < 36; i++) {
            float baseX = hash01(i * 31.37F + 2.0F);
            float baseY = hash01(i * 17.11F + 9.0F);
            float drift = Mth.sin(this.ticks * 0.012F + i * 0.91F) * 7.0F;
            // Fall is measured in screen heights: the speed per tick is 0.004 to 0.011 of the
            // height, so a speck at 0.01 crosses the screen every 100 ticks.
            float fall = (this.ticks * (0.004F + hash01(i * 4.7F) * 0.007F)) * this.height;
            int x = wrap(Math.round(baseX * this.width + drift), this.width);
            int y = wrap(Math.round(baseY * this.height + fall), this.height);
            // Every ninth speck (indices 0, 9, 18, 27) is 2x2 instead of 1x1. Twinkle swings
            // between 0.2 and 0.7 of the color's alpha.
            int size = i % 9 == 0 ? 2 : 1;
            float twinkle = 0.45F + Mth.sin(this.ticks * 0.06F + i * 1.7F) * 0.25F;
            int color = switch (i % 4) {
                case 0 -> 0xCCFFF2B0;
                case 1 -> 0xCCB8F7FF;
                case 2 -> 0xCCFFFFFF;
                default -> 0xCCFFD4F4;
            };
            graphics.fill(x, y, x + size, y + size, alphaColor(color, alpha * twinkle));
        }
    }

    /**
     * Draws a soft halo behind each feature card from three rectangles grown by 6, 4 and 2 pixels,
     * widest first. Layer alphas start at 0.071, 0.059 and 0.047 of the accent alpha, so
     * overlapping layers brighten toward the card. Strength drops to 0.18 when the card is not
     * hovered, and the whole glow pulses between 0.54 and 0.9.
     */
    private void renderFeatureButtonGlows(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float widgetAlpha = button.getAlpha();
            boolean hovered = isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
            float strength = hovered ? 1.0F : 0.18F;
            float pulse = 0.72F + Mth.sin(this.ticks * 0.12F) * 0.18F;
            int x = button.getX();
            int y = button.getY();
            int right = x + button.getWidth();
            int bottom = y + button.getHeight();

            for (int layer = 3; layer >= 1; layer--) {
                float layerAlpha = widgetAlpha * strength * pulse * (0.035F + layer * 0.012F);
                graphics.fill(x - layer * 2, y - layer * 2, right + layer * 2, bottom + layer * 2,
                        alphaColor(feature.accentColor(), layerAlpha));
            }

            // Hovered cards also get a one-pixel accent outline just outside their bounds, at 60%
            // of the card's alpha.
            if (hovered) {
                int border = alphaColor(feature.accentColor(), widgetAlpha * 0.60F);
                graphics.fill(x - 1, y - 1, right + 1, y, border);
                graphics.fill(x - 1, bottom, right + 1, bottom + 1, border);
                graphics.fill(x - 1, y - 1, x, bottom + 1, border);
                graphics.fill(right, y - 1, right + 1, bottom + 1, border);
            }
        }
    }

    /**
     * The title is drawn at 2.4x scale inside a translated pose. Scaling back by 1/2.4 keeps the
     * translation, so the subtitle is drawn at normal size 28 pixels below the title's origin. The
     * mouse position is passed relative to that origin so drawFancyText's hover math matches the
     * translated text.
     */
    private void renderTitle(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int left = titleLeft();
        float titleEase = titleEntranceProgress();
        float subtitleEase = subtitleEntranceProgress();
        // The title slides in from 22 pixels up and the subtitle from 10 pixels up; the subtitle
        // starts 4 ticks later.
        int top = titleTop() + 8 + Math.round((1.0F - titleEase) * -22.0F);
        int subtitleY = 28 + Math.round((1.0F - subtitleEase) * -10.0F);

        graphics.pose().pushMatrix();
        graphics.pose().translate(left, top);
        graphics.pose().scale(2.4F);
        graphics.text(this.font, "Shine", 0, 0, alphaColor(0xFFFFFFFF, titleEase));
        graphics.pose().scale(1.0F / 2.4F);
        drawFancyText(graphics, "Bloom, rim light, shading, and colored light", 0, subtitleY, mouseX - left, mouseY - top, alphaColor(0xFFBDBDBD, subtitleEase));
        graphics.pose().popMatrix();

        renderLogo(graphics, top, titleEase);
    }

    /**
     * Places the 58-pixel logo 16 pixels inside the right edge of the title band and 14 pixels
     * above the title's top, drawing the whole 512x512 texture scaled down.
     */
    private void renderLogo(GuiGraphicsExtractor graphics, int titleTop, float alpha) {
        int logoSize = 58;
        int logoX = titlePanelRight() - logoSize - 16;
        int logoY = titleTop - 14;
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE, logoX, logoY, 0.0F, 0.0F, logoSize, logoSize,
            LOGO_TEXTURE_SIZE, LOGO_TEXTURE_SIZE, LOGO_TEXTURE_SIZE, LOGO_TEXTURE_SIZE);
    }

    /**
     * Icons are skipped while a card is nearly transparent at the start of its entrance; otherwise
     * each icon is centered 16 pixels from the card's left edge.
     */
    private void renderFeatureIcons(GuiGraphicsExtractor graphics) {
        for (FeatureButton feature : this.featureButtons) {
            Button button = feature.button();
            float alpha = button.getAlpha();
            if (alpha <= 0.01F) {
                continue;
            }

            int centerX = button.getX() + 16;
            int centerY = button.getY() + button.getHeight() / 2;
            renderFeatureIcon(graphics, feature.icon(), centerX, centerY, feature.accentColor(), alpha);
        }
    }

    private void renderImportExportIcons(GuiGraphicsExtractor graphics) {
        renderIrisIcon(graphics, this.importPresetButton, IRIS_IMPORT_U, IRIS_IMPORT_V);
        renderIrisIcon(graphics, this.exportPresetButton, IRIS_EXPORT_U, IRIS_EXPORT_V);
    }

    /**
     * Centers the 7x8 glyph in the button; for a 28x20 button it lands 10 pixels in and 6 pixels
     * down. Hidden or still-transparent buttons get no glyph.
     */
    private void renderIrisIcon(GuiGraphicsExtractor graphics, Button button, int u, int v) {
        if (button == null || !button.visible || button.getAlpha() <= 0.01F) {
            return;
        }

        int iconX = button.getX() + (button.getWidth() - IRIS_ICON_WIDTH) / 2;
        int iconY = button.getY() + (button.getHeight() - IRIS_ICON_HEIGHT) / 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, IRIS_WIDGETS_TEXTURE, iconX, iconY, u, v,
            IRIS_ICON_WIDTH, IRIS_ICON_HEIGHT, IRIS_WIDGETS_TEXTURE_SIZE, IRIS_WIDGETS_TEXTURE_SIZE);
    }

    /**
     * Only one tooltip is shown, with import taking precedence, offset 8 pixels right and down
     * from the cursor.
     */
    private void renderImportExportTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (isHovered(this.importPresetButton, mouseX, mouseY)) {
            drawTooltipPanel(graphics, "Import Preset", mouseX + 8, mouseY + 8);
        } else if (isHovered(this.exportPresetButton, mouseX, mouseY)) {
            drawTooltipPanel(graphics, "Export Preset", mouseX + 8, mouseY + 8);
        }
    }

    /**
     * Hover requires the button to be visible and past the start of its fade-in, as well as inside
     * the half-open bounds.
     */
    private boolean isHovered(Button button, int mouseX, int mouseY) {
        return button != null && button.visible && button.getAlpha() > 0.01F
                && isInside(mouseX, mouseY, button.getX(), button.getY(), button.getWidth(), button.getHeight());
    }

    /**
     * Each icon is about 12 pixels across and built from filled rectangles around the center.
     * Bloom is a plus with two white dots, rim is a 2-pixel square outline with a darkened middle,
     * and shading is a dark half and a white half banded by accent bars. Color is three
     * fixed-color squares that ignore the accent and take only the alpha.
     */
    private void renderFeatureIcon(GuiGraphicsExtractor graphics, IconKind icon, int centerX, int centerY, int color, float alpha) {
        int accent = alphaColor(color, alpha);
        int white = alphaColor(0xFFFFFFFF, alpha * 0.82F);
        int dark = alphaColor(0xFF333333, alpha * 0.74F);

        switch (icon) {
            case BLOOM -> {
                graphics.fill(centerX - 1, centerY - 6, centerX + 1, centerY + 6, accent);
                graphics.fill(centerX - 6, centerY - 1, centerX + 6, centerY + 1, accent);
                graphics.fill(centerX - 4, centerY - 4, centerX - 2, centerY - 2, white);
                graphics.fill(centerX + 2, centerY + 2, centerX + 4, centerY + 4, white);
            }
            case RIM -> {
                graphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                graphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
                graphics.fill(centerX - 6, centerY - 6, centerX - 4, centerY + 6, accent);
                graphics.fill(centerX + 4, centerY - 6, centerX + 6, centerY + 6, accent);
                graphics.fill(centerX - 3, centerY - 3, centerX + 3, centerY + 3, alphaColor(0xFF000000, alpha * 0.25F));
            }
            case SHADING -> {
                graphics.fill(centerX - 6, centerY - 6, centerX, centerY + 6, dark);
                graphics.fill(centerX, centerY - 6, centerX + 6, centerY + 6, white);
                graphics.fill(centerX - 6, centerY - 6, centerX + 6, centerY - 4, accent);
                graphics.fill(centerX - 6, centerY + 4, centerX + 6, centerY + 6, accent);
            }
            case COLOR -> {
                graphics.fill(centerX - 6, centerY - 4, centerX - 2, centerY, alphaColor(0xFFFF5A5A, alpha));
                graphics.fill(centerX - 1, centerY - 6, centerX + 3, centerY - 2, alphaColor(0xFF72F5FF, alpha));
                graphics.fill(centerX + 2, centerY + 1, centerX + 6, centerY + 5, alphaColor(0xFFFFE06B, alpha));
            }
        }
    }

    /**
     * The scissor clips the preset text to the panel interior below the heading, so sliding text
     * cannot spill past the panel edges. During a transition the incoming preset slides in from
     * presetTransitionDirection while fading in, and the outgoing one slides the other way while
     * fading out.
     */
    private void renderPresetText(GuiGraphicsExtractor graphics) {
        float panelAlpha = presetEntranceProgress();
        graphics.centeredText(this.font, "Presets", this.width / 2, this.presetY + 6, alphaColor(0xFFFFFFFF, panelAlpha));

        graphics.enableScissor(this.presetX + 2, this.presetY + 17, this.presetX + this.presetWidth - 2, this.presetY + this.presetHeight - 2);
        if (this.presetTransitionTicks > 0) {
            // progress rises from 0 to 1 as presetTransitionTicks counts 12 down to 0, and travel
            // is a quarter of the panel width, capped at 80. Halfway, eased is 0.875; with a
            // travel of 80 the new text sits 10 pixels off center at 0.875 alpha and the old text
            // 70 pixels away at 0.125.
            float progress = 1.0F - (float) this.presetTransitionTicks / PRESET_TRANSITION_TICKS;
            float eased = easeOutCubic(Mth.clamp(progress, 0.0F, 1.0F));
            int travel = Math.min(80, this.presetWidth / 4);
            int currentOffset = Math.round((1.0F - eased) * travel * this.presetTransitionDirection);
            int previousOffset = Math.round(-eased * travel * this.presetTransitionDirection);
            drawPresetDetails(graphics, PRESETS[this.previousPreset], previousOffset, panelAlpha * (1.0F - eased));
            drawPresetDetails(graphics, PRESETS[this.selectedPreset], currentOffset, panelAlpha * eased);
        } else {
            drawPresetDetails(graphics, PRESETS[this.selectedPreset], 0, panelAlpha);
        }
        graphics.disableScissor();
        // The status message is drawn after the scissor is cleared, under the button row, and
        // stays fully opaque until its countdown ends.
        if (this.applyMessageTicks > 0) {
            graphics.centeredText(this.font, this.applyMessage, this.width / 2, this.presetY + this.presetHeight + 28, 0xFFAAFFAA);
        }
    }

    /**
     * The description is cut with an ellipsis to fit 18 pixels inside the panel width.
     */
    private void drawPresetDetails(GuiGraphicsExtractor graphics, Preset preset, int xOffset, float alpha) {
        graphics.centeredText(this.font, preset.name(), this.width / 2 + xOffset, this.presetY + 19, alphaColor(0xFFFFF3C4, alpha));
        String description = trimToWidth(preset.description(), this.presetWidth - 18);
        graphics.centeredText(this.font, description, this.width / 2 + xOffset, this.presetY + 33, alphaColor(0xFFBDBDBD, alpha));
    }

    /**
     * Brightens while hovered and shows a tooltip 20 pixels above the cursor; clicks are handled
     * in mouseClicked.
     */
    private void renderCredit(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        boolean hovered = isCreditHovered(mouseX, mouseY);
        int baseColor = hovered ? 0xFFFFF3C4 : 0xFFAAAAAA;
        drawFancyText(graphics, CREDIT_TEXT, x, y, mouseX, mouseY, baseColor);
        if (hovered) {
            drawTooltipPanel(graphics, "Open exampleDev on Modrinth", mouseX + 8, mouseY - 20);
        }
    }

    /**
     * Two lines of text with the logo 8 pixels to their right, measured from the wider line; hover
     * tints the text and adds a tooltip.
     */
    private void renderDiscordInvite(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        boolean hovered = isDiscordHovered(mouseX, mouseY);
        int textWidth = discordTextWidth();
        int logoX = x + textWidth + 8;
        int logoY = y + 2;
        int color = hovered ? 0xFFBFC8FF : 0xFFAAAAAA;
        drawFancyText(graphics, DISCORD_LINE_1, x, y, mouseX, mouseY, color);
        drawFancyText(graphics, DISCORD_LINE_2, x, y + 10, mouseX, mouseY, color);
        drawDiscordIcon(graphics, logoX, logoY, hovered);
        if (hovered) {
            drawTooltipPanel(graphics, "Join the Shine Discord", mouseX + 8, mouseY - 20);
        }
    }

    /**
     * While hovered, a backdrop 3 pixels larger on each side pulses between 0.14 and 0.30 alpha
     * behind the logo.
     */
    private void drawDiscordIcon(GuiGraphicsExtractor graphics, int x, int y, boolean hovered) {
        if (hovered) {
            float pulse = 0.22F + Mth.sin(this.ticks * 0.22F) * 0.08F;
            graphics.fill(x - 3, y - 3, x + DISCORD_LOGO_SIZE + 3, y + DISCORD_LOGO_SIZE + 3, alphaColor(0xFF5865F2, pulse));
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, DISCORD_TEXTURE, x, y, 0.0F, 0.0F,
            DISCORD_LOGO_SIZE, DISCORD_LOGO_SIZE, DISCORD_TEXTURE_SIZE, DISCORD_TEXTURE_SIZE,
            DISCORD_TEXTURE_SIZE, DISCORD_TEXTURE_SIZE);
    }

    /**
     * Centers the credit text horizontally; creditY keeps it 18 pixels above the bottom, never
     * above y = 8.
     */
    private int creditX() {
        return (this.width - this.font.width(CREDIT_TEXT)) / 2;
    }

    private int creditY() {
        return Math.max(8, this.height - 18);
    }

    /**
     * The hit box pads the text by 3 pixels on each side and is 16 pixels tall. mouseClicked uses
     * the same test, so the clickable area matches the highlighted one.
     */
    private boolean isCreditHovered(int mouseX, int mouseY) {
        int x = creditX();
        int y = creditY();
        return isInside(mouseX, mouseY, x - 3, y - 3, this.font.width(CREDIT_TEXT) + 6, 16);
    }

    /**
     * Right-aligned with a 42-pixel right margin, never left of x = 8.
     */
    private int discordX() {
        return Math.max(8, this.width - discordWidth() - 42);
    }

    /**
     * Normally 29 pixels above the bottom. When the screen is too narrow for the centered credit
     * and this block side by side (plus 48 pixels), it moves up 12 pixels so the two do not share
     * a line.
     */
    private int discordY() {
        int y = Math.max(8, this.height - 29);
        if (this.width < discordWidth() + this.font.width(CREDIT_TEXT) + 48) {
            y -= 12;
        }
        return y;
    }

    /**
     * Block width: the wider text line, the 8-pixel gap and the 18-pixel logo.
     */
    private int discordWidth() {
        return discordTextWidth() + 8 + DISCORD_LOGO_SIZE;
    }

    private int discordTextWidth() {
        return Math.max(this.font.width(DISCORD_LINE_1), this.font.width(DISCORD_LINE_2));
    }

    /**
     * The hit box covers both text lines and the logo, with 4 pixels of horizontal padding, and is
     * 24 pixels tall.
     */
    private boolean isDiscordHovered(int mouseX, int mouseY) {
        int x = discordX();
        int y = discordY();
        return isInside(mouseX, mouseY, x - 4, y - 3, discordWidth() + 8, 24);
    }

    /**
     * Draws text one glyph at a time. Each glyph's brightness, from 0.62 to 1.0, is the larger of
     * two terms: a moving glint and closeness to the mouse. The mouse term fades out as the cursor
     * moves more than 22 pixels vertically from y. Brightness scales RGB only, never alpha.
     */
    private void drawFancyText(GuiGraphicsExtractor graphics, String text, int x, int y, int mouseX, int mouseY, int baseColor) {
        // The glint advances 2 pixels per tick and wraps within the text width plus 60, offset by
        // -30.
        float glint = (this.ticks * 2.0F) % (this.font.width(text) + 60.0F) - 30.0F;
        float mouseStrength = 1.0F - Mth.clamp(Math.abs(mouseY - y) / 22.0F, 0.0F, 1.0F);
        int currentX = x;
        for (int offset = 0; offset < text.length(); ) {
            // Iterates by code point, so a surrogate pair is measured and drawn as one glyph.
            int codePoint = text.codePointAt(offset);
            String glyph = Character.toString(codePoint);
            int glyphWidth = this.font.width(glyph);
            float center = currentX + glyphWidth * 0.5F;
            // For example, a glyph center 11 pixels from the glint gets 0.62 + (1 - 11/22) * 0.38
            // = 0.81.
            float moving = 0.62F + Mth.clamp(1.0F - Math.abs(center - glint) / 22.0F, 0.0F, 1.0F) * 0.38F;
            float hovered = 0.62F + Mth.clamp(1.0F - Math.abs(center - mouseX) / 26.0F, 0.0F, 1.0F) * 0.38F * mouseStrength;
            float brightness = Math.max(moving, hovered);
            graphics.text(this.font, glyph, currentX, y, scaleRgb(baseColor, brightness));
            currentX += glyphWidth;
            offset += Character.charCount(codePoint);
        }
    }

    /**
     * Registers the widget and records its target position and entrance delay.
     * updateAnimatedButtons rewrites the position from these every frame, so moving a button means
     * changing the recorded target.
     */
    private Button addAnimatedButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, int delayTicks) {
        Button button = this.addRenderableWidget(Button.builder(label, onPress).bounds(x, y, width, height).build());
        this.animatedButtons.add(new AnimatedButton(button, x, y, delayTicks));
        return button;
    }

    /**
     * Feature cards are animated buttons that also carry an icon and an accent color for the glow
     * and icon passes.
     */
    private Button addFeatureButton(Component label, Button.OnPress onPress, int x, int y, int width, int height, IconKind icon, int accentColor, int delayTicks) {
        Button button = addAnimatedButton(label, onPress, x, y, width, height, delayTicks);
        this.featureButtons.add(new FeatureButton(button, icon, accentColor));
        return button;
    }

    /**
     * The toggle matches the card's y and height. On the left side x = card x - 42 - 8; on the
     * right side x = card right edge + 8.
     */
    private void addFeatureToggle(Button featureButton, ToggleKind kind, boolean leftSide, int accentColor, int delayTicks) {
        int x = leftSide
                ? featureButton.getX() - FEATURE_TOGGLE_WIDTH - FEATURE_TOGGLE_GAP
                : featureButton.getX() + featureButton.getWidth() + FEATURE_TOGGLE_GAP;
        Button button = addAnimatedButton(Component.literal(toggleLabel(kind)),
            toggle -> toggleFeature(kind), x, featureButton.getY(), FEATURE_TOGGLE_WIDTH, featureButton.getHeight(), delayTicks);
        this.featureToggles.add(new FeatureToggle(button, kind, accentColor));
    }

    /**
     * Each button starts 16 pixels below its target with zero alpha and reaches both over 8 ticks
     * after its delay. For example, delay 12 at entranceTicks 16 gives raw 0.5 and eased 0.875, so
     * the button is drawn round(0.125 * 16) = 2 pixels low at alpha 0.875.
     */
    private void updateAnimatedButtons() {
        for (AnimatedButton animated : this.animatedButtons) {
            float progress = widgetEntranceProgress(animated.delayTicks());
            Button button = animated.button();
            button.setX(animated.targetX());
            button.setY(animated.targetY() + Math.round((1.0F - progress) * 16.0F));
            button.setAlpha(progress);
        }
    }

    /**
     * Apply is disabled and reads Applied whenever the live configs exactly match the selected
     * preset. The toggle labels show ON or OFF from the live configs.
     */
    private void refreshLandingControls() {
        if (this.applyPresetButton != null) {
            boolean applied = isPresetApplied(this.selectedPreset);
            this.applyPresetButton.active = !applied;
            this.applyPresetButton.setMessage(Component.literal(applied ? "Applied" : "Apply Preset"));
        }
        for (FeatureToggle toggle : this.featureToggles) {
            toggle.button().setMessage(Component.literal(toggleLabel(toggle.kind())));
        }
    }

    /**
     * floorMod wraps in both directions; with two presets, -1 from index 0 gives 1. Each call
     * restarts the slide, even if one is still running.
     */
    private void cyclePreset(int direction) {
        if (direction == 0) {
            return;
        }

        this.previousPreset = this.selectedPreset;
        this.selectedPreset = Math.floorMod(this.selectedPreset + direction, PRESETS.length);
        this.presetTransitionDirection = direction > 0 ? 1 : -1;
        this.presetTransitionTicks = PRESET_TRANSITION_TICKS;
    }

    /**
     * Does nothing when the selected preset already matches; an unknown index returns without a
     * message.
     */
    private void applySelectedPreset() {
        if (isPresetApplied(this.selectedPreset)) {
            return;
        }

        switch (this.selectedPreset) {
            case PRESET_ALL_FEATURES -> applyAllFeaturesPreset();
            case PRESET_BLOOM_ONLY -> applyBloomOnlyPreset();
            default -> {
                return;
            }
        }

        refreshLandingControls();
        showLandingMessage("Applied");
    }

    /**
     * Shows the message for 50 whole ticks, replacing any message already shown.
     */
    private void showLandingMessage(String message) {
        this.applyMessage = message;
        this.applyMessageTicks = 50;
    }

    /**
     * Each feature is reset to its defaults with one field changed, the same values the match
     * helpers build, so isPresetApplied(PRESET_BLOOM_ONLY) holds afterwards. Bloom only keeps all
     * three vanilla shading flags on, so custom shading is off.
     */
    private void applyBloomOnlyPreset() {
        BloomConfig.Data bloom = BloomConfig.defaults();
        bloom.enabled = true;
        BloomConfig.set(bloom);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();

        RimLightConfig rimLight = RimLightConfig.defaults();
        rimLight.ENABLE_RIM_LIGHT = 0;
        RimLightConfigManager.setAndSave(rimLight);
        RimLightRenderer.onConfigSaved();

        ColoredLightConfig coloredLight = ColoredLightConfig.defaults();
        coloredLight.enabled = false;
        ColoredLightConfigManager.setAndSave(coloredLight);

        // The old shading config is read before saving so applyChangesBetween can see what
        // changed. Chunks are rebuilt last so they pick up all the new settings.
        ShadingConfig oldShading = ShadingConfigManager.get();
        ShadingConfig newShading = ShadingConfig.defaults();
        newShading.blockShadingEnabled = true;
        newShading.cloudShadingEnabled = true;
        newShading.entityShadingEnabled = true;
        ShadingConfigManager.setAndSave(newShading);
        ShadingConfigManager.applyChangesBetween(oldShading, newShading);
        rebuildChunks();
    }

    /**
     * Same steps as the bloom-only preset, but with rim light mode 1, colored light on and all
     * three vanilla shading flags off, which turns custom shading on.
     */
    private void applyAllFeaturesPreset() {
        BloomConfig.Data bloom = BloomConfig.defaults();
        bloom.enabled = true;
        BloomConfig.set(bloom);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();

        RimLightConfig rimLight = RimLightConfig.defaults();
        rimLight.ENABLE_RIM_LIGHT = 1;
        RimLightConfigManager.setAndSave(rimLight);
        RimLightRenderer.onConfigSaved();

        ColoredLightConfig coloredLight = ColoredLightConfig.defaults();
        coloredLight.enabled = true;
        ColoredLightConfigManager.setAndSave(coloredLight);

        ShadingConfig oldShading = ShadingConfigManager.get();
        ShadingConfig newShading = ShadingConfig.defaults();
        newShading.blockShadingEnabled = false;
        newShading.cloudShadingEnabled = false;
        newShading.entityShadingEnabled = false;
        ShadingConfigManager.setAndSave(newShading);
        ShadingConfigManager.applyChangesBetween(oldShading, newShading);
        rebuildChunks();
    }

    /**
     * Writes copies of all five config sections to the preset directory. A blank or null name
     * becomes Shine Preset, and the file name comes from safePresetFileName, so presets whose
     * names sanitize alike overwrite the same file.
     */
    private Path exportPreset(String name, String description) throws IOException {
        ExportedPreset preset = new ExportedPreset();
        preset.schema = "shine-preset-v1";
        preset.name = name == null || name.isBlank() ? "Shine Preset" : name.trim();
        preset.description = description == null ? "" : description.trim();
        preset.bloom = BloomConfig.copy();
        preset.bloomMasks = BloomMaskConfig.copy();
        preset.rimLight = RimLightConfigManager.get().copy();
        preset.shading = ShadingConfigManager.get().copy();
        preset.coloredLight = ColoredLightConfigManager.get().copy();

        Files.createDirectories(PRESET_DIR);
        Path path = PRESET_DIR.resolve(safePresetFileName(preset.name));
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(preset, writer);
        }
        return path;
    }

    /**
     * Writes the preset into the preset directory, then opens a native save dialog defaulting to
     * that file and copies it to the location the user picks.
     */
    private void exportPresetWithDialog(String name, String description) throws IOException {
        // The internal file is written synchronously, so a write failure throws to the caller
        // before any dialog opens. The dialog result is then handled on the client thread through
        // Minecraft.execute.
        Path internalPath = exportPreset(name, description);
        showLandingMessage("Choose Save Location");
        fileSelectDialog(DialogType.SAVE, "Export Shine Preset", internalPath, "Shine preset (*.json)", "*.json")
            .thenAccept(selection -> Minecraft.getInstance().execute(() -> {
                if (selection.isEmpty()) {
                    showLandingMessage("Export Cancelled");
                    return;
                }
                try {
                    Path target = ensureJsonExtension(selection.get());
                    // toAbsolutePath gives a bare file name a parent directory to create.
                    Files.createDirectories(target.toAbsolutePath().getParent());
                    // When the user picks the internal file itself, the copy would be onto itself,
                    // so it is skipped and only the message changes.
                    if (!samePath(internalPath, target)) {
                        // The internal copy already exists; just duplicate it to the user's pick.
                        Files.copy(internalPath, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    showLandingMessage("Exported Preset");
                } catch (Exception exception) {
                    BloomMod.LOGGER.error("Failed to copy exported Shine preset.", exception);
                    showLandingMessage("Export Failed");
                }
            }));
    }

    /**
     * Opens a native file picker for importing a preset. The chosen file is copied into the
     * preset directory before {@link #importPreset(Path)} runs.
     */
    private void openImportPresetDialog() {
        // The dialog opens in the preset directory when it exists and in the config directory
        // otherwise. Any read or parse failure during import is logged and shown as Import Failed.
        Path origin = Files.isDirectory(PRESET_DIR) ? PRESET_DIR : FabricLoader.getInstance().getConfigDir();
        showLandingMessage("Choose Preset File");
        fileSelectDialog(DialogType.OPEN, "Import Shine Preset", origin, "Shine preset (*.json)", "*.json")
            .thenAccept(selection -> Minecraft.getInstance().execute(() -> {
                if (selection.isEmpty()) {
                    showLandingMessage("Import Cancelled");
                    return;
                }
                try {
                    importPresetFromExternal(selection.get());
                } catch (Exception exception) {
                    BloomMod.LOGGER.error("Failed to import Shine preset.", exception);
                    showLandingMessage("Import Failed");
                }
            }));
    }

    /**
     * Returns the registry id of the block under the crosshair in namespace:path form, or null
     * when there is no world or the crosshair is not on a block.
     */
    private static String targetedBlockId() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.hitResult == null || minecraft.hitResult.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockHitResult hit = (BlockHitResult) minecraft.hitResult;
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? null : id.toString();
    }

    /**
     * For example, picking downloads/glow copies it to shine_presets/glow.json, replacing any file
     * of that name; a file already inside the preset directory is imported in place.
     */
    private void importPresetFromExternal(Path selectedPath) throws IOException {
        Files.createDirectories(PRESET_DIR);
        // Copy the chosen file into the preset directory under its own file name, with .json appended if missing.
        Path internalPath = PRESET_DIR.resolve(ensureJsonExtension(selectedPath.getFileName()).toString());
        if (!samePath(selectedPath, internalPath)) {
            Files.copy(selectedPath, internalPath, StandardCopyOption.REPLACE_EXISTING);
        }
        importPreset(internalPath);
    }

    /**
     * Each section is optional, and a null section leaves that feature's current config unchanged.
     * Non-null sections are set and saved, and their renderers are notified; bloom masks also mark
     * the mask atlas and the entity mask textures for rebuild. Chunks are rebuilt once at the end.
     */
    private void importPreset(Path path) throws IOException {
        ExportedPreset preset;
        try (Reader reader = Files.newBufferedReader(path)) {
            preset = GSON.fromJson(reader, ExportedPreset.class);
        }
        // Gson yields null for an empty file; this becomes an IOException so callers show their
        // failure message.
        if (preset == null) {
            throw new IOException("Preset file is empty.");
        }

        if (preset.bloom != null) {
            BloomConfig.set(preset.bloom);
            BloomConfig.save();
            BloomPostProcessor.onConfigSaved();
        }
        if (preset.bloomMasks != null) {
            BloomMaskConfig.set(preset.bloomMasks);
            BloomMaskConfig.save();
            BloomMaskAtlas.markDirty();
            BloomEntityMaskTextures.markDirty();
        }
        if (preset.rimLight != null) {
            RimLightConfigManager.setAndSave(preset.rimLight);
            RimLightRenderer.onConfigSaved();
        }
        if (preset.coloredLight != null) {
            ColoredLightConfigManager.setAndSave(preset.coloredLight);
        }
        if (preset.shading != null) {
            // The old shading must be read before saving for applyChangesBetween to compare
            // against.
            ShadingConfig oldShading = ShadingConfigManager.get();
            ShadingConfigManager.setAndSave(preset.shading);
            ShadingConfigManager.applyChangesBetween(oldShading, preset.shading);
        }

        rebuildChunks();
        refreshLandingControls();
        showLandingMessage("Imported Preset");
    }

    private enum DialogType { SAVE, OPEN }

    /**
     * Shows a native file dialog (via {@link TinyFileDialogs}) on the dialog executor thread. The
     * future completes on that thread with the chosen path, or empty if the dialog was cancelled.
     */
    private static CompletableFuture<Optional<Path>> fileSelectDialog(DialogType dialog, String title, Path origin,
                                                                      String filterLabel, String... filters) {
        // The filter patterns are copied as UTF-8 into MemoryStack memory, and the dialog is
        // called inside the same try because that memory is freed when the stack frame is popped.
        // A null dialog result maps to an empty Optional; any exception completes the future
        // exceptionally instead.
        CompletableFuture<Optional<Path>> future = new CompletableFuture<>();
        FILE_DIALOG_EXECUTOR.submit(() -> {
            String result = null;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filterBuffer = stack.mallocPointer(filters.length);
                for (String filter : filters) {
                    filterBuffer.put(stack.UTF8(filter));
                }
                // flip sets the limit to the number of filters written, so the dialog sees exactly
                // that count.
                filterBuffer.flip();

                String path = origin == null ? null : origin.toAbsolutePath().toString();
                result = switch (dialog) {
                    case SAVE -> TinyFileDialogs.tinyfd_saveFileDialog(title, path, filterBuffer, filterLabel);
                    case OPEN -> TinyFileDialogs.tinyfd_openFileDialog(title, path, filterBuffer, filterLabel, false);
                };
            } catch (Exception exception) {
                future.completeExceptionally(exception);
                return;
            }
            future.complete(Optional.ofNullable(result).map(Paths::get));
        });
        return future;
    }

    /**
     * Appends .json unless the name already ends with it in any case. For example, presets/Glow
     * becomes presets/Glow.json, Glow.JSON is kept, and null becomes a relative shine_preset.json.
     */
    private static Path ensureJsonExtension(Path path) {
        if (path == null) {
            return Paths.get("shine_preset.json");
        }
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        if (fileName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return path;
        }
        Path parent = path.getParent();
        Path withExtension = Paths.get(fileName + ".json");
        return parent == null ? withExtension : parent.resolve(withExtension);
    }

    /**
     * Compares absolute, normalized paths, so a relative and an absolute spelling of the same
     * location match; null on either side is never equal.
     */
    private static boolean samePath(Path a, Path b) {
        return a != null && b != null
            && a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * Lists regular .json files in the preset directory, sorted case-insensitively by file name,
     * and reads each with readPresetFile. A missing directory yields an empty list; a listing
     * error is logged and whatever was gathered is returned.
     */
    private static List<PresetFile> readPresetFiles() {
        List<PresetFile> presets = new ArrayList<>();
        if (!Files.isDirectory(PRESET_DIR)) {
            return presets;
        }

        try (Stream<Path> stream = Files.list(PRESET_DIR)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                .forEach(path -> presets.add(readPresetFile(path)));
        } catch (IOException exception) {
            BloomMod.LOGGER.error("Failed to list Shine presets.", exception);
        }
        return presets;
    }

    /**
     * Uses the stored name and description when the file parses and has a non-blank name.
     * Otherwise, including on read or parse errors, it falls back to the file name minus a
     * lowercase .json suffix, with an empty description.
     */
    private static PresetFile readPresetFile(Path path) {
        try (Reader reader = Files.newBufferedReader(path)) {
            ExportedPreset preset = GSON.fromJson(reader, ExportedPreset.class);
            if (preset != null && preset.name != null && !preset.name.isBlank()) {
                return new PresetFile(path, preset.name, preset.description == null ? "" : preset.description);
            }
        } catch (Exception ignored) {
            // Fallback below.
        }

        String fileName = path.getFileName().toString();
        return new PresetFile(path, fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName, "");
    }

    /**
     * Lowercases the name, turns each run of characters outside a-z, 0-9, dot, underscore and
     * hyphen into one underscore, and trims underscores at the edges. For example, My Shine
     * Preset! becomes my_shine_preset.json; a name with nothing left becomes shine_preset.json.
     */
    private static String safePresetFileName(String name) {
        String sanitized = name == null ? "" : name.toLowerCase(Locale.ROOT).trim();
        sanitized = sanitized.replaceAll("[^a-z0-9._-]+", "_");
        sanitized = sanitized.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        if (sanitized.isBlank()) {
            sanitized = "shine_preset";
        }
        return sanitized + ".json";
    }

    /**
     * A preset counts as applied only when every section equals its defaults plus that preset's
     * changes, so any other edited setting makes it unapplied.
     */
    private boolean isPresetApplied(int preset) {
        return switch (preset) {
            case PRESET_ALL_FEATURES -> matchesBloomPreset()
                && matchesRimLightPreset(1)
                && matchesColoredLightingPreset(true)
                && matchesShadingPreset(false);
            case PRESET_BLOOM_ONLY -> matchesBloomPreset()
                && matchesRimLightPreset(0)
                && matchesColoredLightingPreset(false)
                && matchesShadingPreset(true);
            default -> false;
        };
    }

    /**
     * Picks the first preset the live configs match, or All Features if none match.
     */
    private int initialPresetSelection() {
        for (int preset = 0; preset < PRESETS.length; preset++) {
            if (isPresetApplied(preset)) {
                return preset;
            }
        }
        return PRESET_ALL_FEATURES;
    }

    /**
     * Each match helper builds the expected config the same way the apply methods do.
     */
    private boolean matchesBloomPreset() {
        BloomConfig.Data expected = BloomConfig.defaults();
        expected.enabled = true;
        return sameJson(BloomConfig.get(), expected);
    }

    private boolean matchesRimLightPreset(int mode) {
        RimLightConfig expected = RimLightConfig.defaults();
        expected.ENABLE_RIM_LIGHT = mode;
        return sameJson(RimLightConfigManager.get(), expected);
    }

    private boolean matchesColoredLightingPreset(boolean enabled) {
        ColoredLightConfig expected = ColoredLightConfig.defaults();
        expected.enabled = enabled;
        return sameJson(ColoredLightConfigManager.get(), expected);
    }

    /**
     * vanillaShading true means all three vanilla flags are on, which is the bloom-only shape.
     */
    private boolean matchesShadingPreset(boolean vanillaShading) {
        ShadingConfig expected = ShadingConfig.defaults();
        expected.blockShadingEnabled = vanillaShading;
        expected.cloudShadingEnabled = vanillaShading;
        expected.entityShadingEnabled = vanillaShading;
        return sameJson(ShadingConfigManager.get(), expected);
    }

    /**
     * Compares the Gson JSON trees, so equality is by serialized field values rather than object
     * identity or an equals method.
     */
    private static boolean sameJson(Object left, Object right) {
        return GSON.toJsonTree(left).equals(GSON.toJsonTree(right));
    }

    private String toggleLabel(ToggleKind kind) {
        return featureEnabled(kind) ? "ON" : "OFF";
    }

    /**
     * SHADING reports the custom shading state, which is on unless all three vanilla flags are on.
     */
    private boolean featureEnabled(ToggleKind kind) {
        return switch (kind) {
            case BLOOM -> bloomEnabled();
            case RIM -> rimLightEnabled();
            case SHADING -> customShadingEnabled(ShadingConfigManager.get());
            case COLOR -> coloredLightingEnabled();
        };
    }

    private boolean bloomEnabled() {
        return BloomConfig.get().enabled;
    }

    /**
     * Also records any positive mode it sees. Because refreshLandingControls calls this every
     * frame, a mode chosen in the rim light screen is remembered for the next toggle.
     */
    private boolean rimLightEnabled() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            return true;
        }
        return false;
    }

    private boolean coloredLightingEnabled() {
        return ColoredLightConfigManager.get().enabled;
    }

    /**
     * True when any vanilla flag is off; for example, block on, cloud off and entity on counts as
     * custom shading enabled.
     */
    private boolean customShadingEnabled(ShadingConfig shading) {
        return !shading.blockShadingEnabled || !shading.cloudShadingEnabled || !shading.entityShadingEnabled;
    }

    /**
     * Labels are refreshed right away so the button text changes on the click itself.
     */
    private void toggleFeature(ToggleKind kind) {
        switch (kind) {
            case BLOOM -> toggleBloom();
            case RIM -> toggleRimLight();
            case SHADING -> toggleCustomShading();
            case COLOR -> toggleColoredLighting();
        }
        refreshLandingControls();
    }

    /**
     * Works on a copy, then sets, saves and notifies the post processor.
     */
    private void toggleBloom() {
        BloomConfig.Data bloom = BloomConfig.copy();
        bloom.enabled = !bloom.enabled;
        BloomConfig.set(bloom);
        BloomConfig.save();
        BloomPostProcessor.onConfigSaved();
    }

    /**
     * Turning off stores the current mode; turning on restores the stored mode, or 1 if none is
     * stored. For example, mode 2 turned off stores 2, and turning it on sets 2 again.
     */
    private void toggleRimLight() {
        RimLightConfig rimLight = RimLightConfigManager.get();
        if (rimLight.ENABLE_RIM_LIGHT > 0) {
            rememberedRimLightMode = rimLight.ENABLE_RIM_LIGHT;
            rimLight.ENABLE_RIM_LIGHT = 0;
        } else {
            rimLight.ENABLE_RIM_LIGHT = rememberedRimLightMode > 0
                ? rememberedRimLightMode
                : 1;
        }
        RimLightConfigManager.setAndSave(rimLight);
        RimLightRenderer.onConfigSaved();
        rebuildChunks();
    }

    /**
     * Always sets all three flags together. A mixed state such as block off and cloud on counts as
     * custom, so toggling it turns all three vanilla flags on.
     */
    private void toggleCustomShading() {
        ShadingConfig oldShading = ShadingConfigManager.get();
        ShadingConfig newShading = oldShading.copy();
        boolean enableCustomShading = !customShadingEnabled(oldShading);
        newShading.blockShadingEnabled = !enableCustomShading;
        newShading.cloudShadingEnabled = !enableCustomShading;
        newShading.entityShadingEnabled = !enableCustomShading;
        ShadingConfigManager.setAndSave(newShading);
        ShadingConfigManager.applyChangesBetween(oldShading, newShading);
        rebuildChunks();
    }

    /**
     * Flips the enabled flag and saves; unlike the other toggles, no chunk rebuild follows.
     */
    private void toggleColoredLighting() {
        ColoredLightConfig coloredLight = ColoredLightConfigManager.get();
        coloredLight.enabled = !coloredLight.enabled;
        ColoredLightConfigManager.setAndSave(coloredLight);
    }

    /**
     * Reloads all chunk rendering through allChanged, but only when a world and its level renderer
     * exist.
     */
    private void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    /**
     * Fills the panel and draws a one-pixel border inside its edges, brighter while hovered; all
     * colors fade by alpha.
     */
    private void drawPanel(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, boolean hovered, float alpha) {
        graphics.fill(left, top, right, bottom, alphaColor(PANEL_COLOR, alpha));
        int border = hovered ? PANEL_BORDER_HOT : PANEL_BORDER;
        graphics.fill(left, top, right, top + 1, alphaColor(border, alpha));
        graphics.fill(left, bottom - 1, right, bottom, alphaColor(border, alpha));
        graphics.fill(left, top, left + 1, bottom, alphaColor(border, alpha));
        graphics.fill(right - 1, top, right, bottom, alphaColor(border, alpha));
    }

    /**
     * The width fits the text plus 4 pixels of padding on each side. The panel is moved left or up
     * to stay 2 pixels inside the right and bottom edges.
     */
    private void drawTooltipPanel(GuiGraphicsExtractor graphics, String text, int x, int y) {
        int width = this.font.width(text) + 8;
        int height = 16;
        if (x + width > this.width - 2) {
            x = this.width - width - 2;
        }
        if (y + height > this.height - 2) {
            y = this.height - height - 2;
        }

        graphics.fill(x, y, x + width, y + height, 0xDE000000);
        graphics.fill(x, y, x + width, y + 1, 0xDEDEDEDE);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xDEDEDEDE);
        graphics.fill(x, y, x + 1, y + height, 0xDEDEDEDE);
        graphics.fill(x + width - 1, y, x + width, y + height, 0xDEDEDEDE);
        graphics.text(this.font, text, x + 4, y + 4, 0xFFFFFFFF);
    }

    /**
     * Half-open: the right and bottom edges count as outside.
     */
    private boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int titleLeft() {
        return titlePanelLeft() + 14;
    }

    /**
     * The title band shares the preset panel's left and right edges.
     */
    private int titlePanelLeft() {
        return this.presetX;
    }

    private int titlePanelRight() {
        return this.presetX + this.presetWidth;
    }

    /**
     * A quarter of the way down minus 28, never above y = 20.
     */
    private int titleTop() {
        return Math.max(20, this.height / 4 - 28);
    }

    /**
     * Entrance curves: the title runs over 24 ticks, the subtitle over 24 ticks after a 4-tick
     * delay, the preset panel over 22 ticks, and each widget over 8 ticks after its own delay.
     */
    private float titleEntranceProgress() {
        return easeOutCubic(Mth.clamp(this.entranceTicks / 24.0F, 0.0F, 1.0F));
    }

    private float subtitleEntranceProgress() {
        return easeOutCubic(Mth.clamp((this.entranceTicks - 4.0F) / 24.0F, 0.0F, 1.0F));
    }

    private float presetEntranceProgress() {
        return easeOutCubic(Mth.clamp(this.entranceTicks / 22.0F, 0.0F, 1.0F));
    }

    private float widgetEntranceProgress(int delayTicks) {
        return easeOutCubic(Mth.clamp((this.entranceTicks - delayTicks) / 8.0F, 0.0F, 1.0F));
    }

    /**
     * 1 - (1 - v)^3 starts fast and finishes slowly; for example, 0.5 gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Returns the fractional part of a scaled sine, between 0 and 1 and fixed for a given input,
     * so each speck index keeps the same pseudo-random values every frame.
     */
    private static float hash01(float value) {
        double raw = Math.sin(value * 12.9898D) * 43758.5453D;
        return (float) (raw - Math.floor(raw));
    }

    /**
     * Non-negative modulo; for example, -5 wraps to 95 for a size of 100. A non-positive size
     * gives 0, which covers a zero-size screen.
     */
    private static int wrap(int value, int size) {
        if (size <= 0) {
            return 0;
        }
        int wrapped = value % size;
        return wrapped < 0 ? wrapped + size : wrapped;
    }

    /**
     * Cuts the text so that it plus three dots fits maxWidth; text that already fits is returned
     * unchanged.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int limit = Math.max(0, maxWidth - this.font.width(ellipsis));
        String trimmed = this.font.plainSubstrByWidth(text, limit);
        return trimmed + ellipsis;
    }

    /**
     * Multiplies the RGB channels and keeps alpha. Channels are clamped to 0..255, so scales above
     * 1 saturate.
     */
    private static int scaleRgb(int color, float scale) {
        int alpha = ARGB.alpha(color);
        int red = Mth.clamp(Math.round(ARGB.red(color) * scale), 0, 255);
        int green = Mth.clamp(Math.round(ARGB.green(color) * scale), 0, 255);
        int blue = Mth.clamp(Math.round(ARGB.blue(color) * scale), 0, 255);
        return ARGB.color(alpha, red, green, blue);
    }

    /**
     * Multiplies only the alpha, clamped to 0..255; for example, alpha 0x88 (136) at 0.5 gives 68
     * (0x44).
     */
    private static int alphaColor(int color, float alphaScale) {
        int alpha = Mth.clamp(Math.round(ARGB.alpha(color) * alphaScale), 0, 255);
        return ARGB.color(alpha, ARGB.red(color), ARGB.green(color), ARGB.blue(color));
    }

    /**
     * targetX and targetY are the rest position from init; updateAnimatedButtons offsets Y from it
     * each frame.
     */
    private record AnimatedButton(Button button, int targetX, int targetY, int delayTicks) {
    }

    private record FeatureButton(Button button, IconKind icon, int accentColor) {
    }

    private record FeatureToggle(Button button, ToggleKind kind, int accentColor) {
    }

    private enum IconKind {
        BLOOM, RIM, SHADING, COLOR
    }

    private enum ToggleKind {
        BLOOM, RIM, SHADING, COLOR
    }

    private record Preset(String name, String description) {
    }

    private record PresetFile(Path path, String name, String description) {
    }

    /**
     * Serialized by Gson through its fields. Any section may be absent in a file, in which case it
     * reads as null and importPreset skips it.
     */
    private static final class ExportedPreset {
        private String schema;
        private String name;
        private String description;
        private BloomConfig.Data bloom;
        private BloomMaskConfig.Data bloomMasks;
        private RimLightConfig rimLight;
        private ShadingConfig shading;
        private ColoredLightConfig coloredLight;
    }

    /**
     * Collects a name and description, then hands them to exportPresetWithDialog and returns to
     * the landing screen, where the export progress messages appear.
     */
    private static final class ExportPresetScreen extends FixedScaleScreen {
        private final ShineConfigScreen parent;
        private EditBox nameBox;
        private EditBox descriptionBox;
        private String status = "";

        private ExportPresetScreen(ShineConfigScreen parent) {
            super(Component.literal("Export Preset"));
            this.parent = parent;
        }

        /**
         * The name defaults to My Shine Preset and is capped at 80 characters, and the description
         * at 140; focus starts in the name box.
         */
        @Override
        protected void init() {
            applyFixedScaleDimensions();
            int panelWidth = Math.min(360, this.width - 32);
            int panelX = (this.width - panelWidth) / 2;
            int y = Math.max(48, this.height / 2 - 76);

            this.nameBox = this.addRenderableWidget(new EditBox(this.font, panelX, y + 30, panelWidth, 20, Component.literal("Preset name")));
            this.nameBox.setMaxLength(80);
            this.nameBox.setValue("My Shine Preset");
            this.descriptionBox = this.addRenderableWidget(new EditBox(this.font, panelX, y + 72, panelWidth, 20, Component.literal("Description")));
            this.descriptionBox.setMaxLength(140);

            int buttonWidth = (panelWidth - 8) / 2;
            this.addRenderableWidget(Button.builder(Component.literal("Export"), button -> export())
                .bounds(panelX, y + 110, buttonWidth, 20).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> Minecraft.getInstance().setScreen(this.parent))
                .bounds(panelX + buttonWidth + 8, y + 110, buttonWidth, 20).build());
            this.setInitialFocus(this.nameBox);
        }

        /**
         * Recomputes the same layout as init to place the labels. It draws the dimming and labels
         * first, then the widgets on top.
         */
        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, this.width, this.height, 0xAA000000);
            int panelWidth = Math.min(360, this.width - 32);
            int panelX = (this.width - panelWidth) / 2;
            int y = Math.max(48, this.height / 2 - 76);
            graphics.centeredText(this.font, this.title, this.width / 2, y, 0xFFFFFFFF);
            graphics.text(this.font, "Name", panelX, y + 18, 0xFFBDBDBD);
            graphics.text(this.font, "Description", panelX, y + 60, 0xFFBDBDBD);
            if (!this.status.isBlank()) {
                graphics.centeredText(this.font, this.status, this.width / 2, y + 136, 0xFFFFAAAA);
            }
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().setScreen(this.parent);
        }

        /**
         * Returns to the parent as soon as the internal file is written, while the save dialog may
         * still be open. Only a failure writing that file keeps this screen open with a status
         * line.
         */
        private void export() {
            try {
                this.parent.exportPresetWithDialog(this.nameBox.getValue(), this.descriptionBox.getValue());
                Minecraft.getInstance().setScreen(this.parent);
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to export Shine preset.", exception);
                this.status = "Export failed";
            }
        }
    }

    /**
     * Lists the presets found in the preset directory and imports the clicked one. A fixed number
     * of row buttons is reused, each showing the file at scroll + row.
     */
    private static final class ImportPresetScreen extends FixedScaleScreen {
        private static final int ROW_HEIGHT = 24;

        private final ShineConfigScreen parent;
        /**
         * Read once when the screen is constructed, so files added later are not listed until a
         * new screen is made.
         */
        private final List<PresetFile> files = readPresetFiles();
        private final List<Button> rowButtons = new ArrayList<>();
        private int scroll;
        private String status = "";

        private ImportPresetScreen(ShineConfigScreen parent) {
            super(Component.literal("Import Preset"));
            this.parent = parent;
        }

        /**
         * Builds as many rows as fit, starting at y = 54, then fills their labels from the current
         * scroll offset.
         */
        @Override
        protected void init() {
            applyFixedScaleDimensions();
            this.rowButtons.clear();
            int panelWidth = Math.min(420, this.width - 32);
            int panelX = (this.width - panelWidth) / 2;
            int top = 54;
            int visibleRows = visibleRows();
            for (int i = 0; i < visibleRows; i++) {
                int row = i;
                Button button = this.addRenderableWidget(Button.builder(Component.empty(), clicked -> importRow(row))
                    .bounds(panelX, top + i * ROW_HEIGHT, panelWidth, 20).build());
                this.rowButtons.add(button);
            }
            this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> Minecraft.getInstance().setScreen(this.parent))
                .bounds(this.width / 2 - 80, this.height - 30, 160, 20).build());
            updateRows();
        }

        /**
         * Descriptions are drawn after super, so they lie over the lower part of each row button,
         * 12 pixels down.
         */
        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, this.width, this.height, 0xAA000000);
            graphics.centeredText(this.font, this.title, this.width / 2, 22, 0xFFFFFFFF);
            if (this.files.isEmpty()) {
                graphics.centeredText(this.font, "No presets found in config/shine_presets", this.width / 2, 58, 0xFFBDBDBD);
            }
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);

            int panelWidth = Math.min(420, this.width - 32);
            int panelX = (this.width - panelWidth) / 2;
            int top = 54;
            for (int i = 0; i < this.rowButtons.size(); i++) {
                int index = this.scroll + i;
                if (index < 0 || index >= this.files.size()) {
                    continue;
                }
                PresetFile file = this.files.get(index);
                String description = file.description() == null ? "" : file.description();
                if (!description.isBlank()) {
                    graphics.text(this.font, ShineConfigScreen.trimToWidth(this.font, description, panelWidth - 12), panelX + 6, top + i * ROW_HEIGHT + 12, 0xFFAAAAAA);
                }
            }
            if (!this.status.isBlank()) {
                graphics.centeredText(this.font, this.status, this.width / 2, this.height - 44, 0xFFFFAAAA);
            }
        }

        /**
         * Scrolls one row per event, up for positive amounts, clamped to 0 through the file count
         * minus the visible rows. When the list fits, no scrolling happens and the event goes to
         * super.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int maxScroll = Math.max(0, this.files.size() - visibleRows());
            if (maxScroll > 0) {
                this.scroll = Math.max(0, Math.min(maxScroll, this.scroll - (int) Math.signum(verticalAmount)));
                updateRows();
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().setScreen(this.parent);
        }

        /**
         * Height minus 94 pixels for the header and cancel button, divided into 24-pixel rows,
         * with at least one; for example, height 240 gives 146 / 24 = 6 rows.
         */
        private int visibleRows() {
            return Math.max(1, (this.height - 94) / ROW_HEIGHT);
        }

        /**
         * Rows past the end of the list are hidden; visible rows get the preset name trimmed to
         * the button width minus 12.
         */
        private void updateRows() {
            for (int i = 0; i < this.rowButtons.size(); i++) {
                int index = this.scroll + i;
                Button button = this.rowButtons.get(i);
                button.visible = index >= 0 && index < this.files.size();
                if (button.visible) {
                    button.setMessage(Component.literal(ShineConfigScreen.trimToWidth(this.font, this.files.get(index).name(), button.getWidth() - 12)));
                }
            }
        }

        /**
         * The file index comes from the scroll offset at click time. On success the parent screen
         * returns; on failure the error is logged and shown here.
         */
        private void importRow(int row) {
            int index = this.scroll + row;
            if (index < 0 || index >= this.files.size()) {
                return;
            }
            try {
                this.parent.importPreset(this.files.get(index).path());
                Minecraft.getInstance().setScreen(this.parent);
            } catch (Exception exception) {
                BloomMod.LOGGER.error("Failed to import Shine preset.", exception);
                this.status = "Import failed";
            }
        }
    }

    /**
     * Static form of trimToWidth that takes the font explicitly, so the nested screens can use it
     * with their own font.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
    }
}
