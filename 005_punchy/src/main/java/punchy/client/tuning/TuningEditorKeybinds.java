/*
 * Registers one key mapping, bound to F8 by default, and an end-of-tick hook that toggles
 * PunchyConfigScreen, closing it when open and otherwise opening it with the current screen as
 * parent. A flag makes repeated register calls do nothing.
 */
package punchy.client.tuning;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.input.PunchyKeybinds;
import punchy.platform.Services;

public final class TuningEditorKeybinds {
    private static final KeyMapping.Category CATEGORY = PunchyKeybinds.CATEGORY;
    private static KeyMapping openConfigKey;
    private static boolean registered = false;

    private TuningEditorKeybinds() {}

    public static void register() {
        if (registered) {
            return;
        }
        openConfigKey = new KeyMapping("key.punchy.open_main_menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, CATEGORY);
        Services.CLIENT.registerKeyMapping(openConfigKey);
        Services.CLIENT.registerClientTickEnd(TuningEditorKeybinds::onClientTick);
        registered = true;
    }

    private static void onClientTick(Minecraft client) {
        if (client == null || !registered) {
            return;
        }
        // Each queued press is handled in the same tick, so two presses within one tick open the
        // screen and then close it again.
        while (openConfigKey.consumeClick()) {
            if (client.screen instanceof PunchyConfigScreen) {
                client.setScreen(null);
            } else {
                client.setScreen(new PunchyConfigScreen(client.screen));
            }
        }
    }
}
