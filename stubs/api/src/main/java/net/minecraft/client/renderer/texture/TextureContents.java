// Stand-in for Minecraft's TextureContents: only what the mods call. An image read from the resources.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public record TextureContents(NativeImage image) implements AutoCloseable {
	/** Reads the PNG under that id; throws where there is none. */
	public static TextureContents load(ResourceManager manager, Identifier id) throws IOException {
		Resource resource = manager.getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
		try (InputStream in = resource.open()) {
			return new TextureContents(NativeImage.read(in));
		}
	}

	@Override
	public void close() {
		image.close();
	}
}
