/*
 * Draws the shared look of the Atmospherics menus through fill and text calls on a
 * GuiGraphicsExtractor: a framed, partly see-through panel, a centered header, text with a dark
 * one-pixel offset copy under it, and a pulsing frame around hovered widgets. drawAutoPanel sizes
 * the panel from the visible widgets and returns PanelBounds, which drawPanelHeader then uses to
 * place the title, separator and subtitle, so the panel has to be drawn first. The main-layout
 * helpers derive shared vertical anchors from the screen height alone. Every member is static and
 * no state is kept between calls; several text methods only forward to others under another name.
 */
package com.briletro.atmospherics.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared visual style for Atmospherics screens:
 * - unified background panel + separators + header text
 */
public final class UiStyle {
    /**
     * Colors are 0xAARRGGBB values as fill and text expect; the panel fill's alpha byte is below
     * 0xFF, so whatever is behind the panel shows through it.
     */
    private static final int PANEL_BG = 0xCC07090D;
    private static final int EDGE_DARK = 0xFFCC6D1D;
    private static final int EDGE_MAIN = 0xFFE68A2A;
    private static final int EDGE_LIGHT = 0xFFFFB347;
    private static final int TEXT_SHADOW_COLOR = 0xFF000000;
    /**
     * Extra space reserved above the topmost widget for the header title; drawAutoPanel adds it to
     * both the panel's top offset and its height.
     */
    private static final int HEADER_SLOT_HEIGHT = 14;
    private static final float HEADER_TITLE_SCALE = 1.35f;
    private static final int MAIN_FIXED_HEIGHT = 296;
    private static final int MAIN_SAVED_COLORS_Y = 82;
    private static final int MAIN_SAVED_COLOR_SIZE = 12;

    /**
     * Position and size of a drawn panel in GUI coordinates, returned so callers can place header
     * text relative to it.
     */
    public record PanelBounds(int x, int y, int width, int height) {
    }

    private UiStyle() {
    }

    public static void drawScreenBackdrop(GuiGraphicsExtractor context, int width, int height) {
        // Intentionally empty: the in-world background stays visible.
    }

    /**
     * Later fills paint over earlier ones, so the order here matters: base, frame, edge accents,
     * corner squares, then the corner centers.
     */
    public static void drawPanel(GuiGraphicsExtractor context, int x, int y, int w, int h) {
        int x2 = x + w;
        int y2 = y + h;

        // Base fill
        context.fill(x, y, x2, y2, PANEL_BG);

        // Main border frame.
        context.fill(x, y, x2, y + 1, EDGE_MAIN);
        context.fill(x, y2 - 1, x2, y2, EDGE_MAIN);
        context.fill(x, y, x + 1, y2, EDGE_MAIN);
        context.fill(x2 - 1, y, x2, y2, EDGE_MAIN);

        // Segmented edge accents.
        int seg = Math.max(24, w / 4);
        context.fill(x + seg - 4, y, x + seg + 8, y + 1, EDGE_DARK);
        context.fill(x + seg * 2 - 6, y, x + seg * 2 + 10, y + 1, EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y, x + seg * 3 + 8, y + 1, EDGE_DARK);
        context.fill(x + seg - 4, y2 - 1, x + seg + 8, y2, EDGE_DARK);
        context.fill(x + seg * 2 - 6, y2 - 1, x + seg * 2 + 10, y2, EDGE_LIGHT);
        context.fill(x + seg * 3 - 8, y2 - 1, x + seg * 3 + 8, y2, EDGE_DARK);

        // Corner accents.
        context.fill(x - 2, y - 2, x + 2, y + 2, EDGE_LIGHT);
        context.fill(x2 - 2, y - 2, x2 + 2, y + 2, EDGE_LIGHT);
        context.fill(x - 2, y2 - 2, x + 2, y2 + 2, EDGE_LIGHT);
        context.fill(x2 - 2, y2 - 2, x2 + 2, y2 + 2, EDGE_LIGHT);

        // Fill the corner centers with the panel background.
        context.fill(x - 1, y - 1, x + 1, y + 1, PANEL_BG);
        context.fill(x2 - 1, y - 1, x2 + 1, y + 1, PANEL_BG);
        context.fill(x - 1, y2 - 1, x + 1, y2 + 1, PANEL_BG);
        context.fill(x2 - 1, y2 - 1, x2 + 1, y2 + 1, PANEL_BG);
    }

