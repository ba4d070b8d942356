/*
 * Checks how the fixed-scale screen maps window coordinates onto a 640x360 canvas, using the
 * shading settings screen. One test clicks in window units and expects the block shading toggle,
 * laid out in canvas units, to flip. The other widens the window and checks that the visible
 * canvas reaches past both edges and that mouse positions map back onto the canvas.
 */
package com.quavolin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixedScaleScreenTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setGameDir() {
        System.setProperty("standin.gameDir", gameDir.toString());
    }

    @Test
    void aClickInWindowUnitsReachesTheWidgetLaidOutOnTheCanvas() {
        Screen screen = ShadingConfigScreen.create(null);
        screen.init(Minecraft.getInstance(), 320, 180);
        // After init at 320x180 the screen reports the canvas width of 640, not the window width.
        assertEquals(640, screen.width);
        AbstractWidget blockShading = screen.children().getFirst();

        // The 640x360 canvas fills a 320x180 window at half scale.
        double windowX = (blockShading.getX() + 10) / 2.0D;
        // Ten canvas units in from the widget's top-left corner, halved into window units.
        double windowY = (blockShading.getY() + 10) / 2.0D;
        screen.mouseClicked(new MouseButtonEvent(windowX, windowY, 0), false);

        // OFF after the click shows that the toggle was hit.
        assertEquals("Block Shading: OFF", blockShading.getMessage().getString());
    }

    @Test
    void aWiderWindowShowsMoreThanTheCanvasOnBothSides() {
        FixedScaleScreen screen = (FixedScaleScreen) ShadingConfigScreen.create(null);
        screen.init(Minecraft.getInstance(), 480, 180);

        // At the 0.5 scale set by the 180-pixel height, a 480-wide window covers 960 canvas units,
        // which is 320 more than 640: 160 on each side, from -160 to 800.
        assertEquals(-160, screen.fixedVisibleLeft());
        assertEquals(800, screen.fixedVisibleRight());
        // Window x 80 is 160 canvas units from the visible left edge at -160, so it maps to canvas
        // 0.
        assertEquals(0.0D, screen.fixedMouseX(80.0D));
    }
}
