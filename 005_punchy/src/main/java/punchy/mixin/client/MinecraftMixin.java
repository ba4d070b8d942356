/*
 * Sends every screen change through InterfaceDelayState before Minecraft switches screens.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.InterfaceDelayState;

@Mixin(Minecraft.class)
public class MinecraftMixin {

    // Holds a container screen back while an animation delays it; InterfaceDelayState.tick opens it later
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void punchy$delayScreen(Screen screen, CallbackInfo ci) {
        // When a delay applies, the screen is queued and the whole setScreen body is skipped, so
        // the current screen stays; otherwise setScreen runs as normal.
        if (InterfaceDelayState.shouldDelay(screen)) {
            InterfaceDelayState.queue(screen);
            ci.cancel();
        }
    }
}