    /**
     * Draws a unified panel that fits all visible widget children.
     */
    public static PanelBounds drawAutoPanel(
            GuiGraphicsExtractor context,
            Iterable<?> children,
            int padding,
            int minWidth,
            int minHeight
    ) {
        // Sentinels that the first visible widget replaces; if none is found, minX keeps its start
        // value.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (Object child : children) {
            // Children that are not widgets, and widgets that are hidden, do not affect the panel
            // size.
            if (child instanceof AbstractWidget widget) {
                if (!widget.visible) continue;
                minX = Math.min(minX, widget.getX());
                minY = Math.min(minY, widget.getY());
                maxX = Math.max(maxX, widget.getX() + widget.getWidth());
                maxY = Math.max(maxY, widget.getY() + widget.getHeight());
            }
        }

        // With no visible widget nothing is drawn and null is returned, so callers must check the
        // result before using it.
        if (minX == Integer.MAX_VALUE) {
            return null;
        }

        int panelX = minX - padding;
        // The header slot goes above the widgets. Example: widgets spanning x 100..460 and y
        // 80..124 with padding 14 give x 86, y 52, width 388 and height 44 + 28 + 14 = 86.
        int panelY = minY - padding - HEADER_SLOT_HEIGHT;
        int panelW = (maxX - minX) + padding * 2;
        int panelH = (maxY - minY) + padding * 2 + HEADER_SLOT_HEIGHT;

        // Widening splits the shortfall to keep the panel centered; with minWidth 390 and width
        // 388, extra is 1, so x moves left 1 and the right edge moves out 1. Integer division puts
        // any odd pixel on the right.
        if (panelW < minWidth) {
            int extra = (minWidth - panelW) / 2;
            panelX -= extra;
            panelW = minWidth;
        }
        // Height only grows downward; panelY is left where it was.
        if (panelH < minHeight) {
            panelH = minHeight;
        }

