package punchy.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

import punchy.client.state.InspectActionTracker;
import punchy.platform.Services;

/** The inspect key: each click asks the inspect state machine to play the held item's inspect clip. */
public final class AnimationKeybinds {
    private static KeyMapping inspectKey;
    private static boolean registered = false;

    private AnimationKeybinds() {
    }

    public static void register() {
        // Guards against a second call registering the key mapping and tick handler again.
        if (registered) {
            return;
        }
        inspectKey = new KeyMapping("key.punchy.inspect", GLFW.GLFW_KEY_I, PunchyKeybinds.CATEGORY);
        Services.CLIENT.registerKeyMapping(inspectKey);
        Services.CLIENT.registerClientTickEnd(AnimationKeybinds::onClientTick);
        registered = true;
    }

    private static void onClientTick(Minecraft client) {
        // Drains every click queued since the last tick, so several quick presses each produce one
        // record.
        while (inspectKey.consumeClick()) {
            InspectActionTracker.record();
        }
    }
}
