// Stand-in for Minecraft's DynamicTexture: only what the mods call. A texture from an image kept in memory; uploads are counted.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private final Supplier<String> label;
	private NativeImage pixels;
	public int uploads;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.label = label;
		this.pixels = pixels;
		this.texture = RenderSystem.getDevice().createTexture(label, 5, TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight(), 1, 1);
	}

	public NativeImage getPixels() {
		return pixels;
	}

	public void upload() {
		uploads++;
	}

	@Override
	public void close() {
		super.close();
		if (pixels != null) {
			pixels.close();
			pixels = null;
		}
	}

	@Override
	public String toString() {
		return label.get();
	}
}
