/*
 * Draws a dismissible panel near the bottom-right corner of a screen while the migration notice is
 * pending, and consumes clicks on it. render and mouseClicked each check the notice state first
 * and recompute the same layout from the screen size, so the drawn areas and the clicked areas
 * line up. The close box is laid out separately in both methods with matching offsets. The
 * Settings button dismisses the notice and opens the config screen with the current screen as its
 * parent.
 */
package com.quavolin.client.migration;

import com.quavolin.client.config.ShineConfigScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ShineUpgradeNotice {
    private static final int PANEL_WIDTH = 262;
    private static final int PANEL_HEIGHT = 86;
    private static final int MARGIN = 12;
    private static final int BUTTON_HEIGHT = 18;
    private static final int SETTINGS_WIDTH = 96;
    private static final int OK_WIDTH = 42;

    private ShineUpgradeNotice() {
    }

    /**
     * Draws a dark backdrop with one-pixel edges, lighter on top and left and darker on bottom and
     * right. The close glyph, four text lines at vertical offsets 8, 24, 36 and 48, and the two
     * buttons follow.
     */
    public static void render(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!ShineUpgradeMigration.shouldShowClassicModeNotice()) {
            return;
        }

        Bounds panel = panelBounds(screen.width, screen.height);
        Font font = Minecraft.getInstance().font;
        int panelFill = 0xD8000000;
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.bottom(), panelFill);
        graphics.fill(panel.left(), panel.top(), panel.right(), panel.top() + 1, 0xAAFFFFFF);
        graphics.fill(panel.left(), panel.bottom() - 1, panel.right(), panel.bottom(), 0x66000000);
        graphics.fill(panel.left(), panel.top(), panel.left() + 1, panel.bottom(), 0x66FFFFFF);
        graphics.fill(panel.right() - 1, panel.top(), panel.right(), panel.bottom(), 0x66000000);

        // A 12x12 hit box placed 17 pixels left of the right edge and 5 below the top.
        // mouseClicked builds the same box, so both must change together.
        int closeLeft = panel.right() - 17;
        int closeTop = panel.top() + 5;
        boolean closeHovered = mouseX >= closeLeft
                && mouseX < closeLeft + 12
                && mouseY >= closeTop
                && mouseY < closeTop + 12;
        graphics.text(font, "x", closeLeft + 4, closeTop + 2, closeHovered ? 0xFFFFFFFF : 0xFFBDBDBD);

        graphics.text(font, Component.translatable("shine.upgrade_notice.title"),
                panel.left() + 10, panel.top() + 8, 0xFFFFF3C4);
        graphics.text(font, Component.translatable("shine.upgrade_notice.line1"),
                panel.left() + 10, panel.top() + 24, 0xFFE6E6E6);
        graphics.text(font, Component.translatable("shine.upgrade_notice.line2"),
                panel.left() + 10, panel.top() + 36, 0xFFE6E6E6);
        graphics.text(font, Component.translatable("shine.upgrade_notice.line3"),
                panel.left() + 10, panel.top() + 48, 0xFFBDBDBD);

        Bounds ok = okBounds(panel);
        Bounds settings = settingsBounds(panel);
        drawButton(graphics, font, settings, Component.translatable("shine.upgrade_notice.settings"),
                settings.contains(mouseX, mouseY));
        drawButton(graphics, font, ok, Component.translatable("shine.upgrade_notice.ok"),
                ok.contains(mouseX, mouseY));
    }

    /**
     * Only button 0 is handled. A true result means the click was consumed.
     */
    public static boolean mouseClicked(Screen screen, MouseButtonEvent event) {
        if (!ShineUpgradeMigration.shouldShowClassicModeNotice() || event.button() != 0) {
            return false;
        }

        // The casts truncate the fractional mouse coordinates toward zero.
        int mouseX = (int) event.x();
        int mouseY = (int) event.y();
        Bounds panel = panelBounds(screen.width, screen.height);
        Bounds ok = okBounds(panel);
        Bounds settings = settingsBounds(panel);
        Bounds close = new Bounds(panel.right() - 17, panel.top() + 5, 12, 12);

        // Settings is tested first, and the notice is dismissed before the screen switch so it
        // does not show on the config screen.
        if (settings.contains(mouseX, mouseY)) {
            ShineUpgradeMigration.dismissClassicModeNotice();
            Minecraft.getInstance().setScreen(ShineConfigScreen.create(screen));
            return true;
        }

        if (ok.contains(mouseX, mouseY) || close.contains(mouseX, mouseY)) {
            ShineUpgradeMigration.dismissClassicModeNotice();
            return true;
        }

        // Clicks elsewhere inside the panel still return true, so they do not reach the screen
        // underneath. Clicks outside return false.
        return panel.contains(mouseX, mouseY);
    }

    private static void drawButton(GuiGraphicsExtractor graphics,
                                   Font font,
                                   Bounds bounds,
                                   Component label,
                                   boolean hovered) {
        int fill = hovered ? 0xFF4B4B4B : 0xFF303030;
        int border = hovered ? 0xFFFFFFFF : 0xFF777777;
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.bottom(), fill);
        graphics.fill(bounds.left(), bounds.top(), bounds.right(), bounds.top() + 1, border);
        graphics.fill(bounds.left(), bounds.bottom() - 1, bounds.right(), bounds.bottom(), border);
        graphics.fill(bounds.left(), bounds.top(), bounds.left() + 1, bounds.bottom(), border);
        graphics.fill(bounds.right() - 1, bounds.top(), bounds.right(), bounds.bottom(), border);
        // Centers the label horizontally. Example: an OK button 42 wide with a 12-pixel label
        // starts the text 15 pixels in.
        graphics.text(font, label,
                bounds.left() + (bounds.width() - font.width(label)) / 2,
                bounds.top() + 5,
                0xFFFFFFFF);
    }

    /**
     * Width is screenWidth minus 24, clamped to the range 190 to 262. Example 400x300: width 262,
     * left max(12, 126) = 126, top max(12, 202) = 202. On a 150-wide screen the width stays 190
     * and left is clamped to 12, so the panel runs past the right edge.
     */
    private static Bounds panelBounds(int screenWidth, int screenHeight) {
        int width = Math.min(PANEL_WIDTH, Math.max(190, screenWidth - MARGIN * 2));
        int height = PANEL_HEIGHT;
        int left = Math.max(MARGIN, screenWidth - width - MARGIN);
        int top = Math.max(MARGIN, screenHeight - height - MARGIN);
        return new Bounds(left, top, width, height);
    }

    /**
     * Sits 10 pixels in from the right and 8 above the bottom. With the panel above, right 388 and
     * bottom 288, this gives left 336 and top 262.
     */
    private static Bounds okBounds(Bounds panel) {
        int top = panel.bottom() - BUTTON_HEIGHT - 8;
        return new Bounds(panel.right() - OK_WIDTH - 10, top, OK_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * Placed 6 pixels left of OK on the same row. In that example its left edge is 336 - 96 - 6 =
     * 234.
     */
    private static Bounds settingsBounds(Bounds panel) {
        Bounds ok = okBounds(panel);
        return new Bounds(ok.left() - SETTINGS_WIDTH - 6, ok.top(), SETTINGS_WIDTH, BUTTON_HEIGHT);
    }

    /**
     * The right and bottom edges are exclusive, matching contains and the end coordinates passed
     * to fill.
     */
    private record Bounds(int left, int top, int width, int height) {
        private int right() {
            return left + width;
        }

        private int bottom() {
            return top + height;
        }

        private boolean contains(int x, int y) {
            return x >= left && x < right() && y >= top && y < bottom();
        }
    }
}
