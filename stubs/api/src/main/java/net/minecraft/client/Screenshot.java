// Stand-in for Minecraft's Screenshot: only what the mods call. The picture is the target's size, black (nothing is drawn here).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

public final class Screenshot {
	private Screenshot() {
	}

	public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
		callback.accept(new NativeImage(target.width, target.height, false));
	}
}
