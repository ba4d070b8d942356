/*
 * Starts from a config directory that holds only a bloom.json, which is enough to bring up the
 * upgrade notice on the title screen. The single test clicks the notice's OK button through the
 * screen's mouse-click event. It expects the click to be consumed, the dismissal to be saved to
 * shine_state.json and the title screen to stay open.
 */
package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// OK dismisses the notice for good and leaves the title screen open.
class UpgradeNoticeOkTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // The older bloom.json name alone is enough to bring up the notice.
        Files.writeString(gameDir.resolve("config/bloom.json"), "{\"strength\": 1.2}");
        ShineHost.start(gameDir);
    }

    @Test
    void okDismissesAndSaves() {
        TitleScreen title = new TitleScreen();
        ShineHost.CLIENT.setScreen(title);
        // A false result means a listener consumed the click; the point 380,210 lies inside the
        // 153..415 x 142..228 panel area given in the notice test.
        assertFalse(ScreenMouseEvents.allowMouseClick(title).invoker().allowMouseClick(title, new MouseButtonEvent(380, 210, 0)));
        assertTrue(ShineHost.json(gameDir.resolve("config/shine_state.json")).get("classicModeNoticeDismissed").getAsBoolean());
        assertSame(title, ShineHost.CLIENT.screen);
    }
}