        drawPanel(context, panelX, panelY, panelW, panelH);
        return new PanelBounds(panelX, panelY, panelW, panelH);
    }

    /**
     * Draws consistent panel header title + separator and optional subtitle.
     */
    public static void drawPanelHeader(
            GuiGraphicsExtractor context,
            Font font,
            PanelBounds bounds,
            Component title,
            Component subtitle
    ) {
        // Defaults the subtitle to an opaque light gray.
        drawPanelHeader(context, font, bounds, title, subtitle, 0xFFE0E0E0);
    }

    public static void drawPanelHeader(
            GuiGraphicsExtractor context,
            Font font,
            PanelBounds bounds,
            Component title,
            Component subtitle,
            int subtitleColor
    ) {
        // Returns silently when any of these is missing, for example when drawAutoPanel found no
        // visible widget and returned null.
        if (bounds == null || font == null || title == null) return;

        int centerX = bounds.x() + bounds.width() / 2;
        int titleY = bounds.y() + 7;
        drawScaledCenteredComponentWithShadow(context, font, title, centerX, titleY, 0xFFF2F2F2, HEADER_TITLE_SCALE);

        // Width and height are scaled the same way the title is drawn. For a 100 px title,
        // titleWidth is 135 and the separator runs from centerX-67 to centerX+68, exactly 135 px,
        // one pixel below the scaled title.
        int titleWidth = Math.round(font.width(title) * HEADER_TITLE_SCALE);
        int titleBottom = titleY + Math.round(font.lineHeight * HEADER_TITLE_SCALE);
        int lineY = titleBottom + 1;
        context.fill(centerX - titleWidth / 2, lineY, centerX + (titleWidth + 1) / 2, lineY + 1, EDGE_MAIN);

        // A blank subtitle draws nothing; a shown subtitle sits 23 px below the panel top, under
        // the separator.
        if (subtitle != null && !subtitle.getString().isBlank()) {
            drawCenteredComponentWithShadow(context, font, subtitle, centerX, bounds.y() + 23, subtitleColor);
        }
    }

    public static void drawScaledCenteredComponentWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int centerX,
            int y,
            int color,
            float scale
    ) {
        // Scales at or below 1 fall back to drawing at normal size.
        if (scale <= 1.0f) {
            drawCenteredComponentWithShadow(context, font, text, centerX, y, color);
            return;
        }

        // The pose scale multiplies coordinates, so the target point is divided by scale while the
        // unscaled text width is halved as is. With centerX 200, y 59, scale 1.35 and width 40:
        // drawX = round(148.15 - 20) = 128 and drawY = 44, which puts the text back near x 200, y
        // 59 on screen. Push and pop restore the transform for later draws.
        int drawX = Math.round(centerX / scale - font.width(text) / 2.0f);
        int drawY = Math.round(y / scale);
        context.pose().pushMatrix();
        context.pose().scale(scale, scale);
        drawComponentWithShadow(context, font, text, drawX, drawY, color);
        context.pose().popMatrix();
    }

    public static void drawCenteredComponentWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int centerX,
            int y,
            int color
    ) {
        int x = centerX - font.width(text) / 2;
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawComponentWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int x,
            int y,
            int color
    ) {
        // The black copy is drawn first, 1 px down and right, so the colored text lands on top of
        // it; the false flag keeps the font from adding its own shadow.
        context.text(font, text, x + 1, y + 1, TEXT_SHADOW_COLOR, false);
        context.text(font, text, x, y, color, false);
    }

    public static void drawComponentWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            FormattedCharSequence text,
            int x,
            int y,
            int color
    ) {
        context.text(font, text, x + 1, y + 1, TEXT_SHADOW_COLOR, false);
        context.text(font, text, x, y, color, false);
    }

    public static void drawWrappedComponentWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color
    ) {
        int lineY = y;
        // font.split wraps the text at maxWidth, and each line is placed one lineHeight lower; the
        // number of lines is not capped.
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            drawComponentWithShadow(context, font, line, x, lineY, color);
            lineY += font.lineHeight;
        }
    }

    /**
     * Draws animated border highlights for hovered widgets only.
     */
    public static void drawWidgetHighlights(GuiGraphicsExtractor context, Iterable<?> children, int mouseX, int mouseY) {
        // Computed once per call so every hovered widget pulses in step.
        int glow = animatedHoverColor();

        for (Object child : children) {
            if (!(child instanceof AbstractWidget widget) || !widget.visible || !widget.isMouseOver(mouseX, mouseY)) {
                continue;
            }

            int x = widget.getX();
            int y = widget.getY();
            int x2 = x + widget.getWidth();
            int y2 = y + widget.getHeight();

            // 1-px animated border highlight.
            context.fill(x, y, x2, y + 1, glow);
            context.fill(x, y2 - 1, x2, y2, glow);
            context.fill(x, y, x + 1, y2, glow);
            context.fill(x2 - 1, y, x2, y2, glow);
        }
    }

    /**
     * Checks the flattened string. Titles already wrapped in brackets come back unchanged, a null
     * title gives an empty component, and otherwise a copy of the title goes between literal
     * brackets so its own styling is kept.
     */
    public static Component bracketTitle(Component title) {
        if (title == null) {
            return Component.empty();
        }
        String raw = title.getString();
        if (raw.startsWith("[") && raw.endsWith("]")) {
            return title;
        }
        return Component.literal("[").append(title.copy()).append("]");
    }

    /**
     * Shared top Y for tabs/submenus on the main screen.
     */
    public static int mainLayoutTop(int screenHeight) {
        // Reserves MAIN_FIXED_HEIGHT plus a preview of at least 100 px and centers that
        // vertically, never above y 10. For height 480: picker 130, top (480 - 426) / 2 = 27. For
        // height 360: picker 84, preview 100, (360 - 396) / 2 is negative, so top is 10.
        int available = Math.max(84, screenHeight - 300);
        int pickerSize = Math.max(84, Math.min(130, available));
        int previewHeight = Math.max(pickerSize, 100);
        return Math.max(10, (screenHeight - (MAIN_FIXED_HEIGHT + previewHeight)) / 2);
    }

    public static int mainTabsAnchorY(int screenHeight) {
        int layoutTop = mainLayoutTop(screenHeight);
        return layoutTop + 48;
    }

    public static int mainSubmenuTop(int screenHeight) {
        return mainLayoutTop(screenHeight) + 34;
    }

    /** Alias of drawScaledCenteredComponentWithShadow. */
    public static void drawScaledCenteredTextWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int centerX,
            int y,
            int color,
            float scale
    ) {
        drawScaledCenteredComponentWithShadow(context, font, text, centerX, y, color, scale);
    }

    /**
     * Same placement as drawScaledCenteredComponentWithShadow, but without the shadow copy.
     */
    public static void drawScaledCenteredText(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int centerX,
            int y,
            int color,
            float scale
    ) {
        if (scale <= 1.0f) {
            drawCenteredText(context, font, text, centerX, y, color);
            return;
        }

        int drawX = Math.round(centerX / scale - font.width(text) / 2.0f);
        int drawY = Math.round(y / scale);
        context.pose().pushMatrix();
        context.pose().scale(scale, scale);
        context.text(font, text, drawX, drawY, color, false);
        context.pose().popMatrix();
    }

    public static void drawCenteredTextWithShadow(GuiGraphicsExtractor context, Font font, Component text, int centerX, int y, int color) {
        drawCenteredComponentWithShadow(context, font, text, centerX, y, color);
    }

    /**
     * Integer halving means odd-width text sits half a pixel left of center.
     */
    public static void drawCenteredText(GuiGraphicsExtractor context, Font font, Component text, int centerX, int y, int color) {
        int x = centerX - font.width(text) / 2;
        context.text(font, text, x, y, color, false);
    }

    public static void drawTextWithShadow(GuiGraphicsExtractor context, Font font, Component text, int x, int y, int color) {
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawTextWithShadow(GuiGraphicsExtractor context, Font font, FormattedCharSequence text, int x, int y, int color) {
        drawComponentWithShadow(context, font, text, x, y, color);
    }

    public static void drawWrappedTextWithShadow(
            GuiGraphicsExtractor context,
            Font font,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color
    ) {
        drawWrappedComponentWithShadow(context, font, text, x, y, maxWidth, color);
    }

    /**
     * Sine of milliseconds / 280 repeats about every 1.76 s; shifting and halving it keeps the
     * blend within 0..1.
     */
    private static int animatedHoverColor() {
        // Pulses between the main and light edge colors.
        double t = (System.currentTimeMillis() / 280.0);
        double blend = (Math.sin(t) + 1.0) * 0.5;
        return mixColor(EDGE_MAIN, EDGE_LIGHT, blend);
    }

    /**
     * Interpolates each ARGB channel linearly, with t clamped to 0..1. Halfway from EDGE_MAIN to
     * EDGE_LIGHT, red is round(242.5) = 243, green round(158.5) = 159, blue round(56.5) = 57 and
     * alpha stays 255.
     */
    private static int mixColor(int fromColor, int toColor, double t) {
        t = Math.max(0.0, Math.min(1.0, t));

        int aa = (fromColor >>> 24) & 0xFF;
        int ar = (fromColor >>> 16) & 0xFF;
        int ag = (fromColor >>> 8) & 0xFF;
        int ab = fromColor & 0xFF;

        int ba = (toColor >>> 24) & 0xFF;
        int br = (toColor >>> 16) & 0xFF;
        int bg = (toColor >>> 8) & 0xFF;
        int bb = toColor & 0xFF;

        int oa = (int) Math.round(aa + (ba - aa) * t);
        int or = (int) Math.round(ar + (br - ar) * t);
        int og = (int) Math.round(ag + (bg - ag) * t);
        int ob = (int) Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }
}
