/*
 * Builds a submenu screen that stacks full-width buttons from a top anchor. Most buttons open a
 * child settings screen and pass this screen along as its parent. The sunset, bug-report and reset
 * actions are handed to the parent FogConfigScreen, and exit or close returns to that parent. On
 * each frame, before the panel is drawn, the button labels are recolored, two of them with
 * time-based colour blends. The button fields link init, which creates them, to the label update,
 * which skips any field still null before init has run.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AdditionalMenuScreen extends Screen {
    private static final int MENU_WIDTH = 300;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ROW_GAP = 24;
    private static final int LARGE_GAP = 34;
    private static final int TOP_CLEARANCE = 42;

    /**
     * Receives the sunset, bug-report and reset callbacks and is the screen shown on exit or
     * close.
     */
    private final FogConfigScreen parent;
    private Button sunsetButton;
    private Button bugReportButton;
    private Button resetButton;
    private Button celestialButton;
    private Button nightButton;
    private Button cometsButton;
    private Button windButton;
    private Button sandstormButton;
    private int left;
    private int contentWidth;

    public AdditionalMenuScreen(FogConfigScreen parent) {
        super(Component.translatable("screen.ambientfog.additional.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run more than once on the same instance, for example on a window resize.
        // Clearing first stops each run from adding a second set of buttons.
        this.clearWidgets();

        this.contentWidth = MENU_WIDTH;
        // Centers the fixed 300px column. For example, a width of 854 gives (854 - 300) / 2 = 277.
        this.left = (this.width - this.contentWidth) / 2;
        // Keeps the first row at least 42px from the top even if the shared anchor is smaller. An
        // anchor of 30 becomes 42.
        int y = Math.max(TOP_CLEARANCE, UiStyle.mainTabsAnchorY(this.height));

        this.sunsetButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.additional.sunset_button"),
                                b -> this.parent.openExtraSettings(this))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.celestialButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.additional.celestial_button"),
                                b -> Minecraft.getInstance().setScreen(new CelestialMenuScreen(this)))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.nightButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.additional.night_button"),
                                b -> Minecraft.getInstance().setScreen(new NightColorsScreen(this)))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.cometsButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.comets.button"),
                                b -> Minecraft.getInstance().setScreen(new CometsConfigScreen(this)))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.windButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.additional.wind_streaks_button"),
                                b -> Minecraft.getInstance().setScreen(new WindStreaksScreen(this)))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.sandstormButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.additional.sandstorm_button"),
                                b -> Minecraft.getInstance().setScreen(new SandstormWeatherScreen(this)))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        y += ROW_GAP;
        this.bugReportButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.bug_report.button").copy().withColor(0x8ED8FF),
                                b -> this.parent.confirmBugReport(this))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );

        // A 34px step instead of the usual 24px leaves a visible gap between the bug-report row
        // and the reset row.
        y += LARGE_GAP;

        this.resetButton = this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.reset").copy().withColor(0xFF4A4A),
                                b -> this.parent.confirmResetAll(this))
                        .pos(left, y)
                        .size(contentWidth, BUTTON_HEIGHT)
                        .build()
        );
        // The exit button sits 28px below reset and is inset by 40px on each side, so it is 220px
        // wide.
        y += ROW_GAP + 4;
        this.addRenderableWidget(
                Button.builder(Component.translatable("screen.ambientfog.exit"),
                                b -> Minecraft.getInstance().setScreen(this.parent))
                        .pos(left + 40, y)
                        .size(contentWidth - 80, BUTTON_HEIGHT)
                        .build()
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Labels are rebuilt before anything is drawn, so the animated colours advance every
        // frame. The fixed colours are reapplied on the same pass.
        updateAnimatedLabels();
        // The panel is measured from the current children, so it follows whatever layout init
        // produced. It is drawn before super so the widgets render on top of it.
        UiStyle.PanelBounds panel = UiStyle.drawAutoPanel(context, this.children(), 14, MENU_WIDTH + 20, 0);
        super.extractRenderState(context, mouseX, mouseY, delta);
        UiStyle.drawWidgetHighlights(context, this.children(), mouseX, mouseY);
        // The header is drawn last, after the widgets and highlights, using the bounds returned by
        // the panel call.
        UiStyle.drawPanelHeader(context, this.font, panel, this.title, null);
    }

    private void updateAnimatedLabels() {
        if (this.sunsetButton != null) {
            int sunsetColor = animatedSunsetColor();
            this.sunsetButton.setMessage(Component.translatable("screen.ambientfog.additional.sunset_button").copy().withColor(sunsetColor));
        }
        if (this.bugReportButton != null) {
            this.bugReportButton.setMessage(Component.translatable("screen.ambientfog.bug_report.button").copy().withColor(0x8ED8FF));
        }
        if (this.resetButton != null) {
            this.resetButton.setMessage(Component.translatable("screen.ambientfog.reset").copy().withColor(0xFF4A4A));
        }
        if (this.celestialButton != null) {
            this.celestialButton.setMessage(Component.translatable("screen.ambientfog.additional.celestial_button").copy().withColor(animatedCelestialColor()));
        }
        if (this.nightButton != null) {
            this.nightButton.setMessage(Component.translatable("screen.ambientfog.additional.night_button").copy().withColor(0xB7C8FF));
        }
        if (this.cometsButton != null) {
            this.cometsButton.setMessage(Component.translatable("screen.ambientfog.comets.button").copy().withColor(0x7FD6FF));
        }
        if (this.windButton != null) {
            this.windButton.setMessage(Component.translatable("screen.ambientfog.additional.wind_streaks_button").copy().withColor(0xB8F0FF));
        }
        if (this.sandstormButton != null) {
            this.sandstormButton.setMessage(Component.translatable("screen.ambientfog.additional.sandstorm_button").copy().withColor(0xE7C27A));
        }
    }

    private int animatedSunsetColor() {
        // Dividing milliseconds by 220 gives a sine period of about 2π × 220 ≈ 1382 ms for one
        // full sunset colour cycle.
        double t = System.currentTimeMillis() / 220.0;
        // Maps sin's range of -1 to 1 onto 0 to 1. For example, sin = 0 gives a blend of 0.5.
        double blend = (Math.sin(t) + 1.0) * 0.5;
        return mixColor(0xFFF5D142, 0xFFFF8C2A, blend);
    }

    private int animatedCelestialColor() {
        // A larger divisor of 320 slows the celestial cycle to about 2011 ms.
        double t = System.currentTimeMillis() / 320.0;
        double blend = (Math.sin(t) + 1.0) * 0.5;
        return mixColor(0xFFFFE19C, 0xFFB8CFFF, blend);
    }

    /**
     * Linearly interpolates each 8-bit RGB channel from a to b by t. The top byte of the inputs is
     * not carried into the result.
     */
    private int mixColor(int a, int b, double t) {
        // Clamping keeps out-of-range t from pushing channels past either endpoint.
        t = Math.max(0.0, Math.min(1.0, t));
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;

        // Worked example for the sunset green channel at t = 0.5: 0xD1 is 209 and 0x8C is 140, so
        // 209 + (140 - 209) × 0.5 = 174.5, which rounds to 175.
        int r = (int) Math.round(ar + (br - ar) * t);
        int g = (int) Math.round(ag + (bg - ag) * t);
        int outB = (int) Math.round(ab + (bb - ab) * t);
        // Repacks the three channels into the low 24 bits as 0xRRGGBB.
        return (r << 16) | (g << 8) | outB;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Fills the whole screen area with the shared backdrop in place of the default background.
        UiStyle.drawScreenBackdrop(context, this.width, this.height);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent menu rather than closing every screen.
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
