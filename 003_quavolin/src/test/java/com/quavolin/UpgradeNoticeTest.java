/*
 * Checks the upgrade notice panel through the same Fabric mouse-click event that the title screen
 * receives. The single test walks the whole flow in order. Clicks inside the panel are swallowed
 * and leave the notice pending, while a click outside passes through. Clicking Settings saves the
 * dismissal and opens the config hub, and Done returns to the title screen. Afterwards, clicks in
 * the old panel area reach the screen again.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.config.ShineConfigScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The upgrade notice on the title screen, clicked through the screen's mouse events as the start clicks.
class UpgradeNoticeTest {
    @TempDir
    static Path gameDir;
    static Path state;

    @BeforeAll
    static void start() throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/shine.json"), "{\"strength\": 1.2}");
        // Kept in a field so the test can reread the state file after each click.
        state = gameDir.resolve("config/shine_state.json");
        ShineHost.start(gameDir);
    }

    /** True where the click reached the screen. */
    private static boolean click(Screen screen, double x, double y) {
        // Sends a button 0 event through the registered allowMouseClick listeners; the invoker
        // returns false as soon as one of them swallows the click.
        return ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, new MouseButtonEvent(x, y, 0));
    }

    @Test
    void thePanelTakesItsClicksAndSettingsDismissesItAndOpensTheHub() {
        TitleScreen title = new TitleScreen();
        ShineHost.CLIENT.setScreen(title);
        // The panel sits in the bottom right corner of the 427x240 screen: 153..415 x 142..228.
        assertFalse(click(title, 200, 160));
        // 100,100 is left of x=153 and above y=142, outside the panel, so the click passes
        // through.
        assertTrue(click(title, 100, 100));
        assertFalse(ShineHost.json(state).get("classicModeNoticeDismissed").getAsBoolean());

        // 300,210 is the Settings button, which saves the dismissal and opens the hub in one
        // click.
        assertFalse(click(title, 300, 210));
        assertTrue(ShineHost.json(state).get("classicModeNoticeDismissed").getAsBoolean());
        assertInstanceOf(ShineConfigScreen.class, ShineHost.CLIENT.screen);
        // Done on the hub goes back to its parent, the same title screen instance.
        ShineHost.click("gui.done");
        assertSame(title, ShineHost.CLIENT.screen);
        // Dismissed: the panel is gone.
        assertTrue(click(title, 200, 160));
    }
}
